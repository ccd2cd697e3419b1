/*
 * Stand-in for the account SDK's
 * com.evmerel.account.base.abspresenter.AbsAccountInfoResultPresenter, which is not part of this
 * build (the account SDK talks to the maker's account app, which does not exist off the device).
 * The base of the account-info presenters.
 */
package com.evmerel.account.base.abspresenter;

import android.app.Activity;

import com.evmerel.account.base.OnAccountInfoResultListener;

public abstract class AbsAccountInfoResultPresenter {
    public abstract void getAccountInfoForResult(boolean hideToast, Activity activity,
            OnAccountInfoResultListener listener);
}
