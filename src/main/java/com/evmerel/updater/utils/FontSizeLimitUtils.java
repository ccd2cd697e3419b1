/*
 * Maps the system font scale to a 1-based size level and, when that level is above a given limit,
 * shrinks text views so they render at the limit level's scale. The level table is read once from
 * a system property as semicolon-separated floats, falls back to seven built-in scales, and is
 * cached in a static field. getCurFontLevel picks the first level whose scale covers the current
 * font scale. The reset and compute methods then multiply a view's pixel size by the limit scale
 * over the current scale. Errors are logged rather than thrown.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

 public class FontSizeLimitUtils {

    private static final String TAG = "Updater/FontSizeUtils";

    // 文本缩放阈值,误差在此范围内即认为是该档位的值
    private static final float FONT_SCALE_THRESHLOD = 0.001f;
    /**
     * Level scales in ascending order, index 0 being level 1; shared by every caller once filled.
     */
    private static float sSysFontLevel[];

    /**
     * 如果需要可以调用此方法重置字体到指定档位
     *
     * @param context
     * @param textView 需要重置
     * @param limitLevel 指定系统档位, 0不处理, 1到7根据系统档位计算设置的字体
     * @see #getFontsizeFromLevel
     * @return 是否有重置
     */
    public static boolean resetFontsizeIfneeded(Context context, TextView textView, int limitLevel) {
        // A null view returns false without reading the font configuration.
        if (textView != null) {
            return resetFontsizeIfneeded(context, limitLevel, new TextView[] { textView });
        }
        return false;
    }

    /**
     * Returns the pixel size for the limit level, or 0 when no limit applies. On error it returns
     * the view's current size. Example: level 5 (1.25), limit 3 (1.0), 50 px gives 50 / 1.25 * 1.0
     * = 40 px.
     */
    public static float getFontsizeFromLevel(Context context, TextView textView, int limitLevel) {
        float textSize = 0;

        try {
            final int curLevel = getCurFontLevel(context);
            float sysLevel[] = getSysLevel();

            // Only shrinks: the current level must exceed the limit and lie within the table.
            if (limitLevel > 0 && curLevel > limitLevel && curLevel <= sysLevel.length && textView != null) {
                textSize = textView.getTextSize() / sysLevel[curLevel - 1] * sysLevel[limitLevel - 1];
                LogUtils.d(TAG, "need limt font size, current sys level=" + curLevel + ", limit level=" + limitLevel
                    + ", current size=" + textView.getTextSize() + ", limit size=" + textSize);
                return textSize;
            }
            return 0;
        } catch (Exception e) {
            LogUtils.e(TAG, "resetFontsizeIfneeded error=" + e.getMessage());
            return textView != null ? textView.getTextSize() : 0;
        }
    }

    public static double getScaleByCurrLevel(Context context) {
        final int curLevel = getCurFontLevel(context);
        float sysLevel[] = getSysLevel();
        // getCurFontLevel never yields below 1, so index 3 only guards the array access.
        int index = curLevel >= 1 ? curLevel - 1 : 3;

        double scale = sysLevel[index];
        LogUtils.i(TAG, "curFontLevel=" + curLevel + ", index=" + index + ", scale=" + scale);
        return scale;
    }

    // 根据当前字体大小和系统档位,按需要的档位重新计算字体大小
    public static boolean resetFontsizeIfneeded(Context context, int limitLevel, TextView... txt) {
        boolean isLimitFontsize = false;

        try {
            final int curLevel = getCurFontLevel(context);
            float sysLevel[] = getSysLevel();
            // The array itself is null-checked but not its entries; a null entry throws, is
            // logged, and false is returned after earlier views were already resized.
            if (limitLevel > 0 && curLevel > limitLevel && curLevel <= sysLevel.length && txt != null) {
                for (TextView textView : txt) {
                    float textSize = textView.getTextSize() / sysLevel[curLevel - 1] * sysLevel[limitLevel - 1];
                    LogUtils.d(TAG, "need limt font size, current sys level=" + curLevel + ", limit level=" + limitLevel
                        + ", current size=" + textView.getTextSize() + ", limit size=" + textSize);
                    // getTextSize is in pixels, so the size is set in pixels too; the default unit
                    // would apply the font scale a second time.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                // True as soon as the limit applies, even for an empty array.
                isLimitFontsize = true;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "resetFontsizeIfneeded error=" + e.getMessage());
        }

        return isLimitFontsize;
    }

    /**
     * 0.80-非常小, 0.90-小, 1.0-正常, 1.12-大, 1.25-超大, 1.54-特大, 1.88-极大
     *
     * @param context
     */
    public static int getCurFontLevel(Context context) {
        final float fontScale = context.getResources().getConfiguration().fontScale;
        float sysLevel[] = getSysLevel();

        int curLevel = 3;
        for (int i = 0; i < sysLevel.length; i++) {
            // The threshold absorbs float error, e.g. scale 1.12 with the defaults fails 0.801
            // through 1.001 and matches 1.121, giving level 4.
            if (fontScale < sysLevel[i] + FONT_SCALE_THRESHLOD) {
                curLevel = i + 1;
                break;
            }
        }
        return curLevel;
    }

    // 获取系统的字号等级数据
    public static float[] getSysLevel() {
        if (sSysFontLevel != null) {
            return sSysFontLevel;
        }

        try {
            final String scales = VersionUtils.get("persist.vivo.font_size_level");
            LogUtils.d(TAG, "getSysLevel: " + scales);

            // A part that is not a number throws; the half-filled cache is then replaced by the
            // defaults below.
            if (scales != null) {
                String tmp[] = scales.split(";");
                sSysFontLevel = new float[tmp.length];
                for (int i = 0; i < tmp.length; i++) {
                    sSysFontLevel[i] = Float.parseFloat(tmp[i]);
                }
                return sSysFontLevel;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getSysLevel error=" + e.getMessage());
        }

        // The defaults are the seven scales listed above getCurFontLevel.
        sSysFontLevel = new float[] { 0.80f, 0.90f, 1.0f, 1.12f, 1.25f, 1.54f, 1.88f };
        return sSysFontLevel;
    }
}
