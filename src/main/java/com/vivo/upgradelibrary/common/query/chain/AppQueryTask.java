/*
 * Walks the handler chain on the query thread for one package. It creates a fresh AppUpdateInfo
 * through ModuleBridgeManager, names it after the given package or the host package, and passes it
 * through each handler in list order. A missing info object, an empty chain or a handler returning
 * false reports onQueryChainFail and stops.
 */
package com.vivo.upgradelibrary.common.query.chain;

import android.text.TextUtils;

import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.query.QueryThread;
import com.vivo.upgradelibrary.common.query.chain.core.QueryCallback;
import com.vivo.upgradelibrary.common.query.chain.core.QueryHandler;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

public abstract class AppQueryTask extends QueryThread<AppUpdateInfo> {
    protected boolean cancelled = false;

    protected boolean manual;

    protected AppQueryTask(String pkgName, QueryCallback<AppUpdateInfo> callback, boolean manual) {
        super(pkgName, callback);
        this.manual = manual;
    }

    @Override
    protected final void runQuery() {
        AppUpdateInfo obj = ModuleBridgeManager.getInstance().createUpdateInfo();
        if (obj == null || chain.size() == 0) {
            if (callback != null) {
                callback.onQueryChainFail();
            }
            return;
        }
       obj.setPkgName(TextUtils.isEmpty(pkgName) ?
                PackageInfoManager.getInstance().getPackageName() : pkgName);
        for (QueryHandler<AppUpdateInfo> queryHandler : chain) {
            // Checked before every handler, so a cancel, or a result already delivered through
            // postResult, ends the walk without a failure callback.
            if (!isRunning()) {
                return;
            }
            if (queryHandler.handle(obj, this)) {
                continue;
            }
            if (callback != null) {
                callback.onQueryChainFail();
            }
            return;
        }
    }
}
