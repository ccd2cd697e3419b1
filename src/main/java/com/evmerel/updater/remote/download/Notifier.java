/*
 * Customises the library's base DownloadNotifier for the updater by supplying its strings, status
 * icons, notification IDs, extras and channel. Most overrides just return a string, icon, ID or
 * extras bundle, while three delegate to the base class unchanged. Strings are looked up through
 * the inherited mRes. The channel ID must already exist through DownloadNotificationChannels for
 * these notifications to appear.
 */
package com.evmerel.updater.remote.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.evmerel.updater.R;
import com.vivo.ic.dm.DownloadNotifier;

public class Notifier extends DownloadNotifier {

    public Notifier(Context ctx) {
        super(ctx);
    }

    /**
     * Delegates unchanged to the base class and keeps its visibility rules; the same holds for
     * isCompleteAndVisible and showNetPauseNotification.
     */
    @Override
    public boolean isActiveAndVisible(com.vivo.ic.dm.DownloadInfo download) {
        return super.isActiveAndVisible(download);
    }

    @Override
    public boolean isCompleteAndVisible(com.vivo.ic.dm.DownloadInfo download) {
        return super.isCompleteAndVisible(download);
    }

    @Override
    public String getStringUnknownTitle() {
        return mRes.getString(R.string.dm_noti_unknown_title);
    }

    @Override
    public String getStringMultiDownloading(int size) {
        // size fills the format argument of dm_noti_download_N; for example, 3 concurrent
        // downloads are formatted into that string.
        return mRes.getString(R.string.dm_noti_download_N, size);
    }

    @Override
    public String getStringDownloadFailed() {
        return mRes.getString(R.string.dm_noti_download_failed);
    }

    @Override
    public String getStringDownloadSuccess() {
        return mRes.getString(R.string.dm_noti_download_complete);
    }

    @Override
    public String getStringDownloadWarnTitle() {
        return mRes.getString(R.string.dm_noti_download_paused);
    }

    @Override
    public String getStringDownloadWarnContent() {
        return mRes.getString(R.string.dm_noti_wlan_disconnected);
    }

    @Override
    public void showNetPauseNotification() {
        super.showNetPauseNotification();
    }

    @Override
    public Bundle getNotificationExtrasDownloading() {
        // Each extras bundle carries one summary-icon resource under a fixed key that this class
        // does not read itself; the four variants differ only in the drawable.
        Bundle extras = new Bundle();
        // dm_noti_stat_sys_download
        extras.putInt("vivo.summaryIconRes", R.drawable.dm_noti_stat_sys_download);
        return extras;
    }

    @Override
    public Bundle getNotificationExtrasDownloadSuccess() {
        Bundle extras = new Bundle();
        // dm_noti_stat_sys_complete
        extras.putInt("vivo.summaryIconRes", R.drawable.dm_noti_stat_sys_complete);
        return extras;
    }

    @Override
    public Bundle getNotificationExtrasDownloadFailed() {
        Bundle extras = new Bundle();
        // dm_noti_stat_sys_error
        extras.putInt("vivo.summaryIconRes", R.drawable.dm_noti_stat_sys_error);
        return extras;
    }

    @Override
    public Bundle getNotificationExtrasDownloadWarn() {
        Bundle extras = new Bundle();
        // dm_noti_stat_sys_warning
        extras.putInt("vivo.summaryIconRes", R.drawable.dm_noti_stat_sys_warning);
        return extras;
    }

    /**
     * The icon of the notification for a failed download
     */
    @Override
    public int getIconIdDownloadFailed() {
        return R.drawable.dm_noti_download_error_color_8;
    }

    /**
     * The icon of the notification for a successful download
     */
    @Override
    public int getIconIdDownloadSuccess() {
        return R.drawable.dm_noti_download_done_color_8;
    }

    /**
     * The icon of the warning notification
     */
    @Override
    public int getIconIdDownloadWarn() {
        return R.drawable.dm_noti_download_warning_color_8;
    }

    /**
     * The icon of the ongoing notification while downloading
     */
    @Override
    public int getIconIdDownloading() {
        return R.drawable.dm_noti_download_color_8;
    }

    @Override
    public int getNotiIdDownloading() {
        // The three ID ranges keep the ongoing, finished and warning notifications from replacing
        // one another: 10000 here, 20000 plus an index for finished ones, and 39999 for the
        // warning.
        return 10000;
    }

    /**
     * Download complete tips
     *
     * @param index number of download complete
     * @return id of notify complete.
     */
    @Override
    public int getNotiIdDownloadFinished(int index) {
        // Each finished download gets its own ID; for example, index 3 gives 20003. An index of
        // 19999 would give 39999 and collide with the warning ID.
        return 20000 + index;
    }

    @Override
    public int getNotiIdDownloadWarn() {
        // The ID is fixed, so only one warning notification exists at a time and a new one
        // replaces it.
        return 39999;
    }

    /**
     * No large icon for a failed download
     */
    @Override
    public Bitmap getLargeIconDownloadFailed() {
        return null;
    }

    /**
     * No large icon for a successful download
     */
    @Override
    public Bitmap getLargeIconDownloadSuccess() {
        return null;
    }

    /**
     * No large icon for the warning notification
     */
    @Override
    public Bitmap getLargeIconIdDownloadWarn() {
        return null;
    }

    /**
     * No large icon while downloading
     */
    @Override
    public Bitmap getLargeIconDownloading() {
        return null;
    }

    /**
     * notification channel
     */
    @Override
    public String getNotificationChannel() {
        // Must match the channel created by DownloadNotificationChannels.initNotificationChannels.
        return DownloadNotificationChannels.NOTIFY_CHANNEL_UPDATER_DOWNLOAD;
    }
}
