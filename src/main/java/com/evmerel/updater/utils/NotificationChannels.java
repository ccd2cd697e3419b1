/*
 * Registers the app's main notification channel on Android O and above. It builds the
 * NotificationChannel and calls its setters through reflection, with high importance and no sound.
 * Any exception is logged and swallowed, so a failure leaves the app without this channel rather
 * than crashing the caller.
 */
package com.evmerel.updater.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import com.evmerel.updater.R;

public class NotificationChannels {

    private static final String TAG = "Updater/NotificationChannel";
    public static final String NOTIFY_CHANNEL_UPDATER = "com.evmerel.updater.main";

    public static void initNotificationChannels(Context context) {
        try {
            if (APIVersionUtils.isOverAndroidO()) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String name = context.getString(R.string.app_name);
                String description = context.getString(R.string.app_name);
                Object mNotificationChannel = ReflectUtils.newInstance("android.app.NotificationChannel",
                        new Object[]{NOTIFY_CHANNEL_UPDATER, name, (int)ReflectUtils.getStaticField(NotificationManager.class, "IMPORTANCE_HIGH")},
                        new Class[]{String.class, CharSequence.class, int.class});
                ReflectUtils.invokeDeclaredMethod(mNotificationChannel, "setDescription", description);
                // Passing null for both the sound URI and the audio attributes makes the channel
                // silent, even though its importance is high.
                ReflectUtils.invokeDeclaredMethod(mNotificationChannel, "setSound",
                        new Class[]{Uri.class, AudioAttributes.class},
                        new Object[]{null, null});
                // The platform keeps one channel per ID, so repeated calls do not create duplicate
                // channels.
                ReflectUtils.invokeDeclaredMethod(nm, "createNotificationChannel", mNotificationChannel);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "initNotificationChannels", e);
        }

    }

}
