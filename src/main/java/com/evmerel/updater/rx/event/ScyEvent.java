/*
 * Carries a scy string alongside the BaseEvent payload forms of int value and extra data map, each
 * constructor forwarding to the matching base overload.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

import java.util.HashMap;

public class ScyEvent extends BaseEvent {
    public static final int SCY_CHECKED = 1;
    private String scy;

    public ScyEvent(int eventId, HashMap<String, Object> extraData) {
        super(eventId, extraData);
    }

    public ScyEvent(int eventId) {
        super(eventId);
    }

    public ScyEvent(int eventId, int intValue) {
        super(eventId, intValue);
    }

    public ScyEvent(int eventId, int intValue, HashMap<String, Object> extraData) {
        super(eventId, intValue, extraData);
    }

    /**
     * Only this constructor sets scy; with any other it stays null until setScy is called.
     */
    public ScyEvent(int eventId, String scy) {
        super(eventId);
        this.scy = scy;
    }

    public String getScy() {
        return scy;
    }

    public void setScy(String scy) {
        this.scy = scy;
    }
}
