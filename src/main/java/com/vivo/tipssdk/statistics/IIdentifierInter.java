package com.vivo.tipssdk.statistics;

/**
 * Which device identifiers statistics may use.
 */
public interface IIdentifierInter {
    /**
     * Each flag says whether that identifier may be used.
     */
    boolean imeiSupport();

    boolean snSupport();

    boolean vaidSupport();
}
