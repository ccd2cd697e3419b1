/*
 * Builds, posts and cancels the updater's status-bar notifications, and decides when download
 * reminders may appear. Most paths in the class end in sendNotification, which calls
 * createNotificationBuilder to pick the high- or low-importance channel and to attach a content
 * PendingIntent with NotificationExtras, a delete broadcast and action buttons; it then posts the
 * notification and publishes a NotificationEvent on RxBus. The reminder entry points write
 * preference state through PrefsUtils, and shouldSendNotification and the smart-install checks
 * read that state on later calls. postNotificationWithBuilder is a separate path that fills a
 * builder and manager supplied by the caller.
 */
package com.evmerel.updater.induce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.icu.text.DecimalFormat;
import android.icu.text.NumberFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.BidiFormatter;
import android.text.TextUtils;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.NotificationButtonBean;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.download.UpdateDownloadNotification;
import com.evmerel.updater.rx.event.NotificationEvent;
import com.evmerel.updater.upgrade.UpgradeParty;
import com.evmerel.updater.upgrade.UpgradePartyFactory;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.InduceUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.NoticeUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.updaterbaseframe.rx.RxBus;

import java.util.Calendar;
import java.util.Locale;

/**
 * Every member is static, so nothing needs an instance; the only mutable state is the two channel
 * flags below.
 */
public class NotificationUtils {
    private static final String TAG = "Updater/NotificationUtils";

    /**
     * Process-wide flags that register each channel at most once per process. A flag is set only
     * after createNotificationChannel returns, so a failed attempt is retried on the next builder
     * request. Registering an id again only updates it, so a repeat is harmless.
     */
    private static boolean mainChannelCreated = false;
    private static boolean hideChannelCreated = false;

    /**
     * Registers the IMPORTANCE_LOW channel "com.evmerel.updater.hide" that
     * createHideNotificationBuilder posts to, using the app name as both name and description. Any
     * exception, including a null NotificationManager, is logged and swallowed, and
     * hideChannelCreated stays false.
     */
    private static void buildNotificationChannelLow(Context context) {
        try {
            if (!hideChannelCreated) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String name = context.getString(R.string.app_name);
                String description = context.getString(R.string.app_name);
                // Android keeps a channel's importance fixed once the channel exists. Changing
                // IMPORTANCE_LOW here therefore only affects devices where this id was never
                // registered.
                NotificationChannel channel = new NotificationChannel("com.evmerel.updater.hide", name, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(description);
                notificationManager.createNotificationChannel(channel);
                hideChannelCreated = true;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "buildNotificationChannelLow", e);
        }
    }

    /**
     * Same pattern for "com.evmerel.updater.main" at IMPORTANCE_HIGH. Failures are logged, and
     * mainChannelCreated stays false so the next call tries again.
     */
    private static void buildNotificationChannelHigh(Context context) {
        try {
            if (!mainChannelCreated) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String name = context.getString(R.string.app_name);
                String description = context.getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel("com.evmerel.updater.main", name, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(description);
                // With no sound, the high-importance channel can still show heads-up entries but
                // stays silent.
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                mainChannelCreated = true;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "buildNotificationChannelHigh", e);
        }
    }

    /**
     * Returns a new builder bound to the hide channel and registers that channel first, because
     * Android 8 and later do not display a notification posted to an unregistered channel id. Only
     * the small icon and an extras bundle are set; content, intents and flags are left to callers
     * such as createNotificationBuilder.
     */
    public static Notification.Builder createHideNotificationBuilder(Context context) {
        buildNotificationChannelLow(context);
        Notification.Builder builder;
        builder = new Notification.Builder(context.getApplicationContext(), "com.evmerel.updater.hide");
        builder.setSmallIcon(R.drawable.vivo_noti_updater_color);
        // The bundle carries a summary-icon resource under a fixed key, chosen by
        // APIVersionUtils.isOcean(). setExtras installs this bundle as the builder's extras, so a
        // caller that adds extras later must add to it rather than call setExtras again.
        Bundle bundle = new Bundle();
        if (APIVersionUtils.isOcean()) {
            bundle.putInt("vivo.summaryIconRes", R.drawable.ic_updater_notification);
        } else {
            bundle.putInt("vivo.summaryIconRes", R.drawable.icon);
        }
        builder.setExtras(bundle);
        return builder;
    }

    /**
     * Mirror of createHideNotificationBuilder for the main channel. The two differ only in channel
     * id, so keep visual changes in step between them.
     */
    public static Notification.Builder createMainNotificationBuilder(Context context) {
        buildNotificationChannelHigh(context);
        Notification.Builder builder;
        builder = new Notification.Builder(context.getApplicationContext(), "com.evmerel.updater.main");
        builder.setSmallIcon(R.drawable.vivo_noti_updater_color);
        Bundle bundle = new Bundle();
        if (APIVersionUtils.isOcean()) {
            bundle.putInt("vivo.summaryIconRes", R.drawable.ic_updater_notification);
        } else {
            bundle.putInt("vivo.summaryIconRes", R.drawable.icon);
        }
        builder.setExtras(bundle);
        return builder;
    }

    /**
     * Selects the PendingIntent factory that wraps a click intent: getActivity, getBroadcast or
     * getService. createNotificationBuilder uses it for the content intent and for each button;
     * postNotificationWithBuilder uses it only for the content intent.
     */
    public enum PendingIntentType {
        ACTIVITY,
        BROADCAST,
        SERVICE
    }

    /**
     * Assembles a notification builder ready to build, without posting it. The content
     * PendingIntent uses notificationId as its request code, so notifications with different ids
     * keep separate intents. Posting the same id again with FLAG_UPDATE_CURRENT replaces the
     * extras of the earlier intent. An empty title or text is left unset, and the notification
     * always auto-cancels on tap.
     */
    public static Notification.Builder createNotificationBuilder(Context context, PendingIntentType pendingIntentType, int notificationId, String action, String title, String text, NotificationExtras notificationExtras, boolean isMainChannel, boolean isOngoing, NotificationButtonBean... notificationButtonBeans) {
        Notification.Builder builder;
        if (isMainChannel) {
            builder = createMainNotificationBuilder(context.getApplicationContext());
        } else {
            builder = createHideNotificationBuilder(context.getApplicationContext());
        }
        if (builder == null) {
            LogUtils.i(TAG, "notification builder null : " + isMainChannel);
            return null;
        }

        // The click intent always carries noti_id, so the component that receives it can tell
        // which notification fired.
        Intent intent = new Intent(action);
        intent.putExtra("noti_id", notificationId);
        // Restricting the intent to this package would stop the system security settings screen
        // from resolving, so only that action is left open. Every other action can reach only this
        // app's own components.
        if (!Settings.ACTION_SECURITY_SETTINGS.equals(action)) {
            intent.setPackage(context.getPackageName());
        }

        // A null or empty key skips its extra, and the third key carries the boolean flag rather
        // than a string. Example: ("start_update_activity_trigger", "induce_download_noti") with
        // third key "start_from_notification" and flag true adds one string extra and one boolean
        // extra.
        if (notificationExtras != null) {
            if (!TextUtils.isEmpty(notificationExtras.getFirstKey())) {
                intent.putExtra(notificationExtras.getFirstKey(), notificationExtras.getFirstValue());
            }
            if (!TextUtils.isEmpty(notificationExtras.getSecondKey())) {
                intent.putExtra(notificationExtras.getSecondKey(), notificationExtras.getSecondValue());
            }
            if (!TextUtils.isEmpty(notificationExtras.getThirdKey())) {
                intent.putExtra(notificationExtras.getThirdKey(), notificationExtras.getFlag());
            }
        }
        // Every PendingIntent here is FLAG_IMMUTABLE, and apps targeting Android 12 or later must
        // declare a mutability flag. A null pendingIntentType throws NullPointerException at the
        // switch.
        PendingIntent pendingIntent = null;
        switch (pendingIntentType) {
            case ACTIVITY:
                // Starting an activity from a context that is not an activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                break;
            case BROADCAST:
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                break;
            case SERVICE:
                pendingIntent = PendingIntent.getService(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                break;
        }

        builder.setContentIntent(pendingIntent);

        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        if (!TextUtils.isEmpty(text)) {
            builder.setContentText(text);
        }

        // The expanded style is applied even when title or text is empty; the checks above guard
        // only the collapsed fields.
        builder.setStyle(new Notification.BigTextStyle().bigText(text).setBigContentTitle(title));
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        // Ongoing and auto-cancel are independent. An ongoing notification cannot be swiped away,
        // but it still disappears on tap because auto-cancel is always on.
        builder.setOngoing(isOngoing);
        builder.setAutoCancel(true);
        try {
            // On Android 12 and later, setForegroundServiceBehavior is called through reflection
            // with FOREGROUND_SERVICE_IMMEDIATE, so a notification tied to a foreground service
            // shows without the system's delay. If the reflection fails, the error is logged and
            // the builder is still returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ReflectUtils.invokeDeclaredMethod(builder, "setForegroundServiceBehavior",
                        (Integer) ReflectUtils.getStaticField(Notification.class, "FOREGROUND_SERVICE_IMMEDIATE"));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "createNotificationBuilder: setForegroundServiceBehavior Exception e = " + e.getMessage());
        }

        // Dismissing the notification sends the NOTIFICATION_DELETE broadcast to this package with
        // the same noti_id, so a receiver can react to swipes.
        Intent deleteIntent = new Intent("com.evmerel.updater.action.NOTIFICATION_DELETE");
        deleteIntent.putExtra("noti_id", notificationId);
        deleteIntent.setPackage(context.getPackageName());
        builder.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(), 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Each non-null button becomes an action. Its PendingIntent type comes from the bean, and
        // its request code is its index in the array. Null entries are skipped but still count
        // toward the index and toward the button count that sendNotification reports.
        if (notificationButtonBeans != null && notificationButtonBeans.length > 0) {
            for (int i = 0; i < notificationButtonBeans.length; i++) {
                NotificationButtonBean notificationButtonBean = notificationButtonBeans[i];
                if (notificationButtonBean == null) {
                    continue;
                }
                PendingIntent buttonPendingIntent = null;
                switch (notificationButtonBean.getPendingIntentType()) {
                    case ACTIVITY:
                        buttonPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), i, notificationButtonBeans[i].getClickIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        break;
                    case BROADCAST:
                        buttonPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), i, notificationButtonBeans[i].getClickIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        break;
                    case SERVICE:
                        buttonPendingIntent = PendingIntent.getService(context.getApplicationContext(), i, notificationButtonBeans[i].getClickIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        break;
                }

                builder.addAction(new Notification.Action.Builder(null, notificationButtonBeans[i].getBtnString(), buttonPendingIntent).build());
                // A progress of 0 or more turns on a 0–100 progress bar and a percent subtext in
                // the default locale; when several buttons qualify, the last one wins. Example:
                // progress 42 becomes 0.42 and formats as "42%" in an English locale.
                if (notificationButtonBean.getProgress() >= 0) {
                    builder.setProgress(100, notificationButtonBean.getProgress(), false);
                    NumberFormat instance = DecimalFormat.getPercentInstance(Locale.getDefault());
                    builder.setSubText(instance.format(notificationButtonBean.getProgress() / 100f));
                }
            }
        }

        return builder;
    }

    /**
     * Variant of buildNotification with a broadcast click intent and no extras. Returns null when
     * no builder is available.
     */
    public static Notification buildBroadcastNotification(Context context, int notificationId, String action, String title, String text, boolean isMainChannel, boolean isOngoing, NotificationButtonBean... notificationButtonBeans) {
        return buildNotification(context, PendingIntentType.BROADCAST, notificationId, action,
                title, text, null,
                isMainChannel, isOngoing, notificationButtonBeans);
    }

    /**
     * Builds the notification but does not post it; the caller is responsible for notify() and the
     * id.
     */
    public static Notification buildNotification(Context context, PendingIntentType pendingIntentType, int notificationId, String action, String title, String text, NotificationExtras notificationExtras, boolean isMainChannel, boolean isOngoing, NotificationButtonBean... notificationButtonBeans) {
        Notification.Builder builder = createNotificationBuilder(context, pendingIntentType, notificationId, action, title, text, notificationExtras, isMainChannel, isOngoing, notificationButtonBeans);
        if (builder != null) {
            return builder.build();
        }
        return null;
    }

    /**
     * Posts with an activity click intent and no extras. See sendNotification for the side effects
     * tied to id 10001.
     */
    public static void showActivityNotification(Context context, int notificationId, String action, String title, String text, boolean isMainChannel, boolean isOngoing, NotificationButtonBean... notificationButtonBeans) {
        sendNotification(context, PendingIntentType.ACTIVITY, notificationId, action, title, text, null, isMainChannel, isOngoing, notificationButtonBeans);
    }

    /**
     * Builds and posts under notificationId, replacing any notification already shown with that
     * id. Only id 10001 on the main channel counts as a download induce: it updates InduceUtils
     * counters and times, sets started_induce_download_notice (read by isStartUpgradePartyAllowed)
     * and records the shown version. The RxBus event reports the raw length of the button array,
     * null entries included, and is sent only when a notification was built.
     */
    public static void sendNotification(Context context, PendingIntentType pendingIntentType, int notificationId, String action, String title, String text, NotificationExtras notificationExtras, boolean isMainChannel, boolean isOngoing, NotificationButtonBean... notificationButtonBeans) {
        Notification notification = buildNotification(context, pendingIntentType, notificationId, action, title, text, notificationExtras, isMainChannel, isOngoing, notificationButtonBeans);
        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
            if (notificationId == 10001 && isMainChannel) {
                InduceUtils.recordLastDownloadInduceTime(context);
                InduceUtils.recordDownloadInduceTimes(context);
                PrefsUtils.putBoolean(context, "started_induce_download_notice", true);
                InduceUtils.recordInduceDownloadVerForTreaty(context, InduceUtils.getInduceOnShowVersion(context));
                InduceUtils.recordInduceDownloadTimeForTreaty(context);
            }
            RxBus.getInstance().post(new NotificationEvent(NotificationEvent.NOTIFICATION_ON_NOTICE, notificationId, notificationButtonBeans == null ? 0 : notificationButtonBeans.length));
            LogUtils.i(TAG, "send notification by updater");
        }
    }

    /**
     * Removes the notification with this id from the status bar; cancelling an id that is not
     * showing has no effect.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Decides whether a new-version reminder may be posted now, using three stored timestamps and
     * the reminder count from NoticeUtils. A missing timestamp defaults to 0, so its interval
     * equals the current epoch time and passes every threshold. Math.abs makes a clock set
     * backwards count as time elapsed of the same size, rather than blocking reminders.
     */
    public static boolean shouldSendNotification(Context context, boolean isBackground) {
        boolean shouldSend = false;

        long lastNotifyTime = PrefsUtils.getLong(context, "time_of_last_send_notification", 0);
        long intervalFromLastNoti = System.currentTimeMillis() - lastNotifyTime;
        long firstCheckedTime = PrefsUtils.getLong(context, "time_stamp_of_active_first_checked", 0);
        long intervalFromFirstChecked = System.currentTimeMillis() - firstCheckedTime;
        long lastTimeNewVersionDialogPopped = PrefsUtils.getLong(context, "timestamp_of_pop_new_version_dialog", 0);
        long intervalFromNewVersionDialogPopped = System.currentTimeMillis() - lastTimeNewVersionDialogPopped;
        long sendNotiTimes = NoticeUtils.getDownloadNoticeTimes(context);

        String msg = "intervalFromLastNoti: " + intervalFromLastNoti
                + "\nintervalFromFirstChecked: " + intervalFromFirstChecked
                + "\nintervalFromNewVersionDialogPopped: " + intervalFromNewVersionDialogPopped
                + "\nnewVersionNotiTimes: " + sendNotiTimes;
        LogUtils.i(TAG, msg);

        // Background checks also require at least ONE_DAY_TIME since the first active check,
        // whatever the frequency mode.
        if (isBackground) {
            if (Math.abs(intervalFromFirstChecked) < ConstantsUtils.ONE_DAY_TIME) {
                return false;
            }
        }


        // Outside the lower-frequency mode, the dialog and the last reminder must both be at least
        // ONE_DAY_TIME old, regardless of how many reminders were sent.
        if (!CommonUtils.isNeedLowerTipsFrequency(context)) {
            LogUtils.i(TAG, "normal notice check");
            return Math.abs(intervalFromNewVersionDialogPopped) >= ConstantsUtils.ONE_DAY_TIME && Math.abs(intervalFromLastNoti) >= ConstantsUtils.ONE_DAY_TIME;
        }

        // The more notices already sent, the longer the required interval
        if (sendNotiTimes == 0) {
            // Thresholds are in milliseconds: 86400000 is one day, 172800000 two days, 345600000
            // four and 604800000 seven. Example: after one reminder, with the dialog shown 3 days
            // ago and the last reminder 1 day ago, the two-day rule fails on the reminder side and
            // nothing is sent.
            shouldSend = Math.abs(intervalFromNewVersionDialogPopped) >= 86400000L
                    && Math.abs(intervalFromLastNoti) >= 86400000L;
        } else if (sendNotiTimes == 1) {
            shouldSend = Math.abs(intervalFromNewVersionDialogPopped) >= 172800000L
                    && Math.abs(intervalFromLastNoti) >= 172800000L;
        } else if (sendNotiTimes == 2) {
            shouldSend = Math.abs(intervalFromNewVersionDialogPopped) >= 345600000L
                    && Math.abs(intervalFromLastNoti) >= 345600000L;
        } else if (sendNotiTimes > 2) {
            // From the fourth reminder on, the dialog timestamp is ignored and only the time since
            // the last reminder counts: four days when APIVersionUtils.isTier() is true, seven
            // days otherwise. A negative count matches no branch and leaves shouldSend false.
            if (APIVersionUtils.isTier()) {
                shouldSend = Math.abs(intervalFromLastNoti) >= 345600000L;
            } else {
                shouldSend = Math.abs(intervalFromLastNoti) >= 604800000L;
            }
        }

        LogUtils.i(TAG, "Is it time to send notification?  " + shouldSend);

        return shouldSend;
    }

    /**
     * Reads the hour in the default time zone through Calendar. Returns true for hour 0 and for
     * hours 6 to 23, blocking 1:00 to 5:59. Example: 00:30 gives hour 0 and true; 05:59 gives hour
     * 5 and false.
     */
    public static boolean isNotifyHourAllowed() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);

        LogUtils.i(TAG, "current hour: " + hour);
        return (hour >= 6 || hour < 1);
    }

    /**
     * Shows the download reminder unless the updater's main activity is in front and
     * isNeedStartUpgrade is true. A paused download (isDownloadSuccessful, with downloadSize not
     * above totalSize) gets a size-ratio text and a resume button; otherwise the text names the
     * version and total size. The method then chooses between the UpgradeParty path and the plain
     * download notification.
     */
    public static void showUpdateTips(Context context, boolean mIsAutoDownload, String versionName, boolean isDownloadSuccessful, long downloadSize, long totalSize, boolean isNeedStartUpgrade, String upgradeTitile, String upgradeARDVersion, boolean isAllowStart) {
        if (!CommonUtils.isUpdaterMainActivity(context) || !isNeedStartUpgrade) {
            LogUtils.d(TAG, "show update tips !  isDownloadPaused:" + isDownloadSuccessful);

            // progress is the truncated share of totalSize that remains after downloadSize. A
            // totalSize of zero or less gives 0 and avoids dividing by zero. Example: totalSize
            // 200 and downloadSize 50 give 100*150/200 = 75.
            int progress = totalSize > 0 ? (int) (100 * (totalSize - downloadSize) / totalSize) : 0;
            // The title is matched case-sensitively against three spellings only, so "AnDroid"
            // does not count. A null title counts as not an Android upgrade.
            boolean isAndoridUp = upgradeTitile != null && (upgradeTitile.contains("android") || upgradeTitile.contains("Android") || upgradeTitile.contains("ANDROID"));
            // Because && short-circuits, isStartUpgradePartyAllowed and its logging run only when
            // isAllowStart is true.
            boolean isStartUpgradeParty = isAllowStart && isStartUpgradePartyAllowed(context, isAndoridUp, upgradeARDVersion);

            String contentText;
            String title;
            boolean isResume;
            if (isDownloadSuccessful && downloadSize <= totalSize) {
                LogUtils.i(TAG, "showUpdateTips paused");
                String downloadedSize = CommonUtils.getPackageSize(downloadSize);
                // The first figure is totalSize scaled by progress. With the 200/50 example it
                // shows getPackageSize(150) over getPackageSize(200), while downloadedSize is
                // stored separately behind the surplus label.
                String tips = String.format("%s/%s", CommonUtils.getPackageSize(totalSize * progress / 100), CommonUtils.getPackageSize(totalSize));
                contentText = tips;
                title = context.getString(R.string.paused_update_zip);
                isResume = true;
                PrefsUtils.putString(context, "new_package_on_show_version_size", context.getString(R.string.surplus) + downloadedSize);
            } else {
                LogUtils.i(TAG, "showUpdateTips.");
                String totalInfo = CommonUtils.getPackageSize(totalSize);
                // When there is no upgrade title, BidiFormatter wraps the version string from
                // VersionUtils so its direction stays intact inside right-to-left text. A supplied
                // title is used as it stands.
                String versionInfo = StringUtils.getResFormatString(context, R.string.new_package_checked_first_summary, (TextUtils.isEmpty(upgradeTitile) ? BidiFormatter.getInstance().unicodeWrap(VersionUtils.getNewShowVersion(context, versionName)) : upgradeTitile) + "(" + totalInfo + ")");
                contentText = versionInfo;

                title = context.getString(isAndoridUp ? R.string.noti_title_for_download_android : R.string.noti_title_for_download);
                isResume = false;
                PrefsUtils.putString(context, "new_package_on_show_version_size", totalInfo);
            }

            LogUtils.i(TAG, "isAndoridUp:" + isAndoridUp + ", isStartUpgradeParty:" + isStartUpgradeParty);
            // Both branches record the shown version and remove need_send_noti_later, which clears
            // any deferred reminder once this one is attempted.
            PrefsUtils.putString(context, "new_package_on_show_version", versionName);
            PrefsUtils.removePrefs(context, "need_send_noti_later");

            // isNeedStartUpgrade is passed on as the main-channel flag, so a call with it false
            // posts on the low-importance channel.
            if (isStartUpgradeParty) {
                sendUpgradePartyNotification(context, mIsAutoDownload, contentText, isNeedStartUpgrade, true, isResume, progress, title, upgradeTitile);
            } else {
                sendDownloadNotification(context, mIsAutoDownload, contentText, isNeedStartUpgrade, true, isResume, progress, title);
            }
        }
    }

    /**
     * Returns true only when all of these hold: Android 12 or later, ConstantsUtils.ISEXPORT, an
     * Android upgrade title, no induce notice shown yet, and upgradeARDVersion parsing to exactly
     * 13. Examples: "13" and "13.0" pass, "13.1" fails, and null or non-numeric text throws inside
     * the try and yields false.
     */
    private static boolean isStartUpgradePartyAllowed(Context context, boolean isAndoridUp, String upgradeARDVersion) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        boolean isInduceNoticeHasShown = PrefsUtils.getBoolean(context, "started_induce_download_notice", false);
        LogUtils.i(TAG, "isInduceNoticeHasShown:" + isInduceNoticeHasShown + ", ardVer=" + upgradeARDVersion);
        if (isAndoridUp && ConstantsUtils.ISEXPORT && !isInduceNoticeHasShown) {
            try {
                float v = Float.parseFloat(upgradeARDVersion);
                if (v - 13 == 0) return true;
            } catch (Exception e) {
            }
            return false;
        }
        return false;
    }

    /**
     * Passes two callbacks to the UpgradeParty from UpgradePartyFactory. One posts the
     * view-new-features notification; the other falls back to the plain download notification. The
     * UpgradeParty decides which one runs and on which thread; if prepareWithCallbacks throws, the
     * fallback runs here immediately.
     */
    public static void sendUpgradePartyNotification(final Context context, final boolean mIsAutoDownload, final String contentText, final boolean select, final boolean isFull, final boolean isResume, final int progress, final String title, final String upgradeTitile) {
        Runnable viewNewRunnable = () -> {
            String viewFeature = StringUtils.getResFormatString(context, R.string.click_noti_view_features, upgradeTitile);
            String versionTitle = StringUtils.getResFormatString(context, R.string.can_upgraded_to_version, upgradeTitile);
            sendNotificationForUpgradeParty(context, viewFeature, versionTitle);
        };
        // The fallback keeps select as the main-channel flag and always passes true for
        // isDownloadSuccessful, matching the call in showUpdateTips.
        Runnable fallbackRunnable = () -> sendDownloadNotification(context, mIsAutoDownload, contentText, select, true, isResume, progress, title);

        UpgradeParty upgradeParty = UpgradePartyFactory.create();
        if (upgradeParty != null) {
            try {
                upgradeParty.prepareWithCallbacks(context, viewNewRunnable, fallbackRunnable);
            } catch (Exception e) {
                LogUtils.e(TAG, "<sendNotificationForUpgradeParty> err:" + e.getMessage());
                sendDownloadNotification(context, mIsAutoDownload, contentText, select, true, isResume, progress, title);
            }
        }
    }

    /**
     * Posts id 10001 on the main channel with a broadcast click intent that carries
     * download_type=start_google_upgrade_party, plus an upgrade_now button, so sendNotification
     * records it as a download induce. Any ongoing download notification is cancelled afterwards,
     * leaving this as the only download prompt.
     */
    public static void sendNotificationForUpgradeParty(Context context, String text, String title) {
        LogUtils.eventLog("sendNotificationForUpgradeParty.");
        // show_download_button is set before posting, as every reminder sender in this class does.
        PrefsUtils.putBoolean(context, "show_download_button", true);
        NotificationExtras notificationExtras = new NotificationExtras("download_type", "start_google_upgrade_party");

        Intent upgradeIntent = new Intent("com.evmerel.updater.action.notification.DOWNLOAD");
        upgradeIntent.setPackage(context.getPackageName());
        String btnTitle = context.getString(R.string.upgrade_immediately);
        upgradeIntent.putExtra("download_type", "upgrade_now");

        sendNotificationToChannel(context, NotificationUtils.PendingIntentType.BROADCAST, 10001, "com.evmerel.updater.action.notification.DOWNLOAD", title, text,
                context.getString(R.string.app_name), true, 0, false,
                "com.evmerel.updater.main", notificationExtras, new NotificationButtonBean(btnTitle, upgradeIntent));
        UpdateDownloadNotification.cancelDownloadNotification(context);
    }

    /**
     * Posts the download reminder as id 10001, with an activity click intent to
     * START_UPDATERACTIVITY tagged induce_download_noti and start_from_notification=true. The
     * button depends on state: resume when paused, a download choice otherwise, and none when
     * isDownloadSuccessful is false. Afterwards the download-progress notification and id 2001 are
     * cancelled.
     */
    public static void sendDownloadNotification(Context context, boolean mIsAutoDownload, String contentText, boolean isMainChannel, boolean isDownloadSuccessful, boolean isResume, int progress, String title) {
        LogUtils.eventLog("send notification for download.");
        PrefsUtils.putBoolean(context, "show_download_button", true);
        NotificationExtras notificationExtras = new NotificationExtras("start_update_activity_trigger", "induce_download_noti");
        notificationExtras.setThirdKey("start_from_notification");
        notificationExtras.setFlag(true);
        if (isDownloadSuccessful) {
            if (isResume) {
                // The resume button targets the DOWNLOAD broadcast action with
                // download_type=resume_download. Its bean is also given 2 and the progress
                // computed by the caller.
                Intent cancelIntent = new Intent("com.evmerel.updater.action.notification.DOWNLOAD");
                cancelIntent.setPackage(context.getPackageName());
                cancelIntent.putExtra("download_type", "resume_download");
                NotificationButtonBean b0 = new NotificationButtonBean(context.getString(R.string.continue_to_download), cancelIntent, 2, progress);

                // The boolean flag becomes a channel id string here, and sendNotificationToChannel
                // turns it back into a boolean; only the exact main id string reaches the main
                // channel.
                sendNotificationToChannel(context, NotificationUtils.PendingIntentType.ACTIVITY, 10001, "com.evmerel.updater.action.START_UPDATERACTIVITY", title, contentText,
                        context.getString(R.string.app_name), true, 0, false,
                        isMainChannel ? "com.evmerel.updater.main" : "com.evmerel.updater.hide", notificationExtras, b0);
            } else {
                Intent downloadIntent = new Intent("com.evmerel.updater.action.notification.DOWNLOAD");
                downloadIntent.setPackage(context.getPackageName());
                // Button text and download_type depend on the device: APIVersionUtils.isTier()
                // gives just_download, otherwise download_and_install. The precautions custom type
                // overrides both with just_download under the background-download label.
                int resId = APIVersionUtils.isTier() ? R.string.just_download : R.string.downloadandsetup;
                String btnTitle = context.getString(resId);
                if (VgcCustomManager.getInstance().isPrecautionsCustomType()) {
                    downloadIntent.putExtra("download_type", "just_download");
                    btnTitle = context.getString(R.string.background_download);
                } else {
                    downloadIntent.putExtra("download_type", APIVersionUtils.isTier() ? "just_download" : "download_and_install");
                }
                sendNotificationToChannel(context, NotificationUtils.PendingIntentType.ACTIVITY, 10001, "com.evmerel.updater.action.START_UPDATERACTIVITY", title, contentText,
                        context.getString(R.string.app_name), true, 0, false,
                        isMainChannel ? "com.evmerel.updater.main" : "com.evmerel.updater.hide", notificationExtras, new NotificationButtonBean(btnTitle, downloadIntent));
            }
        } else {
            sendNotificationToChannel(context, NotificationUtils.PendingIntentType.ACTIVITY, 10001, "com.evmerel.updater.action.START_UPDATERACTIVITY", title, contentText,
                    context.getString(R.string.app_name), true, 0, false,
                    isMainChannel ? "com.evmerel.updater.main" : "com.evmerel.updater.hide", notificationExtras);
        }
        UpdateDownloadNotification.cancelDownloadNotification(context);
        NotificationUtils.cancelNotification(context, 2001);
    }



    /**
     * Suppresses the reminder for ONE_DAY_TIME after delete_download_time, measuring the gap as an
     * absolute value. Otherwise it forwards with isNeedStartUpgrade true, so the reminder is still
     * held back while the main activity is in front.
     */
    public static void showUpdateTipsIfNotCleared(Context context, boolean mIsAutoDownload, String versionName, boolean isDownloadSuccessful, long downloadSize, long totalSize, String upgradeTitile, String upgradeARDVersion, boolean isAllowStart) {
        long deleteTime = PrefsUtils.getLong(context, "delete_download_time", 0);
        long intervalFromLastCleanUp = Math.abs(System.currentTimeMillis() - deleteTime);
        if (intervalFromLastCleanUp < ConstantsUtils.ONE_DAY_TIME) {
            LogUtils.d(TAG, "Upgrade package is cleared in the 24 hours notice");
        } else {
            showUpdateTips(context, mIsAutoDownload, versionName, isDownloadSuccessful, downloadSize, totalSize, true, upgradeTitile, upgradeARDVersion, isAllowStart);
        }
    }

    /**
     * Shorthand for showPausableDownloadTips with isNeedStartUpgrade true, so the reminder is
     * recorded and sent on the main channel.
     */
    public static void showDownloadTips(Context context, String versionName, boolean isDownloadSuccessful, long downloadSize, long totalSize, String upgradeTitile, String upgradeARDVersion) {
        showPausableDownloadTips(context, versionName, isDownloadSuccessful, downloadSize, totalSize, true, upgradeTitile, upgradeARDVersion);
    }

    /**
     * Alternative reminder path that records counters and ends in sendDownloadNoticeWithProgress
     * instead of choosing the UpgradeParty path. progress stays -1 unless the download is paused
     * and totalSize is positive, and a value of -1 keeps the progress bar off later.
     */
    public static void showPausableDownloadTips(Context context, String versionName, boolean isDownloadSuccessful, long downloadSize, long totalSize, boolean isNeedStartUpgrade, String upgradeTitile, String upgradeARDVersion) {
        if (!CommonUtils.isUpdaterMainActivity(context) || !isNeedStartUpgrade) {
            LogUtils.d(TAG, "show update tips !  isDownloadPaused:" + isDownloadSuccessful);

            String contentText;
            boolean isResume;
            int progress = -1;
            if (isDownloadSuccessful && downloadSize <= totalSize) {
                LogUtils.i(TAG, "showUpdateTips paused");
                // Same remaining-share formula as showUpdateTips: totalSize 400 and downloadSize
                // 100 give 75. The result is also stored in new_package_on_show_progress, which
                // the new-download branch leaves unchanged.
                if (totalSize > 0) progress = (int) (100 * (totalSize - downloadSize) / totalSize);
                String downloadSizeStr = CommonUtils.getPackageSize(downloadSize);
                String resumeTips = String.format(context.getString(R.string.noti_pacakge_download_paused_msg), downloadSizeStr);

                PrefsUtils.putString(context, "new_package_on_show_version_size", context.getString(R.string.surplus) + downloadSizeStr);
                PrefsUtils.putInt(context, "new_package_on_show_progress", progress);

                contentText = resumeTips;

                isResume = true;
            } else {
                String totalSizeStr = CommonUtils.getPackageSize(totalSize);
                // A missing title falls back to the display version from VersionUtils, without the
                // BidiFormatter wrapping that showUpdateTips applies.
                if (TextUtils.isEmpty(upgradeTitile)) {
                    upgradeTitile = VersionUtils.getNewShowVersion(context, versionName);
                }
                String totalSizeInfo = upgradeTitile + "(" + totalSizeStr + ")";
                String checkedFirstSummary = String.format(context.getString(R.string.new_package_checked_first_summary), totalSizeInfo);

                PrefsUtils.putString(context, "new_package_on_show_version_size", totalSizeStr);

                progress = -1;
                contentText = checkedFirstSummary;

                isResume = false;
            }
            PrefsUtils.putString(context, "new_package_on_show_version", versionName);
            PrefsUtils.removePrefs(context, "need_send_noti_later");

            // isNeedStartUpgrade serves as both the record flag and, further down, the
            // main-channel flag.
            sendDownloadNoticeRecorded(context, contentText, isNeedStartUpgrade, true, isResume, versionName, progress);
        }
    }

    /**
     * When needRecord is true, logs the version through NoticeUtils and increments the
     * dc_new_version_noti_Times counter before sending. needRecord is also passed on as
     * isMainChannel, so reminders that are not recorded go to the low-importance channel.
     */
    private static void sendDownloadNoticeRecorded(Context context, String contentText, boolean needRecord, boolean isDownloadSuccessful, boolean isResume, String versionName, int progress) {
        LogUtils.eventLog("send notification for download.");
        if (needRecord) {
            NoticeUtils.recordNormalDownloadNotice(context, versionName);
            DataCollectionUtils.incrementPrefCounter(context, "dc_new_version_noti_Times");
        }
        NotificationUtils.sendDownloadNoticeWithProgress(context, contentText, needRecord, isDownloadSuccessful, isResume, progress);
    }

    /**
     * Stamps time_of_last_send_notification first, which shouldSendNotification reads as the time
     * of the last reminder, even if building the notification then fails. Posts id 10001 with an
     * activity click intent, then cancels id 1006. The paused and unsuccessful cases pass an empty
     * title, so only the text is shown.
     */
    public static void sendDownloadNoticeWithProgress(Context context, String contentText, boolean isMainChannel, boolean isDownloadSuccessful, boolean isResume, int progress) {
        PrefsUtils.putLong(context, "time_of_last_send_notification", System.currentTimeMillis());
        PrefsUtils.putBoolean(context, "show_download_button", true);
        String title;
        NotificationExtras notificationExtras = new NotificationExtras("start_update_activity_trigger", "induce_download_noti");
        notificationExtras.setThirdKey("start_from_notification");
        notificationExtras.setFlag(true);
        if (isDownloadSuccessful) {
            if (isResume) {
                Intent downloadIntent = new Intent("com.evmerel.updater.action.notification.DOWNLOAD");
                downloadIntent.setPackage(context.getPackageName());
                downloadIntent.putExtra("download_type", "resume_download");
                NotificationButtonBean b0 = new NotificationButtonBean(context.getString(R.string.continue_to_download), downloadIntent);
                // The resume button's progress is whatever the caller passed. A value of -1 leaves
                // the bar off, because createNotificationBuilder draws it only for 0 or more.
                b0.setProgress(progress);

                NotificationUtils.sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, 10001, "com.evmerel.updater.action.START_UPDATERACTIVITY", "", contentText, notificationExtras, isMainChannel, false, b0);
            } else {
                // The Android-specific title is chosen by searching contentText for the three
                // spellings, since this method receives no separate title.
                title = context.getString((contentText != null && (contentText.contains("android") || contentText.contains("Android") || contentText.contains("ANDROID"))) ? R.string.noti_title_for_download_android : R.string.noti_title_for_download);

                Intent cancelIntent = new Intent("com.evmerel.updater.action.notification.DOWNLOAD");
                cancelIntent.setPackage(context.getPackageName());
                int res = R.string.downloadandsetup;
                String btnTitle = context.getString(res);
                // The button drops to just_download when APIVersionUtils.isTier() is true and
                // InstallUtils.isVirtualAbEnabled() is false, or for the precautions custom type.
                // When both hold, the first check applies, with the same result.
                if ((APIVersionUtils.isTier() && !InstallUtils.isVirtualAbEnabled())) {
                    cancelIntent.putExtra("download_type", "just_download");
                    btnTitle = context.getString(R.string.just_download);
                } else if (VgcCustomManager.getInstance().isPrecautionsCustomType()) {
                    cancelIntent.putExtra("download_type", "just_download");
                    btnTitle = context.getString(R.string.just_download);
                } else {
                    cancelIntent.putExtra("download_type", "download_and_install");
                }
                NotificationUtils.sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, 10001, "com.evmerel.updater.action.START_UPDATERACTIVITY", title, contentText, notificationExtras, isMainChannel, false, new NotificationButtonBean(btnTitle, cancelIntent));
            }
        } else {
            NotificationUtils.sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, 10001, "com.evmerel.updater.action.START_UPDATERACTIVITY", "", contentText, notificationExtras, isMainChannel, false);
        }
        NotificationUtils.cancelNotification(context, 1006);
    }


    /**
     * Posts at most one hint that a SIM PIN lock or secure boot is blocking installation, and
     * nothing when neither is on. Id 1004 shows hints to turn them off after smart install failed
     * for that reason; id 1003 reports a version that cannot be installed. Any other id posts
     * nothing. Whether a hint was already shown is stored through PrefsUtils with the
     * "smart_install" argument.
     */
    public static void sendSmartInstallInduce(Context context, int notificationId, String versionNum) {
        final boolean hasSimPinSet = CommonUtils.hasSIMPinSet(context);
        final boolean hasSecureBootOpen = CommonUtils.isSecureBootOpen(context);
        LogUtils.i(TAG, "hasSimPinSet:" + hasSimPinSet + ", secureBootOpen:" + hasSecureBootOpen);
        if (!hasSimPinSet && !hasSecureBootOpen) {
            return;
        }

        String title,content;

        if (1004 == notificationId) {
            final boolean hasShowSimLockerCloseInduce = PrefsUtils.getBoolean(context, "has_show_sim_locker_close_induce", false, "smart_install");
            final boolean hasShowSecureBootCloseInduce = PrefsUtils.getBoolean(context, "has_show_secure_boot_close_induce", false, "smart_install");
            // The global setting counts as on only when it reads exactly 1; the -999 default makes
            // a missing setting read as off.
            final boolean isIntelligentInstallOpen = Settings.Global.getInt(context.getContentResolver(), "vivo_update_intelligent_installation", -999) == 1;
            final boolean hasTrySmartFailedDueSimOrSecureBoot = PrefsUtils.getBoolean(context, "has_try_smart_install_failed_due_sim_or_secure", false, "smart_install");
            LogUtils.i(TAG, "hasShowSimLockerCloseInduce:" + hasShowSimLockerCloseInduce
                    + ", hasShowSecureBootCloseInduce:" + hasShowSecureBootCloseInduce
                    + ", isIntelligentInstallOpen:" + isIntelligentInstallOpen
                    + ", hasTrySmartFailedDueSimOrSecureBoot:" + hasTrySmartFailedDueSimOrSecureBoot);
            if (isIntelligentInstallOpen && hasTrySmartFailedDueSimOrSecureBoot) {
                // When both locks are on, a combined hint is shown if either single hint is still
                // unshown, and both are then marked as shown. It posts under id 1002 rather than
                // the passed id, and opens the updater activity instead of security settings.
                if (hasSimPinSet && hasSecureBootOpen && (!hasShowSimLockerCloseInduce || !hasShowSecureBootCloseInduce)) {
                    title = context.getString(R.string.close_sim_secure_tips_title);
                    // The rom5_0 wording is used when APIVersionUtils.isTier() or isOverRom(5f) is
                    // true.
                    content = context.getString((APIVersionUtils.isTier() || APIVersionUtils.isOverRom(5f)) ? R.string.close_sim_secure_tips_rom5_0 : R.string.close_sim_secure_tips);
                    PrefsUtils.putBoolean(context, "has_show_sim_locker_close_induce", true, "smart_install");
                    PrefsUtils.putBoolean(context, "has_show_secure_boot_close_induce", true, "smart_install");
                    sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, 1002, "com.evmerel.updater.action.START_UPDATERACTIVITY", title, content,
                            new NotificationExtras("start_update_activity_trigger", "close_sim_secure_noti"), true, false);
                    LogUtils.i(TAG, "show sim locker and secure boot close induce");
                } else if (!hasShowSimLockerCloseInduce && hasSimPinSet) {
                    title = context.getString(R.string.close_sim_locker_tips_title);
                    content = context.getString((APIVersionUtils.isTier() || APIVersionUtils.isOverRom(5f)) ? R.string.close_sim_locker_tips_rom5_0 : R.string.close_sim_locker_tips);
                    PrefsUtils.putBoolean(context, "has_show_sim_locker_close_induce", true, "smart_install");
                    // Hints for a single lock open the system security settings, which is why
                    // createNotificationBuilder leaves that action without a package restriction.
                    sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, notificationId, Settings.ACTION_SECURITY_SETTINGS, title, content, null, true, false);
                    LogUtils.i(TAG, "show sim locker close induce");
                } else if (!hasShowSecureBootCloseInduce && hasSecureBootOpen) {
                    title = context.getString(R.string.close_secure_boot_tips_title);
                    content = context.getString((APIVersionUtils.isTier() || APIVersionUtils.isOverRom(5f)) ? R.string.close_secure_boot_tips_rom5_0 : R.string.close_secure_boot_tips);
                    PrefsUtils.putBoolean(context, "has_show_secure_boot_close_induce", true, "smart_install");
                    sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, notificationId, Settings.ACTION_SECURITY_SETTINGS, title, content, null, true, false);
                    LogUtils.i(TAG, "show secure boot close induce");
                }
            }
        } else if (1003 == notificationId) {
            // These flags compare the stored version string with versionNum, so each failure hint
            // is shown once per version. equals(null) returns false, so a null versionNum counts
            // as not yet shown.
            final boolean hasShowManulInstallDueSimLockerInduce = PrefsUtils.getString(context, "smart_install_falied_sim_locker_tips_version", "", "smart_install").equals(versionNum);
            final boolean hasShowManulInstallDueSecureBootInduce = PrefsUtils.getString(context, "smart_install_falied_secure_boot_tips_ version", "", "smart_install").equals(versionNum);
            LogUtils.i(TAG, "hasShowManulInstallDueSimLockerInduce:" + hasShowManulInstallDueSimLockerInduce
                    + ", hasShowManulInstallDueSecureBootInduce:" + hasShowManulInstallDueSecureBootInduce);
            // The title is the display version followed by the cannot-install string. It is built
            // before knowing whether any branch will post.
            title = VersionUtils.getNewShowVersion(context, versionNum) + " " + context.getString(R.string.cannot_to_install);
            // Same order as the 1004 case: combined hint first, then SIM lock, then secure boot.
            // Each branch stores versionNum for the hints it covers.
            if (hasSimPinSet && hasSecureBootOpen && (!hasShowManulInstallDueSimLockerInduce || !hasShowManulInstallDueSecureBootInduce)) {
                content = context.getString(R.string.install_failed_sim_secure_tips);
                PrefsUtils.putString(context, "smart_install_falied_sim_locker_tips_version", versionNum, "smart_install");
                PrefsUtils.putString(context, "smart_install_falied_secure_boot_tips_ version", versionNum, "smart_install");
                sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, notificationId, "com.evmerel.updater.action.START_UPDATERACTIVITY", title, content, new NotificationExtras("start_update_activity_trigger", "sim_secure_noti"), true, false);
                LogUtils.i(TAG, "show smart install failed due sim locker and secure boot noti");
            } else if (!hasShowManulInstallDueSimLockerInduce && hasSimPinSet) {
                content = context.getString(R.string.install_failed_sim_locker_tips);
                PrefsUtils.putString(context, "smart_install_falied_sim_locker_tips_version", versionNum, "smart_install");
                sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, notificationId, "com.evmerel.updater.action.START_UPDATERACTIVITY", title, content, new NotificationExtras("start_update_activity_trigger", "sim_lock_noti"), true, false);
                LogUtils.i(TAG, "show smart install failed due sim locker noti");
            } else if (!hasShowManulInstallDueSecureBootInduce && hasSecureBootOpen) {
                content = context.getString(R.string.install_failed_secure_boot_tips);
                PrefsUtils.putString(context, "smart_install_falied_secure_boot_tips_ version", versionNum, "smart_install");
                sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY, notificationId, "com.evmerel.updater.action.START_UPDATERACTIVITY", title, content, new NotificationExtras("start_update_activity_trigger", "secure_boot_noti"), true, false);
                LogUtils.i(TAG, "show smart install failed due secure boot noti");
            }
        }
    }

    /**
     * Same window as isNotifyHourAllowed: true at hour 0 and from 6 to 23 in the default time
     * zone.
     */
    public static boolean isSendHourAllowed() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);

        LogUtils.i(TAG, "current hour: " + hour);
        return hour >= 6 || hour < 1;
    }

    /**
     * Fills and posts a builder made by the caller under the fixed id 2000, with an activity click
     * intent and the hide channel id. Because the id is not 10001, no induce records are written.
     */
    public static void sendActivityNotificationWithManager(Context context, NotificationManager notificationManager, Notification.Builder builder,
                                                           String action, String title, String text,
                                                           boolean isOngoing, boolean autoCancel, boolean setWhen,
                                                           NotificationExtras notificationExtras,
                                                           NotificationButtonBean... notificationButtonBeans) {
        postNotificationWithBuilder(context, PendingIntentType.ACTIVITY, notificationManager, builder,
                2000, action, title, text, context.getString(R.string.app_name),
                autoCancel, isOngoing, setWhen, notificationExtras, "com.evmerel.updater.hide", notificationButtonBeans);
    }

    public static void sendNotificationToChannel(Context context, PendingIntentType pendingIntentType, int notificationId, String action, String title, String text, String appName,
                                                 boolean autoCancel, int progress, boolean isOngoing,
                                                 String channelId, NotificationExtras notificationExtras, NotificationButtonBean... notificationButtonBeans) {
        // Only the channel id decides the channel, and only "com.evmerel.updater.main" selects the
        // main one. appName, autoCancel and progress are not passed on.
        sendNotification(context, pendingIntentType, notificationId, action, title, text, notificationExtras, "com.evmerel.updater.main".equals(channelId), isOngoing, notificationButtonBeans);
    }

    /**
     * Fills and posts the caller's builder through the caller's manager, so the channel is
     * whichever one the builder was created with; channelId here only controls the induce records
     * for id 10001. Unlike createNotificationBuilder, it always restricts the click intent to this
     * package, lets the caller set autoCancel and setWhen, and wraps every button as a broadcast.
     */
    public static void postNotificationWithBuilder(Context context, PendingIntentType pendingIntentType, NotificationManager notificationManager, Notification.Builder builder, int notificationId, String action, String title, String text, String appName,
                                                   boolean autoCancel, boolean isOngoing, boolean setWhen, NotificationExtras notificationExtras, String channelId, NotificationButtonBean... notificationButtonBeans) {
        Intent intent = new Intent(action);
        intent.putExtra("noti_id", notificationId);
        intent.setPackage(context.getPackageName());
        if (notificationExtras != null) {
            if (!TextUtils.isEmpty(notificationExtras.getFirstKey())) {
                intent.putExtra(notificationExtras.getFirstKey(), notificationExtras.getFirstValue());
            }
            if (!TextUtils.isEmpty(notificationExtras.getSecondKey())) {
                intent.putExtra(notificationExtras.getSecondKey(), notificationExtras.getSecondValue());
            }
            if (!TextUtils.isEmpty(notificationExtras.getThirdKey())) {
                intent.putExtra(notificationExtras.getThirdKey(), notificationExtras.getFlag());
            }
        }
        PendingIntent pendingIntent = null;
        switch (pendingIntentType) {
            case BROADCAST:
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                break;
            case ACTIVITY:
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                break;
            case SERVICE:
                pendingIntent = PendingIntent.getService(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                break;
        }
        builder.setContentIntent(pendingIntent);

        builder.setStyle(new Notification.BigTextStyle().bigText(text).setBigContentTitle(title));

        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(text)) {
            builder.setContentText(text);
        }

        builder.setAutoCancel(autoCancel);
        if (setWhen) {
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
        }
        builder.setOngoing(isOngoing);
        Intent deleteIntent = new Intent("com.evmerel.updater.action.NOTIFICATION_DELETE");
        deleteIntent.putExtra("noti_id", notificationId);
        deleteIntent.setPackage(context.getPackageName());
        builder.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(), 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (notificationButtonBeans != null && notificationButtonBeans.length > 0) {
            for (int i = 0; i < notificationButtonBeans.length; i++) {
                if (notificationButtonBeans[i] == null) continue;
                NotificationButtonBean buttonBean = notificationButtonBeans[i];
                if (buttonBean == null) {
                    continue;
                }
                // Buttons always use getBroadcast with the array index as request code, whatever
                // PendingIntentType the bean holds.
                PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), i, buttonBean.getClickIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(new Notification.Action.Builder(null, buttonBean.getBtnString(), buttonPendingIntent).build());
                // Progress is shown here only for button status 2 or 3, not for any progress of 0
                // or more as in createNotificationBuilder. The last qualifying button sets it.
                if (buttonBean.getStatus() == 2 || buttonBean.getStatus() == 3) {
                    builder.setProgress(100, buttonBean.getProgress(), false);
                    NumberFormat instance = DecimalFormat.getPercentInstance(Locale.getDefault());
                    builder.setSubText(instance.format(buttonBean.getProgress() / 100f));
                }
            }
        }

        notificationManager.notify(notificationId, builder.build());
        // The record for id 10001 updates the two InduceUtils counters and
        // started_induce_download_notice, but not the ForTreaty version and time that
        // sendNotification also writes.
        if (notificationId == 10001 && "com.evmerel.updater.main".equals(channelId)) {
            InduceUtils.recordDownloadInduceTimes(context);
            InduceUtils.recordLastDownloadInduceTime(context);
            PrefsUtils.putBoolean(context, "started_induce_download_notice", true);
        }
        // The event is published after every post here, with the raw length of the button array.
        RxBus.getInstance().post(new NotificationEvent(NotificationEvent.NOTIFICATION_ON_NOTICE, notificationId, notificationButtonBeans != null ? notificationButtonBeans.length : 0));
        LogUtils.i(TAG, "send notification by updater");
    }

    /**
     * Holds up to three extras for a click intent: two string pairs and a boolean stored under
     * thirdKey. Only the first pair can be set through the constructor; the rest need setters.
     * Both builders skip any pair whose key is null or empty.
     */
    public static class NotificationExtras {
        private String firstKey;
        private String firstValue;
        private String secondKey;
        private String secondValue;
        private String thirdKey;
        /**
         * Written under thirdKey; it defaults to false and is ignored when thirdKey is empty.
         */
        private boolean flag;


        /**
         * Leaves every key null, so the builders add no extras.
         */
        public NotificationExtras() {
        }

        public NotificationExtras(String firstKey, String firstValue) {
            this.firstKey = firstKey;
            this.firstValue = firstValue;
        }

        public String getFirstKey() {
            return this.firstKey;
        }

        public String getFirstValue() {
            return this.firstValue;
        }

        public String getSecondKey() {
            return this.secondKey;
        }

        public void setSecondKey(String secondKey) {
            this.secondKey = secondKey;
        }


        public String getSecondValue() {
            return secondValue;
        }

        public void setSecondValue(String secondValue) {
            this.secondValue = secondValue;
        }

        public String getThirdKey() {
            return thirdKey;
        }

        public void setThirdKey(String thirdKey) {
            this.thirdKey = thirdKey;
        }

        public boolean getFlag() {
            return this.flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }
}
