package com.vivo.upgrade.library.common;

/**
 * Kind of SDK host: domestic or overseas (EX), each as the normal or the open variant; it picks the
 * server hosts and paths.
 */
public enum AppType {
    /**
     * Reordering entries changes their ordinal() values.
     */
    DOMESTIC,
    DOMESTIC_OPEN,
    EX,
    EX_OPEN
}
