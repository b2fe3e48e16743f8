/*
 * Calls InitRequest and VeriCodeRequest against the fake server and collects results through
 * Answer. Answer writes the bean on success, or a "fail:"-prefixed message on failure, into the
 * single answer slot. await waits for the slot, returns it and clears it, so each request must be
 * awaited before the next one is sent.
 */
package com.taldenex.attendance.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.tools.Constant;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RequestsTest extends AppTestBase {
    private final Object[] answer = new Object[1];

    private class Answer implements InitRequest.InitResponse, VeriCodeRequest.Response {
        @Override
        public void success(BaseBean bean) {
            answer[0] = bean;
        }

        @Override
        public void fail(String errorMsg) {
            answer[0] = "fail:" + errorMsg;
        }
    }

    private Object await() {
        waitFor("answer", () -> answer[0] != null);
        Object result = answer[0];
        // Clearing the slot lets the next await tell a fresh answer from the previous one.
        answer[0] = null;
        return result;
    }

    @Test
    public void deviceInitAndSmsCheckAgainstTheServer() {
        Map<String, String> device = new HashMap<>();
        device.put("androidId", "a1b2c3");
        device.put("deviceType", "90");
        new InitRequest(device, new Answer()).request();
        assertEquals(0, ((BaseBean) await()).getErrCode());
        // Leaving out androidId still arrives through success as an error bean; a result from fail
        // would break the BaseBean cast.
        new InitRequest(new HashMap<>(), new Answer()).request();
        assertEquals("设备号不能为空", ((BaseBean) await()).getErrMsg());

        server.smsCodes.put("13700137000", "246810");
        Map<String, String> sms = new HashMap<>();
        sms.put("mobile", "13700137000");
        sms.put("smsCode", "246810");
        new VeriCodeRequest(sms, new Answer()).request();
        assertEquals(0, ((BaseBean) await()).getErrCode());
        sms.put("smsCode", "111111");
        new VeriCodeRequest(sms, new Answer()).request();
        // A wrong code is also an answer from the server, carrying a non-zero errCode rather than
        // going to fail.
        assertEquals(1102, ((BaseBean) await()).getErrCode());
    }

    @Test
    public void transportFailureReachesFail() {
        // Port 1 on loopback refuses connections, so the request reaches fail. The assertion also
        // requires the error message to be non-null.
        Constant.REGISTER_BASEURL = "http://127.0.0.1:1/";
        new VeriCodeRequest(new HashMap<>(), new Answer()).request();
        String result = (String) await();
        assertTrue(result, result.startsWith("fail:") && !result.equals("fail:null"));
    }
}
