/*
 * Runs two checks from broadcasts and network changes: a country-code request through ScyCodeTask
 * and a prov request through ProvCheckTask. Both broadcast actions start both checks and differ
 * only in the checkType passed to CountryCodeCheckUtils.isTimeToCheck. A network change starts
 * only the prov check. Each path tests its own gates first, so a trigger starts no task when any
 * gate fails.
 */
package com.evmerel.updater.countrycode;

import android.content.Intent;

import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;

public class CountryCodeStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/CountryCodeStrategy";

    @Override
    public boolean onAppFeatureSetUp() {
        registerStaticBroadcast("new.com.bbk.updater.action.AUTO_CHECK");
        registerStaticBroadcast("com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST");
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        LogUtils.i(TAG, "received: " + action);
        switch (action) {
            case "com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST":
                // The boot-first action passes checkType 2, so a known country code can be fetched
                // again after two days instead of a week.
                startCheckCountryCode(2);
                startProVCheck();
                break;
            case "new.com.bbk.updater.action.AUTO_CHECK":
                startCheckCountryCode(1);
                startProVCheck();
                break;
            default:
                break;
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    private void startCheckCountryCode(int checkType) {
        // When network use is forbidden while roaming, the country-code check stops before any
        // other condition is read.
        if (CommonUtils.isForbidUseNetForRoaming(getContext())) {
            LogUtils.i(TAG, "startCheckCountryCode intercept! reason: roaming");
            return;
        }

        boolean isScalesModel = CountryCodeCheckUtils.isSalesModel();
        boolean isTimeToCheckCountryCode = CountryCodeCheckUtils.isTimeToCheck(getContext(), checkType);
        boolean isNetworkConnect = CommonUtils.isNetworkConnect(getContext());

        LogUtils.i(TAG, "startCheckCountryCode: isScalesModel = " + isScalesModel +
                "; isTimeToCheck = " + isTimeToCheckCountryCode + ": isNetworkConnect = " + isNetworkConnect);

        // All three values are computed before this test, so the time and network queries run even
        // on non-sales models. Only a sales model with a due check and a connection starts the
        // request.
        if (isScalesModel && isTimeToCheckCountryCode && isNetworkConnect) {
            // 区域版才去请求服务端获取国家码
            new ScyCodeTask(getContext()).execute();
        }
    }

    @Override
    public boolean onNetworkChanged(boolean isConnect, boolean isWifi) {
        // The prov check is posted to the main thread, where ProvCheckTask.execute is then called.
        SimpleScheduler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                startProVCheck();
            }
        });
        return super.onNetworkChanged(isConnect, isWifi);
    }

    private void startProVCheck() {
        LogUtils.d(TAG, "start prov");
        if (!ConstantsUtils.ISEXPORT) return;//境外版才能
        if (RegionUtils.isDisabled()) return;
        if (!APIVersionUtils.isOverAndroidQ()) return;

        // 1000*60*60*6 is 21600000 ms, six hours. Because of Math.abs, a stored time more than six
        // hours in the future, for example after the clock moves back, also counts as due.
        boolean isTimeToCheck = (Math.abs(System.currentTimeMillis() - DataCollectionUtils.getLastProvCheckTime(getContext())) > 1000 * 60 * 60 * 6);// 时间大于6个小时
        long checkTimes = DataCollectionUtils.getProvCheckTimes(getContext());
        LogUtils.d(TAG, " isTimeToCheck=" + isTimeToCheck + ", checkTimes=" + checkTimes);
        // Once 50 checks are recorded no request starts here; this method never resets the count.
        if (CommonUtils.isNetworkConnect(getContext()) && isTimeToCheck && checkTimes < 50) {
            // The provider is called with method "get" and null arguments, and needProvCheck
            // decides from its answer whether to send a request.
            boolean needGet = DataCollectionUtils.needProvCheck(DataCollectionUtils.callAbeProvider(getContext(), null, "get", null));
            LogUtils.d(TAG, "needGet" + needGet);
            if (needGet) {
                new ProvCheckTask(getContext()).execute();
            }
        }
    }

    @Override
    public boolean isStrategyEffect() {
        return ConstantsUtils.ISEXPORT;
    }
}
