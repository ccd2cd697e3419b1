/*
 * Abstract MVP activity base that holds a permission dialog field for subclasses and a builder
 * factory they can override to change how dialogs are created.
 */
package com.evmerel.local.activity;

import android.app.AlertDialog;
import android.content.Context;

import com.evmerel.mvp.base.BaseMVPActivity;
import com.vivo.updaterbaseframe.mvp.BasePresenter;

public abstract class CustomPackageCopyActivity <T extends BasePresenter> extends BaseMVPActivity<T> {

    protected AlertDialog mPermissionSetDialog;

    protected AlertDialog.Builder newAlertBuilder(Context context) {
       return new AlertDialog.Builder(context);
    }

}
