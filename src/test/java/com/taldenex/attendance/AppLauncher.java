/*
 * Starts the app's launcher activity under Robolectric and prints what it shows. start takes the
 * launch intent from the package manager, loads that activity class by name, brings it through
 * setup and runs 3 seconds of virtual main-looper time. print then walks the decor view, and the
 * same walk runs over the latest dialog if it is still showing.
 */
package com.taldenex.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on its host here (Robolectric) against the backend stand-in: the manifest's
 * MAIN/LAUNCHER activity with MyApplication, past the splash delay, then prints what shows.
 * Not a test (surefire does not pick it up by name); the README's start command runs it.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + server.baseUrl());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the intent's component, so whatever the manifest marks as launcher
        // is what runs.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // idleFor moves the virtual clock, so tasks posted with a delay of up to 3 seconds run
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Screen: " + activity.getClass().getName() + " (application " + app.getClass().getName() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text prints as well; views with
        // empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Children print at the same indent, so the output is a flat list in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
