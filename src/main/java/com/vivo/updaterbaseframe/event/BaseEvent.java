/*
 * Base payload for the event classes sent through the bus: an integer event id, an integer sub-id
 * and an optional map of extra values. Every constructor chains to the three-argument form,
 * filling a missing sub-id with -1 and missing extras with null.
 */
package com.vivo.updaterbaseframe.event;

import java.util.HashMap;

public class BaseEvent {

    private int    eventId;
    /**
     * The initializer 0 is overwritten by every constructor, so a caller sees -1 as the default.
     */
    private int    subId = 0;
    private HashMap<String, Object> extras;

    public BaseEvent(int eventId) {
        this(eventId, -1);
    }

    public BaseEvent(int eventId, HashMap<String, Object> extras) {
        this(eventId, -1, extras);
    }

    public BaseEvent(int eventId, int subId) {
        this(eventId, subId, null);
    }

    public BaseEvent(int eventId, int subId, HashMap<String, Object> extras) {
        this.eventId = eventId;
        this.subId = subId;
        this.extras = extras;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }
}
