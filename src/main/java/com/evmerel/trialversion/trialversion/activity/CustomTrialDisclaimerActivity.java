/*
 * Abstract base activity holding two dialog references, one for warnings and one for network
 * errors, which subclasses create and show.
 */
package com.evmerel.trialversion.trialversion.activity;

import android.app.AlertDialog;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.mvp.base.CustomBaseActivity;

public abstract class CustomTrialDisclaimerActivity<T extends BaseMVPPresenter> extends CustomBaseActivity<T> {
    protected AlertDialog warningDialog;

    protected AlertDialog networkErrorDialog;
}
