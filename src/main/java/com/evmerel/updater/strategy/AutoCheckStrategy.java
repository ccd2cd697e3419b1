/*
 * Decides when the updater checks for a new package and starts an AutoCheckTask. Boot, network
 * changes, COTA type changes and most of the nine registered static broadcasts lead into
 * startAutoCheck. That method stops during an update, without network, or within 60 s of boot, and
 * for time-driven triggers also until enough time has passed since the last check; remote switches
 * can then block it. Shared preferences hold the last check start time, which the interval test
 * reads. They also hold a finished flag that is cleared when an auto check starts and set when it
 * ends, so setup can rerun a check that never ended.
 */
package com.evmerel.updater.strategy;

import android.content.Intent;
import android.os.SystemClock;

import com.evmerel.a.b.AutoCheckConfig;
import com.evmerel.updater.b.AutoCheckTask;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils.CheckTrigeType;
import com.evmerel.updater.utils.ConstantsUtils.NetWorkType;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.WebHelper;
import com.evmerel.updaterdsassistant.b.DataCollector;

public class AutoCheckStrategy extends BaseCheckStrategy {

    private static final String TAG = "Updater/strategy/AutoCheckStrategy";

    // 开机首次定时检查升级包的Action
    public static final String ACTION_AUTO_CHECK_BOOT_FIRST = "com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST";

    // 常规定时检查升级包的Action
    public static final String ACTION_AUTO_CHECK = "new.com.bbk.updater.action.AUTO_CHECK";

    // 即时检查升级包的Action
    public static final String ACTION_CHECK_INSTANTLY = "com.evmerel.updater.action.CHECK_INSTANTLY";

    // 当用户修改了系统时间就检查一次升级包的Action
    private static final String ACTION_TIME_SET_CHECK = "com.evmerel.updater.action.TIME_SET_CHECK";

    // 检查升级包通用测试接口
    private static final String ACTION_CHECK_TEST = "com.evmerel.updater.auto.check";

    // 恢复已有的定时检查计划
    public static final String RECOVER_EXISTING_PLAN_ACTION = "com.vivo.updater.RECOVERY_EXISTING_PLAN";

    // 定时进行网络请求检查升级包的Action
    public static final String ACTION_AUTO_CHECK_HOURLY = "com.evmerel.updater.action.AUTO_CHECK_HOURLY";

    public static final String ACTION_POWER_CONNECTED = "com.vivo.updater.action.POWER_CONNECT";

    @Override
    public void setup() {
        super.setup();
        registerStaticBroadcast(ACTION_AUTO_CHECK);
        registerStaticBroadcast(ACTION_CHECK_INSTANTLY);
        registerStaticBroadcast(ACTION_CHECK_TEST);
        registerStaticBroadcast(ACTION_AUTO_CHECK_HOURLY);
        registerStaticBroadcast(ACTION_TIME_SET_CHECK);
        registerStaticBroadcast("com.vivo.updater.pushservice.RECEIVE");
        registerStaticBroadcast(ACTION_POWER_CONNECTED);
        registerStaticBroadcast(RECOVER_EXISTING_PLAN_ACTION);
        registerStaticBroadcast(ACTION_AUTO_CHECK_BOOT_FIRST);

        // The flag reads as true when it was never written. Only an earlier auto check that
        // cleared it at start and never reached onCheckEnd causes this immediate check, which
        // skips the interval test.
        if (!isAutoCheckRealFinished()) {
            onStaticBroadCastReceive(ACTION_CHECK_INSTANTLY, null);
        }
    }

    @Override
    public void onBootComplete() {
        super.onBootComplete();
        // Arms the boot-first alarm with 60, passed to the same CommonUtils.setAlarmClock that
        // setHourlyCheckAlarm uses. That check skips the interval test but still needs network and
        // more than 60 s of uptime.
        setAutocheckAlarmAfterBoot();
    }

    @Override
    public void onNetworkChanged(boolean isConnected, boolean isWifi) {
        super.onNetworkChanged(isConnected, isWifi);
        // The delay stays 0 on mobile or with no network. On Wi-Fi, Math.random() in [0, 1) times
        // 10000 plus 5000 gives 5000 up to just under 15000 ms. Wi-Fi is read from CommonUtils
        // here, not from the isWifi argument.
        long delay = 0L;

        if(CommonUtils.isNetworkWifi(getContext())){
            delay = (long) (Math.random() * 10000 + 5000);
        }

        LogUtils.d(TAG, "delay=" + delay);
        SimpleScheduler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // This is a time-triggered call, so a network change only starts a check once the
                // interval test in isTimeToAutoCheck passes.
                startAutoCheck(true, CheckTrigeType.NETWORK_CHANGED);
            }
        }, delay);
    }

    @Override
    public void onNewUpdatePackageChecked(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo, boolean isDs,
                                          boolean isUpdate, boolean isVgcUpdate, boolean isNewPackage,
                                          boolean isNeedLogHtml) {
        super.onNewUpdatePackageChecked(updateInfo, vgcUpdateInfo, isDs, isUpdate, isVgcUpdate, isNewPackage,
                isNeedLogHtml);
        // Fetches and caches the log HTML for the checked package only when the caller asks for
        // it.
        if (isNeedLogHtml) {
            WebHelper.getInstance(getContext()).getLogHtmlPathAndCacheIt(updateInfo, vgcUpdateInfo);
        }
    }

    @Override
    public void onStaticBroadCastReceive(String action, Intent intent) {
        super.onStaticBroadCastReceive(action, intent);

        LogUtils.i(TAG, "received: " + action);
        // The first startAutoCheck argument splits triggers into two groups. The regular, hourly,
        // power-connected and time-set triggers pass true and must pass the interval test. The
        // system-broken, push, test, instant and boot-first triggers pass false and skip it.
        switch (action) {

            case ACTION_AUTO_CHECK://常规定时检查升级包
                startAutoCheck(true, CheckTrigeType.REGULAR_ALARM);
                break;
            case "com.evmerel.updater.system.broken"://系统损坏触发
                startAutoCheck(false, CheckTrigeType.SYSTEM_BROKEN);
                break;
            case "com.vivo.updater.pushservice.RECEIVE"://云推送触发
                startAutoCheck(false, CheckTrigeType.PUSH);
                break;
            case ACTION_CHECK_TEST://通用测试接口
                startAutoCheck(false, CheckTrigeType.TEST);
                break;
            case ACTION_CHECK_INSTANTLY://即时检查
                startAutoCheck(false, CheckTrigeType.INSTANTLY);
                break;
            case ACTION_AUTO_CHECK_HOURLY://定时进行网络请求检查升级包
                startAutoCheck(true, CheckTrigeType.HOURLY_ALARM);
                // Rearms the alarm after each firing; without this call, the hourly chain would
                // stop after one run.
                setHourlyCheckAlarm();
                break;
            case ACTION_POWER_CONNECTED://充电时检查升级包
                startAutoCheck(true, CheckTrigeType.POWER_CONNECTED);
                break;
            case ACTION_TIME_SET_CHECK://用户修改了系统时间检查升级包
                startAutoCheck(true, CheckTrigeType.TIME_SET);
                setHourlyCheckAlarm(); // while time changed, reset wall alarm clock
                break;
            case RECOVER_EXISTING_PLAN_ACTION://恢复定时检查计划
                // Only rearms the hourly alarm; no check is started.
                setHourlyCheckAlarm();
                break;
            case ACTION_AUTO_CHECK_BOOT_FIRST://开机首次定时检查升级包
                startAutoCheck(false, CheckTrigeType.BOOT);
                break;
            default:
                break;

        }
    }

    @Override
    public void onCotaCustTypeChanged() {
        super.onCotaCustTypeChanged();
        // Checks right away, skipping the interval test.
        startAutoCheck(false, CheckTrigeType.COTA_TYPE_CHANGE);
    }

    @Override
    public void onCheckStart(boolean isAutoCheck) {
        super.onCheckStart(isAutoCheck);
        // Stamped at the start of every check, whether or not it is automatic, so any check
        // restarts the interval that isTimeToAutoCheck measures.
        PrefsUtils.putLong(getContext(), "time_stamp_of_last_check", System.currentTimeMillis());
        if (isAutoCheck) {
            // Cleared here and set again in onCheckEnd. If the process dies in between, setup
            // reads false and checks at once.
            traceAutoCheckCycle(false);
        }
    }


    @Override
    public void onCheckEnd(int checkResultCode, boolean isAutoCheck, UpdateInfo localUpdateInfo, UpdateInfo netUpdateInfo,
                           VgcUpdateInfo localVgcUpdateInfo, VgcUpdateInfo netVgcUpdateInfo, UpdateCheckResultInfo updateCheckResultInfo,
                           String desc, CheckTrigeType checkTrigeType) {
        super.onCheckEnd(checkResultCode, isAutoCheck, localUpdateInfo, netUpdateInfo, localVgcUpdateInfo, netVgcUpdateInfo,
                updateCheckResultInfo, desc, checkTrigeType);
        if (isAutoCheck) {
            traceAutoCheckCycle(true);
        }
    }

    private void traceAutoCheckCycle(boolean isAllFineshed) {
        PrefsUtils.putBoolean(getContext(), "auto_check_is_finished", isAllFineshed);
    }

    private boolean isAutoCheckRealFinished() {
        return PrefsUtils.getBoolean(getContext(), "auto_check_is_finished", true);
    }


    /**
     * Returns false without network. The required gap is the larger of a default and the
     * AutoCheckConfig value: at least 3 h on Wi-Fi and 6 h otherwise, doubled in power-save mode.
     * Math.abs lets a clock set backwards count as elapsed time. For example, on Wi-Fi with a
     * remote value of 2 h in power save, max(3, 2) = 3 h, times 2 gives 21600000 ms. A missing
     * timestamp reads as 0, so the first check passes.
     */
    private boolean isTimeToAutoCheck() {
        boolean isEnoughTime = false;

        if (CommonUtils.isNetworkConnect(getContext())) {
            long now = System.currentTimeMillis();
            long lastCheckTime = PrefsUtils.getLong(getContext(), "time_stamp_of_last_check", 0);
            long delta = now - lastCheckTime;
            LogUtils.i(TAG, "Network is connected, interval is " + delta);

            if (CommonUtils.isNetworkWifi(getContext())) {//wifi
                int defaultHours = 3;
                long extSwitch = AutoCheckConfig.getInstance().getWifiCheckIntervalHours(
                        defaultHours);
                long hour = Math.max(defaultHours, extSwitch);
                if (Math.abs(delta) >= (hour * 60 * 60 * 1000L) * (CommonUtils.isPowerSaveType(getContext())?2:1)) {
                    isEnoughTime = true;
                }

            } else {//mobile
                int defaultHours = 6;
                long extSwitch = AutoCheckConfig.getInstance().getMobileCheckIntervalHours(
                        defaultHours);
                long hour = Math.max(defaultHours, extSwitch);
                if (Math.abs(delta) >= (hour * 60 * 60 * 1000L) * (CommonUtils.isPowerSaveType(getContext())?2:1)) {
                    isEnoughTime = true;
                }
            }
        }
        LogUtils.i(TAG, "Is it time to check? " + isEnoughTime);
        return isEnoughTime;
    }


    /**
     * The gates run in this order: no check while updating, then the trigger is counted, then
     * network and more than 60000 ms of elapsedRealtime are required. Time-triggered calls then
     * face the interval test, and after that two remote switch pairs are checked. Early exits
     * after counting record their reason with DataCollector, except the switch exits, which only
     * log.
     */
    private void startAutoCheck(boolean isTimeTrigered, CheckTrigeType checkTrigeType) {
        // 正在升级时不检查
        if (CommonUtils.isUpdating()) {
            LogUtils.i(TAG, "updating !!!");
            return;
        }

        boolean isNetConnected = CommonUtils.isNetworkConnect(getContext());
        long elaplseTime = SystemClock.elapsedRealtime();
        // record the trigle number
        DataCollector.record(getContext(), "dc_autocheck_triger_times");
        if (isNetConnected && elaplseTime > 60 * 1000) {// boot complete over 60s

            // check if it's proper time according last check
            if (isTimeTrigered && !isTimeToAutoCheck()) {
                DataCollector.record(getContext(), "dc_cannot_autocheck_due_time");
                return;
            }

            int autoCheckSwitch = AutoCheckConfig.getInstance().getAutoCheckSwitch(0);
            int upgradeSwitch = AutoCheckConfig.getInstance().getUpgradeSwitch(getContext(), 1);

            int mobileAutoCheckSwitch = AutoCheckConfig.getInstance().getMobileSwitch(0);
            int mobileUpgradeSwitch = AutoCheckConfig.getInstance().getMobileUpgradeSwitch(getContext(), 1);

            LogUtils.i(TAG, "AutoCheck Trige arrival, trigeType: " + checkTrigeType + ", elaplseTime: " + elaplseTime);

            // Blocks only when the general switch is 1 and the upgrade switch is not 1. The
            // defaults, 0 and 1, let checks through.
            if (autoCheckSwitch == 1 && upgradeSwitch != 1) {
                LogUtils.i(TAG, "DE_SYS_D_TAG and is not open auto check upgrade package");
                return;
            }

            // Applies the same rule with the mobile-data switch pair, and only when the connection
            // type is MOBILE.
            if (mobileAutoCheckSwitch == 1 && mobileUpgradeSwitch != 1
                    && CommonUtils.getNetworkConnectType(getContext()).equals(NetWorkType.MOBILE)) {
                LogUtils.i(TAG, "DE_SYS_D_TAG and is not open auto check upgrade package with mobile net");
                return;
            }

            // A new task is created for each trigger and tagged with its trigger type before it
            // runs.
            AutoCheckTask autoCheckTask = new AutoCheckTask(getContext());
            autoCheckTask.setCheckTrigeType(checkTrigeType);
            autoCheckTask.execute();

        } else if (isNetConnected) {
            DataCollector.record(getContext(), "dc_cannot_autocheck_due_boot");
        }
        else {
            DataCollector.record(getContext(), "dc_cannot_autocheck_due_net");
        }

    }


    /**
     * Schedules the next check at 3 * 3600 = 10800 plus a random drift of 0 to 1799. For example,
     * if Math.random() returns 0.5, the drift is 900 and the delay is 11700.
     */
    private void setHourlyCheckAlarm() {
        int hoursValue = 3 * 3600;
        int minValue = (int) (Math.random() * 60 * 30);// 30分钟内的随机漂移值
        int ms = hoursValue + minValue;

        CommonUtils.setAlarmClock(getContext(), ACTION_AUTO_CHECK_HOURLY, ms, false);
    }

    private void setAutocheckAlarmAfterBoot() {
        // Uses the same alarm helper as the hourly chain, but with the boot-first action, so that
        // firing is handled as an interval-free BOOT check.
        CommonUtils.setAlarmClock(getContext(), ACTION_AUTO_CHECK_BOOT_FIRST, 60, false);
    }
}
