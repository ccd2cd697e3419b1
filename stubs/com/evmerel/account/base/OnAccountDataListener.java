/*
 * Stand-in for the account SDK's com.evmerel.account.base.OnAccountDataListener, which is not part
 * of this build (the account SDK talks to the maker's account app, which does not exist off the
 * device). Receives the raw account data of the account app.
 */
package com.evmerel.account.base;

public interface OnAccountDataListener {
    void onAccountInfo(String name, String openId, String vivoToken, boolean isAuthtoken);
}
