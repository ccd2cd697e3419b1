/*
 * Null-tolerant wrappers around Settings.System reads and writes. A null resolver or empty key
 * turns each call into a no-op, and any exception from the provider is logged and swallowed, so
 * callers get no sign that a write failed.
 */
package com.vivo.upgradelibrary.common.utils;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;

public final class SettingsUtils {
    private static final String SYSTEM_SETTING_UTILS = "SystemSettingUtils";

    /**
     * Shared null default that getSystemString returns whenever no value is read.
     */
    public static final String nullValue = null;

    public static String getSystemString(ContentResolver contentResolver, String name) {
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return nullValue;
        }

        String value = nullValue;
        try {
            // Also null when the setting has never been written.
            value = Settings.System.getString(contentResolver, name);
        } catch (Exception e) {
            LogUtil.error(SYSTEM_SETTING_UTILS, "Exception:" + e, e);
        }

        return value;
    }

    public static void putSystemInt(ContentResolver contentResolver, String name, int value) {
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return;
        }

        try {
            Settings.System.putInt(contentResolver, name, value);
        } catch (Exception e) {
            LogUtil.error(SYSTEM_SETTING_UTILS, "Exception:" + e, e);
        }

    }

    public static void putSystemLong(ContentResolver contentResolver, String name, long value) {
        if (contentResolver == null || TextUtils.isEmpty(name)) {
            return;
        }

        try {
            Settings.System.putLong(contentResolver, name, value);
        } catch (Exception e) {
            LogUtil.error(SYSTEM_SETTING_UTILS, "Exception:" + e, e);
        }

    }

    public static void putSystemString(ContentResolver contentResolver, String key,
        String value) {
        // An empty value is ignored, so this method cannot clear or blank an existing string
        // setting.
        if (contentResolver == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        try {
            Settings.System.putString(contentResolver, key, value);
        } catch (Exception e) {
            LogUtil.error(SYSTEM_SETTING_UTILS, "Exception:" + e, e);
        }

    }

}
