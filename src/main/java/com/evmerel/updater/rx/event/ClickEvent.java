/*
 * Declares click action ids for BaseEvent and records whether the click is a background one. The
 * ids form two runs, 0 to 28 and 100 to 108, and no constructor checks that a passed id is one of
 * them.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class ClickEvent extends BaseEvent {
    public static final int TO_DOWNLOAD = 0;
    public static final int TO_REDOWNLOAD = 1;
    public static final int TO_START_DOWNLOAD = 2;
    public static final int TO_INSTALL = 3;
    public static final int TO_REQUEST_PAUSE = 4;
    public static final int TO_CONTINUE = 5;
    public static final int TO_GO_2_WIFI = 6;
    public static final int TO_GO_2_UPDATER_SETTING = 7;
    public static final int TO_EXIT = 8;
    public static final int MOBILE_DOWNLOAD_TO_CANCEL_ACTION = 9;
    public static final int TO_LOG_ACTIVITY = 10;
    /**
     * 立即更新
     */
    public static final int TO_INSTALL_RIGHT_NOW = 11;
    public static final int TO_INSTALL_TONIGHT = 12;
    public static final int TO_SMART_INSTALL = 13;
    public static final int TO_START_BACKGROUND_DOWNLOAD = 14;
    public static final int TO_SCROLL_UPDATE_LOG = 15;
    public static final int TO_INSTALL_AT_NIGHT = 16;
    public static final int TO_APP_UPGRADE_SETTINGS = 18;
    public static final int TO_TIPS = 19;
    public static final int TO_TRIAL_VERSION = 20;
    public static final int TO_CHECK_TRIAL_VERSION = 21;
    public static final int TO_DOWNLOAD_TRIAL_VERSION = 22;
    public static final int TO_CHECK_PUBLIC_BETA = 23;
    public static final int TO_OSUPDATER = 24;
    public static final int TO_DISCLAIMER = 25;
    public static final int TO_CHANGE_OSUPDATER_REMIND = 26;
    public static final int TO_PAUSE_NOW = 27;

    /**
     * A new id in the low run must take a value not already used here; 17 is not assigned to any
     * constant in this class.
     */
    public static final int TO_CONFIRM_PRIVACY = 28;

    public static final int TO_CONTINUE_INSTALL = 100;
    public static final int TO_REBOOT = 101;
    public static final int TO_REBOOT_AT_NIGHT = 102;
    public static final int TO_CONTINUE_VERIFY = 103;

    /**
     * The four AB space dialog ids run 104 to 107 as a block between the verify id and the link
     * id.
     */
    public static final int DIALOG_AB_SPACE_NOT_ENOUGH_ON_CANCEL = 104;
    public static final int DIALOG_AB_SPACE_NOT_ENOUGH_CLEAN_NOW = 105;
    public static final int DIALOG_AB_SPACE_NOT_ENOUGH_DELETE_PACKAGE = 106;
    public static final int DIALOG_AB_SPACE_NOT_ENOUGH_LATTER = 107;

    public static final int TO_SUPER_LINK = 108;

    /**
     * Fixed at construction; there is no setter, so a click event's background state cannot change
     * afterwards.
     */
    private boolean isBackGround;

    public ClickEvent(int eventId) {
        // Example: new ClickEvent(TO_INSTALL) gives id 3 and isBackGround false.
        this(eventId, false);
    }

    public ClickEvent(int eventId, boolean isBackGround) {
        super(eventId);
        this.isBackGround = isBackGround;
    }

    public boolean isBackGround() {
        return isBackGround;
    }
}
