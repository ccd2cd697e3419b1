package com.vivo.upgradelibrary.common.install;

/**
 * App store bridge used by the download and install steps: binding to the store's install
 * service and the flag that tells whether the store may do the install.
 */
public interface ModuleRegistry {
    boolean bindDefaultAppStore();

    void unbindAppStore();

    /**
     * Reads the flag that setAppStoreUsable writes.
     */
    boolean canUseAppStore();

    void setAppStoreUsable(boolean usable);
}
