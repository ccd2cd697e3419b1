/*
 * Stand-in for the SP SDK class com.sp.sdk.SpObserverReRegisterMgr, which is not available off
 * the device. Remembers the observer registrations made with the SP service so they can be
 * replayed; unregister forgets them.
 */
package com.sp.sdk;

import com.sp.sdk.scene.observer.ISpSystemStateObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SpObserverReRegisterMgr {
    private static final SpObserverReRegisterMgr sInstance = new SpObserverReRegisterMgr();

    private final Map<ISpSystemStateObserver, String> mPackages = new HashMap<>();
    private final Map<ISpSystemStateObserver, List<SpSystemStateManager.SystemStateRecord>> mRecords = new HashMap<>();

    private SpObserverReRegisterMgr() {
    }

    public static SpObserverReRegisterMgr getInstance() {
        return sInstance;
    }

    public synchronized void register(String callingPkg, ISpSystemStateObserver observer,
            List<SpSystemStateManager.SystemStateRecord> record) {
        mPackages.put(observer, callingPkg);
        mRecords.put(observer, record);
    }

    public synchronized void unregister(ISpSystemStateObserver observer,
            List<SpSystemStateManager.SystemStateRecord> record) {
        mPackages.remove(observer);
        mRecords.remove(observer);
    }
}
