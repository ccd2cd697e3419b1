/*
 * Stand-in for the ROM's carrier-configuration (VGC) reader com.vivo.vgc.impl.VgcSdkManagerImpl,
 * which is not available off the device. The configuration is a plain properties file named by the
 * system property "vgc" (a list is its items joined by commas), read on each call; without it, or for
 * a key it does not set, every getter answers the caller's default value.
 */
package com.vivo.vgc.impl;

import android.content.ContentValues;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class VgcSdkManagerImpl {

    private static String value(String key) {
        String file = System.getProperty("vgc");
        if (file == null) {
            return null;
        }
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            config.load(in);
        } catch (IOException e) {
            return null;
        }
        return config.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        String value = value(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBool(String key, boolean defaultValue) {
        String value = value(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = value(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public List<String> getStringList(String key, List<String> defaultValue) {
        String value = value(key);
        return value == null ? defaultValue : Arrays.asList(value.split(","));
    }

    public ContentValues getContentValues(String key, ContentValues defaultValue) {
        return defaultValue;
    }

    public String getFile(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    /** Version of the loaded configuration; there is none off the device. */
    public String getVersion() {
        return null;
    }
}
