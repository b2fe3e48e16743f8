/*
 * Shared setup for every Robolectric test. Before each test it points the app's URL constants and
 * upload settings at one BackendStub kept for the whole run, gives xUtils the fresh Application
 * and reuses one temporary external storage folder. Subclasses call grant or grantAll for
 * permissions, and waitFor to let background work finish on the main looper.
 */
package com.taldenex.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;


import com.taldenex.attendance.app.MyApplication;
import com.taldenex.attendance.tools.Constant;
import com.taldenex.attendance.tools.alibaba.UploadConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xutils.x;

import stub.server.BackendStub;

/**
 * Every test class runs in this one Robolectric configuration (the native engine loads into one
 * class loader only), against the backend stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public abstract class AppTestBase {
    /**
     * Static, so one server and its data live for the whole run; tests that change its data put it
     * back themselves.
     */
    protected static BackendStub server;
    private static Path externalStorage;
    protected MyApplication app;

    @Before
    public void pointAtStandIns() throws Exception {
        // Both the server and the folder are created on the first test only; later tests reuse
        // them.
        if (server == null) {
            server = new BackendStub(0);
            externalStorage = Files.createTempDirectory("external-storage");
        }
        // One external storage for the whole run, as on a phone: the app keeps paths in statics.
        Field externalFiles = ShadowEnvironment.class.getDeclaredField("EXTERNAL_FILES_DIR");
        externalFiles.setAccessible(true);
        // Set again before every test, so each test sees the same directory.
        externalFiles.set(null, externalStorage);
        // xUtils keeps the first Application it saw; each test has a new one.
        Field field = x.Ext.class.getDeclaredField("app");
        field.setAccessible(true);
        field.set(null, null);
        x.Ext.init(RuntimeEnvironment.getApplication());
        // The cast requires the manifest's application class to be MyApplication.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Constant.BASEURL = server.baseUrl();
        Constant.REGISTER_BASEURL = server.baseUrl();
        // ENDPOINT is the base URL without its last character, the trailing slash after which
        // paths such as data/ are appended.
        UploadConfig.ENDPOINT = server.baseUrl().substring(0, server.baseUrl().length() - 1);
        UploadConfig.STORAGE_URL = server.bucketPrefix();
        // Every media source gets a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected void grantAll() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
    }

    /**
     * Runs the main looper until the condition holds, as background work (AsyncTask, HTTP) lands.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 15 second limit is wall-clock time, not virtual time, because HTTP and AsyncTask
        // work runs on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs only what is due now; the condition is checked after it, so a result
            // already posted is seen at once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short real sleep gives background threads time to post their next result.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Assert.fail("timed out waiting for " + what);
    }
}
