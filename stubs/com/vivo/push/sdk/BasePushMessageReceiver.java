package com.vivo.push.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the maker's push SDK receiver com.vivo.push.sdk.BasePushMessageReceiver, which is
 * not available off the device. The push service is not rebuilt; a message it delivers comes as the
 * broadcast {@link #ACTION_RECEIVE} (the app's receiver filters it) and is handed to the callbacks:
 * a pass-through message (extra "message", its text) to onTransmissionMessage; a notification message
 * (extras "title", "content", "skip_content", "target_content") to onNotificationMessageArrived, and
 * unless that takes it, it is shown, and a tap on it comes back here for onNotificationMessageClicked.
 */
public abstract class BasePushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.vivo.push.sdk.action.RECEIVE";
    private static final String CHANNEL = "com.vivo.push.notification";
    private static final String EXTRA_CLICKED = "clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("message")) {
            onTransmissionMessage(context, new UnvarnishedMessage(intent.getStringExtra("message")));
            return;
        }
        UPSNotificationMessage message = new UPSNotificationMessage(intent.getStringExtra("skip_content"),
                intent.getStringExtra("target_content"));
        if (intent.getBooleanExtra(EXTRA_CLICKED, false)) {
            onNotificationMessageClicked(context, message);
        } else if (!onNotificationMessageArrived(context, message)) {
            show(context, intent);
        }
    }

    private void show(Context context, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        int id = Objects.hash(intent.getStringExtra("title"), intent.getStringExtra("content"),
                intent.getStringExtra("skip_content"));
        Intent click = new Intent(intent).setPackage(context.getPackageName()).putExtra(EXTRA_CLICKED, true);
        manager.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setContentIntent(PendingIntent.getBroadcast(context, id, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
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
