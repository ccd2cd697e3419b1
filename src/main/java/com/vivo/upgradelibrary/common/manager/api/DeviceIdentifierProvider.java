package com.vivo.upgradelibrary.common.manager.api;

import java.util.Map;

/**
 * Puts the device identifiers (imei, vaid, guid, ...) into the parameters of a request.
 */
public interface DeviceIdentifierProvider {
    /**
     * Fills params in place; RequestBase adds its common keys afterwards, replacing same-named
     * entries.
     */
    void fillIdentifiers(Map<String, String> params);
}
