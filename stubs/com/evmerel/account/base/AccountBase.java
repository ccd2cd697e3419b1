/*
 * Stand-in for the account SDK's com.evmerel.account.base.AccountBase, which is not part of this
 * build (the account SDK talks to the maker's account app, which is not rebuilt). It answers from the
 * accounts on the device (android.accounts.AccountManager, as AccountLoginProxy watches them): logged
 * in when an account of the account app's type exists, with that account's name and the values the
 * account app keeps in the account's data under the keys the SDK names (openid, vivotoken, sk,
 * phonenum, email). With no such account it answers like AccountInfoErrorImp (not logged in, no
 * values), and login only logs.
 */
package com.evmerel.account.base;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.evmerel.account.base.listenerimp.AccountInfoErrorImp;
import com.evmerel.account.base.utils.BaseLib;

public class AccountBase extends AccountInfoErrorImp {
    /** The account app's accounts are of its own type: its package, as Utils names the app. */
    public static final String ACCOUNT_TYPE = "com.evmerel.account";

    private static final AccountBase sInstance = new AccountBase();

    private AccountBase() {
    }

    public static AccountBase getInstance() {
        return sInstance;
    }

    /** The account app's account on the device, or null. */
    private Account account() {
        if (BaseLib.isContextNull()) {
            return null;
        }
        Account[] accounts = AccountManager.get(BaseLib.getContext()).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    @Override
    public boolean isLogin() {
        return account() != null;
    }

    @Override
    public String getUserName() {
        Account account = account();
        return account == null ? super.getUserName() : account.name;
    }

    @Override
    public String getUserName(boolean forceInject) {
        return getUserName();
    }

    /** The value the account app keeps under key in its account's data. */
    @Override
    public String getAccountInfo(String key) {
        Account account = account();
        return account == null ? super.getAccountInfo(key) : AccountManager.get(BaseLib.getContext()).getUserData(account, key);
    }

    @Override
    public String getOpenid() {
        return getAccountInfo("openid");
    }

    @Override
    public String getvivoToken() {
        return getAccountInfo("vivotoken");
    }

    @Override
    public String getSk() {
        return getAccountInfo("sk");
    }

    @Override
    public String getPhonenum() {
        return getAccountInfo("phonenum");
    }

    @Override
    public String getPhonenum(boolean forceInject) {
        return getPhonenum();
    }

    @Override
    public String getEmail() {
        return getAccountInfo("email");
    }

    @Override
    public String getEmail(boolean forceInject) {
        return getEmail();
    }

    /** The old system token; the account app keeps none. */
    public String getToken() {
        return null;
    }

    /** The token of the logged-in account. */
    public String getvivotoken() {
        return getvivoToken();
    }
}
