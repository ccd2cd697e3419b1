/*
 * Bundles two optional UpdateInfo2 results under one event id, one held as the fota info and one
 * as the vgc info, so a single posted object can carry both outcomes of a check.
 */
package com.vivo.updaterbaseframe.event;

import com.vivo.updaterbaseframe.bean.UpdateInfo2;

public class BaseCheckEvent extends BaseEvent {

    private UpdateInfo2 fotaUpdateInfo;
    private UpdateInfo2 vgcUpdateInfo;

    public BaseCheckEvent(int eventId) {
        // Both infos start null here, so receivers must handle a missing result.
        this(eventId, null, null);
    }

    public BaseCheckEvent(int eventId, UpdateInfo2 fotaUpdateInfo, UpdateInfo2 pkgUpdateInfo) {
        super(eventId);
        this.fotaUpdateInfo = fotaUpdateInfo;
        // The third argument, named pkgUpdateInfo, is what getVgcUpdateInfo later returns.
        this.vgcUpdateInfo = pkgUpdateInfo;
    }


    public UpdateInfo2 getFotaUpdateInfo() {
        return fotaUpdateInfo;
    }

    public void setFotaUpdateInfo(UpdateInfo2 updateInfo) {
        this.fotaUpdateInfo = updateInfo;
    }


    public UpdateInfo2 getVgcUpdateInfo() {
        return vgcUpdateInfo;
    }

    public void setVgcUpdateInfo(UpdateInfo2 vgcUpdateInfo) {
        this.vgcUpdateInfo = vgcUpdateInfo;
    }
}
