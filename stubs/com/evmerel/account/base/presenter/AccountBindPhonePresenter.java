/*
 * Stand-in for the account SDK's com.evmerel.account.base.presenter.AccountBindPhonePresenter,
 * which is not part of this build (the account SDK talks to the maker's account app, which does
 * not exist off the device). It would open the account app's bind-phone screen; without the app
 * it only logs.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;

import com.vivo.util.AccountLog;

public class AccountBindPhonePresenter {
    public static void accountBindPhone(int requestCode, CharSequence content, Activity activity) {
        AccountLog.info("AccountBindPhonePresenter", "accountBindPhone: no account app");
    }
}
