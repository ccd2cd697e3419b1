/*
 * Carries the result of an update check as a BaseEvent id, optional fota and vgc update info, and
 * two flags. Every constructor funnels into the four-argument one, so any argument left out
 * becomes false or null. Both infos and both flags stay mutable through setters after
 * construction, so a receiver sees whatever a sender last set.
 */
package com.evmerel.updater.rx.event;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.vivo.updaterbaseframe.event.BaseEvent;

public class CheckEvent extends BaseEvent {
    /**
     * 正在检测
     */
    public static final int CHECKING = 1;
    /**
     * 检查失败
     */
    public static final int ERROR_SERVER_RESPONSE = 2;
    /**
     * 检测完毕，无更新
     */
    public static final int UP_TO_DATE = 8;
    /**
     * 检测完毕，有更新
     */
    public static final int CHECK_NEW_INFO_BY_MANUAL_DOWNLOAD_VERIFY = 16;
    /**
     * Ids are distinct powers of two but are not listed in value order: 4 sits here between 2 and
     * 16 in value, and 512 precedes 256 below, so check existing values rather than position
     * before adding one.
     */
    public static final int ERROR_CONNECT_TO_SERVER = 4;
    public static final int AUTO_CHECKED_NEW_INFO = 32;
    public static final int CHECKED_LOG_LOAD_SUCCEED = 64;
    public static final int ERROR_SERVER_RESPONSE_BEFORE_MANUAL_DOWNLOAD = 128;
    public static final int CHECK_DONE_BEFORE_MANUAL_DOWNLOAD = 512;
    public static final int ERROR_CONNECT_TO_SERVER_BEFORE_MANUAL_DOWNLOAD = 256;
    public static final int CHECKED_NEW_INFO = 1024;
    public static final int CHECKED_WEBVIEW_PROCESSGONE = 2048;
    public static final int DE_SYS_D_TAG_START_CHECK_UPGRADE = 4096;
    public static final int NETWORK_DISCONNECT = 8192;
    private boolean isBackGround;
    private UpdateInfo fotaUpdateInfo;
    private VgcUpdateInfo vgcUpdateInfo;
    /**
     * Starts true and is set by no constructor; only setDataNetTypeCheck changes it.
     */
    private boolean isDataNetTypeCheck = true;

    public CheckEvent(int eventId) {
        // Example: new CheckEvent(CHECKING) yields isBackGround false with both update infos null.
        this(eventId, (UpdateInfo) null, (VgcUpdateInfo) null);
    }

    public CheckEvent(int eventId, UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo) {
        this(eventId, false, fotaUpdateInfo, vgcUpdateInfo);
    }

    public CheckEvent(int eventId, boolean isBackGround) {
        this(eventId, isBackGround, null, null);
    }

    public CheckEvent(int eventId, boolean isBackGround, UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo) {
        super(eventId);
        this.isBackGround = isBackGround;
        this.fotaUpdateInfo = fotaUpdateInfo;
        this.vgcUpdateInfo = vgcUpdateInfo;
    }

    public UpdateInfo getFotaUpdateInfo() {
        return fotaUpdateInfo;
    }

    public void setFotaUpdateInfo(UpdateInfo fotaUpdateInfo) {
        this.fotaUpdateInfo = fotaUpdateInfo;
    }

    public VgcUpdateInfo getVgcUpdateInfo() {
        return vgcUpdateInfo;
    }

    public void setVgcUpdateInfo(VgcUpdateInfo vgcUpdateInfo) {
        this.vgcUpdateInfo = vgcUpdateInfo;
    }

    public void setBackGround(boolean backGround) {
        isBackGround = backGround;
    }

    public boolean isBackGround() {
        return isBackGround;
    }

    public void setDataNetTypeCheck(boolean dataNetTypeCheck) {
        isDataNetTypeCheck = dataNetTypeCheck;
    }

    public boolean isDataNetTypeCheck() {
        return isDataNetTypeCheck;
    }
}
