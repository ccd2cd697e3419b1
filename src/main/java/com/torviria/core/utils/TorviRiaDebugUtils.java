/*
 * Adds visual debug marks to drawables, strings and views: a colored stroke border, a short
 * version prefix on text, a colored paint, and an overlay drawable. A single static flag, read
 * once when the class loads, gates almost every method; when the flag is off, the input comes back
 * unchanged or the call does nothing. The version string picks the mark: a version starting with
 * "5.0" gives blue and "V5", one starting with "4." gives red and "V4", and anything else gives
 * red and "V". Overloads that take a version resolve it to a color or prefix, then delegate to the
 * overload that takes explicit values.
 */
package com.torviria.core.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;

/**
 * Debug helpers that tint, border and label UI only when the system property
 * persist.sys.torviria.debug is "1"; otherwise each method returns its input or does nothing.
 */
public class TorviRiaDebugUtils {
    private static final String TAG = "TorviRiaDebugUtils";
    private static final int DEBUG_COLOR_DEFAULT = Color.RED;
    private static final int DEBUG_COLOR_V5 = Color.BLUE;
    private static final String DEBUG_PROPERTY = "persist.sys.torviria.debug";
    private static final String DEBUG_STRING_V5 = "V5";
    private static final String DEBUG_STRING_V4 = "V4";
    private static final String DEBUG_STRING_DEFAULT = "V";
    public static final int BORDER_WIDTH = 5;
    /**
     * Evaluated once during class initialization, so a later change to the property has no effect
     * while the process keeps running.
     */
    private static final boolean sDebuggable = VSystemPropertiesUtils
            .get(DEBUG_PROPERTY, "0").equals("1") ? true : false;

    /**
     * 默认颜色
     */
    public static int getDebugColor(int defaultColor, String version) {
        if (!sDebuggable) {
            return defaultColor;
        } else {
            return getDebugColor(version);
        }
    }

    public static int getDebugColor(String version) {
        // Only the prefix "5.0" selects blue, so "5.0.3" and "5.01" give blue while "5.1" and
        // "4.4" fall back to red.
        if (version == null || TextUtils.isEmpty(version) || !version.startsWith("5.0")) {
            return DEBUG_COLOR_DEFAULT;
        } else {
            return DEBUG_COLOR_V5;
        }
    }

    public static Drawable getDebugDrawable(Drawable d, int borderWidth, String version) {
        if (d == null) {
            return null;
        }
        if (!sDebuggable) {
            return d;
        }
        return getDebugDrawable(d, borderWidth, getDebugColor(version));
    }

    public static Drawable getDebugDrawable(Drawable d, String version) {
        if (d == null) {
            return null;
        }
        if (!sDebuggable) {
            return d;
        }
        return getDebugDrawable(d, BORDER_WIDTH, getDebugColor(version));
    }

    public static Drawable getDebugDrawable(Drawable d, int borderWidth, int debugColor) {
        if (d == null) {
            return null;
        }
        if (!sDebuggable) {
            return d;
        }
        // The original drawable stays layer 0 and the stroke rectangle is layer 1, so the border
        // is drawn over the content. The result is a new LayerDrawable, which the caller must use
        // in place of d.
        Drawable[] layers = new Drawable[2];
        layers[0] = d;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(borderWidth, debugColor);
        layers[1] = gradientDrawable;
        LayerDrawable ld = new LayerDrawable(layers);
        return ld;
    }

    public static String getDebugString(CharSequence charSequence, String version) {
        if (!sDebuggable) {
            // With the flag off, a null sequence becomes an empty string rather than null.
            return charSequence == null ? "" : charSequence.toString();
        }
        return getDebugString(version) + charSequence;
    }

    public static String getDebugString(String version) {
        if (!sDebuggable) {
            return "";
        }
        // Null and empty versions get the bare "V" prefix, as unrecognized ones do. For example,
        // "4.1.2" gives "V4", "5.0" gives "V5" and "6.0" gives "V".
        if (version == null || TextUtils.isEmpty(version)) {
            return DEBUG_STRING_DEFAULT;
        }
        if (version.startsWith("5.0")) {
            return DEBUG_STRING_V5;
        } else if (version.startsWith("4.")) {
            return DEBUG_STRING_V4;
        } else {
            return DEBUG_STRING_DEFAULT;
        }
    }

    public static CharSequence getDebugCharSequence(CharSequence charSequence, String version) {
        if (!sDebuggable) {
            return charSequence;
        }
        return getDebugString(version) + charSequence;
    }

    public static String getDebugString(String str, String version) {
        if (!sDebuggable) {
            return str;
        }
        return getDebugString(version) + str;
    }

    /**
     * Unlike the other helpers, this ignores the debug flag and always returns a new anti-aliased
     * paint with the version color and text size 16.
     */
    public static Paint getTorviRiaDebugPaint(String version) {
        Paint debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        debugPaint.setColor(getDebugColor(version));
        debugPaint.setTextSize(16);
        return debugPaint;
    }

    /**
     * 默认颜色
     */
    public static void setViewBorder(View view, int borderWidth, String version) {
        if (!sDebuggable) {
            return;
        }
        setViewBorder(view, borderWidth, getDebugColor(version));
    }

    /**
     * 默认边框宽度
     */
    public static void setViewBorder(View view, String version) {
        if (!sDebuggable) {
            return;
        }
        setViewBorder(view, BORDER_WIDTH, getDebugColor(version));
    }

    public static void setViewBorder(View view, int borderWidth, int color) {
        if (!sDebuggable) {
            return;
        }

        if (view != null) {
            // Each call wraps whatever background is current and keeps the old background object
            // as layer 0, so calling this twice stacks two borders.
            Drawable[] layers = new Drawable[2];
            layers[0] = view.getBackground();
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setStroke(borderWidth, color);
            layers[1] = gradientDrawable;
            LayerDrawable ld = new LayerDrawable(layers);
            view.setBackground(ld);
        }
    }

    public static void setTorviRiaDebugUtils(View view, final String aarVersion) {
        if (view == null) {
            return;
        }
        if (!sDebuggable) {
            return;
        }
        // The work is posted with a 33 ms delay on the view's queue, so the bounds are read when
        // the runnable runs, not when this method is called.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    DebugDrawable torviRiaBgDrawable = new DebugDrawable(aarVersion);
                    Rect badgeBounds = new Rect();
                    view.getDrawingRect(badgeBounds);
                    // An empty drawing rect is replaced by the measured size. A 0x0 rect with a
                    // measured size of 200x80 gives bounds (0,0,200,80), while a measured 0 in
                    // either dimension only logs an error, and the drawable is still added with
                    // empty bounds.
                    if (badgeBounds.width() == 0 && badgeBounds.height() == 0) {
                        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
                            VLogUtils.e(TAG, "setTorviRiaDebugUtils ERROR !!! , badgeBounds : " + badgeBounds.toString() + " , view : " + view);
                        } else {
                            badgeBounds.set(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                        }
                    }
                    torviRiaBgDrawable.setBounds(badgeBounds);
                    // The overlay draws above the view's content without touching its background
                    // or layout.
                    view.getOverlay().add(torviRiaBgDrawable);
                }
            }
        }, 33);
    }
}
