/*
 * Listens for two status broadcasts and forwards each one to the strategy factory. Activation also
 * posts a CotaStatusChangeEvent on RxBus so subscribers can react.
 */
package com.evmerel.updater.cota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

/**
 * 功能描述：COTA状态变化通知
 */
public class CotaStatusChangeReceiver extends BroadcastReceiver {

    /**
     * 成功激活
     */
    private static final String ACTION_COTA_ACTIVATED_SUC = "vivo.intent.action.COTA_ACTIVATE_SUC";
    /**
     * 客制化类型改变通知
     */
    private static final String ACTION_COTA_CUSTOM_TYPE_CHANGED = "vivo.intent.action.COTA_CUST_TYPE_CHANGE";


    /**
     * 接收通知
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = CommonUtils.getActionOfIntent(intent);
        LogUtils.i("CotaStatusChangeReceive", "onReceive:  action = " + action);
        // A missing action stops here, and the switch below ignores any action other than the two
        // constants.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case ACTION_COTA_CUSTOM_TYPE_CHANGED:
                StrategyFactory.getInstance(context).onCotaCustTypeChanged();
                break;
            case ACTION_COTA_ACTIVATED_SUC:
                // Only activation posts a bus event; a custom type change reaches the strategies
                // alone.
                StrategyFactory.getInstance(context).onCotaActivated();
                // COTA 激活后，通知一下状态迁移
                RxBus.getInstance().post(new CotaStatusChangeEvent(1));
                break;
        }
    }

}
