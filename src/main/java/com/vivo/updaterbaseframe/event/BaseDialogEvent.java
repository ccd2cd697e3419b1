/*
 * Carries a dialog type and content string alongside the event id, both set by the single
 * constructor, with sub-id -1 and extras null.
 */
package com.vivo.updaterbaseframe.event;

public class BaseDialogEvent extends BaseEvent {
    private String dialogType;
    private String dialogContent;

    public BaseDialogEvent(int eventId, String dialogType, String dialogContent) {
        super(eventId);
        this.dialogType = dialogType;
        this.dialogContent = dialogContent;
    }

    public String getDialogType() {
        return dialogType;
    }

    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }
}
