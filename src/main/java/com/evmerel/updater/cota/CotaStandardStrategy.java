/*
 * Plugs the standard check into the base strategy framework. At setup it registers for the
 * auto-check broadcast, and on each such broadcast it starts a CotaStandardCheckTask only when
 * every gate passes. At boot it copies the mount system property into a preference that
 * CotaUtils.shouldShowNotice consumes.
 */
package com.evmerel.updater.cota;

import android.content.Intent;
import android.text.TextUtils;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;

public class CotaStandardStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/CotaStandardStrategy";
    private static final String ACTION_AUTO_CHECK = "new.com.bbk.updater.action.AUTO_CHECK";

    @Override
    public boolean onAppFeatureSetUp() {
        registerStaticBroadcast(ACTION_AUTO_CHECK);
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        LogUtils.i(TAG, "received: " + action);
        switch (action) {
            case ACTION_AUTO_CHECK:
                if (CommonUtils.isForbidUseNetForRoaming(getContext())) {
                    LogUtils.i(TAG, "CotaStandardCheck intercept! reason: roaming");
                } else {
                    boolean connectNet = CommonUtils.isNetworkConnect(getContext());
                    String cotaStandard = CotaUtils.getCotaStandard();
                    // Starts a task only when roaming does not forbid network use, the feature is
                    // on, neither cust property holds a value, the network is up and a day has
                    // passed since the last attempt. Once a value is stored, later broadcasts do
                    // nothing.
                    if (CotaUtils.isCotaEnabled() && TextUtils.isEmpty(cotaStandard) && connectNet
                            && isTimeToCheckStandard()) {
                        CotaStandardCheckTask task = new CotaStandardCheckTask(getContext());
                        task.execute();
                    }
                }
                break;
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    private boolean isTimeToCheckStandard() {
        long lastCheckTime = PrefsUtils
                .getLong(getContext(), "time_last_check_cota_standard", 0);
        long intervalTime = System.currentTimeMillis() - lastCheckTime;
        LogUtils.i(TAG, "laseCheckTime = " + lastCheckTime + "; interval = " + intervalTime);
        // 距上次检查至少一天
        boolean isTimeToCheck = Math.abs(intervalTime) >= ConstantsUtils.ONE_DAY_TIME;
        return isTimeToCheck;
    }

    @Override
    public boolean onBootComplete() {
        // The flag is set only while the property reads "1" at boot and is cleared otherwise, so a
        // stale flag does not outlive a reboot.
        if ("1".equals(VersionUtils.get("sys.cota_vgc.mount"))) {
            PrefsUtils.putString(getContext(), "cota_mounted", "1");
        } else {
            PrefsUtils.removePrefs(getContext(), "cota_mounted");
        }
        return super.onBootComplete();
    }

}
