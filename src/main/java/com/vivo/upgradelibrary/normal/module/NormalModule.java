package com.vivo.upgradelibrary.normal.module;

import com.vivo.upgradelibrary.common.manager.api.UpgradeConfig;

/**
 * Module configuration of the normal (no UI) upgrade flow.
 */
public final class NormalModule implements UpgradeConfig {
}
