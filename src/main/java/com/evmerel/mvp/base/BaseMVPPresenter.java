/*
 * Presenter base that sets model from getModel on every attachView, after the view is attached;
 * model stays null before then.
 */
package com.evmerel.mvp.base;

import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.updaterbaseframe.mvp.BaseView;

public abstract class BaseMVPPresenter<M, V extends BaseView> extends BasePresenter<V> {

    protected M model;

    @Override
    public void attachView(V view) {
        super.attachView(view);
        model = getModel();
    }

    protected abstract M getModel();
}
