/*
 * Registers the single notification channel that updater download notifications are posted on,
 * using the app name as both its name and its description. This should run before any download
 * notification is posted, since Notifier and UpdateDownloadNotification both target this channel
 * ID.
 */
package com.evmerel.updater.remote.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.LogUtils;

public class DownloadNotificationChannels {
    private static final String TAG = "Updater/NotificationChannels";
    public static final String NOTIFY_CHANNEL_UPDATER_DOWNLOAD = "com.evmerel.updater.download";

    public static void initNotificationChannels(Context context) {
        try {
            NotificationManager updaterNm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence downloadName = context.getString(R.string.app_name);
            String downloadDesc = context.getString(R.string.app_name);
            // Low importance shows the notification without sound.
            int downloadImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel downloadChannel = new NotificationChannel(
                    NOTIFY_CHANNEL_UPDATER_DOWNLOAD, downloadName, downloadImportance);
            downloadChannel.setDescription(downloadDesc);
            // Values alternate off and on durations in milliseconds, starting with the delay
            // before the first vibration.
            downloadChannel.setVibrationPattern(
                    new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            updaterNm.createNotificationChannel(downloadChannel);
        } catch (Exception e) {
            LogUtils.e(TAG, "initNotificationChannels", e);
        }
    }
}
