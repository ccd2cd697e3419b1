/*
 * Defines a tonight-install event whose only declared id, 1, marks the dialog as its source.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class TonightInstallEvent extends BaseEvent {
    public static final int FROM_TONIGHT_INSTALL_DIALOG = 1;

    public TonightInstallEvent(int eventId) {
        super(eventId);
    }
}
