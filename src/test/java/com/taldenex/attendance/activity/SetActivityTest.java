/*
 * Checks the settings screen: the version and Android ID rows, the protocol, policy and about
 * links, logout, and the face-attendance entry. open recreates the tables and can save an
 * Activation before building the activity, which decides whether the logout row is shown. Logout
 * is blocked while any attendance row is still marked not uploaded. Once none are, logout resets
 * the device, which removes the Activation and finishes the activity.
 */
package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.R;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.bean.Attendance;
import com.taldenex.attendance.tools.db.DbUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SetActivityTest extends AppTestBase {

    private SetActivity open(boolean withAccount) {
        DbUtils.getInstance().createTable();
        if (withAccount) {
            Activation activation = new Activation();
            activation.setAttendanceUserName("demo");
            activation.setAttendancePassword("demo123");
            activation.save();
        }
        return Robolectric.buildActivity(SetActivity.class).setup().get();
    }

    @Test
    public void showsVersionAndAndroidIdAndRowsOpenTheirPages() {
        SetActivity activity = open(true);
        assertEquals("V4.2.0", activity.txtVersion.getText().toString());
        assertTrue(activity.txtAndroidId.getText().toString().startsWith("Android ID："));
        activity.findViewById(R.id.rl_protocol).performClick();
        // webIntent from WebPagesTest asserts that the next started activity is WebActivity and
        // returns its intent so the URL extra can be read.
        assertEquals("https://docs.example/app/attend/protocol.html", WebPagesTest.webIntent(activity).getStringExtra("web_url"));
        activity.findViewById(R.id.viewPrivatePolicy).performClick();
        assertEquals("https://docs.example/app/attend/policy.html", WebPagesTest.webIntent(activity).getStringExtra("web_url"));
        activity.viewAbout.performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutIsRefusedWhileRecordsWaitThenResetsTheDevice() {
        SetActivity activity = open(true);
        assertEquals(View.VISIBLE, activity.viewExitLogin.getVisibility());
        Attendance pending = new Attendance();
        pending.setTypeAndNotes(Attendance.TYPE_NOT_UPLOAD_ATTENDANCE, "考勤成功");
        pending.save();
        activity.viewExitLogin.performClick();
        // The toast reports how many rows are still pending, here one, and the Activation is kept.
        assertEquals("1条考勤数据未上传", ShadowToast.getTextOfLatestToast());
        assertTrue(DbUtils.getInstance().selectActivation() != null);

        // Re-marks the saved row as uploaded so no pending rows remain, which lets the second
        // click go on to the reset.
        DbUtils.getInstance().updateAttendType(DbUtils.getInstance().selectAttendanceFromOSS(0).getId(), Attendance.TYPE_UPLOAD_SUCCESS_ATTENDANCE);
        activity.viewExitLogin.performClick();
        // Reset completes asynchronously, so both the database wipe and the finishing are waited
        // for.
        waitFor("device reset", () -> DbUtils.getInstance().selectActivation() == null);
        waitFor("activities finished", activity::isFinishing);
    }

    @Test
    public void faceAttendanceWithoutAccountAsksToLogIn() {
        SetActivity activity = open(false);
        // With no stored account the logout row is hidden. The face entry shows a toast and opens
        // login instead, and creates no account.
        assertEquals(View.GONE, activity.viewExitLogin.getVisibility());
        activity.viewFace.performClick();
        assertEquals("使用刷脸考勤功能需要先登录账号", ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(DbUtils.getInstance().selectActivation());
    }
}
