/*
 * Defines a cursor event whose only declared id, EMIT_DATA, equals 1.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class CursorEvent extends BaseEvent {
    public static final int EMIT_DATA = 1;

    public CursorEvent(int eventId) {
        super(eventId);
    }
}
