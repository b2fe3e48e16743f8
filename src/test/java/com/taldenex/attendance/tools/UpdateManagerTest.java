/*
 * Drives UpdateManager against the update panel on the About screen, fed by the upgrade entry of
 * the test server. A test asks for the upgrade JSON, waits for the panel, then checks the text,
 * the buttons, the download and the install intent that follow. Tests edit server.data to shape
 * the offer: a forced flag, a missing file or an older version. restore puts the defaults back
 * after each test.
 */
package com.taldenex.attendance.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.taldenex.attendance.AppTestBase;
import com.taldenex.attendance.R;
import com.taldenex.attendance.activity.AboutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateManagerTest extends AppTestBase {
    private AboutActivity activity;
    private View panel;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // This is the view UpdateManager fills and shows, and all checks below read its children.
        panel = activity.findViewById(R.id.viewUpdateVersion);
    }

    @After
    public void restore() {
        // server.data is the live state the server answers from, so one test's edits would
        // otherwise reach the next. These values are the defaults: 421, flag 0 and the 4.2.1 file.
        JSONObject upgrade = server.data.getJSONObject("upgrade");
        upgrade.put("version_code", 421);
        upgrade.put("flag", 0);
        upgrade.put("file", "attendance-4.2.1.apk");
    }

    private void check() {
        // A new manager per check requests the JSON afresh, so server edits made just before take
        // effect.
        new UpdateManager(panel).requestNewVersion(server.baseUrl() + "app/upgrade.json");
    }

    @Test
    public void newerVersionShowsPanelThenDownloadsAndInstalls() {
        check();
        waitFor("update panel", () -> panel.getVisibility() == View.VISIBLE);
        // The title and log come from the upgrade JSON, and the log keeps its line break.
        assertEquals("手机考勤机V4.2.1升级", ((TextView) panel.findViewById(R.id.txtUpdateTitle)).getText().toString());
        assertEquals("修复已知问题\n优化识别速度", ((TextView) panel.findViewById(R.id.txtUpdateLog)).getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btnCancel).getVisibility());
        // The click starts the download at once, so the progress bar shows before the file
        // arrives.
        panel.findViewById(R.id.btnUpdateView).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.progressBar).getVisibility());
        waitFor("install", () -> panel.getVisibility() == View.GONE);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider authority, so the URI is a content URI
        // ending in the downloaded file name.
        assertTrue(install.getData().toString(), install.getData().toString()
                .startsWith("content://com.taldenex.attendance.fileProvider/") && install.getData().toString().endsWith("/attendance-4.2.1.apk"));
        assertEquals("100%", ((TextView) panel.findViewById(R.id.txtProgress)).getText().toString());
    }

    @Test
    public void failedDownloadOffersTheUpdateAgain() {
        check();
        waitFor("update panel", () -> panel.getVisibility() == View.VISIBLE);
        // The panel already holds the URL for attendance-4.2.1.apk. Renaming the file makes the
        // server answer 404 for that path, so the download fails.
        server.data.getJSONObject("upgrade").put("file", "attendance-4.2.2.apk");
        panel.findViewById(R.id.btnUpdateView).performClick();
        // After the failure, the update button and cancel come back so the user can retry.
        waitFor("update offered again", () -> panel.findViewById(R.id.btnUpdateView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void forcedUpdateHidesCancelAndSameVersionShowsNothing() {
        // Flag 1 marks the update as forced, which must hide the cancel button.
        server.data.getJSONObject("upgrade").put("flag", 1);
        check();
        waitFor("update panel", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, panel.findViewById(R.id.btnCancel).getVisibility());

        // The panel is hidden by hand so that the second request starts from GONE.
        panel.setVisibility(View.GONE);
        // The test name treats 420 as the same version as the installed app, so no panel may
        // appear.
        server.data.getJSONObject("upgrade").put("version_code", 420);
        check();
        // There is no visible event to wait for. The loop therefore runs main-looper tasks for 1.5
        // s and checks after every pass that the panel stays hidden.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(View.GONE, panel.getVisibility());
        }
    }
}
