package com.evmerel.vgc.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

/**
 * Posted when the carrier (VGC) customization values were reloaded; event id 1 means the values
 * changed.
 */
public class VgcChangeEvent extends BaseEvent {

    public VgcChangeEvent(int eventId) {
        // The id is kept by BaseEvent, and this event adds no fields.
        super(eventId);
    }
}
