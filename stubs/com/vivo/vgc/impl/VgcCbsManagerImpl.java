/*
 * Stand-in for the ROM's carrier-switch (CBS) client com.vivo.vgc.impl.VgcCbsManagerImpl, which is
 * not available off the device. No carrier configuration is active here: no module needs a change
 * and no SIM carries an activation point.
 */
package com.vivo.vgc.impl;

import com.vivo.vgc.VgcSdkManager;

public class VgcCbsManagerImpl {

    public boolean isModuleNeedChange(String module) {
        return false;
    }

    public void moduleChangeComplete(String module) {
    }

    public int getSimCardFlag() {
        return VgcSdkManager.FLAG_NONE_CARRIER;
    }
}
