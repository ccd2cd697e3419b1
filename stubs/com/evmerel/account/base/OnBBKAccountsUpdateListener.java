/*
 * Stand-in for the account SDK's com.evmerel.account.base.OnBBKAccountsUpdateListener, which is
 * not part of this build (the account SDK talks to the maker's account app, which does not exist
 * off the device). Callers get the account list when it changes.
 */
package com.evmerel.account.base;

import android.accounts.Account;

public interface OnBBKAccountsUpdateListener {
    void onAccountsUpdated(Account[] accounts);
}
