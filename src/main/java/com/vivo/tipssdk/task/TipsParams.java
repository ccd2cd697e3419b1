package com.vivo.tipssdk.task;

import com.vivo.tipssdk.callback.CallBack;
import com.vivo.tipssdk.util.TipsUtil2;

/**
 * Collects the device and app parameters the Tips pages ask for, as a JSON string. Run directly for
 * a synchronous answer, or on an executor, when the callback receives it.
 */
public class TipsParams implements Runnable {
    private final boolean sync;
    private final CallBack<String> callBack;
    /**
     * Volatile for reads from another thread; null until run() has finished.
     */
    private volatile String params;

    public TipsParams(boolean sync, CallBack<String> callBack) {
        this.sync = sync;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        params = TipsUtil2.getAppParamsJson();
        // In sync mode the caller reads getParams() after run() and the callback is skipped.
        if (!sync && callBack != null) {
            callBack.onResponse(params);
        }
    }

    public String getParams() {
        return params;
    }
}
