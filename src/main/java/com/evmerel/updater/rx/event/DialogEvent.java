/*
 * Reports dialog lifecycle and dialog button clicks as BaseEvent ids, tagged with a
 * ConstantsUtils.DialogType and a version string. Its single constructor requires both tags, and
 * setters can replace them later. Ids group by tens: 1 to 3 for show and dismiss, 11 to 26 for
 * clicks, 30 to 31 for AB space, 40 to 41 for incompatible warnings.
 */
package com.evmerel.updater.rx.event;

import com.evmerel.updater.utils.ConstantsUtils;
import com.vivo.updaterbaseframe.event.BaseEvent;

public class DialogEvent extends BaseEvent{
    public static final int DIALOG_ON_SHOW = 1;
    public static final int DIALOG_ON_DIMISS = 2;
    public static final int DIALOG_ON_DIMISS_BY_CALL = 3;

    /**
     * Click ids start at 11, so none of them equals the lifecycle ids 1 to 3 above.
     */
    public static final int DIALOG_CLICK_INSTALL_NOW = 11;
    public static final int DIALOG_CLICK_CANCEL = 12;
    public static final int DIALOG_CLICK_COUNT_OVER = 13;
    public static final int DIALOG_CLICK_INSTALL_TONIGHT = 14;
    public static final int DIALOG_CLICK_NO_OPEN_SMART_SWITCH = 15;

    public static final int SMART_INSTALL_SWITCH_INDUCE_CLICK_OPEN = 16;

    public static final int DIALOG_CLICK_POSITIVE_OPEN_SMART_SWITCH_INDUCE = 17;
    public static final int DIALOG_CLICK_NEGATIVE_OPEN_SMART_SWITCH_INDUCE = 18;


    public static final int DIALOG_CLICK_YES_SMART_INSTALL_CLOSE = 19;
    public static final int DIALOG_CLICK_NO_SMART_INSTALL_CLOSE = 20;

    public static final int DIALOG_CLICK_YES_AUTO_DOWNLOAD_CLOSE = 21;
    public static final int DIALOG_CLICK_NO_AUTO_DOWNLOAD_CLOSE = 22;
    public static final int DIALOG_CLICK_SETTINGS_SMART_INSTALL_OPEN = 23;
    public static final int DIALOG_CLICK_NO_SMART_INSTALL_OPEN = 24;

    public static final int DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_INDUCE = 25;
    public static final int DIALOG_CLICK_OPEN_AUTO_DOWNLOAD_SWITCH_INDUCE = 26;

    public static final int DIALOG_CLICK_AB_SPACE_NOT_ENOUGH_CLEAN_NOW = 30;
    public static final int DIALOG_CLICK_AB_SPACE_NOT_ENOUGH_DELETE_PACKAGE= 31;

    public static final int DIALOG_CLICK_CANCEL_INCOMPATIBLE_WARNING = 40;
    public static final int DIALOG_CLICK_POSITIVE_INCOMPATIBLE_WARNING = 41;

    /**
     * Neither field is checked for null, so a receiver must handle a null type or version.
     */
    private ConstantsUtils.DialogType dialogType;
    private String dialogVersion;

    /**
     * Example: new DialogEvent(DIALOG_ON_SHOW, type, v) builds an event with id 1 holding type and
     * v as passed.
     */
    public DialogEvent(int eventId, ConstantsUtils.DialogType dialogType, String dialogVersion) {
        super(eventId);
        this.dialogType = dialogType;
        this.dialogVersion = dialogVersion;
    }

    public ConstantsUtils.DialogType getDialogType() {
        return dialogType;
    }

    public void setDialogType(ConstantsUtils.DialogType dialogType) {
        this.dialogType = dialogType;
    }

    public String getDialogVersion() {
        return dialogVersion;
    }

    public void setDialogVersion(String dialogVersion) {
        this.dialogVersion = dialogVersion;
    }



}
