package com.vivo.upgradelibrary.common.manager;

import com.vivo.upgradelibrary.UpgradeConfigure;

/**
 * Process-wide request flags taken from the last applied UpgradeConfigure. Bits: 2 patch
 * supported, 4 manual check, 1 &lt;&lt; 26 user mode.
 */
public final class FlagUtils {
    private static volatile int flags = 0;

    private FlagUtils() {
    }

    public static void applyConfigure(UpgradeConfigure configure) {
        // A null configure clears every flag instead of keeping the last ones.
        flags = configure == null ? 0 : configure.getFlags();
    }

    public static int getFlags() {
        return flags;
    }

    public static boolean hasFlag(int flags, int flag) {
        // True only when every bit of flag is set, e.g. flags 6 with flag 4 is true, with flag 1
        // false; a flag of 0 is always true.
        return (flags & flag) == flag;
    }

    public static boolean getFlag(Integer flags, Integer flag) {
        // A null on either side gives false instead of an unboxing exception.
        return flags != null && flag != null && hasFlag(flags.intValue(), flag.intValue());
    }
}
