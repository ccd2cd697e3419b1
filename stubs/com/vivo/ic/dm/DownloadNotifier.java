package com.vivo.ic.dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the maker's download library notifier com.vivo.ic.dm.DownloadNotifier, which is not
 * available off the device. The app supplies texts, icons, ids and channel through the hooks; this
 * base posts the ongoing, finished and network-pause notifications with them.
 */
public abstract class DownloadNotifier {
    // visibility values as in the platform's download provider
    private static final int VISIBILITY_VISIBLE = 0;
    private static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;
    private static final int VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION = 3;

    protected final Context mContext;
    protected final Resources mRes;
    private final NotificationManager mNotificationManager;
    private int mFinishedCount;

    public DownloadNotifier(Context context) {
        mContext = context;
        mRes = context.getResources();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean isActiveAndVisible(DownloadInfo download) {
        return download.mStatus == Downloads.Impl.STATUS_RUNNING
                && (download.mVisibility == VISIBILITY_VISIBLE
                || download.mVisibility == VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    }

    public boolean isCompleteAndVisible(DownloadInfo download) {
        return download.mStatus >= Downloads.Impl.STATUS_SUCCESS
                && (download.mVisibility == VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                || download.mVisibility == VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
    }

    public void showNetPauseNotification() {
        post(getNotiIdDownloadWarn(), getIconIdDownloadWarn(), getLargeIconIdDownloadWarn(),
                getStringDownloadWarnTitle(), getStringDownloadWarnContent(),
                getNotificationExtrasDownloadWarn(), false);
    }

    /** Shows or removes the ongoing notification for the downloads that are running and visible. */
    void updateActive(Collection<DownloadInfo> downloads) {
        List<DownloadInfo> active = new ArrayList<>();
        for (DownloadInfo info : downloads) {
            if (isActiveAndVisible(info)) {
                active.add(info);
            }
        }
        if (active.isEmpty()) {
            mNotificationManager.cancel(getNotiIdDownloading());
            return;
        }
        String title;
        if (active.size() == 1) {
            DownloadInfo info = active.get(0);
            title = info.mTitle != null ? info.mTitle : getStringUnknownTitle();
        } else {
            title = getStringMultiDownloading(active.size());
        }
        long current = 0;
        long total = 0;
        for (DownloadInfo info : active) {
            current += info.mCurrentBytes;
            total += Math.max(0, info.mTotalBytes);
        }
        String text = total > 0 ? (100 * current / total) + "%" : null;
        post(getNotiIdDownloading(), getIconIdDownloading(), getLargeIconDownloading(), title, text,
                getNotificationExtrasDownloading(), true);
    }

    /** Posts the finished notification of a download that ended, when its visibility asks for it. */
    void notifyFinished(DownloadInfo info) {
        if (!isCompleteAndVisible(info)) {
            return;
        }
        boolean success = Downloads.Impl.isStatusSuccess(info.mStatus);
        String title = info.mTitle != null ? info.mTitle : getStringUnknownTitle();
        post(getNotiIdDownloadFinished(mFinishedCount++),
                success ? getIconIdDownloadSuccess() : getIconIdDownloadFailed(),
                success ? getLargeIconDownloadSuccess() : getLargeIconDownloadFailed(),
                title, success ? getStringDownloadSuccess() : getStringDownloadFailed(),
                success ? getNotificationExtrasDownloadSuccess() : getNotificationExtrasDownloadFailed(), false);
    }

    private void post(int id, int icon, Bitmap largeIcon, String title, String text, Bundle extras, boolean ongoing) {
        if (mNotificationManager == null) {
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, getNotificationChannel())
                : new Notification.Builder(mContext);
        builder.setSmallIcon(icon).setContentTitle(title).setOngoing(ongoing).setAutoCancel(!ongoing);
        if (text != null) {
            builder.setContentText(text);
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (extras != null) {
            builder.addExtras(extras);
        }
        mNotificationManager.notify(id, builder.build());
    }

    public abstract String getStringUnknownTitle();

    public abstract String getStringMultiDownloading(int size);

    public abstract String getStringDownloadFailed();

    public abstract String getStringDownloadSuccess();

    public abstract String getStringDownloadWarnTitle();

    public abstract String getStringDownloadWarnContent();

    public abstract Bundle getNotificationExtrasDownloading();

    public abstract Bundle getNotificationExtrasDownloadSuccess();

    public abstract Bundle getNotificationExtrasDownloadFailed();

    public abstract Bundle getNotificationExtrasDownloadWarn();

    public abstract int getIconIdDownloadFailed();

    public abstract int getIconIdDownloadSuccess();

    public abstract int getIconIdDownloadWarn();

    public abstract int getIconIdDownloading();

    public abstract int getNotiIdDownloading();

    public abstract int getNotiIdDownloadFinished(int index);

    public abstract int getNotiIdDownloadWarn();

    public abstract Bitmap getLargeIconDownloadFailed();

    public abstract Bitmap getLargeIconDownloadSuccess();

    public abstract Bitmap getLargeIconIdDownloadWarn();

    public abstract Bitmap getLargeIconDownloading();

    public abstract String getNotificationChannel();
}
