/*
 * Drives FaceActivity end to end under Robolectric against BackendStub. Every test first stores an
 * activation row for a server account. It then opens the activity and usually waits until the
 * persons download and the account check have finished, before sending location broadcasts and
 * feeding synthetic NV21 frames through the shadow camera. The server's JSON, the database and the
 * static face list outlive a single test, so tests that change server data restore it in finally
 * blocks, and teardown waits for any person load.
 */
package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.TestFrames;
import com.taldenex.attendance.TestFrames.Face;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.bean.MessageEventBus;
import com.taldenex.attendance.bean.Settings;
import com.taldenex.attendance.service.LocationService;
import com.taldenex.attendance.tools.db.DbUtils;
import com.taldenex.face.FaceEngine;
import com.taldenex.face.FaceFeature;
import com.taldenex.face.FaceInfo;
import com.taldenex.face.enums.DetectFaceOrientPriority;
import com.taldenex.face.enums.DetectMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FaceActivityTest extends AppTestBase {
    /**
     * Preview size of every synthetic frame; openBehindLicenceWithCamera asserts that the activity
     * picked exactly this size.
     */
    static final int W = 320, H = 240;
    private ActivityController<FaceActivity> controller;
    private FaceActivity activity;

    @Before
    public void storeAccount() {
        // Grants every permission up front, so open() reaches engine, location and persons work;
        // refusedPermissionShowsItsSettingsDialog denies the camera again afterwards.
        grantAll();
        // The tables must exist before login saves the activation and settings rows.
        DbUtils.getInstance().createTable();
        login("demo", "demo123");
    }

    /** Persons load into a static list; a load still running would land in the next test's list. */
    private void settle() {
        // Holds either when there is no activation row to load persons for, or once loading has
        // finished.
        waitFor("persons load to settle", () -> activity.activation == null || activity.loadingFaceSuccess);
    }

    @After
    public void close() {
        if (controller != null) {
            // A finishing activity is not waited on; accountStatesShowTheirPanels settles by
            // itself before it closes the app.
            if (!activity.isFinishing()) {
                settle();
            }
            controller.pause().stop().destroy();
            // Nulling the controller turns a second close into a no-op, because
            // accountStatesShowTheirPanels calls close itself and @After calls it again.
            controller = null;
        }
    }

    private void login(String code, String pwd) {
        // code must be a key of server.accounts whose projectId is a key of server.projects, or
        // the lookups below fail.
        JSONObject account = server.accounts.get(code);
        JSONObject project = server.projects.get(account.getString("projectId"));
        Activation activation = new Activation();
        activation.setAttendanceUserName(code);
        activation.setAttendancePassword(pwd);
        activation.setProjectId(project.getString("projectId"));
        activation.setTeamId(project.getString("teamId"));
        // Points the persons download at the server's compressed data for this project, for
        // example data/P100.gz when the project is P100.
        activation.setDataUrl(server.baseUrl() + "data/" + project.getString("projectId") + ".gz");
        activation.save();
        Settings name = new Settings();
        name.setKey("projectName");
        // The activity shows this stored project name, which
        // startsEngineLoadsPersonsChecksAccountAndArea checks.
        name.setValue(project.getString("projectName"));
        name.save();
    }

    private void open() {
        // setup runs create, start and resume and makes the activity visible, so its startup work
        // begins right here.
        controller = Robolectric.buildActivity(FaceActivity.class).setup();
        activity = controller.get();
    }

    private void openAndLoadPersons() {
        open();
        // Both waits are needed: the persons load hides the spinner and sets the flag, while the
        // account check hides its own panel separately.
        waitFor("persons loaded", () -> activity.relativeLoadPerson.getVisibility() == View.GONE && activity.loadingFaceSuccess);
        waitFor("account check", () -> activity.loginVeriView.getVisibility() == View.GONE);
    }

    private void locate(double longitude, double latitude) {
        Location location = new Location("gps");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        // The fix has 5 m accuracy and goes out as the location extra of
        // LocationService.ACTION_LOCATION.
        location.setAccuracy(5);
        Intent fix = new Intent(LocationService.ACTION_LOCATION).putExtra("location", location);
        LocalBroadcastManager.getInstance(app).sendBroadcast(fix);
        // LocalBroadcastManager delivers through the main looper, so idling here lets the activity
        // react before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isPass() {
        try {
            // isPass is private, so it is read by reflection; a renamed field turns into an
            // AssertionError.
            Field pass = FaceActivity.class.getDeclaredField("isPass");
            pass.setAccessible(true);
            return pass.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startsEngineLoadsPersonsChecksAccountAndArea() {
        // A not-uploaded record whose image upload already succeeded, saved before the activity
        // opens, so the screen starts with a count of 1.
        Attendance pending = new Attendance();
        pending.setTypeAndNotes(Attendance.TYPE_NOT_UPLOAD_ATTENDANCE, "考勤成功");
        pending.setOssStatus(Attendance.OSS_IMG_UPLOAD_SUCCESS);
        pending.setProjectId("P100");
        pending.setCardno("nobody");
        pending.setDatetime("1700000000000");
        pending.save();
        openAndLoadPersons();
        // Engine activation fails in this run with the code shown in the toast, yet the project
        // name, counts and persons below still load.
        assertEquals("人脸识别引擎激活失败 code:70111", ShadowToast.getTextOfLatestToast());
        assertEquals("示例工地项目", activity.txtProjectName.getText().toString());
        assertEquals("未上传考勤记录：1", activity.txtNotUpload.getText().toString());
        // The same two persons end up both in the static face list and in the person table.
        assertEquals(2, FaceActivity.getFaceList().size());
        assertEquals(2, DbUtils.getInstance().selectPersonList().size());
        assertEquals("账号将于30天后到期", activity.txtUseTimeHint.getText().toString());
        // The first started service carries a 1 m minimum distance.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(1f, service.getFloatExtra("minDistanceMeters", 0), 0);
        // Before any fix the screen does not pass; one fix inside the area makes it pass, hides
        // the account dialog and stops LocationService.
        assertTrue(!isPass());
        locate(116.3975, 39.9166);
        assertTrue(isPass());
        assertEquals(View.GONE, activity.dialogAccount.getVisibility());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void attendanceAreaRules() {
        openAndLoadPersons();
        // A point outside both the circle and the polygon shows the area dialog and keeps isPass
        // false.
        locate(116.4300, 39.9400);
        assertEquals(View.VISIBLE, activity.dialogAccount.getVisibility());
        assertTrue(activity.txtDialogAccountTitle.getText().toString().startsWith("您不在考勤区域内"));
        assertTrue(!isPass());
        // Outside the 500 m circle but inside the polygon.
        locate(116.3905, 39.9105);
        assertTrue(isPass());
    }

    @Test
    public void noAreaSetLetsAnyPlacePass() {
        // Removes the demo row, so the activation read at open is the empty account's row.
        DbUtils.getInstance().deleteDataOfTable(Activation.class);
        login("empty", "empty123");
        open();
        waitFor("account check", () -> activity.loginVeriView.getVisibility() == View.GONE);
        // An arbitrary point; with no attendance area set for this project the fix still passes.
        locate(10, 10);
        assertTrue(isPass());
        assertEquals(View.GONE, activity.txtUseTimeHint.getVisibility());
    }

    @Test
    public void accountStatesShowTheirPanels() {
        JSONObject account = server.accounts.get("demo");
        try {
            // The server's account fields are shared with every later test, so each change is
            // undone in finally.
            account.put("loginState", 0);
            open();
            waitFor("invalid account", () -> activity.dialogAccount.getVisibility() == View.VISIBLE);
            assertEquals("账号已失效", activity.txtDialogAccountTitle.getText().toString());
            // Waits out the persons load before closing the app, because the class teardown skips
            // a finishing activity.
            settle();
            activity.txtDialogCloseApp.performClick();
            assertTrue(activity.isFinishing());
            close();

            // With the account valid again, the server's person limit message is shown just as it
            // was sent.
            account.put("loginState", 1);
            account.put("personLimitMessage", "人数已超上限");
            open();
            waitFor("person limit", () -> activity.viewPersonSizeOut.getVisibility() == View.VISIBLE);
            assertEquals("人数已超上限", activity.txtPersonSizeOut.getText().toString());
            close();

            // Clearing the limit and setting an expiry message brings up the expiry panel instead.
            account.put("personLimitMessage", "");
            account.put("expireMessage", "账号已过期");
            open();
            waitFor("expired", () -> activity.viewUseTimeOut.getVisibility() == View.VISIBLE);
            assertEquals("账号已过期", activity.txtUseTimeOut.getText().toString());
        } finally {
            account.put("loginState", 1);
            account.put("personLimitMessage", "");
            account.put("expireMessage", "");
        }
    }

    @Test
    public void refusedPermissionShowsItsSettingsDialog() {
        // The camera is denied after grantAll, so open() asks for it through a permission activity
        // that the driver then refuses.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        open();
        PermissionActivityDriver.deny(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.dialogJumpSettings.getVisibility());
        assertEquals("无法使用您的相机", activity.txtDialogTitle.getText().toString());
        // The dialog's OK button sends the user to this app's details page in the system settings.
        activity.txtDialogOk.performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Behind the licence: features of the test's own faces go to the server's persons. */
    private void enrol(String... namesForOvalAndStripes) {
        // A separate engine with only detection and recognition, used just to compute features and
        // released by unInit before the activity opens.
        FaceEngine engine = new FaceEngine();
        engine.init(app, DetectMode.DETECT_MODE_VIDEO, DetectFaceOrientPriority.OP_ALL_OUT, 16, 1, FaceEngine.FACE_DETECT | FaceEngine.FACE_RECOGNITION);
        Face[] faces = {Face.OVAL, Face.VERTICAL_STRIPES};
        for (int i = 0; i < faces.length; i++) {
            // Person 0 of P100 gets the oval face and person 1 the vertical stripes, so P100 needs
            // at least two persons.
            byte[] frame = TestFrames.nv21(faces[i], W, H);
            List<FaceInfo> found = new ArrayList<>();
            assertEquals(0, engine.detectFaces(frame, W, H, FaceEngine.CP_PAF_NV21, found));
            FaceFeature feature = new FaceFeature();
            // Extracts from the first detected face; both calls must return 0, and a frame with no
            // detected face fails at found.get(0).
            assertEquals(0, engine.extractFaceFeature(frame, W, H, FaceEngine.CP_PAF_NV21, found.get(0), feature));
            JSONObject person = server.projects.get("P100").getJSONArray("persons").getJSONObject(i);
            // NO_WRAP keeps the Base64 text on one line inside the JSON the persons download
            // serves.
            person.put("faceFeatures", Base64.encodeToString(feature.getFeatureData(), Base64.NO_WRAP));
        }
        engine.unInit();
    }

    private void openBehindLicenceWithCamera() {
        // The features must be on the server before the activity downloads its persons, so enrol
        // runs first.
        enrol();
        openAndLoadPersons();
        // Initialises the activity's engine again with these settings, after the persons have
        // loaded and before the preview starts.
        activity.faceEngine.init(activity, DetectMode.DETECT_MODE_VIDEO, DetectFaceOrientPriority.OP_ALL_OUT, 16, 20, 165);
        locate(116.3975, 39.9166);
        // Hands the preview a 480 by 640 surface through its own listener and starts it; the
        // preview size it picks must come out as W by H.
        activity.facePreview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 480, 640);
        activity.facePreview.startPreview();
        assertEquals(W, BaseFaceActivity.getPreWidth());
        assertEquals(H, BaseFaceActivity.getPreHeight());
    }

    /** Lets the screen finish with the previous frame (hints hidden, matching free) first. */
    private void show(Face face) {
        waitFrameHandled();
        // The frame enters through the shadow camera's preview callback, as if the camera had
        // produced it.
        shadowOf(activity.facePreview.mCamera).invokePreviewCallback(TestFrames.nv21(face, W, H));
    }

    private void waitFrameHandled() {
        waitFor("frame handled", () -> {
            // idleFor advances the virtual clock by 500 ms each round, so delayed posts such as
            // hiding a hint run; plain idle would leave them queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !activity.isFaceRequest();
        });
    }

    private Attendance firstRecord() {
        // Tries the status argument 0 first and falls back to 1, so the check does not depend on
        // which of the two lookups finds the record when it is read.
        Attendance record = DbUtils.getInstance().selectAttendanceFromOSS(0);
        return record != null ? record : DbUtils.getInstance().selectAttendanceFromOSS(1);
    }

    @Test
    public void recognisesAFaceAndRecordsAttendanceOncePerMinute() {
        openBehindLicenceWithCamera();
        // The oval was enrolled as person 0, whose name and card number the asserts below expect.
        show(Face.OVAL);
        waitFor("name shown", () -> "张三".equals(activity.txtName.getText().toString()));
        assertEquals(View.VISIBLE, activity.viewFaceSuccess.getVisibility());
        // Exactly one record after the first match, with its project set and a non-empty photo
        // file.
        waitFor("record saved", () -> DbUtils.getInstance().selectAllSizeAttendance() == 1);
        Attendance record = firstRecord();
        assertEquals("110101199001011234", record.getCardno());
        assertEquals("P100", record.getProjectId());
        assertTrue(new File(record.getAttentImgSdcardPath()).length() > 0);

        // The same face again shows the name but saves no second record, which the final count
        // proves.
        show(Face.OVAL);
        waitFor("repeat hint", () -> "张三".equals(activity.txtName.getText().toString()));
        // A pattern enrolled for nobody brings up the fail hint.
        show(Face.HORIZONTAL_STRIPES);
        waitFor("fail hint", () -> activity.txtFaceFail.getVisibility() == View.VISIBLE);
        assertEquals(1, DbUtils.getInstance().selectAllSizeAttendance());
    }

    private static void post(int what, Object obj) {
        MessageEventBus event = new MessageEventBus();
        event.what = what;
        event.obj = obj;
        // Posted on the default EventBus, which is how these tests change the activity's matching
        // settings while it runs.
        EventBus.getDefault().post(event);
    }

    @Test
    public void notLiveFacesAndEventSettingsStopAMatch() {
        openBehindLicenceWithCamera();
        // A flat patch brings up neither hint, so the frame stops before any match result is
        // shown.
        show(Face.FLAT);
        waitFrameHandled();
        assertEquals(View.GONE, activity.txtFaceFail.getVisibility());
        assertEquals(View.GONE, activity.viewFaceSuccess.getVisibility());
        // A similarity threshold of 1.5, which the enrolled oval then fails to reach; it goes back
        // to 0.8 in finally so later steps match normally.
        post(MessageEventBus.TYPE_FRACTION, 1.5f);
        try {
            show(Face.OVAL);
            waitFor("fail hint above the threshold", () -> activity.txtFaceFail.getVisibility() == View.VISIBLE);
        } finally {
            post(MessageEventBus.TYPE_FRACTION, 0.8f);
        }
        // A minimum face size of 10000 keeps the stripes face from being matched, so no name
        // appears; -1 is posted back in finally.
        post(MessageEventBus.TYPE_FACE_MINI_SCALE, 10000);
        try {
            show(Face.VERTICAL_STRIPES);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("", activity.txtName.getText().toString());
        } finally {
            post(MessageEventBus.TYPE_FACE_MINI_SCALE, -1);
        }
        // Neither the flat frame nor the blocked matches saved a record.
        assertEquals(0, DbUtils.getInstance().selectAllSizeAttendance());
    }

    @Test
    public void updatePersonsReplacesThemFromTheServer() {
        openAndLoadPersons();
        locate(116.3975, 39.9166);
        com.alibaba.fastjson.JSONArray persons = server.projects.get("P100").getJSONArray("persons");
        // Copy of the persons array taken before the change, so finally can restore the shared
        // server data.
        com.alibaba.fastjson.JSONArray before = (com.alibaba.fastjson.JSONArray) persons.clone();
        try {
            // The newcomer is a copy of person 1 under a new name, and the replacement list holds
            // only that one person.
            JSONObject newcomer = (JSONObject) persons.getJSONObject(1).clone();
            newcomer.put("personName", "赵六");
            persons.clear();
            persons.add(newcomer);
            // The update button reruns the account check and reloads the persons from the server.
            activity.updateServerPerson.performClick();
            waitFor("account check", () -> activity.loginVeriView.getVisibility() == View.GONE);
            // A fresh fix is sent after the check, before waiting for the one-person list.
            locate(116.3975, 39.9166);
            waitFor("new persons", () -> FaceActivity.getFaceList().size() == 1 && activity.loadingFaceSuccess);
            assertEquals("赵六", DbUtils.getInstance().selectPersonList().get(0).getPersonName());
        } finally {
            persons.clear();
            persons.addAll(before);
        }
    }

    @Test
    public void failedPersonDownloadKeepsThePersons() {
        openAndLoadPersons();
        // Reloads from a data URL the server does not serve; the screen must become free again,
        // with the previous two persons still in memory and in the table.
        activity.resetPersonInfo(server.baseUrl() + "data/missing.gz");
        waitFor("screen free again", () -> activity.relativeLoadPerson.getVisibility() == View.GONE && activity.loadingFaceSuccess);
        assertEquals(2, FaceActivity.getFaceList().size());
        assertEquals(2, DbUtils.getInstance().selectPersonList().size());
    }

    @Test
    public void uploadsPhotosToOssThenRecordsToTheServer() throws Exception {
        // Both records share one three-byte photo file, and its size is checked again on the
        // server side.
        File photo = new File(app.getExternalFilesDir(null), "photo.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The first card number belongs to a server person and 999 does not, so the first upload
        // should succeed and the second be marked failed.
        for (String cardno : new String[]{"110101199001011234", "999"}) {
            Attendance record = new Attendance();
            record.setTypeAndNotes(Attendance.TYPE_NOT_UPLOAD_ATTENDANCE, "考勤成功");
            record.setProjectId("P100");
            record.setCardno(cardno);
            record.setDatetime("1700049600000");
            record.setAttentImgSdcardPath(photo.getPath());
            record.save();
        }
        openAndLoadPersons();
        assertEquals("未上传考勤记录：2", activity.txtNotUpload.getText().toString());
        // Waits until the not-uploaded count reaches 0, meaning both records were handled, whether
        // they succeeded or failed.
        waitFor("both uploaded", () -> DbUtils.getInstance().countNotUploadAttendanceNumber() == 0);
        List<Attendance> rows = org.xutils.x.getDb(app.getDaoConfig()).findAll(Attendance.class);
        // Rows are read back by position: row 0 is expected to be the known card number and row 1
        // the other.
        assertEquals(Attendance.TYPE_UPLOAD_SUCCESS_ATTENDANCE, rows.get(0).getType());
        assertEquals(Attendance.TYPE_FAIL_ATTENDANCE, rows.get(1).getType());
        // Object key: attend/, a day folder, then the card number and the record timestamp joined
        // by an underscore, with .jpg at the end.
        String key = "attend/2023-11-15/110101199001011234_1700049600000.jpg";
        assertEquals(server.bucketPrefix() + key, rows.get(0).getAttendImage());
        // The server stores the upload under /attend-img/ plus the key, holding the three photo
        // bytes.
        assertEquals(3, server.objects.get("/attend-img/" + key).length);
        // The record sent to the server carries the full image URL, bucket prefix plus key.
        assertTrue(server.attendRecords.stream().anyMatch(r -> (server.bucketPrefix() + key).equals(r.getString("attendImage"))));
        // With nothing left to upload, the count text is hidden.
        waitFor("count hidden", () -> activity.txtNotUpload.getVisibility() == View.GONE);
    }
}
