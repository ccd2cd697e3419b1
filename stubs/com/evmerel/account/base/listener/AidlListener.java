/*
 * Stand-in for the account SDK's com.evmerel.account.base.listener.AidlListener, which is not part
 * of this build (the account SDK talks to the maker's account app, which does not exist off the
 * device). The callbacks of the account app's AIDL service that the managers receive.
 */
package com.evmerel.account.base.listener;

public interface AidlListener {
    void onAccountVerifyResult(int stat, String msg, String fromContext);

    void onAccountsChange(int stat, String msg, String fromContext);

    void onServiceDisConnected();

    int getListenerSize();

    void onAccountInfoResult(String name, String openId, String token, boolean isAuthtoken);
}
