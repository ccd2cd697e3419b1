/*
 * Stand-in for the account SDK's com.evmerel.account.base.AccountBase, which is not part of this
 * build (the account SDK talks to the maker's account app, which does not exist off the device).
 * With no account app there is no account: it answers like AccountInfoErrorImp (not logged in, no
 * values), and login only logs.
 */
package com.evmerel.account.base;

import com.evmerel.account.base.listenerimp.AccountInfoErrorImp;

public class AccountBase extends AccountInfoErrorImp {
    private static final AccountBase sInstance = new AccountBase();

    private AccountBase() {
    }

    public static AccountBase getInstance() {
        return sInstance;
    }

    /** The old system token; there is none without the account app. */
    public String getToken() {
        return null;
    }

    /** The token of the logged-in account; there is none without the account app. */
    public String getvivotoken() {
        return getvivoToken();
    }
}
