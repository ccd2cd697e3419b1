package com.evmerel.vgc.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

/**
 * Posted when a user switch of the kind given by the event id changes; the value is the new state
 * (1 on, 0 off).
 */
public class TypeChangeEvent extends BaseEvent {

    private final int value;

    public TypeChangeEvent(int type, int value) {
        // The switch kind is passed on as the base event id, and this class keeps only the new
        // state.
        super(type);
        this.value = value;
    }
}
