/*
 * Stand-in for the account SDK's com.evmerel.account.base.OnAccountsChangeListener, which is not
 * part of this build (the account SDK talks to the maker's account app, which does not exist off
 * the device). The change is handed over as a JSON string.
 */
package com.evmerel.account.base;

public interface OnAccountsChangeListener {
    void onAccountsChanged(String result);
}
