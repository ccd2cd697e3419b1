/*
 * Reads Android system properties by reflection and derives device identity strings from them. It
 * provides the IMEI through SystemIMEIUtils, a display model name, and a fixed dummy IMEI.
 */
package com.vivo.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evmerel.account.base.common.SystemIMEIUtils;

import java.lang.reflect.Method;

public class DeviceInfo {

    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            // SystemProperties is hidden, so its get(String) is found by reflection; any failure
            // keeps the default.
            Class clsProp = Class.forName("android.os.SystemProperties");
            Method getMethod = clsProp.getMethod("get", String.class);
            value = (String) getMethod.invoke(null, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null and empty results are both replaced by the default.
        return (value == null || value.length() == 0) ? defaultValue : value;
    }

    public static String getImei(Context context) {
        return SystemIMEIUtils.getImei(context);
    }


    public static String getDeviceModel() {
        // Prefers the internet-name property, then the market-name property, then Build.MODEL. A
        // property value that does not contain the fixed brand prefix, compared in lower case,
        // gets the prefix and a space prepended. Build.MODEL is returned as is.
        String internet_name = getSystemProperty("ro.vivo.internet.name", "unknown");
        if (TextUtils.isEmpty(internet_name) || "unknown".equals(internet_name)) {
            internet_name = getSystemProperty("ro.vivo.market.name", "unknown");
            if ("unknown".equals(internet_name) || TextUtils.isEmpty(internet_name)) {
                internet_name = Build.MODEL;
            } else if (!internet_name.toLowerCase().contains("vivo")) {
                internet_name = "vivo " + internet_name;
            }
        } else if (!internet_name.toLowerCase().contains("vivo")) {
            internet_name = "vivo " + internet_name;
        }
        return internet_name;
    }

    public static String getDummyImei() {
        return "0123456789012345678901234567890123456789012345678901";
    }
}
