/*
 * Runs a chain of query handlers on a dedicated thread and posts at most one result per run to the
 * main thread. Callers set the listener, then call execute, which runs the subclass prepare to
 * fill the chain through addChain and then starts the thread. run moves the listener and exit
 * callback into thread-locals, sets running, calls runQuery, reports onQueryEnd to the callback
 * and clears running. running is the shared switch: postResult only delivers while it is set, and
 * both cancel and a delivered result clear it.
 */
package com.vivo.upgradelibrary.common.query;

import android.os.Handler;
import android.os.Looper;

import com.vivo.upgradelibrary.common.manager.FlagUtils;
import com.vivo.upgradelibrary.common.network.RequestBase;
import com.vivo.upgradelibrary.common.query.chain.QueryResultListener;
import com.vivo.upgradelibrary.common.query.chain.core.QueryCallback;
import com.vivo.upgradelibrary.common.query.chain.core.QueryHandler;
import com.vivo.upgradelibrary.common.interfaces.OnExitApplicationCallback;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a chain of query handlers on its own thread and posts the result to the main thread.
 */
public abstract class QueryThread<T> extends Thread {
    protected List<QueryHandler<T>> chain = new ArrayList<QueryHandler<T>>();
    protected String pkgName;
    private QueryResultListener listener;
    private ThreadLocal<QueryResultListener> threadListener = new ThreadLocal<QueryResultListener>();
    private OnExitApplicationCallback exitCallback;
    private ThreadLocal<OnExitApplicationCallback> threadExitCallback = new ThreadLocal<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    protected QueryCallback<T> callback;
    /**
     * Volatile because cancel and isRunning are called from other threads while run and postResult
     * change it.
     */
    protected volatile boolean running = false;
    private long threadId = -1;

    protected QueryThread(String pkgName, QueryCallback<T> callback) {
        this.pkgName = pkgName;
        this.callback = callback;
    }

    protected abstract void prepare();

    protected final void addChain(QueryHandler<T> handler) {
        chain.add(handler);
    }

    public final void setListener(QueryResultListener listener) {
        this.listener = listener;
    }

    public final void execute() {
        prepare();
        start();
    }

    public final long getThreadId() {
        return threadId;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void cancel() {
        running = false;
    }

    @Override
    public void run() {
        // Until run starts on the new thread, getThreadId returns -1.
        threadId = Thread.currentThread().getId();
        // Copies the current global flags into RequestBase.flags before any handler runs, so
        // parameters built during runQuery see them.
        RequestBase.flags.set(FlagUtils.getFlags());
        // hand the callbacks over to this thread
        threadListener.set(listener);
        threadExitCallback.set(exitCallback);
        // After this the thread-locals hold the only references, so postResult can only find a
        // listener when called on this thread.
        listener = null;
        exitCallback = null;
        running = true;
        runQuery();
        final QueryCallback<T> queryCallback = callback;
        if (queryCallback != null) {
            queryCallback.onQueryEnd();
        }
        this.running = false;
    }

    protected abstract void runQuery();

    public final void postResult(int code, AppUpdateInfo info, int type) {
        final QueryResultListener queryResultListener = threadListener.get();
        // Delivery is one-shot: the first successful post clears running, so later calls, calls
        // after cancel and calls from other threads post nothing.
        if (running && mainHandler != null && queryResultListener != null) {
            running = false;
            mainHandler.post(new CallbackRunnable(this, info, queryResultListener, code, type));
        }
    }
}
