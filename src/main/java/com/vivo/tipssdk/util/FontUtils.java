package com.vivo.tipssdk.util;

import android.content.Context;

/**
 * Font size of the system, used to scale the text of the SDK's web pages.
 */
public final class FontUtils {
    private static final float DEFAULT_FONT_SCALE = 1.0f;

    private FontUtils() {
    }

    public static float getFontScale(Context context) {
        if (context == null) {
            return DEFAULT_FONT_SCALE;
        }
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * Ratio of the given font scale to the default one.
     */
    public static float getAppFontScaleRatio(float fontScale) {
        // A zero or negative scale falls back to 1.0.
        if (fontScale <= 0) {
            return DEFAULT_FONT_SCALE;
        }
        // The default is 1.0, so the ratio equals the scale, e.g. 1.15 gives 1.15.
        return fontScale / DEFAULT_FONT_SCALE;
    }
}
