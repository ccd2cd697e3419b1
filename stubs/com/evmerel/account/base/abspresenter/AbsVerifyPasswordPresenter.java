/*
 * Stand-in for the account SDK's
 * com.evmerel.account.base.abspresenter.AbsVerifyPasswordPresenter, which is not part of this
 * build (the account SDK talks to the maker's account app, which does not exist off the device).
 * The base of the password-verify presenters.
 */
package com.evmerel.account.base.abspresenter;

import com.evmerel.account.base.OnPasswordInfoVerifyListener;

public abstract class AbsVerifyPasswordPresenter {
    public abstract void verifyPassword(String type, String password, boolean forRemoveAccount,
            OnPasswordInfoVerifyListener listener);
}
