/*
 * Stand-in for the account SDK's com.evmerel.account.base.AIDLManager, which is not part of this
 * build (the account SDK talks to the maker's account app, which does not exist off the device).
 * It keeps the managers that wait for the account app's AIDL service; there is no such service to
 * bind here, so bind requests are only logged and no callback ever arrives.
 */
package com.evmerel.account.base;

import com.evmerel.account.base.listener.AidlListener;
import com.vivo.util.AccountLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class AIDLManager {
    private static final String TAG = "AIDLManager";
    private static final AIDLManager sInstance = new AIDLManager();

    private final CopyOnWriteArrayList<AidlListener> mListeners = new CopyOnWriteArrayList<AidlListener>();

    private AIDLManager() {
    }

    public static AIDLManager getInstance() {
        return sInstance;
    }

    public void addListener(AidlListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void bindService() {
        AccountLog.info(TAG, "bindService: no account app service to bind");
    }

    public void bindServiceForAccountInfo() {
        AccountLog.info(TAG, "bindServiceForAccountInfo: no account app service to bind");
    }

    /** Nothing is ever bound, so there is nothing to unbind whatever the listeners still wait for. */
    public void tryUnBindServiceWhenNeed() {
        int waiting = 0;
        for (AidlListener listener : mListeners) {
            waiting += listener.getListenerSize();
        }
        AccountLog.debug(TAG, "tryUnBindServiceWhenNeed: waiting listeners " + waiting);
    }
}
