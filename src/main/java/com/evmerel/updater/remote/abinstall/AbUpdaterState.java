/*
 * Defines the integer codes for A/B updater states, a readable-name lookup for them, and a holder
 * whose current value can be read and replaced atomically across threads.
 */
package com.evmerel.updater.remote.abinstall;

import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

public class AbUpdaterState {
    public static final int IDLE = 0;
    public static final int INSTALL_FAILED = 1;
    public static final int RUNNING = 2;
    public static final int INSTALL_PAUSED = 3;
    public static final int INSTALL_OFF_VERIFYING = 4;
    public static final int REBOOT_REQUIRED = 5;
    public static final int INSTALL_SUCCEED = 6;
    public static final int VERIFYING_PAUSED = 7;

    public static final int UPDATER_SUCCEED = 20;
    public static final int UPDATER_FAILED = 21;

    public static final int UPDATE_ENGINE_INSTALL_PAUSED = 31;
    public static final int INSTALL_RESETING = 31;
    public static final int INSTALL_CANCELING = 32;
    public static final int INSTALL_CANCELED = 33;
    public static final int INSTALL_RESET = 34;

    public static final int SPACE_VERIFY_FAILED = 40;
    public static final int UPDATE_ENGINE_VERIFYING_PAUSED = 41;

    public static final int UNKNOWN = 100;

    /**
     * Code 30 is named INSTALL_PAUSED here, and 31, which two constants share, is named
     * INSTALL_RESETING; codes 7, 34, 40 and 41 have no entry.
     */
    private static final SparseArray<String> STATE_MAP = new SparseArray<>();

    static {
        STATE_MAP.put(IDLE, "IDLE");
        STATE_MAP.put(INSTALL_FAILED, "ERROR");
        STATE_MAP.put(RUNNING, "RUNNING");
        STATE_MAP.put(INSTALL_PAUSED, "PAUSED");
        STATE_MAP.put(INSTALL_OFF_VERIFYING, "SLOT_SWITCH_REQUIRED");
        STATE_MAP.put(REBOOT_REQUIRED, "REBOOT_REQUIRED");
        STATE_MAP.put(INSTALL_SUCCEED, "INSTALL_SUCCEED");
        STATE_MAP.put(UPDATER_SUCCEED, "UPDATER_SUCCEED");
        STATE_MAP.put(UPDATER_FAILED, "UPDATER_FAILED");
        STATE_MAP.put(30, "INSTALL_PAUSED");
        STATE_MAP.put(INSTALL_RESETING, "INSTALL_RESETING");
        STATE_MAP.put(INSTALL_CANCELING, "INSTALL_CANCELING");
        STATE_MAP.put(INSTALL_CANCELED, "INSTALL_CANCELED");
        STATE_MAP.put(UNKNOWN, "UNKNOWN");
    }

    /**
     * AtomicInteger makes each get and set visible to other threads without locking; only plain
     * get and set are exposed, so reading and then setting takes two separate steps.
     */
    private AtomicInteger mState;

    public AbUpdaterState(int state) {
        mState = new AtomicInteger(state);
    }

    public int get() {
        return mState.get();
    }

    public void set(int state) {
        mState.set(state);
    }

    /**
     * Returns null for any code without a map entry, because SparseArray.get is called without a
     * default value.
     */
    public static String getStateText(int state) {
        return STATE_MAP.get(state);
    }
}
