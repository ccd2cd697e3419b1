/*
 * Manages the binding to the app store's install service and the persisted flag that says whether
 * the store may be used. bindAppStore records the APK path and whether to install once ready,
 * drops any earlier binding, and binds by action and package. AppStoreServiceConnection then fills
 * installInterface and registers installStatusCallback, and that callback's registration event
 * calls onStartInstall. apkPath, installOnReady and installInterface are package-visible state
 * shared with those helper classes.
 */
package com.vivo.upgradelibrary.normal.upgrademode.install.appstore;

import android.content.Intent;
import android.content.ServiceConnection;

import com.vivo.appstore.installserver.ApkInfo;
import com.vivo.appstore.installserver.IApkInstallInterface;
import com.vivo.appstore.installserver.IApkInstallStatusCallback;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.preference.SharedPrefsManager;
import com.vivo.upgradelibrary.common.install.ModuleRegistry;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * vivo应用商店安装
 */
final class AppStoreImpl implements ModuleRegistry {
    private Token token = new Token();

    /**
     * A single-thread executor runs queued InstallTasks one at a time, off the caller's thread.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    IApkInstallInterface installInterface;

    private ServiceConnection serviceConnection = new AppStoreServiceConnection(this);

    boolean installOnReady;
    String apkPath;

    final IApkInstallStatusCallback.Stub installStatusCallback = new InstallStatusCallback(this);

    @Override
    public final boolean bindDefaultAppStore() {
        // Binds without installing: the download directory is stored as the path and
        // installOnReady is false, so the registration callback starts nothing.
        return bindAppStore(PathManager.getInstance().getDownloadPath(), false);
    }

    @Override
    public final void unbindAppStore() {
        if (!DeviceInfoUtils.isAppStoreSupported()) {
            return;
        }
        try {
            // Unbinding a connection that was never bound throws; the exception is caught and only
            // logged, which lets bindAppStore always unbind first.
            ModuleBridgeManager.getInstance().getContext().unbindService(serviceConnection);
        } catch (Exception e) {
            LogUtil.error("AppStoreImpl", "unbindAppStoreService Exception:" + e);
        }
    }

    @Override
    public final boolean canUseAppStore() {
        // The usable flag defaults to true until a failed bind, permission check or registration
        // stores false.
        return token != null && SharedPrefsManager.getInstance().getBoolean("vivo_upgrade_is_can_use_appstore", true);
    }

    public final boolean bindAppStore(String apkPath, boolean installOnReady) {
        if (!DeviceInfoUtils.isAppStoreSupported()) {
            return false;
        }
        this.apkPath = apkPath;
        this.installOnReady = installOnReady;
        Intent intent = new Intent();
        intent.setAction("com.vivo.appstore.action.INSTALL_SERVICE");
        intent.setPackage("com.vivo.appstore");
        try {
            unbindAppStore();
            // Flag 1 is Context.BIND_AUTO_CREATE, so the store's service is created if it is not
            // running.
            boolean success = ModuleBridgeManager.getInstance().getContext().bindService(intent, serviceConnection, 1);
            LogUtil.debug("AppStoreImpl", "appstore is bind success:" + success);
            return success;
        } catch (Exception e) {
            LogUtil.error("AppStoreImpl", "bindService failed : Exception:" + e);
            setAppStoreUsable(false);
            return false;
        }
    }

    @Override
    public final void setAppStoreUsable(boolean usable) {
        SharedPrefsManager.getInstance().putBoolean("vivo_upgrade_is_can_use_appstore", usable);
    }

    void onStartInstall(String apkPath) {
        LogUtil.info("AppStoreImpl", "onStartInstall");
        ApkInfo apkInfo = new ApkInfo();
        // Without a live interface, either never connected or since disconnected, nothing is
        // queued and only a message is logged.
        if (installInterface == null) {
            LogUtil.debug("AppStoreImpl",
                    "\u5546\u5e97\u53ef\u80fd\u56e0\u5f02\u5e38\u88ab\u6740\uff0c\u9700\u8981\u9000\u51fa\u540e\u518d\u8fdb\u5165\u8fd9\u4e2a\u9875\u9762\uff0c\u4e0e\u5546\u5e97\u91cd\u65b0\u5efa\u7acb\u8fde\u63a5");
            return;
        }
        executor.execute(new InstallTask(this, apkPath, apkInfo));
    }

    public static final class Token {
    }
}
