/*
 * Tests the launch flow of StartActivity. After a splash delay it shows the protocol dialog if
 * isAgreeProtocol is not stored. Otherwise it moves to the storage permission check and then opens
 * login or the face screen, depending on whether an Activation exists. startPastSplash advances
 * the main looper three virtual seconds so the delayed step runs. grant pre-approves storage;
 * without it the request goes through PermissionUtils' helper activity, which
 * PermissionActivityDriver answers.
 */
package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.R;
import com.taldenex.attendance.bean.Activation;
import com.taldenex.attendance.utils.PrefUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartActivityTest extends AppTestBase {

    private StartActivity startPastSplash() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Three virtual seconds covers the splash delay. The dialog and the permission step only
        // appear after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /**
     * Returns the latest dialog and fails the test unless that dialog is showing.
     */
    private Dialog protocolDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void agreeingWithStorageGrantedOpensLogin() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = startPastSplash();
        Dialog dialog = protocolDialog();
        String hint = ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString();
        assertTrue(hint, hint.contains("《青木服务协议》") && hint.contains("《隐私政策》"));
        // Agreeing stores the flag in PrefUtil. With storage already granted and no account
        // stored, the flow ends on the login screen.
        dialog.findViewById(R.id.tv_agree).performClick();
        waitFor("login screen", () -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefUtil.getInstance().getBoolean("isAgreeProtocol", false));
    }

    @Test
    public void leavingBeforeTheSplashEndsShowsNothing() {
        // Destroying the activity before the delay ends must cancel its pending step; idling
        // afterwards confirms that no dialog was ever created.
        Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningTheProtocolClosesTheApp() {
        StartActivity activity = startPastSplash();
        protocolDialog().findViewById(R.id.tv_not_used).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(PrefUtil.getInstance().getBoolean("isAgreeProtocol", false));
    }

    @Test
    public void storedAccountSkipsProtocolAndOpensFaceScreen() {
        // Storing the flag in advance skips the protocol dialog.
        PrefUtil.getInstance().setBoolean("isAgreeProtocol", true);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activation activation = new Activation();
        activation.setAttendanceUserName("demo");
        activation.setAttendancePassword("demo123");
        activation.save();
        StartActivity activity = startPastSplash();
        waitFor("face screen", activity::isFinishing);
        assertEquals(FaceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStorageShowsSdCardDialogAndCancelOffersRetryOrClose() {
        PrefUtil.getInstance().setBoolean("isAgreeProtocol", true);
        StartActivity activity = startPastSplash();
        assertEquals(View.VISIBLE, activity.dialogTop.getVisibility());
        // The helper's permission intent is read from the application's shadow and then answered
        // as denied.
        Intent request = shadowOf(app).getNextStartedActivity();
        PermissionActivityDriver.deny(request);
        // Denial hides the top banner and shows the missing-storage dialog. Its negative button
        // then reveals the retry and close views.
        assertEquals(View.GONE, activity.dialogTop.getVisibility());
        assertTrue(activity.dialogSdcardDoNotFinds.isShowing());
        activity.dialogSdcardDoNotFinds.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs any work queued by the button click before the visibilities are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.viewEnter.getVisibility());
        assertEquals(View.VISIBLE, activity.viewClose.getVisibility());
        activity.viewClose.performClick();
        assertTrue(activity.isFinishing());
    }
}
