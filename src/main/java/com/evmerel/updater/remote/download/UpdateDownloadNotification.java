/*
 * Builds and updates the updater's own download-progress notification, separate from the library
 * Notifier but reusing its icons and extras. showDownloadNotification creates an ongoing builder
 * that opens the updater activity. The caller posts it, then repeatedly passes the builder to
 * updateDownloadNotificationBuild with the two infos, error and status to restyle it as failed,
 * paused, complete or downloading. cancelDownloadNotification removes it by the fixed ID 1006, so
 * the caller must post under that ID.
 */
package com.evmerel.updater.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evmerel.updater.R;
import com.evmerel.updater.download.util.DownloadUtils;
import com.evmerel.updater.remote.RemoteLog;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.StringUtils;

public class UpdateDownloadNotification {
    private static final String TAG = "Updater/remote/UpdateDownloadNoti";

    public static Notification.Builder showDownloadNotification(Context context) {
        // The action plus setPackage limits the target to this app's own component; the noti_id
        // extra carries 1006, the same ID cancelDownloadNotification uses.
        Intent intent = new Intent("com.evmerel.updater.action.START_UPDATERACTIVITY");
        intent.setPackage(context.getPackageName());
        intent.putExtra("noti_id", 1006);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT discards any earlier pending intent for the same
        // intent before creating a new one, so the extras are fresh. FLAG_IMMUTABLE is required
        // for apps targeting recent Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext(),
                DownloadNotificationChannels.NOTIFY_CHANNEL_UPDATER_DOWNLOAD);
        builder.setSmallIcon(getIconIdDownloading());
        builder.setExtras(getNotificationExtrasDownloading());
        // Ongoing keeps the user from swiping the notification away while downloading.
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(getStringDownloading(context));
        builder.setWhen(System.currentTimeMillis());
        RemoteLog.logDebug(TAG, "send download notification by updater");
        // Returns without posting; nothing is shown until the caller hands the builder to
        // NotificationManager.
        return builder;
    }

    public static void cancelDownloadNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only ID 1006 is cancelled; notifications posted by Notifier use other IDs and are
        // unaffected.
        notificationManager.cancel(1006);
        RemoteLog.logDebug(TAG, "cancel download notification");
    }

    public static Notification.Builder updateDownloadNotificationBuild(Context context,
                                                                       DownloadInfo vgcInfo,
                                                                       DownloadInfo vtcInfo,
                                                                       int lastError,
                                                                       int status, int percent,
                                                                       Notification.Builder builder) {
        // A null builder is returned as null, with no work done.
        if (builder != null) {
            // Clamps percent into 0..100, so the bar and subtext stay in range; for example, -5
            // becomes 0 and 130 becomes 100.
            if (percent < 0) {
                percent = 0;
            } else if (percent > 100) {
                percent = 100;
            }
            builder.setProgress(100, percent, false);
            // Progress updates then restyle the notification without sounding or vibrating again.
            builder.setOnlyAlertOnce(true);
            long totalBytes, currentBytes;
            String strProgress;
            // Sums both downloads when both infos exist; for example, 40 of 100 MB plus 10 of 50
            // MB shows 50 of 150 MB. Otherwise it uses whichever info is present, so at least one
            // must be non-null.
            if (vgcInfo != null && vtcInfo != null) {
                totalBytes = vgcInfo.getTotalBytes() + vtcInfo.getTotalBytes();
                currentBytes = vgcInfo.getCurrentBytes() + vtcInfo.getCurrentBytes();
            } else if (vgcInfo != null) {
                totalBytes = vgcInfo.getTotalBytes();
                currentBytes = vgcInfo.getCurrentBytes();
            } else {
                totalBytes = vtcInfo.getTotalBytes();
                currentBytes = vtcInfo.getCurrentBytes();
            }
            strProgress = String.format("%s/%s", CommonUtils.getPackageSize(currentBytes),
                    CommonUtils.getPackageSize(totalBytes));
            // The checks run in a fixed priority order and the first match wins: failed, then
            // needs-retry shown as paused, then conflict shown as complete, then downloading. If
            // none matches, the builder keeps its earlier title and icon, and only the progress is
            // updated.
            if (DownloadUtils.isFourthTypeActive(vgcInfo, vtcInfo, lastError, status)) {
                builder.setExtras(getNotificationExtrasDownloadFailed());
                builder.setSmallIcon(getIconIdDownloadFailed());
                builder.setContentTitle(getStringDownloadFailed(context));
                // The failure branch sets no content text, so any text from an earlier state stays
                // visible.
                builder.setOngoing(false);
            } else if (DownloadUtils.needsRetryDownload(vgcInfo, vtcInfo, lastError, status)) {
                builder.setExtras(getNotificationExtrasDownloadWarn());
                builder.setSmallIcon(getIconIdDownloadWarn());
                builder.setContentTitle(context.getString(R.string.paused_update_zip));
                builder.setContentText(strProgress);
                // In right-to-left layouts the percent sign goes before the number, so 42 is shown
                // as % then 42 instead of 42 then %.
                builder.setSubText(CommonUtils.isRtl() ? "%" + CommonUtils.getStringOfNumber(percent)
                        : CommonUtils.getStringOfNumber(percent) + "%");
                builder.setOngoing(false);
            } else if (DownloadUtils.isDownloadConflict(vgcInfo, vtcInfo, lastError, status)) {
                builder.setExtras(getNotificationExtrasDownloadSuccess());
                builder.setSmallIcon(getIconIdDownloadSuccess());
                // Forces the bar to full regardless of the clamped percent.
                builder.setProgress(100, 100, false);
                builder.setContentTitle(getStringDownloadSuccess(context));
                builder.setContentText(strProgress);
                builder.setSubText(CommonUtils.isRtl() ? "%" + CommonUtils.getStringOfNumber(100)
                        : CommonUtils.getStringOfNumber(100) + "%");
                builder.setOngoing(false);
            } else if (DownloadUtils.isFirstTypeActive(vgcInfo, vtcInfo, lastError, status)) {
                builder.setExtras(getNotificationExtrasDownloading());
                builder.setSmallIcon(getIconIdDownloading());
                builder.setContentTitle(getStringDownloading(context));
                builder.setContentText(strProgress);
                builder.setSubText(CommonUtils.isRtl() ? "%" + CommonUtils.getStringOfNumber(percent)
                        : CommonUtils.getStringOfNumber(percent) + "%");
                // Sets the notification back to ongoing, so one that had become dismissable while
                // failed or paused is fixed again once downloading resumes.
                builder.setOngoing(true);
            }
        }
        return builder;
    }

    private static String getStringUnknownTitle(Context context) {
        return context.getResources().getString(R.string.dm_noti_unknown_title);
    }

    private static String getStringDownloading(Context context) {
        return context.getResources().getString(R.string.downloading_update_zip);
    }

    private static String getStringDownloadFailed(Context context) {
        return context.getResources().getString(R.string.dm_noti_download_failed);
    }

    private static String getStringDownloadSuccess(Context context) {
        return context.getResources().getString(R.string.dm_noti_download_complete);
    }

    private static String getStringDownloadWarnTitle(Context context) {
        // Download Paused
        return context.getResources().getString(R.string.dm_noti_download_paused);
    }

    private static String getStringDownloadWarnContent(Context context) {
        return context.getResources().getString(R.string.dm_noti_wlan_disconnected);
    }

    private static String getStringDownloadPausedContent(Context context, String size) {
        return StringUtils.getResFormatString(context, R.string.paused_update_zip, size);
    }

    /**
     * These mirror the Notifier extras and icons, so both notification paths look the same.
     */
    private static Bundle getNotificationExtrasDownloading() {
        Bundle extras = new Bundle();
        extras.putInt("vivo.summaryIconRes", R.drawable.dm_noti_stat_sys_download);
        return extras;
    }

    private static Bundle getNotificationExtrasDownloadSuccess() {
        Bundle extras = new Bundle();
        extras.putInt("vivo.summaryIconRes", R.drawable.dm_noti_stat_sys_complete);
        return extras;
    }

    private static Bundle getNotificationExtrasDownloadFailed() {
        Bundle extras = new Bundle();
        extras.putInt("vivo.summaryIconRes", R.drawable.dm_noti_stat_sys_error);
        return extras;
    }

    private static Bundle getNotificationExtrasDownloadWarn() {
        Bundle extras = new Bundle();
        extras.putInt("vivo.summaryIconRes", R.drawable.dm_noti_stat_sys_warning);
        return extras;
    }

    private static int getIconIdDownloadFailed() {
        return R.drawable.dm_noti_download_error_color_8;
    }

    private static int getIconIdDownloadSuccess() {
        return R.drawable.dm_noti_download_done_color_8;
    }

    private static int getIconIdDownloadWarn() {
        return R.drawable.dm_noti_download_warning_color_8;
    }

    private static int getIconIdDownloading() {
        return R.drawable.dm_noti_download_color_8;
    }

}
