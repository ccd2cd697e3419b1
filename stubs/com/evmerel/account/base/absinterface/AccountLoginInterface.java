/*
 * Stand-in for the account SDK's com.evmerel.account.base.absinterface.AccountLoginInterface,
 * which is not part of this build (the account SDK talks to the maker's account app, which does
 * not exist off the device). Implemented by AccountLoginErrorImp.
 */
package com.evmerel.account.base.absinterface;

import com.evmerel.account.base.OnBBKAccountsUpdateListener;

public interface AccountLoginInterface {
    void registBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener, boolean update);

    void unRegistBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener);
}
