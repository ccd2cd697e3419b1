package com.vivo.upgradelibrary.common.manager.api;

/**
 * Marker for the host's upgrade module configuration kept by ModuleBridgeManager.
 */
public interface UpgradeConfig {
}
