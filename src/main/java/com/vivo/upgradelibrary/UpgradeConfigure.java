package com.vivo.upgradelibrary;

/**
 * A set of request flags (see FlagUtils) applied before a check.
 */
public final class UpgradeConfigure {
    private final int flags;

    private UpgradeConfigure(int flags) {
        this.flags = flags;
    }

    /**
     * Each call returns a new immutable instance.
     */
    public static UpgradeConfigure getConfigure(int flags) {
        return new UpgradeConfigure(flags);
    }

    public int getFlags() {
        return flags;
    }
}
