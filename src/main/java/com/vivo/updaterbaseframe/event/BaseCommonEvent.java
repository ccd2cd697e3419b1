/*
 * Generic event that pairs a string type tag with an arbitrary parameter object, so callers can
 * send varied notices under one event id without a dedicated subclass.
 */
package com.vivo.updaterbaseframe.event;

public class BaseCommonEvent extends BaseEvent {

    private String eventType;
    private Object eventParam;

    public BaseCommonEvent(String eventType) {
        // Without an explicit id the event uses 2001, so events from both id-less constructors
        // share that id and receivers tell them apart by eventType.
        this(2001, eventType);
    }

    public BaseCommonEvent(String eventType, Object eventParam) {
        this(2001, eventType, eventParam);
    }

    /**
     * eventParam stays null until setEventParam is called.
     */
    public BaseCommonEvent(int eventId, String eventType) {
        super(eventId);
        this.eventType = eventType;
    }

    public BaseCommonEvent(int eventId, String eventType
            , Object eventParam) {
        super(eventId);
        this.eventType = eventType;
        this.eventParam = eventParam;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Object getEventParam() {
        return eventParam;
    }

    public void setEventParam(Object eventParam) {
        this.eventParam = eventParam;
    }

}
