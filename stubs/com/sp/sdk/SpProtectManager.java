/*
 * Stand-in for the maker's SP SDK class com.sp.sdk.SpProtectManager, which is not available off
 * the device. Process protection is granted by the SP system service; without that service no
 * record can be protected, so addProtectList answers false and removeAllProtect has nothing to undo.
 */
package com.sp.sdk;

import com.sp.sdk.log.SdkLog;
import com.sp.sdk.protect.SpProtectRecord;

import java.util.List;

public class SpProtectManager {

    public boolean addProtectList(List<SpProtectRecord> records) {
        SdkLog.e("Cannot not get Super Process Service, " + (records != null ? records.size() : 0)
                + " record(s) not protected");
        return false;
    }

    public void removeAllProtect() {
    }
}
