/*
 * Wraps android.util.Log. The d, e, i, v and w methods log under one fixed tag and are switched
 * off together by the onOff flag. The d2 methods each write debug output under their own topic
 * tag, whatever onOff is set to.
 */
package com.taldenex.attendance.tools;

import android.util.Log;

/**
 * 操作日志的工具类
 * 
 * LogUtil, 判别日志开关
 */
public class LogUtil {

    /**
     * Public and mutable, so any code can silence the gated methods at runtime.
     */
    public static boolean onOff = true;
    private static final String TAG = "LogUtil";

    /**
     * Unlike the level methods below, none of these per-topic helpers checks onOff.
     */
    public static void d2RequestAttendance(String msg) {
        Log.d("requestCommon", msg);
    }

    public static void d2Mqtt(String msg) {
        Log.d("lbz_mqtt_log", msg);
    }

    public static void d2Face(String msg) {
        Log.d("lbz_face_log", msg);
    }

    public static void d2AlibabaOSS(String msg) {
        Log.d("lbz_oss_log", msg);
    }

    public static void d(String msg) {
        if (onOff) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String msg, Throwable e) {
        if (onOff) {
            Log.d(TAG, msg, e);
        }
    }

    public static void e(String msg) {
        if (onOff) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Throwable e) {
        if (onOff) {
            Log.e(TAG, msg, e);
        }
    }

    public static void i(String msg) {
        if (onOff) {
            Log.i(TAG, msg);
        }
    }

    public static void i(String msg, Throwable e) {
        if (onOff) {
            Log.i(TAG, msg, e);
        }
    }

    public static void v(String msg) {
        if (onOff) {
            Log.v(TAG, msg);
        }
    }

    public static void v(String msg, Throwable e) {
        if (onOff) {
            Log.v(TAG, msg, e);
        }
    }

    public static void w(String msg) {
        if (onOff) {
            Log.w(TAG, msg);
        }
    }

    public static void w(String msg, Throwable e) {
        if (onOff) {
            Log.w(TAG, msg, e);
        }
    }
}
