package com.vivo.upgradelibrary.common.bean;

import com.vivo.upgradelibrary.common.interfaces.IIdentifierInter;

/**
 * Identifier source a host passes to VivoUpgradeClient.init: it supplies the IMEI and the serial
 * number; the other ids are empty unless a subclass gives them.
 */
public abstract class Identifier implements IIdentifierInter {
    @Override
    public abstract String getImei();

    @Override
    public abstract String getSn();

    @Override
    public String getGuid() {
        // Empty means the id is not supplied.
        return "";
    }

    @Override
    public String getVaid() {
        return "";
    }

    @Override
    public String getGaid() {
        return "";
    }

    @Override
    public boolean getGaidLimited() {
        // With no GAID given, it is reported as limited.
        return true;
    }
}
