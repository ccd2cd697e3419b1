/*
 * Adds to BaseCheckStrategy a listener for the policy manager state-change broadcast. Each time
 * that broadcast is received, a new update check runs with the PROHIBITED_STATE trigger.
 */
package com.evmerel.updater.strategy;

import android.content.Intent;

import com.evmerel.updater.b.d;
import com.evmerel.updater.utils.ConstantsUtils;

public class ManualCheckStrategy extends BaseCheckStrategy {
    public static final String ACTION_POLICY_MANAGER_STATE_CHANGED = "com.vivo.updater.action.POLICY_MANAGER_STATE_CHANGED";

    @Override
    public void setup() {
        super.setup();
        registerStaticBroadcast(ACTION_POLICY_MANAGER_STATE_CHANGED);
    }

    /**
     * 检查开始
     */
    @Override
    public void onCheckStart(boolean isSilentCheck) {
        super.onCheckStart(isSilentCheck);
    }

    @Override
    public void onStaticBroadCastReceive(String action, Intent intent) {
        super.onStaticBroadCastReceive(action, intent);
        if (ACTION_POLICY_MANAGER_STATE_CHANGED.equals(action)) {
            // A fresh d is built for every broadcast; its trigger is passed through a(...) before
            // execute() is called.
            d checkUpdateTask = new d(getContext());
            checkUpdateTask.a(ConstantsUtils.CheckTrigeType.PROHIBITED_STATE);
            checkUpdateTask.execute();
        }
    }

}
