package com.vivo.upgradelibrary.common.interfaces;

/**
 * Host hook kept by the upgrade flow for modes that leave the application after an upgrade.
 */
public interface OnExitApplicationCallback {
}
