/*
 * Holds one scheduled alarm's action, start delay, repeat interval and repeating flag, stamped
 * with the wall-clock time it was recorded.
 */
package com.evmerel.updater.remote;

class AlarmBean {
    boolean repeating = false;
    String action;
    long delay;
    long interval;
    long createTime;

    AlarmBean(String action, long delay, long interval, boolean mRepeating) {
        this.action = action;
        this.delay = delay;
        this.interval = interval;
        this.repeating = mRepeating;
        createTime = System.currentTimeMillis();
    }

}
