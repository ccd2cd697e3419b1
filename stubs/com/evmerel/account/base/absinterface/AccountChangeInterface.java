/*
 * Stand-in for the account SDK's com.evmerel.account.base.absinterface.AccountChangeInterface,
 * which is not part of this build (the account SDK talks to the maker's account app, which does
 * not exist off the device). Implemented by AccountChangeAidlManager and AccountChangeErrorImp.
 */
package com.evmerel.account.base.absinterface;

import android.app.Activity;

import com.evmerel.account.base.OnAccountsChangeListener;

public interface AccountChangeInterface {
    void registerOnAccountsChangeListeners(OnAccountsChangeListener listener);

    void unRegisterOnAccountsChangeListeners(OnAccountsChangeListener listener);

    void accountLoginForExternalApp(String appIconURL, String appName, String customTips, Activity activity);
}
