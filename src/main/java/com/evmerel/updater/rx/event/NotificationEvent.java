/*
 * Reports a notification being shown, with the notice id and a button count; its only declared
 * event id is 1.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class NotificationEvent extends BaseEvent {
    public static final int NOTIFICATION_ON_NOTICE = 1;
    private int noticeId;
    private int buttonNumber;

    /**
     * Neither value is range-checked, so a zero or negative button number passes through
     * unchanged.
     */
    public NotificationEvent(int eventId, int noticeId, int buttonNumber) {
        super(eventId);
        this.noticeId = noticeId;
        this.buttonNumber = buttonNumber;
    }

    public int getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(int noticeId) {
        this.noticeId = noticeId;
    }

    public int getButtonNumber() {
        return buttonNumber;
    }

    public void setButtonNumber(int buttonNumber) {
        this.buttonNumber = buttonNumber;
    }
}
