/*
 * Stand-in for the SP SDK binder holder com.sp.sdk.SpServiceBinderMgr, which is not available off
 * the device. The Super Process system service does not exist here, so no manager is handed out
 * (callers treat null as "no SP service").
 */
package com.sp.sdk;

import com.sp.sdk.scene.ISpSystemStateManager;

public final class SpServiceBinderMgr {
    private static final SpServiceBinderMgr sInstance = new SpServiceBinderMgr();

    private SpServiceBinderMgr() {
    }

    public static SpServiceBinderMgr getInstance() {
        return sInstance;
    }

    public ISpSystemStateManager getSystemStateManager() {
        return null;
    }
}
