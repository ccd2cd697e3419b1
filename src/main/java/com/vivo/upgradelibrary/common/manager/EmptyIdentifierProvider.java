/*
 * Supplies identifiers when the host gives none: each identifier getter returns an empty string
 * and getGaidLimited returns true. ModuleBridgeManager installs it when setIdentifierInter
 * receives null.
 */
package com.vivo.upgradelibrary.common.manager;

import com.vivo.upgradelibrary.common.interfaces.IIdentifierInter;

final class EmptyIdentifierProvider implements IIdentifierInter {
    final ModuleBridgeManager owner;

    EmptyIdentifierProvider(ModuleBridgeManager owner) {
        this.owner = owner;
    }

    @Override
    public String getSn() {
        return "";
    }

    @Override
    public String getImei() {
        return "";
    }

    @Override
    public String getGuid() {
        return "";
    }

    @Override
    public String getVaid() {
        return "";
    }

    /**
     * This is the only getter here that does not return an empty value; it reports the advertising
     * ID as limited.
     */
    @Override
    public boolean getGaidLimited() {
        return true;
    }

    @Override
    public String getGaid() {
        return "";
    }

}
