/*
 * Signals a smart install request tagged by its source, with flags for privacy-dialog origin and
 * auto selection. Source ids run 1 to 5 and are plain ints with no range check.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class SmartInstallEvent extends BaseEvent {
    public static final int FROM_ACTIVITY = 1;
    public static final int FROM_INSTALL_AT_NIGHT_DIALOG = 2;
    public static final int FROM_ENHANCED_INSTALL_TIME_SELECT_DIALOG = 3;
    public static final int FORM_INSTALL_AT_NIGHT_NOTI = 4;
    public static final int FORM_REMIND_LATER_AT_INSTALL_DIALOG = 5;
    /**
     * Both flags start false, and the one-argument constructor keeps them so.
     */
    private boolean isAutoSelect = false;
    private boolean isFromPrivacyDialog = false;

    public SmartInstallEvent(int eventId) {
        super(eventId);
    }

    public SmartInstallEvent(int eventId, boolean isFromPrivacyDialog, boolean isAutoSelect) {
        super(eventId);
        this.isFromPrivacyDialog = isFromPrivacyDialog;
    }

    public boolean isFromPrivacy() {
        return isFromPrivacyDialog;
    }

    public boolean isAutoSelect() {
        return isAutoSelect;
    }

    /**
     * The only setter here; isFromPrivacyDialog has none, so it is fixed after construction.
     */
    public void setAutoSelect(boolean autoSelect) {
        isAutoSelect = autoSelect;
    }
}
