/*
 * Requests start, resume, auto-resume or pause of a download, optionally carrying the UpdateInfo
 * and a manual-download flag.
 */
package com.evmerel.updater.rx.event;

import com.evmerel.updater.bean.UpdateInfo;
import com.vivo.updaterbaseframe.event.BaseEvent;

public class DownloadHandleEvent extends BaseEvent {
    public static final int START_DOWNLOAD = 1;
    public static final int RESUME_DOWNLOAD = 2;
    public static final int AUTO_RESUME_DOWNLOAD = 4;
    public static final int PAUSE_DOWNLOAD = 8;

    /**
     * No setters exist, so both fields keep their constructor values; the one-argument form leaves
     * the info null and the flag false.
     */
    private UpdateInfo updateInfo;
    private boolean isManualDownload;

    public DownloadHandleEvent(int eventId) {
        this(eventId, null, false);
    }

    public DownloadHandleEvent(int eventId, UpdateInfo updateInfo, boolean isManualDownload) {
        super(eventId);
        this.updateInfo = updateInfo;
        this.isManualDownload = isManualDownload;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public boolean isManualDownload() {
        return isManualDownload;
    }
}
