package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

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
        dialog.findViewById(R.id.tv_agree).performClick();
        waitFor("login screen", () -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefUtil.getInstance().getBoolean("isAgreeProtocol", false));
    }
}
