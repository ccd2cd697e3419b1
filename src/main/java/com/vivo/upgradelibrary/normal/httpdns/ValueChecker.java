/*
 * Treats a string as valid only if it is non-empty and differs from a default key fetched once, at
 * class load, through the path resolver.
 */
package com.vivo.upgradelibrary.normal.httpdns;

import android.text.TextUtils;

import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;

public final class ValueChecker {
    private static final String defaultKey = ModuleBridgeManager.getInstance().getPathResolver().passThrough("123456789012345");

    public static boolean isValidValue(String str) {
        return !TextUtils.isEmpty(str) && !defaultKey.equals(str);
    }
}
