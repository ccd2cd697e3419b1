/*
 * Coordinates update queries for the whole process and also acts as their QueryCallback.
 * startQuery does nothing until ThresholdManager has started. It posts code 1 for an empty package
 * and code 5 while another query runs; otherwise it disables ThresholdManager and executes the
 * task. onQueryStart cancels any previous task and records the new one, and onQueryEnd clears it.
 * isQuerying is therefore true only while the recorded task is running. resultMap keeps one result
 * per package, and a later put replaces the earlier one.
 */
package com.vivo.upgradelibrary.common.query.chain;

import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.query.QueryThread;
import com.vivo.upgradelibrary.common.query.chain.core.QueryCallback;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppRequestManager implements QueryCallback<AppUpdateInfo> {
    private Map<String, AppUpdateInfo> resultMap
            = new ConcurrentHashMap<String, AppUpdateInfo>();
    /**
     * Each method reads this field into a local once, so its null check and the following call use
     * the same task.
     */
    private QueryThread currentTask;
    private AtomicBoolean querying = new AtomicBoolean(false);

    private AppRequestManager() {
    }

    public static AppRequestManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public final Map<String, AppUpdateInfo> getResultMap() {
        return resultMap;
    }

    public final void putResult(String pkgName, AppUpdateInfo result) {
        resultMap.put(pkgName, result);
    }

    @Override
    public final void onQueryStart(QueryThread queryThread) {
        final QueryThread current = currentTask;
        if (current != null) {
            LogUtil.debug("AppRequestManager", "current task cancel " + current.getThreadId());
            // Cancelling only clears the old task's running flag, so the old task stops before its
            // next handler and any later postResult is dropped.
            current.cancel();
        }
        currentTask = queryThread;
        querying.compareAndSet(true, false);
        LogUtil.debug("AppRequestManager", "new Query start " + queryThread.getThreadId());
    }

    @Override
    public final void onQueryChainFail() {
        querying.compareAndSet(true, false);
        LogUtil.debug("AppRequestManager", "onQueryChainFail "+Thread.currentThread().getId());
    }

    @Override
    public final void onQueryEnd() {
        LogUtil.debug("AppRequestManager", "onQueryEnd "+Thread.currentThread().getId());
        currentTask = null;
    }

    public final boolean isQuerying() {
        final QueryThread current = currentTask;
        return current != null && current.isRunning();
    }

    public final void startQuery(String pkgName, QueryThread task) {
        ThresholdManager.getInstance();
        if (!ThresholdManager.isStarted()) {
            LogUtil.info("AppRequestManager", "doQueryProgress , not query before init");
            return;
        }
        QueryThread current = currentTask;
        if (TextUtils.isEmpty(pkgName)) {
            // An empty package name is answered with code 1 and flag value 4, and the task is
            // never executed.
            task.postResult(1, null, 4);
            return;
        }

        querying.compareAndSet(false, true);
        // Only one query runs at a time: a new request during a running one gets code 5 and is not
        // started, instead of replacing the running task.
        if (current != null && current.isRunning()) {
            LogUtil.info("AppRequestManager", "user query was execute ， new quest abort");
            task.postResult(5, null, 4);
            querying.compareAndSet(true, false);
            return;
        }

        ThresholdManager.getInstance().disable();

        task.execute();
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and JVM class
     * initialisation makes that creation happen once.
     */
    private static final class SingletonHolder {
        private static AppRequestManager INSTANCE = new AppRequestManager();
    }
}
