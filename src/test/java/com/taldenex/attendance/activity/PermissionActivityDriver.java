/*
 * Stands in for the system permission dialog. It checks that the intent targets PermissionUtils'
 * helper activity, builds that helper from the intent, reads back the permissions it requested and
 * answers every one as denied. The results array is sized to match, one DENIED per asked
 * permission, and is delivered with request code 1.
 */
package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.taldenex.attendance.utils.PermissionUtils;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Plays the system's side of a permission request made through PermissionUtils' helper activity.
 */
final class PermissionActivityDriver {

    static void deny(Intent request) {
        assertEquals(PermissionUtils.PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionUtils.PermissionActivity helper = Robolectric.buildActivity(PermissionUtils.PermissionActivity.class, request).setup().get();
        String[] asked = Shadows.shadowOf(helper).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        helper.onRequestPermissionsResult(1, asked, results);
    }
}
