/*
 * Reports copy and pre-install check stages with a progress value and an AB flag. Constructors
 * chain down to the three-argument one, so omitted progress is 0 and omitted AB is false.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseEvent;

public class CopyEvent extends BaseEvent {
    public static final int ON_COPY = 1;
    public static final int COPY_DOWN = 2;
    public static final int INSTLL_CANCEL = 1024;
    public static final int INSTALL_CHECK_SUCCEED = 2048;
    public static final int INSTALL_CHECKING = 4096;
    public static final int INSTALL_CHECKING_FAILED = 8192;

    public static final int INSTALL_CHECKING_FAILED_NET = 16384;
    public static final int INSTALL_CHECKING_FAILED_BATTERY = 32768;
    public static final int INSTALL_CHECKING_FAILED_VERSION = 65536;

    /**
     * Ids are distinct powers of two; COPY_FAILED takes 4, the value left open below 1024.
     */
    public static final int COPY_FAILED = 4;

    private int id;
    private int currentProgress;
    boolean isAB;

    public CopyEvent(int eventId) {
        this(eventId, 0);
    }

    public CopyEvent(int eventId, int currentProgress) {
        this(eventId, currentProgress, false);
    }

    public CopyEvent(int eventId, int currentProgress, boolean isAB) {
        super(eventId);
        // getId returns this copy, which always matches the id passed to super.
        this.id = eventId;
        this.currentProgress = currentProgress;
        this.isAB = isAB;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public int getId() {
        return id;
    }

    public boolean isAB() {
        return isAB;
    }

    public void setAB(boolean AB) {
        isAB = AB;
    }
}
