/*
 * Carries alarm scheduling data on top of the shared event id, sub-id and extras map: an action
 * string, an alarm type string and two long intervals. Each of the four constructors only forwards
 * to the matching BaseEvent constructor, so the alarm fields start as null and zero until the
 * setters fill them.
 */
package com.vivo.updaterbaseframe.event;

import java.util.HashMap;

public class BaseAlarmEvent extends BaseEvent {

    private String action;
    private String alarmType;
    private long repeatInterval;
    private long firstInterval;

    /**
     * Sub-id becomes -1 through BaseEvent's one-argument constructor, and extras stay null.
     */
    public BaseAlarmEvent(int eventId) {
        super(eventId);
    }

    public BaseAlarmEvent(int eventId, HashMap<String, Object> extras) {
        super(eventId, extras);
    }

    public BaseAlarmEvent(int eventId, int subId) {
        super(eventId, subId);
    }

    public BaseAlarmEvent(int eventId, int subId, HashMap<String, Object> extras) {
        super(eventId, subId, extras);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public long getFirstInterval() {
        return firstInterval;
    }

    public void setFirstInterval(long firstInterval) {
        this.firstInterval = firstInterval;
    }
}
