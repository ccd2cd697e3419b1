/*
 * Stand-in for the maker's device-identifier service client com.vivo.identifier.IdentifierManager,
 * which is not available off the device. Without that system service no identifier is supported:
 * isSupported answers false and every getter answers null (callers turn null into "").
 */
package com.vivo.identifier;

import android.content.Context;

public final class IdentifierManager {
    private IdentifierManager() {
    }

    public static boolean isSupported(Context context) {
        return false;
    }

    public static String getOAID(Context context) {
        return null;
    }

    public static String getVAID(Context context) {
        return null;
    }

    public static String getAAID(Context context) {
        return null;
    }

    public static String getGUID(Context context) {
        return null;
    }
}
