package com.vivo.upgradelibrary.common.interfaces;

/**
 * Source of the device identifiers sent with a check request.
 */
public interface IIdentifierInter {
    /**
     * An empty string marks an id the host cannot supply, as Identifier does.
     */
    String getSn();

    String getImei();

    String getGuid();

    String getVaid();

    String getGaid();

    boolean getGaidLimited();
}
