/*
 * Returns the IMEI from DeviceInfo. If the lookup throws, it logs the exception and returns a
 * fixed fallback string.
 */
package com.vivo.util;

import android.content.Context;

public class ImeiProvider {
    public static String getImei(Context context) {
        try {
            return DeviceInfo.getImei(context);
        } catch (Exception e) {
            AccountLog.errorWithThrowable("ImeiUtis", "", e);
            return "123456789012345";
        }
    }
}
