/*
 * Decides when the updater runs a background update check and keeps the check bookkeeping in
 * shared preferences. Lifecycle callbacks from BaseStrategy (setup, boot, network change,
 * broadcast receipt) feed into startAutoCheck. It applies the roaming, updating, network and
 * uptime gates, adds isTimeToAutoCheck for rate-limited triggers, and then runs a silent
 * UpdateCheckTask. Preferences carry state between calls: onCheckStart stamps the last check time
 * that the interval test reads, onCheckEnd marks the auto check finished, and setDelayCheck stores
 * when it last scheduled a deferred check. The alarms for the first boot check, the repeating
 * hourly check and the deferred check come back as broadcasts handled in onStaticBroadCastReceive.
 */
package com.evmerel.updater.check.strategy;

import android.content.Intent;
import android.os.SystemClock;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.check.task.UpdateCheckTask;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.utils.WebHelper;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.Map;

public class UpdateCheckStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/UpdateCheckStrategy";

    @Override
    public boolean onAppFeatureSetUp() {
        registerStaticBroadcast("new.com.bbk.updater.action.AUTO_CHECK");
        registerStaticBroadcast("com.evmerel.updater.action.CHECK_INSTANTLY");
        registerStaticBroadcast("com.evmerel.updater.auto.check");
        registerStaticBroadcast("com.evmerel.updater.action.AUTO_CHECK_HOURLY");
        registerStaticBroadcast("com.evmerel.updater.action.TIME_SET_CHECK");
        registerStaticBroadcast("com.vivo.updater.pushservice.RECEIVE");
        registerStaticBroadcast("com.vivo.updater.action.POWER_CONNECT");
        registerStaticBroadcast("com.vivo.updater.RECOVERY_EXISTING_PLAN");
        registerStaticBroadcast("com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST");
        // The config-effect broadcast is registered only on non-export, non-pad builds, the same
        // condition under which needInterceptAutoCheck defers checks and setDelayCheck schedules
        // that broadcast.
        if (!ConstantsUtils.ISEXPORT && !APIVersionUtils.isPad()) {
            registerStaticBroadcast("com.evmerel.updater.action.UPDATE_CHECK_CONFIG_EFFECT");
        }

        // The flag defaults to true, so with nothing stored no instant check fires; the instant
        // trigger also skips the interval test.
        if (!isAutoCheckRealFinished()) {
            /* the previous auto check did not finish; check again right away */
            onStaticBroadCastReceive("com.evmerel.updater.action.CHECK_INSTANTLY", null);
        }
        registerStaticBroadcast("com.vivo.updater.action.POLICY_MANAGER_STATE_CHANGED");
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onBootComplete() {
        // Arms the first post-boot check with a delay of 60 passed to setAlarmClock; its broadcast
        // runs startAutoCheck without the interval test.
        setAutocheckAlarmAfterBoot();
        return super.onBootComplete();
    }

    @Override
    public boolean onNetworkChanged(boolean isConnected, boolean isMobile) {
        // Random delay from 5000 up to under 15000, spreading the checks that follow a network
        // change; the delayed check still has to pass the interval test.
        long delay = (long) ((Math.random() * 10000) + 5000);
        LogUtils.d(TAG, "delay=" + delay);
        SimpleScheduler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                startAutoCheck(true, BaseFrameUtils.CheckTrigeType.NETWORK_CHANGED);
            }
        }, delay);
        return super.onNetworkChanged(isConnected, isMobile);
    }

    @Override
    public boolean onCotaCustTypeChanged() {
        startAutoCheck(false, BaseFrameUtils.CheckTrigeType.COTA_TYPE_CHANGE);
        return super.onCotaCustTypeChanged();
    }

    @Override
    public boolean onCheckStart(boolean silent, String trigger) {
        // Each check reported here moves the stamp that isTimeToAutoCheck measures from, so a
        // check of any trigger postpones the next rate-limited auto check.
        PrefsUtils.putLong(getContext(), "time_stamp_of_last_check", System.currentTimeMillis());
        return super.onCheckStart(silent, trigger);
    }

    @Override
    public boolean onCheckEnd(int status, boolean isBusinessFinish, UpdateInfo2 fotaUpdateInfo, UpdateInfo2 vgcUpdateInfo, UpdateInfo2 fotaTestInfo, UpdateInfo2 vgcTestInfo, UpdateInfo2 fotaFullTestInfo, UpdateInfo2 vgcFullTestInfo, String trigger, BaseFrameUtils.CheckTrigeType checkTrigeType) {
        // Only a check whose business part finished marks the cycle done; onAppFeatureSetUp reads
        // this flag to decide on an immediate re-check.
        if (isBusinessFinish) {
            traceAutoCheckCycle(true);
        }
        return super.onCheckEnd(status, isBusinessFinish, fotaUpdateInfo, vgcUpdateInfo, fotaTestInfo, vgcTestInfo, fotaFullTestInfo, vgcFullTestInfo, trigger, checkTrigeType);
    }

    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 fotaUpdateInfo, UpdateInfo2 vgcUpdateInfo, boolean foundNew, boolean realNew, boolean silent, boolean manualCheck, boolean canRemindUpdate, boolean canShowNotification) {
        saveFileSizeWithVersion(fotaUpdateInfo, vgcUpdateInfo);
        if (canRemindUpdate) {
            // The release-note page is fetched and cached only when the user may be reminded of
            // this update.
            WebHelper.getInstance(getContext()).getLogHtmlPathAndCacheIt(fotaUpdateInfo, vgcUpdateInfo);
        }
        return super.onNewUpdatePackageChecked(fotaUpdateInfo, vgcUpdateInfo, foundNew, realNew, silent, manualCheck, canRemindUpdate, canShowNotification);
    }

    /**
     * Stores the download size of the found update under a key holding its version, after pruning
     * size entries for other versions. The size is the total package length plus the reserved
     * storage when the FOTA info is an UpdateInfo, otherwise plus 0.
     */
    private void saveFileSizeWithVersion(UpdateInfo2 mUpdateInfo, UpdateInfo2 vgcUpdateInfo) {
        VgcUpdateInfo mVgcInfo = vgcUpdateInfo instanceof VgcUpdateInfo ? (VgcUpdateInfo) vgcUpdateInfo : null;
        long apkSize = mUpdateInfo instanceof UpdateInfo ? ((UpdateInfo) mUpdateInfo).getReservedStorage() : 0;
        long fileSize = CommonUtils.getTotalPackageLength(mUpdateInfo, vgcUpdateInfo) + apkSize;
        final String version;
        // The key joins whichever versions are present; the VGC-only case also passes the display
        // version, and with neither info the version is the empty string.
        if (mUpdateInfo != null && mVgcInfo != null) {
            version = VersionUtils.getVersionSplice(mUpdateInfo.getVersion(), mVgcInfo.getVersion());
        } else if (mUpdateInfo != null) {
            version = VersionUtils.getVersionSplice(mUpdateInfo.getVersion(), null);
        } else if (mVgcInfo != null) {
            version = VersionUtils.getVersionSplice(null, mVgcInfo.getVersion(), mVgcInfo.getVersionShow());
        } else {
            version = "";
        }
        String currentSoftVersion = VersionUtils.getSoftVersion();
        String vgcVersion = VersionUtils.getVgcSoftVersion();
        String currentVersion = VersionUtils.getVersionSplice(currentSoftVersion, vgcVersion);
        // Pruning runs before the write below, so the entry about to be stored is never removed
        // here; a size key survives if it contains the new version, the current combined version,
        // the current soft version or the current VGC version.
        Map<String, ?> all = PrefsUtils.getAll(getContext(), "updater");
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith("log_note_file_size_")) {
                continue;
            }
            LogUtils.d(TAG, "key:" + key + ", version:" + version + " currentVersion:" + currentVersion);
            if (StringUtils.stringContains(key, version) || StringUtils.stringContains(key, currentVersion) || StringUtils.stringContains(key, currentSoftVersion) || StringUtils.stringContains(key, vgcVersion)) {
                continue;
            }
            PrefsUtils.removePrefs(getContext(), key);
        }
        PrefsUtils.putLongApply(getContext(), "log_note_file_size_" + version, fileSize);
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        LogUtils.i(TAG, "received: " + action);
        // The first argument to startAutoCheck says whether the 3- or 6-hour interval test
        // applies: regular alarm, hourly, power, time-set and config-effect triggers are rate
        // limited, while instant, push, boot, test and system-broken triggers are not.
        switch (action) {
            case "new.com.bbk.updater.action.AUTO_CHECK":
                startAutoCheck(true, BaseFrameUtils.CheckTrigeType.REGULAR_ALARM);
                break;
            case "com.evmerel.updater.action.CHECK_INSTANTLY": {
                startAutoCheck(false, BaseFrameUtils.CheckTrigeType.INSTANTLY);
                break;
            }
            case "com.evmerel.updater.system.broken":
                startAutoCheck(false, BaseFrameUtils.CheckTrigeType.SYSTEM_BROKEN);
                break;
            case "com.vivo.updater.action.POWER_CONNECT":
                startAutoCheck(true, BaseFrameUtils.CheckTrigeType.POWER_CONNECTED);
                break;
            case "com.evmerel.updater.action.TIME_SET_CHECK":
                startAutoCheck(true, BaseFrameUtils.CheckTrigeType.TIME_SET);
                setHourlyCheckAlarm();
                break;
            // This trigger builds the task directly, so none of the roaming, updating, network or
            // uptime gates in startAutoCheck apply, and setSilent is not called on it.
            case "com.vivo.updater.action.POLICY_MANAGER_STATE_CHANGED": {
                UpdateCheckTask checkTask = new UpdateCheckTask(getContext());
                checkTask.setTrigger(BaseFrameUtils.CheckTrigeType.PROHIBITED_STATE);
                checkTask.execute();
                break;
            }
            case "com.evmerel.updater.auto.check":
                startAutoCheck(false, BaseFrameUtils.CheckTrigeType.TEST);
                break;
            case "com.evmerel.updater.action.UPDATE_CHECK_CONFIG_EFFECT":
                startAutoCheck(true, BaseFrameUtils.CheckTrigeType.OTHER);
                break;
            case "com.vivo.updater.pushservice.RECEIVE":
                startAutoCheck(false, BaseFrameUtils.CheckTrigeType.PUSH);
                break;
            // After the check the hourly alarm is armed again, which keeps the hourly chain going;
            // RECOVERY_EXISTING_PLAN only re-arms it.
            case "com.evmerel.updater.action.AUTO_CHECK_HOURLY":
                startAutoCheck(true, BaseFrameUtils.CheckTrigeType.HOURLY_ALARM);
                setHourlyCheckAlarm();
                break;
            case "com.vivo.updater.RECOVERY_EXISTING_PLAN":
                setHourlyCheckAlarm();
                break;
            case "com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST":
                startAutoCheck(false, BaseFrameUtils.CheckTrigeType.BOOT);
                break;
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    private void traceAutoCheckCycle(boolean isFinished) {
        PrefsUtils.putBoolean(getContext(), "auto_check_is_finished", isFinished);
    }

    /**
     * Defaults to true when nothing is stored; traceAutoCheckCycle is the only writer in this
     * class.
     */
    private boolean isAutoCheckRealFinished() {
        return PrefsUtils.getBoolean(getContext(), "auto_check_is_finished", true);
    }

    /**
     * Whether enough time has passed since the last check to auto check now.
     */
    private boolean isTimeToAutoCheck(BaseFrameUtils.CheckTrigeType trigeType) {
        // Stays false without a network, so no interval is computed offline.
        boolean isTimeToCheck = false;
        if (CommonUtils.isNetworkConnect(getContext())) {
            // With no stored stamp the default 0 makes the interval the whole epoch time, so the
            // first auto check passes.
            long lastAutoCheck = PrefsUtils.getLong(getContext(), "time_stamp_of_last_check", 0);
            long interval = System.currentTimeMillis() - lastAutoCheck;
            LogUtils.i(TAG, "Network is connected, interval is " + interval);
            if (CommonUtils.isNetworkWifi(getContext())) {
                // Math.abs also counts a stamp in the future, such as after the clock was set
                // back, as elapsed time. On Wi-Fi the limit is 10800000 ms, which is 3 hours: a
                // check 2 hours ago gives 7200000, below the limit, so no check runs.
                isTimeToCheck = Math.abs(interval) < 10800000L ? false : true;
            } else {
                // Other connections wait 21600000 ms, which is 6 hours.
                isTimeToCheck = Math.abs(interval) < 21600000L ? false : true;

            }
        }
        // A due check of an interceptable type is deferred when the config reports the current
        // time as a delay period; setDelayCheck then schedules the config-effect broadcast and
        // this trigger is dropped.
        if (isTimeToCheck && needInterceptAutoCheck(trigeType)) {
            if (Configs.UpdateCheckConfig.isDelayUpdateCheck(System.currentTimeMillis())) {
                setDelayCheck();
                isTimeToCheck = false;
            }
        }
        LogUtils.i(TAG, "Is it time to check? " + isTimeToCheck);
        return isTimeToCheck;
    }

    /**
     * Starts a silent background check when network, uptime and timing allow it.
     */
    private void startAutoCheck(boolean checkTime, BaseFrameUtils.CheckTrigeType trigeType) {

        // Roaming and an update in progress stop the trigger before it is counted.
        if (CommonUtils.isForbidUseNetForRoaming(getContext())) {
            LogUtils.i(TAG, "Forbid checking! " + "reason:roaming");
            return;
        }

        if (CommonUtils.isUpdating()) {
            LogUtils.i(TAG, "updating !!!");
            return;
        }
        boolean isNetworkConnect = CommonUtils.isNetworkConnect(getContext());
        long elaplseTime = SystemClock.elapsedRealtime();
        LogUtils.i(TAG, "AutoCheck Trige arrival, trigeType: " + trigeType + ", elaplseTime: " + elaplseTime);
        // Every trigger that got past those two gates is counted here, and each refusal below adds
        // to one reason counter.
        DataCollectionUtils.incrementPrefCounter(getContext(), "dc_autocheck_triger_times");

        // Elapsed realtime counts from boot and must exceed 60000 ms; for example, a trigger 40
        // seconds after boot with a network is counted under the boot reason.
        if (isNetworkConnect && elaplseTime > 60 * 1000) {
            // With checkTime false the interval test is skipped.
            if (!checkTime || isTimeToAutoCheck(trigeType)) {
                UpdateCheckTask mBackgroundCheckTask = new UpdateCheckTask(getContext());
                mBackgroundCheckTask.setTrigger(trigeType);
                // Silent, so UpdateCheckTask drops it while another check runs and posts no check
                // events for it.
                mBackgroundCheckTask.setSilent(true);
                mBackgroundCheckTask.execute();
            } else {
                DataCollectionUtils.incrementPrefCounter(getContext(), "dc_cannot_autocheck_due_time");
            }
        } else if (isNetworkConnect) {
            DataCollectionUtils.incrementPrefCounter(getContext(), "dc_cannot_autocheck_due_boot");
        } else {
            DataCollectionUtils.incrementPrefCounter(getContext(), "dc_cannot_autocheck_due_net");
        }
    }

    /**
     * True only on non-export, non-pad builds and only for the five periodic or ambient trigger
     * types. The config-effect broadcast scheduled by setDelayCheck runs as OTHER, so the deferred
     * check is not deferred again, though it still faces the interval test.
     */
    private boolean needInterceptAutoCheck(BaseFrameUtils.CheckTrigeType trigeType) {

        LogUtils.i(TAG, "auto check type: " + trigeType);
        if (!ConstantsUtils.ISEXPORT && !APIVersionUtils.isPad()) {
            if (trigeType == BaseFrameUtils.CheckTrigeType.NETWORK_CHANGED ||
                    trigeType == BaseFrameUtils.CheckTrigeType.REGULAR_ALARM ||
                    trigeType == BaseFrameUtils.CheckTrigeType.HOURLY_ALARM ||
                    trigeType == BaseFrameUtils.CheckTrigeType.POWER_CONNECTED ||
                    trigeType == BaseFrameUtils.CheckTrigeType.TIME_SET) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True while fewer than getBlockTime() * 10 * 1000 ms have passed since setDelayCheck last
     * ran; for example, a block time of 360 gives a window of 3600000 ms. With no stored time the
     * default 0 puts it far outside the window.
     */
    private boolean isInDelayCheckScope() {
        long mDelayCheckIntervalTime = 0;
        long lastSetDelayCheckTime = PrefsUtils.getLong(getContext(), "time_set_delay_check", mDelayCheckIntervalTime);
        mDelayCheckIntervalTime = Math.abs(System.currentTimeMillis() - lastSetDelayCheckTime);
        LogUtils.d(TAG, "delayCheckIntervalTime h: " + mDelayCheckIntervalTime / (60 * 60 * 1000));
        return mDelayCheckIntervalTime < Configs.UpdateCheckConfig.getBlockTime() * 10L * 1000L;
    }

    /**
     * Synchronized so two callers cannot both pass the scope test before the timestamp is written.
     * Inside the window it does nothing, so repeated interceptions schedule only one deferred
     * check.
     */
    private synchronized void setDelayCheck() {
        if (isInDelayCheckScope()) {
            return;
        }

        String imei = VersionUtils.getIMEI(getContext());
        // Fallback delay, random from 0 up to under 5120, kept when the last character is not a
        // digit or reading it throws.
        long intervalTime = (long) (Math.random() * 10 * 512);
        try {
            long checkInterval = Configs.UpdateCheckConfig.getBlockTime();
            // spread the delayed checks by the last digit of the IMEI
            if (Character.isDigit(imei.charAt(imei.length() - 1))) {
                // Subtracting 48, the code of '0', gives digit d, which picks slot d of width
                // checkInterval plus a random offset inside it; for example, digit 7 with a block
                // time of 100 gives a delay from 700 up to under 800.
                intervalTime = (long) ((imei.charAt(imei.length() - 1) - 48) * checkInterval + Math.random() * checkInterval);
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "updateCheckDelay exception：" + e.toString());
        }
        LogUtils.i(TAG, "setDelayCheck intervalTime: " + intervalTime);
        CommonUtils.setAlarmClock(getContext(), "com.evmerel.updater.action.UPDATE_CHECK_CONFIG_EFFECT", intervalTime, false, true);
        // Stamped after scheduling, opening the window that isInDelayCheckScope tests.
        PrefsUtils.putLong(getContext(), "time_set_delay_check", System.currentTimeMillis());
    }

    private void setHourlyCheckAlarm() {
        // The delay is 10800 plus a random 0 up to under 1800, spreading the next hourly check
        // over that range.
        CommonUtils.setAlarmClock(getContext(), "com.evmerel.updater.action.AUTO_CHECK_HOURLY", (long) (Math.random() * 60 * 30 + 10800), false);
    }

    private void setAutocheckAlarmAfterBoot() {
        CommonUtils.setAlarmClock(getContext(), "com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST", 60L, false);
    }
}
