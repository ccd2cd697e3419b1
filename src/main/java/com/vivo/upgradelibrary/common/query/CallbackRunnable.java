/*
 * Hands one query result to its listener when posted to the main thread. Before delivery, an info
 * object that DeviceInfoUtils.isBulletin accepts has its level changed in place to -1. The info is
 * then logged, and code, info and flags go to the listener.
 */
package com.vivo.upgradelibrary.common.query;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.query.chain.QueryResultListener;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

final class CallbackRunnable implements Runnable {
    final AppUpdateInfo info;
    final QueryResultListener listener;
    final int code;
    final int flags;
    final QueryThread owner;

    CallbackRunnable(QueryThread owner, AppUpdateInfo info, QueryResultListener listener,
                     int code, int flags) {
        this.owner = owner;
        this.info = info;
        this.listener = listener;
        this.code = code;
        this.flags = flags;
    }

    @Override
    public final void run() {
        // A null info skips the bulletin check and is logged as "null". The level change alters
        // the shared object, so anything else holding it sees -1 as well.
        if (info != null && DeviceInfoUtils.isBulletin(info)) {
            LogUtil.info("ChainManagerBase", "OverSeaLevelCompliance : " + info.level + " to -1");
            info.level = -1;
        }
        LogUtil.info("ChainManagerBase", "callback from upgrade:callback info is "
                + (info == null ? "null " : info.toString()));
        listener.onResult(code, info, flags);
    }
}
