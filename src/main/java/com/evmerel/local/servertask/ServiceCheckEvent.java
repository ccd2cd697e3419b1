/*
 * Carries a server check result as the event id, plus the position it belongs to and a trigger
 * value. The one-argument constructor leaves position and trigger at 0, the two-argument one sets
 * trigger to 1, and setTrigger can change it later.
 */
package com.evmerel.local.servertask;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class ServiceCheckEvent extends BaseEvent {

    private int position;
    private int trigger;

    public ServiceCheckEvent(int id) {
        super(id);
    }

    public ServiceCheckEvent(int id, int position) {
        super(id);
        this.position = position;
        this.trigger = 1;
    }

    public ServiceCheckEvent(int id, int position, int trigger) {
        super(id);
        this.position = position;
        this.trigger = trigger;
    }

    @Override
    public int getEventId() {
        return super.getEventId();
    }

    public int getPosition() {
        return position;
    }

    public int getTrigger() {
        return trigger;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }
}
