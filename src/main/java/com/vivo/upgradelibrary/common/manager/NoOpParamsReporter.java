/*
 * Fallback DeviceIdentifierProvider returned by createReporter when the reporter class cannot be
 * instantiated; fillIdentifiers leaves the params map unchanged.
 */
package com.vivo.upgradelibrary.common.manager;

import com.vivo.upgradelibrary.common.manager.api.DeviceIdentifierProvider;

import java.util.Map;

final class NoOpParamsReporter implements DeviceIdentifierProvider {
    final ModuleBridgeManager owner;

    NoOpParamsReporter(ModuleBridgeManager owner) {
        this.owner = owner;
    }

    @Override
    public void fillIdentifiers(Map<String, String> params) {
    }

}
