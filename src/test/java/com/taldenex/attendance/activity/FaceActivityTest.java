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
    static final int W = 320, H = 240;
    private ActivityController<FaceActivity> controller;
    private FaceActivity activity;

    @Before
    public void storeAccount() {
        grantAll();
        DbUtils.getInstance().createTable();
        login("demo", "demo123");
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void login(String code, String pwd) {
        JSONObject account = server.accounts.get(code);
        JSONObject project = server.projects.get(account.getString("projectId"));
        Activation activation = new Activation();
        activation.setAttendanceUserName(code);
        activation.setAttendancePassword(pwd);
        activation.setProjectId(project.getString("projectId"));
        activation.setTeamId(project.getString("teamId"));
        activation.setDataUrl(server.baseUrl() + "data/" + project.getString("projectId") + ".gz");
        activation.save();
        Settings name = new Settings();
        name.setKey("projectName");
        name.setValue(project.getString("projectName"));
        name.save();
    }

    private void open() {
        controller = Robolectric.buildActivity(FaceActivity.class).setup();
        activity = controller.get();
    }

    private void openAndLoadPersons() {
        open();
        waitFor("persons loaded", () -> activity.relativeLoadPerson.getVisibility() == View.GONE && activity.loadingFaceSuccess);
        waitFor("account check", () -> activity.loginVeriView.getVisibility() == View.GONE);
    }

    private void locate(double longitude, double latitude) {
        Location location = new Location("gps");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(5);
        Intent fix = new Intent(LocationService.ACTION_LOCATION).putExtra("location", location);
        LocalBroadcastManager.getInstance(app).sendBroadcast(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isPass() {
        try {
            Field pass = FaceActivity.class.getDeclaredField("isPass");
            pass.setAccessible(true);
            return pass.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startsEngineLoadsPersonsChecksAccountAndArea() {
        Attendance pending = new Attendance();
        pending.setTypeAndNotes(Attendance.TYPE_NOT_UPLOAD_ATTENDANCE, "考勤成功");
        pending.setOssStatus(Attendance.OSS_IMG_UPLOAD_SUCCESS);
        pending.setProjectId("P100");
        pending.setCardno("nobody");
        pending.setDatetime("1700000000000");
        pending.save();
        openAndLoadPersons();
        assertEquals("人脸识别引擎激活失败 code:70111", ShadowToast.getTextOfLatestToast());
        assertEquals("示例工地项目", activity.txtProjectName.getText().toString());
        assertEquals("未上传考勤记录：1", activity.txtNotUpload.getText().toString());
        assertEquals(2, FaceActivity.getFaceList().size());
        assertEquals(2, DbUtils.getInstance().selectPersonList().size());
        assertEquals("账号将于30天后到期", activity.txtUseTimeHint.getText().toString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(1f, service.getFloatExtra("minDistanceMeters", 0), 0);
        assertTrue(!isPass());
        locate(116.3975, 39.9166);
        assertTrue(isPass());
        assertEquals(View.GONE, activity.dialogAccount.getVisibility());
    }

    @Test
    public void attendanceAreaRules() {
        openAndLoadPersons();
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
        DbUtils.getInstance().deleteDataOfTable(Activation.class);
        login("empty", "empty123");
        open();
        waitFor("account check", () -> activity.loginVeriView.getVisibility() == View.GONE);
        locate(10, 10);
        assertTrue(isPass());
        assertEquals(View.GONE, activity.txtUseTimeHint.getVisibility());
    }

    @Test
    public void accountStatesShowTheirPanels() {
        JSONObject account = server.accounts.get("demo");
        try {
            account.put("loginState", 0);
            open();
            waitFor("invalid account", () -> activity.dialogAccount.getVisibility() == View.VISIBLE);
            assertEquals("账号已失效", activity.txtDialogAccountTitle.getText().toString());
            activity.txtDialogCloseApp.performClick();
            assertTrue(activity.isFinishing());
            close();

            account.put("loginState", 1);
            account.put("personLimitMessage", "人数已超上限");
            open();
            waitFor("person limit", () -> activity.viewPersonSizeOut.getVisibility() == View.VISIBLE);
            assertEquals("人数已超上限", activity.txtPersonSizeOut.getText().toString());
            close();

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
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        open();
        PermissionActivityDriver.deny(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.dialogJumpSettings.getVisibility());
        assertEquals("无法使用您的相机", activity.txtDialogTitle.getText().toString());
        activity.txtDialogOk.performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
