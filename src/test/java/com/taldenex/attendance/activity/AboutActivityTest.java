/*
 * Opens AboutActivity and checks its title and version text, then clicks each entry. The protocol
 * and privacy rows must start web intents with the expected extras, and the deletion row shows a
 * notice dialog. Tapping the version leaves the update view hidden, and back finishes the
 * activity.
 */
package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AboutActivityTest extends AppTestBase {

    @Test
    public void showsVersionLinksAndDeletionNotice() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于我们", activity.mTvTitle.getText().toString());
        assertEquals("V4.2.0", activity.txtVersion.getText().toString());
        activity.mRlProtocol.performClick();
        assertEquals("https://files.attend-vendor.example/app/attend/protocol.html", WebPagesTest.webIntent(activity).getStringExtra("web_url"));
        activity.viewPrivatePolicy.performClick();
        assertEquals("隐私政策", WebPagesTest.webIntent(activity).getStringExtra("title"));
        activity.viewDestroy.performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The notice is the latest AlertDialog, and its standard message view must contain the
        // expected warning text.
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().contains("删除后数据不可恢复"));
        activity.txtVersion.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.viewUpdateVersion).getVisibility());
        activity.viewBack.performClick();
        assertTrue(activity.isFinishing());
    }
}
