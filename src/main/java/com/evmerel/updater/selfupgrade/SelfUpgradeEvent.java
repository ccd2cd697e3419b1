/*
 * Event carrying a numeric code and, optionally, the reasons a download attempt failed; the
 * code-only constructor leaves the reasons null, and the getter returns the stored array itself
 * rather than a copy.
 */
package com.evmerel.updater.selfupgrade;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class SelfUpgradeEvent extends BaseEvent {
    private String[] tryDownloadFailedReasons;

    public SelfUpgradeEvent(int code) {
        super(code);
    }

    public SelfUpgradeEvent(int code, String... tryDownloadFailedReasons) {
        super(code);
        this.tryDownloadFailedReasons = tryDownloadFailedReasons;
    }

    public String[] getTryDownloadFailedReasons() {
        return this.tryDownloadFailedReasons;
    }

    public void setTryDownloadFailedReasons(String[] tryDownloadFailedReasons) {
        this.tryDownloadFailedReasons = tryDownloadFailedReasons;
    }
}
