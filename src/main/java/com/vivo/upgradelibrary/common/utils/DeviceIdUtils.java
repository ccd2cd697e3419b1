package com.vivo.upgradelibrary.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.preference.SharedPrefsManager;

import java.util.UUID;

/**
 * Device id of the SDK for devices without the sn settings: a random id made once and kept in the
 * SDK's preferences.
 */
public final class DeviceIdUtils {
    private static final String KEY = "vivo_upgrade_device_id";

    private DeviceIdUtils() {
    }

    public static String generateDeviceId(Context context) {
        if (context == null) {
            // A null context gives "" and nothing is stored.
            return "";
        }
        String id = SharedPrefsManager.getInstance().getString(KEY, "");
        // Made only when nothing is stored; later calls return the same id until the preferences
        // are cleared.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SharedPrefsManager.getInstance().putString(KEY, id);
        }
        return id;
    }
}
