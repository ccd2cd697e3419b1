/*
 * Stand-in for the account SDK's com.evmerel.account.base.AccountLoginProxy, which is not part of
 * this build (the account SDK talks to the maker's account app, which does not exist off the
 * device). Without the account app no login can be watched, so it hands out the logging-only
 * AccountLoginErrorImp.
 */
package com.evmerel.account.base;

import com.evmerel.account.base.absinterface.AccountLoginInterface;
import com.evmerel.account.base.listenerimp.AccountLoginErrorImp;

public class AccountLoginProxy {
    private static final AccountLoginInterface sLogin = new AccountLoginErrorImp();

    private AccountLoginProxy() {
    }

    public static AccountLoginInterface getInstance() {
        return sLogin;
    }
}
