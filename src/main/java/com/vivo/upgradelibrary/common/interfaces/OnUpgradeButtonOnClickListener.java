package com.vivo.upgradelibrary.common.interfaces;

/**
 * Host hook kept by the upgrade flow for modes that show an upgrade button.
 */
public interface OnUpgradeButtonOnClickListener {
}
