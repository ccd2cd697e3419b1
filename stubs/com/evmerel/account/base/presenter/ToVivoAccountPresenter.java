/*
 * Stand-in for the account SDK's com.evmerel.account.base.presenter.ToVivoAccountPresenter, which
 * is not part of this build (the account SDK talks to the maker's account app, which does not
 * exist off the device). It would open the account app; without the app nothing is opened and the
 * answer is false.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;

import com.vivo.util.AccountLog;

public class ToVivoAccountPresenter {
    public static boolean toVivoAccount(Activity activity) {
        AccountLog.info("ToVivoAccountPresenter", "toVivoAccount: no account app");
        return false;
    }
}
