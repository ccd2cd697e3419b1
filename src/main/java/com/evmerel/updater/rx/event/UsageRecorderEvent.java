/*
 * Event built with one of three id constants, BOOT_COMPLETED, SCREEN_ON or SCREEN_OFF, which are
 * passed on to the base event.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class UsageRecorderEvent extends BaseEvent {
    public static final int BOOT_COMPLETED = 1;
    public static final int SCREEN_ON = 2;
    public static final int SCREEN_OFF = 4;

    public UsageRecorderEvent(int eventId) {
        super(eventId);
    }
}
