package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

import java.util.List;

/**
 * Stand-in for the maker's push SDK receiver com.vivo.push.sdk.BasePushMessageReceiver, which is
 * not available off the device. The push service that would deliver messages is not rebuilt: the
 * callbacks are only reached when something calls them.
 */
public abstract class BasePushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract boolean onNotificationMessageArrived(Context context, UPSNotificationMessage message);

    public abstract void onSetAlias(Context context, int errorCode, List<String> successAlias, List<String> failedAlias, String requestId);

    public abstract void onDelAlias(Context context, int errorCode, List<String> successAlias, List<String> failedAlias, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failedTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failedTags, String requestId);

    public abstract void onReceiveRegId(Context context, String regId);
}
