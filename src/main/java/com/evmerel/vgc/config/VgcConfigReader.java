package com.evmerel.vgc.config;

import com.vivo.vgc.VgcSdkManager;

import java.util.List;

/**
 * Reads carrier (VGC) customization values through the VGC SDK; a key the SDK does not hold gives
 * the default.
 */
public class VgcConfigReader {

    public static int readInt(String key, int defaultValue) {
        return VgcSdkManager.getInstance().getInt(key, defaultValue);
    }

    /**
     * Same lookup as readInt under a second name.
     */
    public static int getInt(String key, int defaultValue) {
        return readInt(key, defaultValue);
    }

    public static List<String> readStringList(String key) {
        // The default is null, so a missing key gives null rather than an empty list.
        return VgcSdkManager.getInstance().getStringList(key, null);
    }
}
