/*
 * Declares auto-download event ids as trigger constants on top of BaseEvent; the five values 1, 2,
 * 4, 8 and 16 each occupy a distinct bit.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class AutoDownloadEvent extends BaseEvent {
    public static final int DEFAULT_TRIGGER = 1;
    public static final int LOCKED_TRIGGER = 2;
    public static final int CHARGED_TRIGGER = 4;
    public static final int ALARM_CHARGED_TRIGGER = 8;
    public static final int ALARM_LOCKED_TRIGGER = 16;
    public AutoDownloadEvent(int eventId) {
        super(eventId);
    }
}
