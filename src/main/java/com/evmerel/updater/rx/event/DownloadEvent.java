/*
 * Carries download progress and status for fota and vgc packages. Every shorter constructor fills
 * in missing values and delegates to the five-argument one: both statuses and resumeNet default to
 * -1, and progress defaults to 0.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class DownloadEvent extends BaseEvent {
    public static final int DELETE_DOWNLOAD = 1;
    public static final int REFRESH_PROGRESS = 2;
    public static final int BACKGROUND_DOWNLOAD = 4;
    public static final int BACKGROUND_DELETE_DOWNLOAD = 8;
    /**
     * The five ids are distinct powers of two, 1 through 16.
     */
    public static final int DOWNLOAD_FAILED_CODE = 16;
    private int fotaStatus;
    private int vgcStatus;
    private float progress;
    /**
     * The -1 initializer is always overwritten, since every constructor reaches the five-argument
     * one, which assigns resumeNet.
     */
    private int resumeNet = -1;

    public DownloadEvent(int eventId) {
        // Example: new DownloadEvent(DELETE_DOWNLOAD) becomes (1, -1, -1, 0, -1) through the
        // chain.
        this(eventId, -1);
    }

    public DownloadEvent(int eventId, int fotaStatus) {
        this(eventId, fotaStatus, -1);
    }

    public DownloadEvent(int eventId, int fotaStatus, int vgcStatus) {
        this(eventId, fotaStatus, vgcStatus, 0, -1);
    }

    public DownloadEvent(int eventId, int fotaStatus, int vgcStatus, float progress) {
        this(eventId, fotaStatus, vgcStatus, progress, -1);
    }

    public DownloadEvent(int eventId, int fotaStatus, int vgcStatus, float progress, int resumeNet) {
        super(eventId);
        this.fotaStatus = fotaStatus;
        this.vgcStatus = vgcStatus;
        this.progress = progress;
        this.resumeNet = resumeNet;
    }

    public int getFotaStatus() {
        return fotaStatus;
    }

    public void setFotaStatus(int fotaStatus) {
        this.fotaStatus = fotaStatus;
    }

    public int getVgcStatus() {
        return vgcStatus;
    }

    public void setVgcStatus(int vgcStatus) {
        this.vgcStatus = vgcStatus;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getResumeNet() {
        return resumeNet;
    }

    public void setResumeNet(int resumeNet) {
        this.resumeNet = resumeNet;
    }
}
