/*
 * Exercises the registration screen against the fake server. Sending an SMS code starts a
 * countdown on the send button, and a successful registration adds an entry to server.accounts.
 * The tests advance the main looper with idleFor to move the countdown in virtual time and await
 * server round-trips with waitFor. Pointing Constant.BASEURL at an unreachable loopback port turns
 * the register call into a transport failure.
 */
package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.bean.LoginBean;
import com.taldenex.attendance.request.LoginRequest;
import com.taldenex.attendance.request.msg.BaseBean;
import com.taldenex.attendance.request.msg.Params;
import com.taldenex.attendance.tools.Constant;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTestBase {
    private RegisterActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /**
     * Sets all three fields and the policy box on every call, so each step in inputRulesRunInOrder
     * starts from fully known input.
     */
    private void register(String phone, String sms, String ps, boolean policy) {
        activity.editPhone.setText(phone);
        activity.editSms.setText(sms);
        activity.editPs.setText(ps);
        activity.cboxPolicy.setChecked(policy);
        activity.btnRegister.performClick();
    }

    @Test
    public void sendCodeThenRegisterAddsAnAccountAndCloses() {
        activity.editPhone.setText("13800138000");
        activity.btnSendCode.performClick();
        waitFor("SMS code", () -> server.smsCodes.containsKey("13800138000"));
        // One virtual second lets the first countdown tick run, so the label and the disabled
        // state can be checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("60s", activity.btnSendCode.getText().toString());
        assertFalse(activity.btnSendCode.isEnabled());

        // The code is taken from what the fake server recorded for this number, so it always
        // matches.
        register("13800138000", server.smsCodes.get("13800138000"), "abc123", true);
        waitFor("registration", activity::isFinishing);
        assertEquals("账号注册成功！", ShadowToast.getTextOfLatestToast());
        assertNotNull(server.accounts.get("13800138000"));

        // Logs in with LoginRequest directly, without the UI, to prove the server accepts the new
        // phone and password. The one-element array carries the answer out of the anonymous
        // callback.
        Map<String, String> login = new HashMap<>();
        login.put(Params.ATTEND_CODE, "13800138000");
        login.put(Params.ATTEND_PWD, "abc123");
        BaseBean[] answer = new BaseBean[1];
        new LoginRequest(login, new LoginRequest.LoginResponse() {
            @Override
            public void success(BaseBean loginBean) {
                answer[0] = loginBean;
            }

            @Override
            public void fail(String errorMsg) {
            }
        }).request();
        waitFor("login with the new account", () -> answer[0] != null);
        assertEquals("P100", ((LoginBean) answer[0]).getData().getProjectId());
    }

    @Test
    public void countdownEndsWithResend() {
        activity.editPhone.setText("13800138001");
        activity.btnSendCode.performClick();
        // Sixty-one virtual seconds runs past the end of the countdown, so the button returns to
        // its resend label and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新发送", activity.btnSendCode.getText().toString());
        assertTrue(activity.btnSendCode.isEnabled());
    }

    @Test
    public void failedRegistrationDuringCountdownFreesSendCode() {
        activity.editPhone.setText("13800138002");
        activity.btnSendCode.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Port 1 on loopback refuses connections, so registration fails while the countdown is
        // still running. The test expects that failure to release the send button early and keep
        // the screen open.
        Constant.BASEURL = "http://127.0.0.1:1/";
        register("13800138002", "123456", "abc123", true);
        waitFor("send code free again", activity.btnSendCode::isEnabled);
        assertEquals("重新发送", activity.btnSendCode.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void inputRulesRunInOrder() {
        // A seven-digit number is refused before any SMS request is made. register applies the
        // same phone check first, so the ten-digit number below fails it too.
        activity.editPhone.setText("1380013");
        activity.btnSendCode.performClick();
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        register("1380013800", "1", "abc123", true);
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        register("13800138000", "", "abc123", true);
        assertEquals("短信验证码不能为空", ShadowToast.getTextOfLatestToast());
        register("13800138000", "123456", "", true);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // "abcdef" has no digit and "ab12" is shorter than six characters, and both produce the
        // same password-rule toast.
        register("13800138000", "123456", "abcdef", true);
        assertEquals("密码不能低于6位数，由字母和数字组成", ShadowToast.getTextOfLatestToast());
        register("13800138000", "123456", "ab12", true);
        assertEquals("密码不能低于6位数，由字母和数字组成", ShadowToast.getTextOfLatestToast());
        register("13800138000", "123456", "abc123", false);
        assertEquals("登录前请先阅读并同意相关协议", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongCodeIsRefusedByServerAndScreenCloses() {
        // No SMS code was issued for this number, so the server refuses it. Unlike a local input
        // error, this refusal closes the screen and adds no account.
        register("13900139000", "000000", "abc123", true);
        waitFor("refusal", activity::isFinishing);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(server.accounts.containsKey("13900139000"));
    }
}
