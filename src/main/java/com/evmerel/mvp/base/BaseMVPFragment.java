/*
 * Base fragment for the MVP pattern. It creates a presenter in onAttach and binds itself as the
 * presenter's view, inflates the layout a subclass names, and detaches the view again in onDetach.
 * Subclasses therefore have a presenter only between attach and detach, and they build their
 * widgets in initView before BaseFragment's own onViewCreated runs.
 */
package com.evmerel.mvp.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmerel.updater.ui.basefragment.BaseFragment;
import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.updaterbaseframe.mvp.BaseView;

public abstract class BaseMVPFragment<T extends BasePresenter>
        extends BaseFragment implements BaseView {

    protected BasePresenter presenter;

    protected abstract BasePresenter createPresenter();

    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A subclass may return null; both lifecycle hooks check for it before touching the
        // presenter.
        presenter = createPresenter();
        if (null != presenter) {
            presenter.attachView(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (null != presenter) {
            presenter.detachView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.initView(view);
        super.onViewCreated(view, savedInstanceState);
    }
}
