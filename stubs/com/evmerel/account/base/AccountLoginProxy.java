/*
 * Stand-in for the account SDK's com.evmerel.account.base.AccountLoginProxy, which is not part of
 * this build (the account SDK talks to the maker's account app, which does not exist off the
 * device). It watches the device accounts through android.accounts.AccountManager and hands each
 * change on to the listener; a listener is added once however often it is registered. Callers
 * then ask isLogin(), which AccountBase answers from the account app's account on the device.
 */
package com.evmerel.account.base;

import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;

import com.evmerel.account.base.absinterface.AccountLoginInterface;
import com.evmerel.account.base.listenerimp.AccountLoginErrorImp;
import com.evmerel.account.base.utils.BaseLib;

import java.util.HashMap;
import java.util.Map;

public class AccountLoginProxy implements AccountLoginInterface {
    private static final AccountLoginProxy sInstance = new AccountLoginProxy();
    private static final AccountLoginInterface sNoAccounts = new AccountLoginErrorImp();

    private final Map<OnBBKAccountsUpdateListener, OnAccountsUpdateListener> mListeners = new HashMap<>();

    private AccountLoginProxy() {
    }

    /** The AccountManager watcher once the SDK is initialised, else the logging-only fallback. */
    public static AccountLoginInterface getInstance() {
        return BaseLib.isContextNull() ? sNoAccounts : sInstance;
    }

    /** update: the listener is also called at once with the current accounts. */
    @Override
    public synchronized void registBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener, boolean update) {
        if (listener == null || mListeners.containsKey(listener)) {
            return;
        }
        OnAccountsUpdateListener watcher = listener::onAccountsUpdated;
        mListeners.put(listener, watcher);
        AccountManager.get(BaseLib.getContext()).addOnAccountsUpdatedListener(watcher, null, update);
    }

    @Override
    public synchronized void unRegistBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener) {
        OnAccountsUpdateListener watcher = mListeners.remove(listener);
        if (watcher != null) {
            AccountManager.get(BaseLib.getContext()).removeOnAccountsUpdatedListener(watcher);
        }
    }
}
