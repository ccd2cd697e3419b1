/*
 * Checks whether Build.BRAND, lowercased, equals either of two brand names, and caches the answer.
 */
package com.vivo.widget.common;

import android.os.Build;

public class VivoBrandUtils {
    private static Boolean cachedVivoCheck = null;

    /**
     * 判断是否为vivo或iQOO设备
     */
    public static boolean isVivoDevice() {
        // The boxed Boolean stays null until the first call computes it.
        if (cachedVivoCheck != null) return cachedVivoCheck;

        String brand_lowercase = getBrand().toLowerCase();

        cachedVivoCheck = "vivo".equals(brand_lowercase) || "iqoo".equals(brand_lowercase);
        return cachedVivoCheck;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

}
