/*
 * Forwards debug messages unchanged to android.util.Log.d.
 */
package com.taldenex.attendance.utils;

import android.util.Log;

public class MyLogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
