/*
 * Null-tolerant readers for org.json objects: each getter turns a missing, JSON-null or mistyped
 * value, and any thrown exception, into a fixed default instead of an error. Integers are read as
 * strings first and then parsed, so the two int getters differ only in their fallback of 0 or 1.
 */
package com.vivo.upgradelibrary.common.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Json工具类
 */
public final class JsonUtils {

    public static String getString(String key, JSONObject ob) {
        String value = null;
        try {
            // A null ob throws inside the try, so it also returns null.
            if (!ob.isNull(key)) {
                value = ob.getString(key);
            }
        } catch (Exception e) {
            return null;
        }
        return value;
    }

    public static JSONArray getJSONArray(String key, JSONObject ob) {
        JSONArray jsonArray = null;
        try {
            if (null != ob && !ob.isNull(key)) {
                jsonArray = ob.getJSONArray(key);
            }
        } catch (Exception e) {
        }
        return jsonArray;
    }

    public static Boolean getBoolean(String key, JSONObject ob) {
        try {
            // Missing, JSON-null and unconvertible values, as well as a null ob, all give
            // Boolean.TRUE, never null.
            return ob.isNull(key) ? Boolean.TRUE : ob.getBoolean(key);
        } catch (Exception e) {
        }
        return Boolean.TRUE;
    }

    public static JSONObject getJSONObject(String key, JSONObject jsonObj) {
        try {
            if (!jsonObj.isNull(key)) {
                return jsonObj.getJSONObject(key);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }


    public static int getInt(String key, JSONObject ob) {
        // Numbers and numeric strings both come back through getString as text, so 7 and "7" give
        // 7, while "7.5", "abc" or a missing key give 0.
        return parseIntOrZero(getString(key, ob));
    }

    public static int getIntOrOne(String key, JSONObject ob) {
        return parseIntOrOne(getString(key, ob));
    }

    private static int parseIntOrZero(String str) {
        int value = 0;
        if (TextUtils.isEmpty(str)) {
            return value;
        }
        try {
            value = Integer.valueOf(str);
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Unparseable text keeps the initial 1, so getIntOrOne returns 1 for anything that is not a
     * plain integer.
     */
    private static int parseIntOrOne(String str) {
        int value = 1;
        if (TextUtils.isEmpty(str)) {
            return value;
        }
        try {
            value = Integer.valueOf(str);
        } catch (NumberFormatException e) {
        }
        return value;
    }
}
