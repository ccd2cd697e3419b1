/*
 * Stand-in for the maker's Super Process SDK entry com.sp.sdk.SuperSdk, which is not available
 * off the device. The SP system service it talks to does not exist here, so init only keeps the
 * Application and the protect manager it hands out adds no protection.
 */
package com.sp.sdk;

import android.app.Application;

public final class SuperSdk {
    private static final SuperSdk sInstance = new SuperSdk();

    private final SpProtectManager mProtectManager = new SpProtectManager();
    private Application mApplication;

    private SuperSdk() {
    }

    public static SuperSdk getInstance() {
        return sInstance;
    }

    public void init(Application application) {
        mApplication = application;
    }

    public SpProtectManager getProtectManager() {
        return mProtectManager;
    }
}
