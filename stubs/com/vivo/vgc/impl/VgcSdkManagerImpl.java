/*
 * Stand-in for the ROM's carrier-configuration (VGC) reader com.vivo.vgc.impl.VgcSdkManagerImpl,
 * which is not available off the device. Without the ROM's VGC configuration no key is set, so
 * every getter answers the caller's default value.
 */
package com.vivo.vgc.impl;

import android.content.ContentValues;

import java.util.List;

public class VgcSdkManagerImpl {

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }

    public List<String> getStringList(String key, List<String> defaultValue) {
        return defaultValue;
    }

    public ContentValues getContentValues(String key, ContentValues defaultValue) {
        return defaultValue;
    }

    public String getFile(String key, String defaultValue) {
        return defaultValue;
    }

    /** Version of the loaded configuration; there is none off the device. */
    public String getVersion() {
        return null;
    }
}
