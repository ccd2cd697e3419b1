/*
 * Starts an upgrade download without UI for a package whose update info was already queried.
 * startDownload runs a fixed chain of checks, and the first failure is reported as a result code
 * posted to the listener on the main thread. If all checks pass, it marks the package disabled in
 * ThresholdManager, builds a BaseUpgrade through UpgradeFactory, registers it as the bridge's
 * upgrade observer and starts it.
 */
package com.vivo.upgradelibrary.common.upgrade;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.upgrade.library.callback.OnDownloadListener;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.query.chain.AppRequestManager;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.NetworkUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

public final class NoUiUpgradeManager {
    private Handler mainHandler;
    private static final class NoUiUpgradeManagerHolder{
        private static NoUiUpgradeManager instance = new NoUiUpgradeManager();
    }

    public static NoUiUpgradeManager getInstance(){
        return NoUiUpgradeManagerHolder.instance;
    }

    private NoUiUpgradeManager(){
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public final void startDownload(String pkg, OnDownloadListener downloadListener, boolean enabled) {
        LogUtil.i("NoUiUpgradeManager", "doDownloadProgress");
        // Codes are 1 for an empty package, 2 for no network, 3 for an unsupported device or
        // external storage without permission, 10 for no usable path, 4 for no stored query
        // result, 5 for a query still running, and 6 for a mid limit of 50. The first failing
        // check wins: with no network and no stored result, the caller gets only 2.
        if (TextUtils.isEmpty(pkg)) {
            notifyResult(downloadListener, 1);
            return;
        }
        if (!NetworkUtils.isNetworkConnected(ModuleBridgeManager.getInstance().getContext())) {
            notifyResult(downloadListener, 2);
            return;
        }
        if (!DeviceInfoUtils.isDeviceSupported()) {
            notifyResult(downloadListener, 3);
            return;
        }
        if (PathManager.getInstance().isOnExternalStorage() && !DeviceInfoUtils.hasStoragePermission()) {
            notifyResult(downloadListener, 3);
            return;
        }
        if (!PathManager.getInstance().hasUsablePath()) {
            notifyResult(downloadListener, 10);
            return;
        }
        AppUpdateInfo updateInfo = (AppUpdateInfo) AppRequestManager.getInstance().getResultMap().get(pkg);
        if (null == updateInfo) {
            notifyResult(downloadListener, 4);
            return;
        }
        // This conversion happens before the querying check, so it is applied even when code 5 is
        // returned next.
        if (!enabled) {
            PathManager.getInstance().toApkInfo(updateInfo);
        }
        if (AppRequestManager.getInstance().isQuerying()){
            notifyResult(downloadListener, 5);
            return;
        }
        if(ThresholdManager.getInstance().getMidLimit(pkg) == 50){
            notifyResult(downloadListener, 6);
            return;
        }
        // Reached only after every check passes; stopUpgrade sets the flag back to true.
        ThresholdManager.getInstance().setEnabled(pkg, false);

        BaseUpgrade.Builder builder = new BaseUpgrade.Builder(ModuleBridgeManager.getInstance().getContext());
        builder.setDownloadListener(downloadListener).setUpdateInfo(updateInfo);
        BaseUpgrade upgrade = UpgradeFactory
                .getInstance(ModuleBridgeManager.getInstance().getModuleMap())
                .createUpgrade(builder);

        // Registered even when the factory returns null, replacing any previous observer.
        ModuleBridgeManager.getInstance().setUpgradeObserver(upgrade);

        if(null != upgrade){
            upgrade.startUpgrade();
        }
    }

    private void notifyResult(OnDownloadListener downloadListener, int resultCode) {
        LogUtil.i("NoUiUpgradeManager", "download result, code: " + resultCode + ", filePath:" + null);
        // With no listener, the code is only logged.
        if (downloadListener == null) {
            return;
        }
        mainHandler.post(new DownloadResultTask(this, downloadListener, resultCode));
    }
}
