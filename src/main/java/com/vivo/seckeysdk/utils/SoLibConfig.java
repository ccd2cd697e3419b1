/*
 * Mutable settings for loading a native library: names, a path, a Context, a packed flag word and
 * an SDK level. It derives a shortened class name and candidate library names from className, so
 * setClassName should run before buildLibName.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.text.TextUtils;

public final class SoLibConfig {
	private String appName;
    private String className;
    private String defaultLibName;
    private String simpleName;
    private String libPath;
    private Context context;
    private int flags;
    private int sdkLevel;

	/**
	 * sdkLevel is set to 0 and then straight to 4 by resetSdkLevel, so each new config starts at
	 * 4.
	 */
	public SoLibConfig() {
		this.sdkLevel = 0;
		this.resetSdkLevel();
	}

    public final String getAppName() {
        return this.appName;
    }

    public final void setAppName(final String appName) {
        this.appName = appName;
    }

    public final Context getContext() {
        return this.context;
    }

    public final void setContext(final Context context) {
        this.context = context;
    }

    public final int getSdkLevel() {
        return sdkLevel;
    }

	public final void resetSdkLevel() {
		this.sdkLevel = 4;
	}

    public final void setLibPath(final String libPath) {
        this.libPath = libPath;
    }

    public final String getClassName() {
        return this.className;
    }

    /**
     * simpleName is the text after the last dot. A name without a dot is used whole, and a null or
     * empty name gives "unknown". Names longer than 16 characters are cut to their first 15:
     * "a.VeryLongClassNameHere" gives "VeryLongClassNameHere" (21 characters), then
     * "VeryLongClassNa". A name of exactly 16 characters is kept.
     */
    public final void setClassName(final String className) {
        this.className = className;
        this.simpleName = className;
        Label_0085:
        {
            if (className != null && !TextUtils.isEmpty(className)) {
                final int lastIndex;
                if ((lastIndex = className.lastIndexOf('.')) != -1) {
                    this.simpleName = className.substring(lastIndex + 1);
                    break Label_0085;
                }
                break Label_0085;
            }
            this.simpleName = "unknown";
        }
        if (this.simpleName.length() > 16) {
            this.simpleName = this.simpleName.substring(0, 15);
        }
    }

    /**
     * n is a mask value (1, 2 or 4), not an index; any other n gives 0. With flags 0x00A1B2C3, n =
     * 1 gives 0xC3, 2 gives 0xB2 and 4 gives 0xA1. The top byte is never returned.
     */
    public final int getFlagByte(final int n) {
        switch (n) {
            default: {
                return 0;
            }
            case 1: {
                return this.flags & 0xFF;
            }
            case 2: {
                return this.flags >> 8 & 0xFF;
            }
            case 4: {
                return this.flags >> 16 & 0xFF;
            }
        }
    }

    public final void setFlags(final int flags) {
        this.flags = flags;
    }

    public final String getDefaultLibName() {
        return this.defaultLibName;
    }

    final String buildLibName(final int n) {
        switch (n) {
            default: {
                return this.defaultLibName;
            }
            case 1: {
                return "jnisgmain@" + this.className;
            }
            case 2: {
                return "jnisgmain_v2@" + this.className;
            }
        }
    }

    public final void setDefaultLibName(final String defaultLibName) {
        this.defaultLibName = defaultLibName;
    }
}
