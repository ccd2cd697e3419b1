/*
 * Activity base that creates and attaches a presenter before BaseActivity.onCreate runs the
 * initView and startWork hooks, and detaches it before the base teardown runs.
 */
package com.evmerel.mvp.base;

import android.os.Bundle;

import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.updaterbaseframe.mvp.BaseView;

public abstract class BaseMVPActivity<T extends BasePresenter> extends BaseActivity implements BaseView {

    protected T mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPresenter = getPresenter();
        // getPresenter may return null; then nothing is attached and mPresenter stays null.
        if (null != mPresenter) {
            mPresenter.attachView(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (null != mPresenter) {
            mPresenter.detachView();
        }
        super.onDestroy();
    }

    protected abstract T getPresenter();
}
