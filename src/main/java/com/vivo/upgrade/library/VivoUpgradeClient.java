/*
 * Static entry point of the upgrade SDK. init fills the shared ModuleBridgeManager singleton with
 * concrete implementations, posts ReportUpgradeTask, and marks ThresholdManager as started, so
 * repeated init calls do nothing. The check, download, cancel, install and file helpers hand off
 * to singleton managers keyed by package name. When no package is given they use the host app's
 * own package from PackageInfoManager. Overloads without a boolean pass true as the flag.
 */
package com.vivo.upgrade.library;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.upgrade.library.callback.OnCheckUpgradeListener;
import com.vivo.upgrade.library.callback.OnDownloadListener;
import com.vivo.upgrade.library.callback.OnInstallListener;
import com.vivo.upgrade.library.common.SdkConfig;
import com.vivo.upgrade.library.data.AdapterAndroidQ;
import com.vivo.upgradelibrary.ReportConfig;
import com.vivo.upgradelibrary.UpgradeConfigure;
import com.vivo.upgradelibrary.common.bean.Identifier;
import com.vivo.upgradelibrary.common.manager.FlagUtils;
import com.vivo.upgradelibrary.common.manager.MissingSecurityCipher;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.upgrade.NoUiUpgradeManager;
import com.vivo.upgradelibrary.common.download.DownloadManager2;
import com.vivo.upgradelibrary.common.install.InstallManager;
import com.vivo.upgradelibrary.common.query.QueryThread;
import com.vivo.upgradelibrary.common.query.chain.AppRequestManager;
import com.vivo.upgradelibrary.common.query.chain.QueryResultListener;
import com.vivo.upgradelibrary.common.query.chain.app.AppUpdateQueryThread;
import com.vivo.upgradelibrary.common.interfaces.ICountryCode;
import com.vivo.upgradelibrary.common.interfaces.OnInstallCallback;
import com.vivo.upgradelibrary.normal.NormalAppUpdateInfo;
import com.vivo.upgradelibrary.normal.NormalDeviceIdentifierImpl;
import com.vivo.upgradelibrary.normal.NormalHashArithmetic;
import com.vivo.upgradelibrary.normal.NormalUrlPathImpl;
import com.vivo.upgradelibrary.normal.module.NormalModule;
import com.vivo.upgradelibrary.normal.request.AppUpdateRequest;
import com.vivo.upgradelibrary.normal.upgrademode.NoUiDownloadAndUpgrade;
import com.vivo.upgradelibrary.normal.upgrademode.install.appstore.AppStoreInstaller;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.util.HashMap;

public final class VivoUpgradeClient {
    public static final String TAG = "VivoUpgradeClient";

    private VivoUpgradeClient() {
    }

    public static void init(Context context) {
        initUpgrade(toApplication(context), null);
    }

    public static void init(Context context, Identifier identifier) {
        initUpgrade(toApplication(context), identifier);
    }

    /**
     * Takes the VAID and GUID of the adapter; IMEI and serial number stay empty.
     */
    public static void init(Context context, final AdapterAndroidQ adapter) {
        // A null adapter gives a null identifier. The VAID and GUID getters ask the adapter on
        // every call, so they return whatever the adapter holds at that moment.
        initUpgrade(toApplication(context), adapter == null ? null : new Identifier() {
            @Override
            public String getImei() {
                return "";
            }

            @Override
            public String getSn() {
                return "";
            }

            @Override
            public String getVaid() {
                return adapter.getVaid();
            }

            @Override
            public String getGuid() {
                return adapter.getGuid();
            }
        });
    }

    /**
     * A null context stays null, and initUpgrade then ignores it. An Application is used as is.
     * Any other context is replaced by its application context.
     */
    private static Application toApplication(Context context) {
        if (context instanceof Application || context == null) {
            return (Application) context;
        }
        return (Application) context.getApplicationContext();
    }

    /**
     * Returns with no effect for a null application or when already started. If
     * bridgeManager.initialize returns false, the started mark is not set, so a later init call
     * tries again.
     */
    private static void initUpgrade(Application application, Identifier identifier) {
        if (application != null) {
            ThresholdManager.getInstance();
            if (!ThresholdManager.isStarted()) {
                // Passing false selects the non-open app types: EX on an overseas device, DOMESTIC
                // otherwise.
                SdkConfig.initAppType(false);
                ModuleBridgeManager bridgeManager = ModuleBridgeManager.getInstance();
                if (bridgeManager.initialize(application)) {
                    bridgeManager.setSdkPackageName("com.vivo.upgrade.library");
                    bridgeManager.setSdkVersion("1.4.0.0");
                    bridgeManager.resetVersionCode();

                    // The identifier may be null when init(Context) was used.
                    bridgeManager.setIdentifierInter(identifier);
                    bridgeManager.setUpdateInfoClass(NormalAppUpdateInfo.class);
                    bridgeManager.setDeviceInfoProvider(new NormalUrlPathImpl());

                    bridgeManager.setModule(new NormalModule());
                    bridgeManager.setPathResolver(new NormalHashArithmetic());
                    bridgeManager.setReporterClass(NormalDeviceIdentifierImpl.class);

                    bridgeManager.setTaskClass(AppUpdateRequest.class);

                    bridgeManager.setModuleRegistry(AppStoreInstaller.getInstance());
                    bridgeManager.setSecurityCipher(new MissingSecurityCipher());

                    // mode 100: download and install without UI
                    HashMap upgradeModes = new HashMap<>();
                    upgradeModes.put(100, NoUiDownloadAndUpgrade.class);
                    bridgeManager.setModuleMap(upgradeModes);

                    // The report task is posted before the started mark is set, and only on the
                    // successful path.
                    bridgeManager.getReporter().post(new ReportUpgradeTask());
                    ThresholdManager.getInstance();
                    ThresholdManager.markStarted();
                    return;
                }

                return;
            }
        }

    }

    /**
     * Reflects only the ThresholdManager flag, which is set once initialization succeeds.
     */
    public static boolean isInited() {
        ThresholdManager.getInstance();
        return ThresholdManager.isStarted();
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setSupportReportOverSea(boolean support) {
        ReportConfig.setSupportReportOverSea(support);
    }

    public static void setCountryCode(ICountryCode code) {
        ModuleBridgeManager.getInstance().setCountryCode(code);
    }

    public static void checkUpgrade(OnCheckUpgradeListener listener) {
        checkUpgrade(PackageInfoManager.getInstance().getPackageName(), listener, true);
    }

    public static void checkUpgrade(OnCheckUpgradeListener listener, boolean flag) {
        checkUpgrade(PackageInfoManager.getInstance().getPackageName(), listener, flag);
    }

    public static void checkUpgrade(String packageName, OnCheckUpgradeListener listener) {
        checkUpgrade(packageName, listener, true);
    }

    /**
     * The configuration for key 4 is applied again on every check. A query thread is built for the
     * package and started through AppRequestManager, and its result reaches the caller through the
     * QueryResultListener wrapper.
     */
    public static void checkUpgrade(String packageName, OnCheckUpgradeListener listener, boolean flag) {
        FlagUtils.applyConfigure(UpgradeConfigure.getConfigure(4));
        QueryThread<AppUpdateInfo> queryThread = new AppUpdateQueryThread(packageName,
                AppRequestManager.getInstance(), flag);
        queryThread.setListener(new QueryResultListener(listener));
        AppRequestManager.getInstance().startQuery(packageName, queryThread);
    }

    public static void downloadApk(OnDownloadListener listener) {
        downloadApk(listener, true);
    }

    public static void downloadApk(OnDownloadListener listener, boolean flag) {
        downloadApk(PackageInfoManager.getInstance().getPackageName(), listener, flag);
    }

    public static void downloadApk(String packageName, OnDownloadListener listener) {
        downloadApk(packageName, listener, true);
    }

    /**
     * Download work is handed to NoUiUpgradeManager with the caller's flag unchanged.
     */
    public static void downloadApk(String packageName, OnDownloadListener listener, boolean flag) {
        NoUiUpgradeManager.getInstance().startDownload(packageName, listener, flag);
    }

    public static boolean cancelDownload() {
        return cancelDownload(PackageInfoManager.getInstance().getPackageName());
    }

    /**
     * Returns whatever DownloadManager2 reports for cancelling that package's task.
     */
    public static boolean cancelDownload(String packageName) {
        return DownloadManager2.getInstance().cancelTask(packageName);
    }

    /**
     * Passes true as the third argument for the host package. The packageName overload below
     * passes false, even when given the host's own name.
     */
    public static void installApk(OnInstallListener listener) {
        InstallManager.getInstance().install(PackageInfoManager.getInstance().getPackageName(), listener, true);
    }

    public static void installApk(String packageName, OnInstallListener listener) {
        InstallManager.getInstance().install(packageName, listener, false);
    }

    /**
     * As with installApk, the own-package overload passes true and the packageName overload passes
     * false.
     */
    public static void installSilent(OnInstallListener listener) {
        InstallManager.getInstance().installSilently(PackageInfoManager.getInstance().getPackageName(), listener, true);
    }

    public static void installSilent(String packageName, OnInstallListener listener) {
        InstallManager.getInstance().installSilently(packageName, listener, false);
    }

    /**
     * Both boolean arguments are true, and there is no overload that takes a package name.
     */
    public static void installSystemUidApk(OnInstallListener listener) {
        InstallManager.getInstance().startInstall(PackageInfoManager.getInstance().getPackageName(), listener, true, true);
    }

    /**
     * The context only gates the call. Both paths that buildFilePath returns, for false and for
     * true, are deleted.
     */
    public static void deleteApk(Context context, String packageName) {
        if (context != null) {
            PathManager.getInstance().deleteFile(PathManager.getInstance().buildFilePath(packageName, false));
            PathManager.getInstance().deleteFile(PathManager.getInstance().buildFilePath(packageName, true));
        }
    }

    /**
     * Checks only the path built with false. A null context or an empty path returns false before
     * PathManager validates the file.
     */
    public static boolean isApkExists(Context context, String packageName) {
        boolean exists = false;
        if (context == null) {
            return false;
        } else {
            String filePath = PathManager.getInstance().buildFilePath(packageName, false);
            if (TextUtils.isEmpty(filePath)) {
                return false;
            } else {
                if (PathManager.getInstance().isFileValid(filePath)) {
                    exists = true;
                }

                return exists;
            }
        }
    }

    public static void setOnInstallCallback(OnInstallCallback callback) {
        ModuleBridgeManager.getInstance().setInstallCallback(callback);
    }
}
