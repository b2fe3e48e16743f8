/*
 * Reads typed fields from org.json objects with fallback values instead of thrown exceptions. It
 * also checks a response's code field and maps between Java objects and JSON text through
 * fastjson. Each getter returns a default (0, false, empty string or null) when the object is
 * null, the key is missing, the value is JSON null, or the value cannot be converted. Conversion
 * errors are printed, not rethrown.
 */
package com.taldenex.attendance.tools;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public JsonUtil() {
    }

    /**
     * org.json coerces numeric strings and truncates decimals, so both "12" and 12.9 give 12. A
     * result of 0 cannot be told apart from a missing key.
     */
    public static int getInt(JSONObject json, String name) {
        int value = 0;
        if (json == null) {
            return value;
        }

        try {
            if (!json.isNull(name)) {
                value = json.getInt(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * Returns a boxed Long, but it is never null; the default is 0.
     */
    public static Long getLong(JSONObject json, String name) {
        Long value = 0l;
        if (json == null)
            return value;
        try {
            if (!json.isNull(name))
                value = json.getLong(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean getBool(JSONObject json, String name) {
        boolean value = false;
        if (json == null)
            return value;
        try {
            if (!json.isNull(name))
                value = json.getBoolean(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * getString turns non-string values into their text, so the number 5 gives "5".
     */
    public static String getStr(JSONObject json, String name) {
        String value = "";
        if (json == null)
            return value;
        try {
            if (!json.isNull(name))
                value = json.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static double getDouble(JSONObject json, String name) {
        double value = 0d;
        if (json == null)
            return value;
        try {
            if (!json.isNull(name))
                value = json.getDouble(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static float getFloat(JSONObject json, String name) {
        float value = 0f;
        if (json == null)
            return value;
        // The value is narrowed from double, so precision beyond float is lost.
        return (float) getDouble(json, name);
    }

    public static JSONObject getJSONObject(JSONObject json, String name) {
        JSONObject object = null;
        if (json == null)
            return object;
        try {
            if (!json.isNull(name))
                object = json.getJSONObject(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static JSONArray getJSONArray(JSONObject json, String name) {
        JSONArray arry = null;
        if (json == null)
            return arry;
        try {
            if (!json.isNull(name))
                arry = json.getJSONArray(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arry;
    }

    /**
     * A response counts as successful when code is 0. A null json, or a missing, null or
     * non-numeric code, also returns true, because getInt yields 0 in each of those cases.
     */
    public static boolean validate(JSONObject json) {
        if (JsonUtil.getInt(json, "code") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same test as the one-argument form; context is not read.
     */
    public static boolean validate(Context context, JSONObject json) {
        if (JsonUtil.getInt(json, "code") == 0) {
            return true;
        }
        return false;
    }

    public static String object2Json(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T json2Object(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
