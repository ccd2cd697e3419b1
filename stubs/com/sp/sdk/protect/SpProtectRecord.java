/*
 * Stand-in for the maker's SP SDK record com.sp.sdk.protect.SpProtectRecord, which is not available
 * off the device. It only carries the values the app hands to SpProtectManager; the four int
 * parameters after the uid are passed through as given (their meaning belongs to the SP service).
 */
package com.sp.sdk.protect;

import android.os.Bundle;

public class SpProtectRecord {
    public String packageName;
    public String processName;
    public int uid;
    public int param1;
    public int param2;
    public int param3;
    public int param4;
    public Bundle extras;

    public SpProtectRecord(String packageName, String processName, int uid, int param1, int param2,
            int param3, int param4, Bundle extras) {
        this.packageName = packageName;
        this.processName = processName;
        this.uid = uid;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "pkg: " + packageName + ", process: " + processName + ", uid: " + uid;
    }
}
