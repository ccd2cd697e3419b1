/*
 * Event carrying an id and, for TRY_DOWNLOAD_FAILED, an optional array of failure reasons.
 */
package com.evmerel.updater.rx.event;

import com.evmerel.updater.base.BaseEvent;

public class SelfUpgradeEvent extends BaseEvent {
    public static final int TRY_DOWNLOAD_FAILED = 1;
    
    private String[] tryDownloadFailedReasions;

    public SelfUpgradeEvent(int eventId) {
        super(eventId);
    }

    /**
     * Keeps the varargs array itself rather than a copy; the one-argument constructor leaves the
     * reasons null, so readers must handle null.
     */
    public SelfUpgradeEvent(int eventId, String... reason) {
        super(eventId);
        tryDownloadFailedReasions = reason;
    }

    public String[] getTryDownloadFailedReasions() {
        return tryDownloadFailedReasions;
    }

    public void setTryDownloadFailedReasions(String[] tryDownloadFailedReasions) {
        this.tryDownloadFailedReasions = tryDownloadFailedReasions;
    }
}
