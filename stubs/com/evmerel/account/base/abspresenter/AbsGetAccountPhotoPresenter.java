/*
 * Stand-in for the account SDK's
 * com.evmerel.account.base.abspresenter.AbsGetAccountPhotoPresenter, which is not part of this
 * build (the account SDK talks to the maker's account app, which does not exist off the device).
 * The base of the account-photo presenters.
 */
package com.evmerel.account.base.abspresenter;

import com.evmerel.account.base.OnAccountPhotoDataListener;

public abstract class AbsGetAccountPhotoPresenter {
    public abstract void getAccountPhoto(OnAccountPhotoDataListener listener);
}
