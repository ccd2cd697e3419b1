/*
 * Stand-in for the account SDK's com.evmerel.account.base.presenter.AccountFindPwdPresenter,
 * which is not part of this build (the account SDK talks to the maker's account app, which does
 * not exist off the device). It would open the account app's find-password screen; without the
 * app it only logs.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;

import com.vivo.util.AccountLog;

public class AccountFindPwdPresenter {
    public static void accountFindPwd(int requestCode, boolean hideToast, Activity activity) {
        AccountLog.info("AccountFindPwdPresenter", "accountFindPwd: no account app");
    }
}
