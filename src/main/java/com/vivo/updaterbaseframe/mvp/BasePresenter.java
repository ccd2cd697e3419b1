/*
 * Base for MVP presenters. It holds one attached view and the Context read from it, plus helpers
 * that stop RxJava subscriptions and cancel AsyncTasks. A view is attached once, and further
 * attach calls are ignored until detachView clears it. The lifecycle hooks are empty for
 * subclasses to override.
 */
package com.vivo.updaterbaseframe.mvp;

import android.content.Context;
import android.os.AsyncTask;

import rx.Subscription;

public abstract class BasePresenter<V extends BaseView> {

    protected V mView;
    protected Context mContext;

    public void attachView(Object mvpView) {
        // Casts the untyped argument to the view type and delegates to the typed overload.
        attachView((V)mvpView);
    }

    public void detachView() {
        if (isAttached()) {
            mView = null;
        }
    }

    public boolean isAttached() {
        return mView != null;
    }

    public Object getMvpView() {
        return getAttachedView();
    }

    public V getAttachedView() {
        return mView;
    }

    public void attachView(V v) {
        // 避免重复 attachView
        if (isAttached())
            return;
        mView = v;
        // detachView does not clear mContext, so it keeps the last view's Context.
        mContext = mView.getContext();
    }

    protected void unsubscribe(Subscription... subs) {
        for (Subscription sub : subs) {
            if (sub != null && !sub.isUnsubscribed()) {
                sub.unsubscribe();
            }
        }
    }

    protected void cancelTask(AsyncTask... tasks) {
        for (AsyncTask task : tasks) {
            if (task != null && !task.isCancelled()) {
                // Passing true lets a task that is already running be interrupted.
                task.cancel(true);
            }
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
