package com.vivo.upgradelibrary.common.utils;

/**
 * ROM probes.
 */
public final class BuildUtils {
    private BuildUtils() {
    }

    /**
     * True when the ROM's android.os.FtBuild class is present.
     */
    public static boolean hasFtBuild() {
        try {
            Class.forName("android.os.FtBuild");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
