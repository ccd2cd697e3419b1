/*
 * Stand-in for the account SDK's
 * com.evmerel.account.base.abspresenter.AbsSysAppOpenTokenPresenter, which is not part of this
 * build (the account SDK talks to the maker's account app, which does not exist off the device).
 * The base of the open-token presenters.
 */
package com.evmerel.account.base.abspresenter;

import android.app.Activity;

import com.evmerel.account.base.OnOpentokenResultListener;

public abstract class AbsSysAppOpenTokenPresenter {
    public abstract void getOpenToken(boolean hideToast, Activity activity, String callingAppId,
            OnOpentokenResultListener listener);
}
