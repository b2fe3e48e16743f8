/*
 * Requests runtime permissions through a short-lived helper activity. An instance expands the
 * named groups into single permissions, and request sorts them into granted and not granted using
 * the application context. If any are not granted, request reports them through
 * onPermissionDialog, parks the instance in the static sInstance and starts PermissionActivity.
 * That activity picks up sInstance and either hands over to the rationale listener or asks the
 * system. When the system answers, it clears sInstance and lets the instance recheck each
 * permission and call onGranted or onDenied. sInstance holds one instance, so a newer request
 * replaces a pending one.
 */
package com.taldenex.attendance.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.taldenex.attendance.app.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 权限申请：permission(权限或权限组).rationale(...).callback(...).request()。
 * 未授权的权限先回调 onPermissionDialog，再由 PermissionActivity 向系统申请，结果回到 FullCallback。
 */
public final class PermissionUtils {
    private static PermissionUtils sInstance;

    /**
     * A LinkedHashSet drops duplicates and keeps the requested order, so permission(STORAGE,
     * READ_EXTERNAL_STORAGE) asks for the read permission only once.
     */
    private final Set<String> permissions = new LinkedHashSet<>();
    private OnRationaleListener rationaleListener;
    private FullCallback fullCallback;
    /**
     * These lists fill during request and are read again by the helper activity; nothing clears
     * them.
     */
    private final List<String> granted = new ArrayList<>();
    private final List<String> notGranted = new ArrayList<>();

    private PermissionUtils(String... permissionsOrGroups) {
        for (String permission : permissionsOrGroups) {
            permissions.addAll(Arrays.asList(getPermissions(permission)));
        }
    }

    public static PermissionUtils permission(String... permissionsOrGroups) {
        return new PermissionUtils(permissionsOrGroups);
    }

    /**
     * Groups outside the four cases, and plain permission names, pass through as one entry. The
     * CAMERA group, for example, becomes just the CAMERA permission.
     */
    private static String[] getPermissions(String permissionOrGroup) {
        switch (permissionOrGroup) {
            case Manifest.permission_group.STORAGE:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case Manifest.permission_group.PHONE:
                return new String[]{Manifest.permission.READ_PHONE_STATE};
            case Manifest.permission_group.LOCATION:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case Manifest.permission_group.CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            default:
                return new String[]{permissionOrGroup};
        }
    }

    public PermissionUtils rationale(OnRationaleListener listener) {
        this.rationaleListener = listener;
        return this;
    }

    public PermissionUtils callback(FullCallback callback) {
        this.fullCallback = callback;
        return this;
    }

    public void request() {
        Context context = MyApplication.getContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                notGranted.add(permission);
            }
        }
        // When everything is already granted, onGranted fires at once and no activity is started.
        if (notGranted.isEmpty()) {
            fullCallback.onGranted(granted);
            return;
        }
        fullCallback.onPermissionDialog(notGranted);
        sInstance = this;
        Intent intent = new Intent(MyApplication.getContext(), PermissionActivity.class);
        // The application context is not an activity, so NEW_TASK is needed to start an activity
        // from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getContext().startActivity(intent);
    }

    /**
     * 系统的申请结果：全部授权回调 onGranted，否则 onDenied（不再询问的另列一份）
     */
    private void onRequestPermissionsResult(Activity activity) {
        List<String> denied = new ArrayList<>();
        List<String> deniedForever = new ArrayList<>();
        for (String permission : notGranted) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                // A denied permission for which the system no longer offers a rationale is also
                // listed as denied forever, so deniedForever is always a subset of denied. The
                // user can then only grant it by hand, for example through
                // launchAppDetailsSettings.
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    deniedForever.add(permission);
                }
            }
        }
        // granted already holds the permissions found at request time, so onGranted receives the
        // full set.
        if (denied.isEmpty()) {
            fullCallback.onGranted(granted);
        } else {
            fullCallback.onDenied(deniedForever, denied);
        }
    }

    /**
     * Opens this app's system details page, where permissions can be changed by hand.
     */
    public static void launchAppDetailsSettings() {
        Context context = MyApplication.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void launchSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        MyApplication.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public interface OnRationaleListener {
        void rationale(ShouldRequest shouldRequest);

        /**
         * The rationale's callers show their own dialog and do not ask again.
         */
        interface ShouldRequest {
        }
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);

        void onPermissionDialog(List<String> permissionsNotGranted);
    }

    /**
     * 透明的辅助页面：向系统申请权限并接收结果。系统要求说明理由时先交给 rationale。
     */
    public static class PermissionActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When no request is pending, the page closes at once.
            PermissionUtils utils = sInstance;
            if (utils == null) {
                finish();
                return;
            }
            if (utils.rationaleListener != null) {
                for (String permission : utils.notGranted) {
                    // If any pending permission needs a rationale, the page closes without asking
                    // the system and the listener takes over.
                    if (shouldShowRequestPermissionRationale(permission)) {
                        finish();
                        utils.rationaleListener.rationale(new OnRationaleListener.ShouldRequest() {
                        });
                        return;
                    }
                }
            }
            // The result handler does not check request code 1 and treats any answer as the answer
            // to this request.
            requestPermissions(utils.notGranted.toArray(new String[0]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            PermissionUtils utils = sInstance;
            // sInstance is cleared before the callback, so a new request started from inside the
            // callback can store itself without being overwritten.
            sInstance = null;
            finish();
            if (utils != null) {
                // The outcome is read with checkSelfPermission instead of from grantResults, so
                // each pending permission is rechecked against this activity.
                utils.onRequestPermissionsResult(this);
            }
        }
    }
}
