/*
 * Stand-in for the account SDK's com.evmerel.account.base.utils.AccountSystemProperties, which is
 * not part of this build (the account SDK talks to the maker's account app, which does not exist
 * off the device). The ROM's region and product-series properties do not exist off the device:
 * overseas follows the flag the app set through BBKAccountManager.init (DeviceProxy), and the
 * product series is empty.
 */
package com.evmerel.account.base.utils;

public class AccountSystemProperties {
    private static final AccountSystemProperties sInstance = new AccountSystemProperties();

    private AccountSystemProperties() {
    }

    public static AccountSystemProperties getInstance() {
        return sInstance;
    }

    public boolean isOverseas() {
        return DeviceProxy.isOverSea();
    }

    public String getProductSeries() {
        return "";
    }
}
