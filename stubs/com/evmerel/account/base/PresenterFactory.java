/*
 * Stand-in for the account SDK's com.evmerel.account.base.PresenterFactory, which is not part of
 * this build (the account SDK talks to the maker's account app, which does not exist off the
 * device). Each presenter works through the account app; without it there is none to hand out, so
 * every getter answers null (BBKAccountManager.getAccountInfoForResult already checks for that).
 */
package com.evmerel.account.base;

import com.evmerel.account.base.abspresenter.AbsAccountInfoResultPresenter;
import com.evmerel.account.base.abspresenter.AbsGetAccountPhotoPresenter;
import com.evmerel.account.base.abspresenter.AbsRetrievedInfoPresenter;
import com.evmerel.account.base.abspresenter.AbsSysAppOpenTokenPresenter;
import com.evmerel.account.base.abspresenter.AbsVerifyPasswordPresenter;

public class PresenterFactory {
    public static AbsVerifyPasswordPresenter getVerifyPasswordPresenter() {
        return null;
    }

    public static AbsRetrievedInfoPresenter getRetrievedInfoPresenter() {
        return null;
    }

    public static AbsSysAppOpenTokenPresenter getSysAppOpenTokenPresenter() {
        return null;
    }

    public static AbsAccountInfoResultPresenter getAccountInfoPresenter() {
        return null;
    }

    public static AbsGetAccountPhotoPresenter getAccountPhotoPresenter() {
        return null;
    }
}
