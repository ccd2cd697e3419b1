/*
 * Stand-in for the account SDK's com.evmerel.account.base.abspresenter.AbsRetrievedInfoPresenter,
 * which is not part of this build (the account SDK talks to the maker's account app, which does
 * not exist off the device). The base of the retrieved-account presenters.
 */
package com.evmerel.account.base.abspresenter;

import com.evmerel.account.base.OnRetrievedInfoListener;

public abstract class AbsRetrievedInfoPresenter {
    public abstract void retrievedAccount(OnRetrievedInfoListener listener);
}
