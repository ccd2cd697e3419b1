/*
 * prepare registers three QueryHandler steps with addChain in this order: the start notice, the
 * permission and network gate, and the server request. Each step that posts a failure code returns
 * false, which stops the chain. The request step returns true after posting 2, 0, 6 or 7. Every
 * posted result carries this thread's RequestBase.flags value. The result map of AppRequestManager
 * is shared state: an update is put into it under its package, and a stat 200 reply removes that
 * package.
 */
package com.vivo.upgradelibrary.common.query.chain.app;

import android.content.Context;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.network.RequestBase;
import com.vivo.upgradelibrary.common.query.QueryThread;
import com.vivo.upgradelibrary.common.query.chain.AppQueryTask;
import com.vivo.upgradelibrary.common.query.chain.AppRequestManager;
import com.vivo.upgradelibrary.common.query.chain.core.QueryCallback;
import com.vivo.upgradelibrary.common.query.chain.core.QueryHandler;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.NetworkUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

/**
 * Update check of one package. The chain announces the query, checks permission and network, asks
 * the server through the bridge's request class, keeps an update in AppRequestManager for the
 * download and install steps and posts the result code: 0 new version, 2 latest, 3 network or
 * server failure, 4 no network permission, 6 downloading, 7 already downloaded.
 */
public class AppUpdateQueryThread extends AppQueryTask {
    private static final String TAG = "AppUpdateQueryThread";

    public AppUpdateQueryThread(String pkgName, QueryCallback<AppUpdateInfo> callback, boolean manual) {
        super(pkgName, callback, manual);
    }

    @Override
    protected void prepare() {
        addChain(new QueryHandler<AppUpdateInfo>() {
            @Override
            public boolean handle(AppUpdateInfo info, QueryThread<AppUpdateInfo> thread) {
                // The start notice is optional; without a callback this step passes without doing
                // anything.
                if (callback != null) {
                    callback.onQueryStart(thread);
                }
                return true;
            }
        });
        addChain(new QueryHandler<AppUpdateInfo>() {
            @Override
            public boolean handle(AppUpdateInfo info, QueryThread<AppUpdateInfo> thread) {
                Context context = ModuleBridgeManager.getInstance().getContext();
                // Permission is checked before connectivity, so a device without network
                // permission gets 4 even when it is offline.
                if (!DeviceInfoUtils.hasNetworkPermission()) {
                    thread.postResult(4, null, RequestBase.flags.get());
                    return false;
                }
                if (!NetworkUtils.isNetworkConnected(context)) {
                    thread.postResult(3, null, RequestBase.flags.get());
                    return false;
                }
                return true;
            }
        });
        addChain(new QueryHandler<AppUpdateInfo>() {
            @Override
            public boolean handle(AppUpdateInfo info, QueryThread<AppUpdateInfo> thread) {
                RequestBase<AppUpdateInfo> request = ModuleBridgeManager.getInstance().createTask();
                // If the bridge gives no request object, the query ends with code 1 before any
                // network call.
                if (request == null) {
                    thread.postResult(1, null, RequestBase.flags.get());
                    return false;
                }
                AppUpdateInfo result = (AppUpdateInfo) request.requestInfo(info);
                LogUtil.info(TAG, "query result: " + result);
                // Only stat 200 (latest) and 210 (update) are accepted; any other stat, or a null
                // result, is posted as 3 with no info.
                if (result == null || (result.stat != 200 && result.stat != 210)) {
                    thread.postResult(3, null, RequestBase.flags.get());
                    return false;
                }
                String pkg = result.getPkgName();
                if (result.stat == 200) {
                    // Removes any update kept by an earlier query for this package before
                    // reporting "latest".
                    AppRequestManager.getInstance().getResultMap().remove(pkg);
                    thread.postResult(2, result, RequestBase.flags.get());
                    return true;
                }
                // the file name the download and the file checks use: <pkg>.apk or <pkg>.patch
                DeviceInfoUtils.adjustFileName(result);
                // Stored only after the file name has been adjusted, so the kept info already
                // names the download file.
                AppRequestManager.getInstance().putResult(pkg, result);
                int code = 0;
                // A mid limit of exactly 50 gives code 6 and takes precedence over the downloaded
                // check.
                if (ThresholdManager.getInstance().getMidLimit(pkg) == 50) {
                    code = 6;
                } else if (PathManager.getInstance().isApkDownloaded(pkg)
                        && PathManager.verifyFileSha256(result, PathManager.getInstance().buildFilePath(pkg, false)) != null) {
                    // Code 7 needs both a downloaded apk and a non-null sha256 check of the file
                    // at buildFilePath(pkg, false). For example, with stat 210, a mid limit of 0
                    // and a verified file, the code is 7. If the file fails the check, the code
                    // stays 0.
                    code = 7;
                }
                thread.postResult(code, result, RequestBase.flags.get());
                return true;
            }
        });
    }
}
