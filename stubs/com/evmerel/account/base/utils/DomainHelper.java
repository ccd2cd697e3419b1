/*
 * Stand-in for the account SDK's com.evmerel.account.base.utils.DomainHelper, which is not part
 * of this build (the account SDK talks to the maker's account app, which does not exist off the
 * device). It would pick the regional account-server domain; those domains are not part of this
 * build, so init only keeps the context.
 */
package com.evmerel.account.base.utils;

import android.content.Context;

public class DomainHelper {
    private static final DomainHelper sInstance = new DomainHelper();
    private Context mContext;

    private DomainHelper() {
    }

    public static DomainHelper getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
    }
}
