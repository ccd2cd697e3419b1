/*
 * Base class for one upgrade mode. It holds the update info and callbacks taken from a Builder,
 * runs the common start sequence and talks to the download layer, while subclasses supply the
 * mode-specific steps through the empty hook methods. startUpgrade first asks
 * checkCanContinueUpgrade and raises the package's high threshold. It then either calls
 * prepareUpgrade directly or has PathManager verify an existing file, and Md5CheckCallback routes
 * that result to prepareUpgrade or dealDownloadFileExist. Downloads are registered in
 * DownloadManager2 and cancelled under the same pkgName key, and state callbacks are posted to the
 * main thread.
 */
package com.vivo.upgradelibrary.common.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.upgrade.library.callback.OnDownloadListener;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.download.BaseDownload;
import com.vivo.upgradelibrary.common.download.DownloadListener;
import com.vivo.upgradelibrary.common.download.DownloadManager2;
import com.vivo.upgradelibrary.common.download.DownloadTask;
import com.vivo.upgradelibrary.common.interfaces.OnExitApplicationCallback;
import com.vivo.upgradelibrary.common.interfaces.OnUpgradeButtonOnClickListener;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.upmode.UpGradeState;
import com.vivo.upgradelibrary.upmode.UpgradeStateCallBack;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

/**
 * Implements the progress, download and observer interfaces so that submitRequest can pass this
 * object as both listener and status callback of the download it creates.
 */
public abstract class BaseUpgrade implements BaseDownload.ProgressListener, DownloadListener, UpgradeObserver {
    private static final String TAG = "BaseUpgrade";

    protected Context context;
    protected AppUpdateInfo updateInfo;
    private OnUpgradeButtonOnClickListener buttonClickListener;
    private int upgradeLevel;

    protected OnExitApplicationCallback exitCallback;
    UpgradeStateCallBack stateCallback;
    protected OnDownloadListener downloadListener;
    /**
     * Bound to the main looper at construction, so callbacks posted through it run on the UI
     * thread whichever thread posts them.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Key for the DownloadManager2, ThresholdManager and PathManager calls; set once in the
     * constructor.
     */
    protected String pkgName;

    public static final long DEFAULT_ANNOUNCE_TIME_INTERVAL = 2000;

    /**
     * 等级 不显示更新弹框
     */
    public static final int LEVEL_NO_UI = 100;
    /**
     * 等级 不存在的更新等级
     */
    public static final int LEVEL_NONE = -1;
    /**
     * 等级 普通更新
     */
    public static final int LEVEL_NORMAL_UPGRADE = 1;
    /**
     * 等级 后台下载并通知更新
     */
    public static final int LEVEL_SLIENT_DOWNLOAD_AND_NOTIFY_UPGRADE = 2;
    /**
     * 等级 强制更新
     */
    public static final int LEVEL_FORCE_UPGRADE = 3;
    /**
     * 等级 手动更新
     */
    public static final int LEVEL_HAND_UPGRADE = 5;

    /**
     *
     * 等级 只在WIFI网络下强制更新
     */
    public static final int LEVEL_WIFI_FORCE_UPGRADE = 6;
    /**
     * 等级 静默下载并退出更新
     */
    public static final int LEVEL_SLIENT_DOWNLOAD_AND_EXIT_UPGRADE = 7;

    /**
     * 等级 静默下载并静默更新
     */
    public static final int LEVEL_SLIENT_DOWNLOAD_AND_SLIENT_UPGRADE = 8;

    /**
     *
     * 内部静默更新
     */
    public static final int LEVEL_SILENT_UPGRADE_IN_INTERNAL = 9;



    public BaseUpgrade(Builder builder) {
        LogUtil.d(TAG, "BaseUpgrade constructor");
        context = builder.context;
        updateInfo = builder.updateInfo;
        upgradeLevel = builder.level;
        buttonClickListener = builder.buttonListener;
        exitCallback = builder.exitCallback;
        stateCallback = builder.stateCallback;
        downloadListener = builder.downloadListener;
        // The update info's package name wins. With no info or an empty name, the host app's own
        // package name is used, so a null updateInfo still yields a key.
        if (null != updateInfo && !TextUtils.isEmpty(updateInfo.getPkgName())) {
            pkgName = updateInfo.getPkgName();
        } else {
            pkgName = PackageInfoManager.getInstance().getPackageName();
        }
    }

    public int getUpgradeLevel() {
        return 0;
    }

    public OnExitApplicationCallback getExitApplicationCallback() {
        return exitCallback;
    }

    public void dealDownloadFileExist(String md5) {}

    public void installByorder(final String value) {}

    public void installWhenFileExist(final String md5) {}

    /**
     * Retries are disabled, and cancelCheckEnabled is passed through to the download builder;
     * putTask files the download under pkgName, the same key cancelDownload uses.
     */
    protected final void submitRequest(boolean cancelCheckEnabled) {
        BaseDownload baseDownload = new BaseDownload.DownloadBuilder(new DownloadTask())
                .setUpdateInfo(updateInfo)
                .setListener(this)
                .setCancelCheckEnabled(cancelCheckEnabled)
                .setStatusCallback(this)
                .disableRetry()
                .build();
        DownloadManager2.getInstance().putTask(pkgName, baseDownload);
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        DownloadManager2.getInstance().cancelTask(pkgName);
    }

    /**
     * 停止升级并取消下载
     */
    public void stopUpgrade() {
        LogUtil.i(TAG, "stopUpgrade");
        // Re-enables the package in ThresholdManager before cancelling, reversing the
        // setEnabled(pkg, false) that NoUiUpgradeManager.startDownload applies before starting.
        ThresholdManager.getInstance().setEnabled(pkgName, true);
        cancelDownload();
    }

    /**
     * 在主线程返回更新状态给调用方
     */

    public void callBackUpgradeState(UpGradeState state) {
        // No task is posted when stateCallback is null; StateCallbackTask reads the field again
        // when it runs on the main thread.
        if (stateCallback != null) {
            mainHandler.post(new StateCallbackTask(this, state));
        }
    }

    /**
     * 获取更新信息
     *
     * @return {@link AppUpdateInfo}
     */
    @Override
    public AppUpdateInfo getAppupdateInfo() {
        return updateInfo;
    }

    public OnUpgradeButtonOnClickListener getOnUpgradeButtonOnClickListener() {
        return buttonClickListener;
    }

    /**
     * 更新信息完整模式下载
     */
    public void setComplateModeDownload() {
        // Delegates to PathManager.toApkInfo, the same call startDownload makes when its enabled
        // flag is false.
        PathManager.getInstance().toApkInfo(updateInfo);
    }

    public void startUpgrade() {
        // Subclasses can veto the whole start here; the base hook always allows it.
        if (!checkCanContinueUpgrade()) {
            return;
        }
        if (updateInfo == null) {
            return;
        }
        // Set before any file check, so it applies on both the download path and the existing-file
        // path.
        ThresholdManager.getInstance().setHighLimit(pkgName, 70);
        if (!PathManager.getInstance().isApkDownloaded(pkgName)) {
            LogUtil.i(TAG, "startUpgrade,file do not exists");
            prepareUpgrade(false);
        } else {
            // Asynchronous: the callback later calls prepareUpgrade(false) when the check yields
            // an empty digest, and otherwise calls dealDownloadFileExist with the digest.
            PathManager.getInstance().checkDownload(pkgName, updateInfo, new Md5CheckCallback(this));
        }
    }

    public boolean checkCanContinueUpgrade() {
        return true;
    }

    /**
     * Starts the download when no valid file is there; modes override it.
     */
    public void prepareUpgrade(boolean justDownload) {}

    public void switchDownloadToBack(){}

    public void dealNoneNetWorkBeforeDownload(){}

    public void download(boolean continueCheck){}

    public void installAfterDownload(String filePath){}

    /**
     * Only updateInfo and downloadListener have setters, so the other fields keep their defaults
     * and the BaseUpgrade constructor copies null callbacks and a level of 0.
     */
    public static class Builder {
        private Context context;
        private OnUpgradeButtonOnClickListener buttonListener;
        private int level = 0;
        private int defaultLevel;
        private OnExitApplicationCallback exitCallback;
        private UpgradeStateCallBack stateCallback;
        private OnDownloadListener downloadListener;
        private boolean enabled = true;

        private AppUpdateInfo updateInfo;
        public Builder(Context context) {
            this.context = context;
            // getLevel returns this default, LEVEL_NO_UI (100), rather than the level field;
            // UpgradeFactory uses it as the key to choose the subclass.
            defaultLevel = LEVEL_NO_UI;
        }



        public final Builder setUpdateInfo(AppUpdateInfo updateInfo) {
            this.updateInfo = updateInfo;
            return this;
        }

        public final Builder setDownloadListener(OnDownloadListener downloadListener) {
            this.downloadListener = downloadListener;
            return this;
        }


        public final int getLevel() {
            return defaultLevel;
        }
    }

}
