/*
 * Posts event payloads to the shared RxBus singleton, where its subscribers receive them.
 */
package com.evmerel.trialversion.net;

import com.evmerel.trialversion.net.request.EventPayload;
import com.vivo.updaterbaseframe.rx.RxBus;

public class EventPublisher {

    public void publish(EventPayload eventPayload) {
        RxBus.getInstance().post(eventPayload);
    }

}
