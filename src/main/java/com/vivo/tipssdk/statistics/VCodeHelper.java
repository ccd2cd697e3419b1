/*
 * Computes the identifier bit mask handed to the tracker at init. Starting from all eight bits
 * set, it clears one bit for each identifier the configured source reports as supported. When no
 * config has been set, support is derived from the SDK level and the tablet check.
 */
package com.vivo.tipssdk.statistics;

import android.os.Build;

import com.vivo.tipssdk.util.TipsUtil2;

/**
 * @Desc vCode标识
 */
public class VCodeHelper {
    private static VCodeConfig config;
    /**
     * Static and never reset, so a bit cleared by one call stays cleared for every later call.
     */
    private static int identifierMask = 0xFF;

    /**
     * On a phone above SDK 28 only vaid is supported, giving 0xFF & 0xFB = 0xFB; on a tablet at
     * SDK 28 only sn is, giving 0x7F.
     */
    public static int getIdentifierMask() {
        IIdentifierInter vCodeIdentifier = getConfig().getVCodeIdentifier();
        if (vCodeIdentifier != null) {
            // imei 0000 0001
            if (vCodeIdentifier.imeiSupport()) {
                identifierMask &= 0xFE;
            }

            // vaid 0000 0100
            if (vCodeIdentifier.vaidSupport()) {
                identifierMask &= 0xFB;
            }

            // sn 1000 0000
            if (vCodeIdentifier.snSupport()) {
                identifierMask &= 0x7F;
            }

        }

        return identifierMask;
    }

    public static void setConfig(VCodeConfig vCodeConfig) {
        config = vCodeConfig;
    }

    private static VCodeConfig getConfig() {
        // The default source is built lazily and re-reads the SDK level and tablet state on every
        // query.
        if (config == null) {
            config = new VCodeConfig(new IIdentifierInter() {
                public boolean imeiSupport() {
                    return Build.VERSION.SDK_INT <= 28 && !TipsUtil2.isTablet();
                }

                public boolean snSupport() {
                    return TipsUtil2.isTablet();
                }

                public boolean vaidSupport() {
                    return Build.VERSION.SDK_INT > 28;
                }
            });
        }

        return config;
    }
}
