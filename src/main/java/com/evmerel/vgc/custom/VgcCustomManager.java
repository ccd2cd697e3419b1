/*
 * Holds updater customization values read from the VGC configuration and resolves them against
 * caller defaults and system settings. A single lazily created instance starts a thread-pool task
 * that reads each integer and the peak-time list while VgcSdkManager reports VGC as active.
 * onConfigChanged repeats that read for one broadcast action and then posts a VgcChangeEvent on
 * the RxBus. Each integer field uses -1 for "not configured", and the getters return the caller's
 * default in that case. Several boolean getters are true only when the resolved value is 1, and
 * callers get defaults until the first background read has assigned the fields.
 */
package com.evmerel.vgc.custom;

import android.content.Context;
import android.content.Intent;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.ThreadPoolUtils;
import com.evmerel.vgc.config.VgcConfigReader;
import com.evmerel.vgc.event.VgcChangeEvent;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.vgc.VgcSdkManager;

import java.util.Calendar;
import java.util.List;

public class VgcCustomManager {
    private static final String TAG = "Updater/VgcCustomManager";
    /**
     * Written by the background read; isPeakTime returns false while it is false.
     */
    private boolean activated;

    /**
     * -1 marks a value absent from the VGC configuration. These fields are assigned only when a
     * read runs with VGC active, so a later refresh with VGC inactive leaves earlier values in
     * place.
     */
    private int autoDownloadChecked = -1;
    private int autoCheckUpgradeEnable = -1;
    private int autoCheckUpgradeChecked = -1;
    private int useNetCheckUpgradeEnable = -1;
    private int useNetCheckUpgradeChecked = -1;
    private int pollingTimeLimitWifi = -1;
    private int pollingTimeLimitDataNet = -1;
    /**
     * Null until read; each entry is a time range that isPeakTime parses.
     */
    private List<String> cellularDownloadPeakTimes = null;
    private int maxSizeOfUpgradeByCellular = -1;
    private int shouldDownload2G = -1;
    private int downloadBatteryBaseLimited = -1;
    private int allowDownloadUnderDataNetwork = -1;
    private int warnUnderRoaming = -1;
    private int customTypeFlag = -1;
    private int upgradeSuccessNotify = -1;
    private int autoDownloadClosedWithIntelligent = -1;
    private int forbidCheckAndDownloadUnderRoaming = -1;

    /**
     * The initial load passes false, so no VgcChangeEvent is posted for it.
     */
    private VgcCustomManager() {
        refreshConfigAsync(false);
    }

    public static VgcCustomManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder defers creation, and with it the first background read, until getInstance is
     * first called; class initialization creates the instance only once.
     */
    private static class InstanceHolder {
        private static final VgcCustomManager INSTANCE = new VgcCustomManager();
    }

    /**
     * Runs on ThreadPoolUtils, so callers return before the values change. When requested, the
     * event is posted after all assignments, whether or not VGC turned out to be active.
     */
    private void refreshConfigAsync(boolean isSendEvent) {
        ThreadPoolUtils.submit(new Runnable() {
            @Override
            public void run() {
                activated = VgcSdkManager.isVgcActivated();
                LogUtils.i(TAG, "init, isVgcActivated = " + activated);
                if (activated) {
                    autoDownloadChecked = VgcConfigReader.readInt("updater_auto_download_checked", -1);
                    autoCheckUpgradeEnable = VgcConfigReader.readInt("updater_auto_check_upgrade_enable", -1);
                    autoCheckUpgradeChecked = VgcConfigReader.readInt("updater_auto_check_upgrade_checked", -1);
                    useNetCheckUpgradeEnable = VgcConfigReader.readInt("updater_use_data_net_check_upgrade_enable", -1);
                    useNetCheckUpgradeChecked = VgcConfigReader.readInt("updater_use_data_net_check_upgrade_checked", -1);
                    pollingTimeLimitWifi = VgcConfigReader.readInt("updater_auto_check_polling_time_limit_wifi", -1);
                    pollingTimeLimitDataNet = VgcConfigReader.readInt("updater_auto_check_polling_time_limit_data_net", -1);
                    cellularDownloadPeakTimes = VgcConfigReader.readStringList("updater_cellular_download_peak_times");
                    maxSizeOfUpgradeByCellular = VgcConfigReader.readInt("updater_maximum_size_of_upgrade_by_cellular_network", -1);
                    shouldDownload2G = VgcConfigReader.readInt("updater_2g_should_download", -1);
                    downloadBatteryBaseLimited = VgcConfigReader.readInt("updater_download_battery_base_limited", -1);
                    allowDownloadUnderDataNetwork = VgcConfigReader.readInt("updater_download_allow_under_data_network", -1);
                    warnUnderRoaming = VgcConfigReader.readInt("updater_download_warning_under_roaming", -1);
                    customTypeFlag = VgcConfigReader.readInt("updater_customtype_flag_for_precautions", -1);
                    upgradeSuccessNotify = VgcConfigReader.readInt("updater_upgrade_success_notify", -1);
                    autoDownloadClosedWithIntelligent = VgcConfigReader.readInt("updater_autodownload_closed_with_intelligent", -1);
                    forbidCheckAndDownloadUnderRoaming = VgcConfigReader.readInt("updater_forbid_check_and_download_under_roaming", -1);
                }

                if (isSendEvent) {
                    RxBus.getInstance().post(new VgcChangeEvent(1));
                }
            }
        });
    }

    /**
     * Only the one matching action triggers a refresh that posts an event; other actions are only
     * logged.
     */
    public void onConfigChanged(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.i(TAG, "refreshVgcCustomValue action = " + action);
        if ("vivo.intent.action.CBS_UPDATE_RES".equals(action)) {
            refreshConfigAsync(true);
        }
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Combines the VGC value with a global setting in which 11 means on (1), -11 means off (0) and
     * -1 means unset. With VGC unset, the setting decides: any other setting value is returned
     * unchanged, and defaultValue is returned when the setting is -1. With VGC set, only 11 or -11
     * override it; for example, VGC 0 with setting 11 returns 1, while VGC 0 with setting 5
     * returns 0.
     */
    public int getAutoDownloadChecked(Context context, int defaultValue) {
        int intFromSettings = CommonUtils.getIntFromSettings(context, "vivo_update_auto_download", -1);
        int realValue = autoDownloadChecked;

        LogUtils.d(TAG, "getAutoDownloadChecked: autoDownloadChecked = " + autoDownloadChecked + "; defaultValue = "
                + defaultValue + "; globalAutoDownload = " + intFromSettings);

        if (realValue == -1) {
            return -1 == intFromSettings ? defaultValue : (11 == intFromSettings ? 1 : (-11 == intFromSettings ? 0 : intFromSettings));
        }
        if (-1 == intFromSettings) {
            return realValue;
        } else {
            // settings values 11 / -11 override the VGC value
            if (11 == intFromSettings || -11 == intFromSettings) {
                return 11 == intFromSettings ? 1 : (-11 == intFromSettings ? 0 : intFromSettings);
            }
            return realValue;
        }
    }

    /**
     * Unlike the checked getters, no system setting is consulted.
     */
    public int getAutoCheckUpgradeEnable(int defaultValue) {
        int realValue = (autoCheckUpgradeEnable == -1) ? defaultValue : autoCheckUpgradeEnable;

        LogUtils.d(TAG, "getAutoCheckUpgradeEnable: autoCheckUpgradeEnable = " + autoCheckUpgradeEnable + "; defaultValue = "
                + defaultValue + "; realValue = " + realValue);

        return realValue;
    }

    /**
     * realValue, from VGC or defaultValue, is passed as the fallback to getIntFromSettings, and
     * that lookup's result is returned.
     */
    public int getAutoCheckUpgradeChecked(Context context, int defaultValue) {
        int realValue = (autoCheckUpgradeChecked == -1) ? defaultValue : autoCheckUpgradeChecked;
        realValue = CommonUtils.getIntFromSettings(context, "updater_auto_check_upgrade_checked", realValue);

        LogUtils.d(TAG, "getAutoCheckUpgradeChecked: autoCheckUpgradeChecked = " + autoCheckUpgradeChecked + "; defaultValue = "
                + defaultValue + "; realValue = " + realValue);

        return realValue;
    }

    public int getUseNetCheckUpgradeEnable(int defaultValue) {
        int realValue = (useNetCheckUpgradeEnable == -1) ? defaultValue : useNetCheckUpgradeEnable;

        LogUtils.d(TAG, "getUseNetCheckUpgradeEnable: useNetCheckUpgradeEnable = " + useNetCheckUpgradeEnable + "; defaultValue = "
                + defaultValue + "; realValue = " + realValue);

        return realValue;
    }

    /**
     * Resolved the same way as getAutoCheckUpgradeChecked, through its own settings key.
     */
    public int getUseNetCheckUpgradeChecked(Context context, int defaultValue) {
        int realValue = (useNetCheckUpgradeChecked == -1) ? defaultValue : useNetCheckUpgradeChecked;
        realValue = CommonUtils.getIntFromSettings(context, "updater_use_data_net_check_upgrade_checked", realValue);

        LogUtils.d(TAG, "getUseNetCheckUpgradeChecked: useNetCheckUpgradeChecked = " + useNetCheckUpgradeChecked + "; defaultValue = "
                + defaultValue + "; realValue = " + realValue);

        return realValue;
    }

    /**
     * May be null when never configured or while VGC is inactive; isPeakTime checks for this.
     */
    public List<String> getCellularDownloadPeakTimes() {
        return cellularDownloadPeakTimes;
    }

    public int getMaxSizeOfUpgradeByCellular(int defaultValue) {
        int realValue = (maxSizeOfUpgradeByCellular == -1) ? defaultValue : maxSizeOfUpgradeByCellular;

        LogUtils.d(TAG, "getMaxSizeOfUpgrdeByCellularNetwork: maxSizeOfUpgrdeByCellularNetwork = " + maxSizeOfUpgradeByCellular
                + "; defaultValue + " + defaultValue + "; realValue = " + realValue);

        return realValue;
    }

    /**
     * Returns false when the resolved limit is -1. Otherwise the remaining length from CommonUtils
     * is divided by 1024 twice and compared with the limit; for example, 209715200 becomes 200.0,
     * which shows the dialog for any limit of 200 or less.
     */
    public boolean shouldShowMaxSizeDialog(Context context, int defaultValue) {
        int maxSize = getMaxSizeOfUpgradeByCellular(defaultValue);
        if (maxSize == -1) {
            LogUtils.d(TAG, "shouldShowMaxSizeDialog : null with maximumSize");
            return false;
        }

        double size = CommonUtils.getRemainLength(context) / 1024.0 / 1024.0;
        LogUtils.d(TAG, "shouldShowMaxSizeDialog : maximumSize = " + maxSize + "; size = " + size);
        return size >= (double) maxSize;
    }

    /**
     * Entries take the form H:mm-H:mm. Entries without exactly one '-' are skipped, and entries
     * whose parts lack a ':' or a number throw inside the try and are logged and skipped. Each
     * window is set on today's date, includes its start and excludes its end: with 08:00-10:30,
     * 09:15 matches and 10:30 does not. The first match ends the loop.
     */
    public boolean isPeakTime() {
        boolean isVgcActivated = isActivated();
        if (!isVgcActivated) {
            return false;
        }
        List<String> peakTimes = getCellularDownloadPeakTimes();
        if (peakTimes == null || peakTimes.size() == 0) {
            LogUtils.i(TAG, "isPeakTime peakTimes or peakTimes.size == 0");
            return false;
        }

        boolean bRet = false;

        Calendar calendar = Calendar.getInstance();
        // The current time is captured before the same calendar is moved to each window's bounds,
        // so the comparison uses the real time.
        long currentTimeMillis = calendar.getTimeInMillis();
        for (String str : peakTimes) {
            String[] timerArray = str.split("-");
            if (timerArray == null || timerArray.length != 2) {
                continue;
            }

            String startTime = timerArray[0].trim();
            String endTime = timerArray[1].trim();

            String[] startTimes = startTime.split(":");
            String[] endTimes = endTime.split(":");
            try {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimes[0].trim()));
                calendar.set(Calendar.MINUTE, Integer.parseInt(startTimes[1].trim()));
                calendar.set(Calendar.SECOND, 0);
                long startTimeMillis = calendar.getTimeInMillis();

                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimes[0].trim()));
                calendar.set(Calendar.MINUTE, Integer.parseInt(endTimes[1].trim()));
                calendar.set(Calendar.SECOND, 0);
                long endTimeMillis = calendar.getTimeInMillis();

                if (currentTimeMillis >= startTimeMillis && currentTimeMillis < endTimeMillis) {
                    bRet = true;
                    break;
                }
            } catch (Exception err) {
                LogUtils.e(TAG, "isPeakTime err: " + err.getMessage());
            }
        }

        LogUtils.i(TAG, "isPeakTime : " + bRet);
        return bRet;
    }

    /**
     * True only when the resolved value is exactly 1; 0, 2 or any other value gives false.
     */
    public boolean shouldDownload2G(int defaultValue) {
        int realValue = (shouldDownload2G == -1) ? defaultValue : shouldDownload2G;

        LogUtils.d(TAG, "get2GShouldDownload: _2GShouldDownload = " + shouldDownload2G + "; defaultValue + " + defaultValue
                + "; realValue = " + realValue);

        return 1 == realValue;
    }

    /**
     * Clamps the stored value into 0..30 and writes the result back, so an unset -1 becomes 0 and
     * 45 becomes 30; a later refresh assigns the raw value again.
     */
    public int getDownloadBatteryBaseLimited() {
        if (downloadBatteryBaseLimited < 0) {
            downloadBatteryBaseLimited = 0;
        } else if (downloadBatteryBaseLimited > 30) {
            downloadBatteryBaseLimited = 30;
        }
        return downloadBatteryBaseLimited;
    }

    public boolean isAllowDownloadUnderDataNetwork(int defaultValue) {
        int realValue = (allowDownloadUnderDataNetwork == -1) ? defaultValue: allowDownloadUnderDataNetwork;
        LogUtils.d(TAG, "isAllowDownloadWhenDataNet: allowDownloadWhenDataNet = "
                + allowDownloadUnderDataNetwork + "; defaultValue + " + defaultValue + "; realValue = " + realValue);
        return 1 == realValue;
    }

    /**
     * Returned unmapped, so the caller interprets any value other than the default.
     */
    public int getWarnUnderRoaming(int defaultValue) {
        int realValue = (warnUnderRoaming == -1) ? defaultValue: warnUnderRoaming;
        LogUtils.d(TAG, "mDownloadWarningUnderRoaming = " + warnUnderRoaming + "; defaultValue + " + defaultValue + "; realValue = " + realValue);
        return realValue;
    }

    public int getCustomTypeFlag(int defaultValue) {
        return (customTypeFlag == -1) ? defaultValue : customTypeFlag;
    }

    /**
     * With -1 as the default, only a configured VGC value of 3 returns true.
     */
    public boolean isPrecautionsCustomType() {
        int customType = getCustomTypeFlag(-1);
        return customType == 3;
    }

    public boolean isUpgradeSuccessNotify(int defaultValue) {
        int realValue = (upgradeSuccessNotify == -1) ? defaultValue: upgradeSuccessNotify;
        LogUtils.d(TAG, "isUpgradeSuccessNotify:" + realValue + "," + defaultValue);
        return 1 == realValue;
    }

    public boolean isAutoDownloadClosedWithIntelligent(int defaultValue) {
        int realValue = (autoDownloadClosedWithIntelligent == -1) ? defaultValue: autoDownloadClosedWithIntelligent;
        LogUtils.d(TAG, "closeAutoDownloadWhenCloseIntelligent:" + realValue + "," + defaultValue);
        return 1 == realValue;
    }

    private boolean isForbidCheckAndDownloadUnderRoaming(int defaultValue) {
        int realValue = (forbidCheckAndDownloadUnderRoaming == -1) ? defaultValue: forbidCheckAndDownloadUnderRoaming;
        LogUtils.d(TAG, "isForbidCheckAndDownloadUnderRoaming:" + realValue + "," + defaultValue);
        return 1 == realValue;
    }

    /**
     * The default -1 is not 1, so blocking needs VGC to configure 1 explicitly and the device to
     * be data roaming. DataUploadStrategy ends its upload pass when this is true.
     */
    public boolean shouldBlockRoamingCheck(Context context) {
        return isForbidCheckAndDownloadUnderRoaming(-1) && CommonUtils.isCurrentDataRoaming(context);
    }

}
