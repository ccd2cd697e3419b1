/*
 * Stand-in for the account SDK's com.evmerel.account.base.command.CommandExecutor, which is not
 * part of this build (the account SDK talks to the maker's account app, which does not exist off
 * the device). Commands go to the account app; without it no command is sent and null is returned.
 */
package com.evmerel.account.base.command;

import android.app.Activity;

import com.evmerel.account.base.OnAccountInfoRemouteResultListener;
import com.evmerel.account.base.OnAccountsLoginListener;

public class CommandExecutor {
    public static AbsCommand isLogin(OnAccountsLoginListener listener) {
        return null;
    }

    public static AbsCommand getOpenToken(boolean hideToast, Activity context,
            OnAccountInfoRemouteResultListener listener) {
        return null;
    }

    public static AbsCommand getOpenTokenOversea(boolean hideToast, String callingAppId, Activity context,
            OnAccountInfoRemouteResultListener listener) {
        return null;
    }
}
