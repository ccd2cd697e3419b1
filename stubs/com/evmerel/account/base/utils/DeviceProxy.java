/*
 * Stand-in for the account SDK's com.evmerel.account.base.utils.DeviceProxy, which is not part of
 * this build (the account SDK talks to the maker's account app, which does not exist off the
 * device). Keeps the overseas flag the app gives BBKAccountManager.init(Context, boolean).
 */
package com.evmerel.account.base.utils;

public class DeviceProxy {
    private static volatile boolean sIsOverSea;

    public static void setIsOverSea(boolean isOverSea) {
        sIsOverSea = isOverSea;
    }

    public static boolean isOverSea() {
        return sIsOverSea;
    }
}
