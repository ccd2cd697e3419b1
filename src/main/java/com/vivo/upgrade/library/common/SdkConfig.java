/*
 * Holds static SDK settings: an app type chosen from the device region and an open flag, a forced
 * file authority switch, and a report flag. The download path methods pass straight through to the
 * PathManager singleton. Setting forced authority to true refreshes the download path at once,
 * while false only stores the flag.
 */
package com.vivo.upgrade.library.common;

import android.content.Context;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;

public class SdkConfig {
    private static final String TAG = "SdkConfig";

    /**
     * Stays DOMESTIC until initAppType runs.
     */
    private static AppType sAppType = AppType.DOMESTIC;

    public static boolean sIsReportBuried = true;

    private static boolean sForceUseFileAuthority = false;
    public static boolean issForceUseFileAuthority() {
        return sForceUseFileAuthority;
    }

    public static String getDownloadPath() {
        return PathManager.getInstance().getDownloadPath();
    }

    public static void initDownloadPath(Context context) {
        PathManager.getInstance().setContext(context);
    }

    /**
     * Logged on every call, whatever the value. The path refresh happens only when the value is
     * true.
     */
    public static void setIsForceUseFileAuthority(boolean sForceUseFileAuthority) {
        LogUtil.info("SdkConfig", "=============setIsForceUseFileAuthority :" + sForceUseFileAuthority + "=============");
        SdkConfig.sForceUseFileAuthority = sForceUseFileAuthority;
        if (sForceUseFileAuthority) {
            PathManager.getInstance().refreshDownloadPath();
        }

    }

    public static void setDownloadPath(String path) {
        LogUtil.debug("SdkConfig", "=============setDownloadPath :" + path + "=============");
        PathManager.getInstance().setDownloadPath(path);
    }

    public static boolean isStorageOk() {
        return PathManager.getInstance().hasUsablePath();
    }

    public static AppType getAppType() {
        return sAppType;
    }

    /**
     * Example: an overseas device with isOpen false gives EX. VivoUpgradeClient.initUpgrade passes
     * false, so that path only ever gives EX or DOMESTIC.
     */
    public static void initAppType(boolean isOpen) {
        boolean overseas = DeviceInfoUtils.isOverseas();
        if (isOpen) {
            sAppType = overseas ? AppType.EX_OPEN : AppType.DOMESTIC_OPEN;
        } else {
            sAppType = overseas ? AppType.EX : AppType.DOMESTIC;
        }

    }
}
