/*
 * Wraps the private attendance_prefs SharedPreferences in one process-wide instance. init must run
 * once before getInstance, which returns null until then, and the boolean getter and setter read
 * and write that store directly.
 */
package com.taldenex.attendance.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 封装，MyApplication.onCreate 中 init
 */
public class PrefUtil {
    private static PrefUtil instance;
    private final SharedPreferences preferences;

    private PrefUtil(Context context) {
        preferences = context.getSharedPreferences("attendance_prefs", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PrefUtil(context.getApplicationContext());
    }

    public static PrefUtil getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply writes to disk in the background, yet a read straight afterwards already sees the
        // new value.
        preferences.edit().putBoolean(key, value).apply();
    }
}
