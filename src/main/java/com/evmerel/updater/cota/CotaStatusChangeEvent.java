/*
 * Event posted on the bus to signal a status change; the receiver sends code 1 after activation.
 */
package com.evmerel.updater.cota;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class CotaStatusChangeEvent extends BaseEvent{
    /**
     * 基本事件构造函数
     *
     * @param eventCode 事件码
     */
    public CotaStatusChangeEvent(int eventCode) {
        super(eventCode);
    }
}
