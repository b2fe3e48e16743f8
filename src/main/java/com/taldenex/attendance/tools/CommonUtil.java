/*
 * Gathers small device helpers: package version lookups, the Android ID, a connectivity check and
 * bitmap rotation. The version methods share getPackageInfo and fall back to an empty name or to
 * code 0 when the package cannot be found, so callers never receive null from them.
 */
package com.taldenex.attendance.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class CommonUtil {

    /**
     * Asks the PackageManager about this app's own package; null means the lookup failed and has
     * been logged.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("getPackageInfo", e);
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getVersion(Context context) {
        return getVersionName(context);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 考勤编号使用的设备号
     */
    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    /**
     * Returns false when there is no connectivity service, no active network, or an active network
     * that is not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 旋转图片，返回新图
     */
    public static Bitmap setRotate2Bitmap(Bitmap bitmap, int degrees) {
        // The matrix rotates about the origin, and createBitmap fits the rotated rectangle into a
        // new bitmap, so 90 degrees on a 640x480 image gives 480x640. The true flag filters the
        // result.
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
