/*
 * Drives the login screen end to end under Robolectric against the test server from AppTestBase.
 * Each test fills the code, password and policy fields through the login helper and clicks the
 * button, then checks the toast, the stored Activation row and the next started activity. Input
 * errors are asserted straight away because they are checked locally. Server answers arrive
 * asynchronously, so those tests wait with waitFor first.
 */
package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.tools.db.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {
    private LoginActivity activity;

    @Before
    public void open() {
        // Tables must exist before the activity starts, because a successful login writes the
        // Activation row and the project settings into them.
        DbUtils.getInstance().createTable();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(String code, String pwd, boolean policy) {
        activity.et_project_code.setText(code);
        activity.et_project_pwd.setText(pwd);
        activity.boxPolicy.setChecked(policy);
        activity.mBtnLogin.performClick();
    }

    @Test
    public void goodLoginStoresAccountAndProjectThenOpensFaceScreen() {
        login("demo", "demo123", true);
        // The activity finishing marks that the answer was handled and the face screen launched,
        // so the database checks below only run once it is stored.
        waitFor("login answer", activity::isFinishing);
        Activation activation = DbUtils.getInstance().selectActivation();
        assertEquals("demo", activation.getAttendanceUserName());
        assertEquals("P100", activation.getProjectId());
        assertEquals("T10", activation.getTeamId());
        // The data URL is the fake server's base URL plus the project id, so it follows whatever
        // port the server runs on.
        assertEquals(server.baseUrl() + "data/P100.gz", activation.getDataUrl());
        assertEquals("示例工地项目", DbUtils.getInstance().getValueOfSettings("projectName"));
        assertEquals(FaceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inputChecksRunInOrderBeforeAnyRequest() {
        // A code of only spaces counts as empty. Each later call fixes the field that failed
        // before, so the next rule in order is the one that shows its toast.
        login("  ", "", false);
        assertEquals("项目编码不能为空", ShadowToast.getTextOfLatestToast());
        login("demo", " ", false);
        assertEquals("项目密码不能为空", ShadowToast.getTextOfLatestToast());
        login("demo", "demo123", false);
        assertEquals("登录前请先阅读并同意相关协议", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedLoginShowsServerMessageAndStoresNothing() {
        login("demo", "wrong1", true);
        waitFor("refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // No Activation row means the refused login stored nothing.
        assertEquals(null, DbUtils.getInstance().selectActivation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerOpensRegistrationAndCloseFinishes() {
        activity.register.performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.close.performClick();
        assertTrue(activity.isFinishing());
    }
}
