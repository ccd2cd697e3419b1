/*
 * Default UpgradeConfig with no members of its own; getUpgradeConfig creates it lazily when no
 * config was set.
 */
package com.vivo.upgradelibrary.common.manager;

import com.vivo.upgradelibrary.common.manager.api.UpgradeConfig;

final class EmptyUpgradeConfig implements UpgradeConfig {
    final ModuleBridgeManager owner;

    EmptyUpgradeConfig(ModuleBridgeManager moduleBridgeManager) {
        this.owner = moduleBridgeManager;
    }

}
