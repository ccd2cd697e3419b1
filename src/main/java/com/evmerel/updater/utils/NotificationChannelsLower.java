/*
 * Registers a second, low-importance notification channel on Android O and above. It uses
 * reflection the same way as the main channel, but under its own ID and without clearing the
 * sound; errors are logged and swallowed.
 */
package com.evmerel.updater.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.evmerel.updater.R;

public class NotificationChannelsLower {

    private static final String TAG = "Updater/NotificationChannel";
    /**
     * This ID differs from the main channel's, so both channels can exist side by side and a
     * notification picks one by this string.
     */
    public static final String NOTIFY_CHANNEL_UPDATER = "com.evmerel.updater.hide";

    public static void initNotificationChannels(Context context) {
        try {
            if (APIVersionUtils.isOverAndroidO()) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String name = context.getString(R.string.app_name);
                String description = context.getString(R.string.app_name);
                // IMPORTANCE_LOW is read reflectively from NotificationManager; at that level the
                // platform shows notifications without sound, so no setSound call is needed.
                Object mNotificationChannel = ReflectUtils.newInstance("android.app.NotificationChannel",
                        new Object[]{NOTIFY_CHANNEL_UPDATER, name, (int) ReflectUtils.getStaticField(NotificationManager.class, "IMPORTANCE_LOW")},
                        new Class[]{String.class, CharSequence.class, int.class});
                ReflectUtils.invokeDeclaredMethod(mNotificationChannel, "setDescription", description);
                ReflectUtils.invokeDeclaredMethod(nm, "createNotificationChannel", mNotificationChannel);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "initNotificationChannels", e);
        }

    }

}
