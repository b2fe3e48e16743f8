/*
 * Stand-in for the attendance backend, the face data file host, the upgrade host and the OSS
 * bucket, none of which can be had here: one NanoHTTPD server with its state in memory, seeded
 * from stub-data.json. It answers the API paths in Constant with the JSON the app's beans read,
 * serves each project's face data file (gzip of {"data": "<JSON list of Person>"}), the upgrade
 * JSON and its file, and stores OSS objects (PUT /<bucket>/<key>, answered with an ETag).
 * SMS codes are random and printed to the console; attendance records are kept and printed.
 * Run alone: java ... stub.server.BackendStub [port]
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class BackendStub extends NanoHTTPD {
    public final JSONObject data;
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> projects = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    public final List<JSONObject> attendRecords = new ArrayList<>();
    private final Random random = new Random();

    public BackendStub(int port) throws IOException {
        super("127.0.0.1", port);
        try (InputStream in = BackendStub.class.getResourceAsStream("/stub-data.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object o : data.getJSONArray("accounts")) {
            accounts.put(((JSONObject) o).getString("attendCode"), (JSONObject) o);
        }
        for (Object o : data.getJSONArray("projects")) {
            projects.put(((JSONObject) o).getString("projectId"), (JSONObject) o);
        }
        start(SOCKET_READ_TIMEOUT, false);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    public String bucketPrefix() {
        return baseUrl() + "attend-img/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            if (Method.PUT.equals(session.getMethod())) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                byte[] body = Files.readAllBytes(Paths.get(files.get("content")));
                objects.put(uri, body);
                System.out.println("[stub] stored " + uri + " (" + body.length + " bytes)");
                Response response = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                response.addHeader("ETag", "\"" + md5(body) + "\"");
                return response;
            }
            if (Method.GET.equals(session.getMethod())) {
                return get(uri);
            }
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            JSONObject body = JSON.parseObject(files.get("postData"));
            JSONObject answer = post(uri, body == null ? new JSONObject() : body);
            return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toJSONString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private Response get(String uri) throws IOException {
        if (uri.startsWith("/data/") && uri.endsWith(".gz")) {
            JSONObject project = projects.get(uri.substring(6, uri.length() - 3));
            if (project != null) {
                JSONObject file = new JSONObject();
                file.put("data", project.getJSONArray("persons").toJSONString());
                return bytes("application/gzip", gzip(file.toJSONString().getBytes(StandardCharsets.UTF_8)));
            }
        } else if (uri.equals("/app/upgrade.json")) {
            JSONObject upgrade = (JSONObject) data.getJSONObject("upgrade").clone();
            upgrade.put("update_url", baseUrl() + "app/" + upgrade.remove("file"));
            return newFixedLengthResponse(Response.Status.OK, "application/json", new JSONArray(List.of(upgrade)).toJSONString());
        } else if (uri.equals("/app/" + data.getJSONObject("upgrade").getString("file"))) {
            return bytes("application/vnd.android.package-archive", ("package " + uri).getBytes(StandardCharsets.UTF_8));
        } else if (objects.containsKey(uri)) {
            return bytes("image/jpeg", objects.get(uri));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    private JSONObject post(String uri, JSONObject body) {
        switch (uri) {
            case "/device/appDeviceInit":
                return body.getString("androidId") == null ? error(1, "设备号不能为空") : ok(null);
            case "/device/v5/login": {
                JSONObject account = account(body);
                return account == null ? error(1001, "账号或密码错误") : ok(projectData(account.getString("projectId")));
            }
            case "/sms": {
                String mobile = body.getString("mobile");
                if (mobile == null || !mobile.matches("\\d{11}")) {
                    return error(1101, "手机号码不正确");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(mobile, code);
                System.out.println("[stub] SMS code for " + mobile + ": " + code);
                return ok(null);
            }
            case "/verifySms":
                return codeMatches(body) ? ok(null) : error(1102, "验证码错误");
            case "/appuser/register": {
                String mobile = body.getString("mobile");
                if (!codeMatches(body)) {
                    return error(1102, "验证码错误");
                }
                if (accounts.containsKey(mobile)) {
                    return error(1103, "账号已存在");
                }
                smsCodes.remove(mobile);
                JSONObject account = new JSONObject();
                account.put("attendCode", mobile);
                account.put("attendPwd", body.getString("passwd"));
                account.put("projectId", data.getString("registerProject"));
                account.put("loginState", 1);
                account.put("center", new JSONObject(Map.of("scope", 0)));
                account.put("points", new JSONArray());
                accounts.put(mobile, account);
                return ok(null);
            }
            case "/device/person/syn": {
                JSONObject project = projects.get(String.valueOf(body.getString("projectId")));
                return project == null ? error(2001, "项目不存在") : ok(projectData(project.getString("projectId")));
            }
            case "/device/v2/projectDatePersonLimitCheck": {
                JSONObject account = account(body);
                if (account == null || !account.getString("projectId").equals(body.getString("projectId"))) {
                    return error(1001, "账号或密码错误");
                }
                JSONObject limit = new JSONObject();
                for (String key : new String[]{"loginState", "countdownMessage", "personLimitMessage", "expireMessage", "center", "points"}) {
                    limit.put(key, account.get(key));
                }
                return ok(limit);
            }
            case "/attend/attendapp/syncAttendRecord": {
                JSONObject project = projects.get(String.valueOf(body.getString("projectId")));
                boolean known = project != null && project.getJSONArray("persons").stream()
                        .anyMatch(p -> ((JSONObject) p).getString("idCard").equals(body.getString("cardno")));
                if (!known) {
                    return error(2002, "人员不存在");
                }
                synchronized (attendRecords) {
                    attendRecords.add(body);
                }
                System.out.println("[stub] attendance record " + body.toJSONString());
                return ok(null);
            }
            default:
                return error(404, "unknown api " + uri);
        }
    }

    private JSONObject account(JSONObject body) {
        JSONObject account = accounts.get(String.valueOf(body.getString("attendCode")));
        return account != null && account.getString("attendPwd").equals(body.getString("attendPwd")) ? account : null;
    }

    private boolean codeMatches(JSONObject body) {
        String code = smsCodes.get(String.valueOf(body.getString("mobile")));
        return code != null && code.equals(body.getString("smsCode"));
    }

    private JSONObject projectData(String projectId) {
        JSONObject project = projects.get(projectId);
        JSONObject result = new JSONObject();
        result.put("dataUrl", baseUrl() + "data/" + projectId + ".gz");
        result.put("projectId", projectId);
        result.put("teamId", project.getString("teamId"));
        result.put("projectName", project.getString("projectName"));
        return result;
    }

    private static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errCode", 0);
        answer.put("data", data);
        return answer;
    }

    private static JSONObject error(int code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("errCode", code);
        answer.put("errMsg", message);
        return answer;
    }

    private static Response bytes(String mime, byte[] body) {
        return newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(body), body.length);
    }

    private static byte[] gzip(byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(raw);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        BackendStub server = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("[stub] backend at " + server.baseUrl() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
