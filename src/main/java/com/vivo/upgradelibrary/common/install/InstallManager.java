/*
 * Singleton entry point for installs, keyed by the string callers pass as filePath. It looks up
 * the AppUpdateInfo in AppRequestManager's result map, builds InstallParams, and runs the work on
 * ThreadPool's executor. install and startInstall go through DefaultInstallMode via
 * ModeInstallTask, and installSilently goes through InstallDispatchTask. Results reach listeners
 * on the main thread through notifyResult. The package-private installer fields are caches that
 * these tasks read and replace.
 */
package com.vivo.upgradelibrary.common.install;

import android.os.Handler;
import android.os.Looper;

import com.vivo.upgrade.library.callback.OnInstallListener;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.preference.SharedPrefsManager;
import com.vivo.upgradelibrary.common.query.chain.AppRequestManager;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.SystemUtils;
import com.vivo.upgradelibrary.normal.upgrademode.install.AppStoreInstallMode;
import com.vivo.upgradelibrary.normal.upgrademode.install.DefaultInstallMode;
import com.vivo.upgradelibrary.normal.upgrademode.install.SilentInstallMode;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;
import com.vivo.upgradelibrary.utils.ThreadPool;

/**
 * 安装管理器
 */
public final class InstallManager {
    /**
     * Results are posted here so listeners run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The SilentInstallMode that InstallDispatchTask uses as its fallback path.
     */
    SilentInstallMode normalInstaller;
    /**
     * The AppStoreInstallMode that InstallDispatchTask tries first on overseas devices.
     */
    AppStoreInstallMode silentInstaller;
    /**
     * The DefaultInstallMode that ModeInstallTask calls for install and startInstall.
     */
    DefaultInstallMode modeInstaller;

    private InstallManager() {
    }

    public static InstallManager getInstance() {
        return InstallManagerHolder.instance;
    }

    /**
     * The instance is created once, when the holder class is first loaded on the first getInstance
     * call.
     */
    private static final class InstallManagerHolder {
        private static InstallManager instance = new InstallManager();
    }

    /**
     * 安装
     */
    public final void install(String filePath, OnInstallListener onInstallListener, boolean verifySafety) {
        // Silent install is allowed only when the bridge context runs as a system uid.
        startInstall(filePath, onInstallListener, verifySafety,
                SystemUtils.isSystemUid(ModuleBridgeManager.getInstance().getContext()));
    }

    public final void startInstall(String filePath, OnInstallListener onInstallListener, boolean verifySafety,
                                   boolean allowSilentInstall) {
        // The filePath argument is a key into the result map, not a path. An unknown key reports
        // false right away, still posted to the main thread.
        AppUpdateInfo appUpdateInfo = (AppUpdateInfo) AppRequestManager.getInstance().getResultMap().get(filePath);

        if (appUpdateInfo == null) {
            notifyResult(onInstallListener, filePath, false);
            return;
        }

        // The mode installer is cached and rebuilt when the updateInfo differs from the one it was
        // created with.
        if (modeInstaller == null || modeInstaller.updateInfo != appUpdateInfo) {
            modeInstaller = new DefaultInstallMode(
                    ModuleBridgeManager.getInstance().getContext(), appUpdateInfo);
        }
        InstallParams installParams = new InstallParams();
        installParams.setPackageName(filePath);
        // Both preference keys append the same key to fixed prefixes, so each key gets its own
        // version-code entries.
        String versionCodeKey = "vivo_upgrade_version_code_" + filePath;
        String targetVersionCodeKey = "vivo_upgrade_target_version_code_" + filePath;
        installParams.setTargetVersionCodeKey(targetVersionCodeKey);
        installParams.setVersionCodeKey(versionCodeKey);
        installParams.setVerifySafety(verifySafety);
        // The real file location comes from PathManager, built from the key.
        installParams.setFilePath(PathManager.getInstance().buildFilePath(filePath, false));
        // Replaces the default that the InstallParams constructor set.
        installParams.setAllowSilentInstall(allowSilentInstall);
        ThreadPool.getExecutor().execute(new ModeInstallTask(this, onInstallListener, filePath, installParams));
    }

    /**
     * 静默安装
     */
    public final void installSilently(final String filePath, final OnInstallListener onInstallListener,
                               boolean verifySafety) {
        final AppUpdateInfo appUpdateInfo =
                (AppUpdateInfo) AppRequestManager.getInstance().getResultMap().get(filePath);
        if (appUpdateInfo == null) {
            notifyResult(onInstallListener, filePath, false);
            return;
        }

        // On overseas devices, allowSiUpdate 0 refuses the install before the click preference is
        // written or any task is queued.
        if (DeviceInfoUtils.isOverseas()) {
            if (appUpdateInfo.allowSiUpdate==0) {
                LogUtil.info("UpgradeManager", "oversea not allowed installSilent ,return");
                notifyResult(onInstallListener, filePath, false);
                return;
            }
        }
        // Recorded before dispatch, so it stays true even if the install later fails.
        SharedPrefsManager.getInstance().putBoolean("vivo_upgrade_have_click_installed", true);

        InstallParams installParams = new InstallParams();
        installParams.setPackageName(filePath);
        String versionCodeKey = "vivo_upgrade_version_code_" + filePath;
        String targetVersionCodeKey = "vivo_upgrade_target_version_code_" + filePath;
        installParams.setTargetVersionCodeKey(targetVersionCodeKey);
        installParams.setVersionCodeKey(versionCodeKey);
        installParams.setVerifySafety(verifySafety);
        // allowSilentInstall is not set here and keeps the constructor's system-uid default.
        installParams.setFilePath(PathManager.getInstance().buildFilePath(filePath, false));
        ThreadPool.getExecutor().execute(new InstallDispatchTask(
                this, appUpdateInfo, installParams, onInstallListener, filePath));
    }


    /**
     * Drops the result when there is no listener. Otherwise it is always posted rather than called
     * inline, even from the main thread.
     */
    void notifyResult(OnInstallListener onInstallListener, String filePath, boolean result) {
        if (onInstallListener == null) {
            return;
        }
        handler.post(new InstallResultTask(this, onInstallListener, filePath, result));
    }


}
