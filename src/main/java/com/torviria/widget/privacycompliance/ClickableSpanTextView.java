/*
 * A TextView whose clickable spans are drawn in a theme color and fade while touched. onTouchEvent
 * finds the ClickableSpan under ACTION_DOWN and keeps it in touchedSpans. Down, up and cancel then
 * drive animatePressed or animateReleased, which set ForegroundColorSpans over that range with
 * alpha animated between 1 and 0.3. currentColor is the shared span color: initView sets it from
 * the theme, updateSystemColor refreshes it on configuration and visibility changes, and
 * setSpanColor applies it to every clickable span. Subclasses override initColors and
 * updateSystemColor to choose their own colors.
 */
package com.torviria.widget.privacycompliance;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VThemeIconUtils;

public class ClickableSpanTextView extends TextView {
    final Interpolator pressInterpolator = new PathInterpolator(0.25f, 0.45f, 0.3f, 1.0f);
    final Interpolator releaseInterpolator = new PathInterpolator(0.25f, 0.45f, 0.3f, 1.0f);
    /**
     * Holds the spans found at the last ACTION_DOWN, so that the later up or cancel animates the
     * same span.
     */
    private ClickableSpan[] touchedSpans;
    private ForegroundColorSpan colorSpan;
    protected int currentColor;
    protected int defaultColor;
    private ValueAnimator pressAnimator;
    private ValueAnimator releaseAnimator;
    private boolean pressed;
    protected Context context;
    protected boolean followSystemColor = VThemeIconUtils.getFollowSystemColor();
    protected int stateColor;

    public ClickableSpanTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickableSpanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * Keeps the RGB bits (mask 0xFFFFFF) and scales the color's own alpha by the factor. For
     * example, 0xFF336699 at 0.3 gives (int)(255*0.3)=76=0x4C, which yields 0x4C336699.
     */
    private int applyAlpha(int color, float alpha) {
        final int alpha2 = Color.alpha(color);
        int colorAndAlpha = color & 16777215;
        colorAndAlpha |= ((int) (alpha2 * alpha)) << 24;
        return colorAndAlpha;
    }

    private void initView() {
        // LinkMovementMethod delivers clicks to ClickableSpans. The transparent highlight hides
        // the default selection background, so only the alpha fade shows a press.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
        // defaultColor is what the setViewDefaultColor callback later falls back to. initColors
        // runs here during construction, before the first span recolor.
        currentColor = defaultColor = VThemeIconUtils.getThemeMainColor(getContext());
        initColors();
        setSpanColor(currentColor);
    }

    /**
     * Fades the span range to alpha 0.3 over 200 ms. The animator is created once and reused, but
     * its listener is replaced on each call because it captures this press's text, start and end.
     */
    public void animatePressed(Spannable text, int start, int end) {
        float diff = 1;
        if (pressAnimator == null) {
            pressAnimator = new ValueAnimator();
            pressAnimator.setDuration(200);
            pressAnimator.setInterpolator(pressInterpolator);
            pressAnimator.removeAllUpdateListeners();
            pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame sets a fresh ForegroundColorSpan over the range, using
                    // currentColor scaled by the animated alpha factor.
                    colorSpan = new ForegroundColorSpan(
                            applyAlpha(currentColor, (float) animation.getAnimatedValue("alpha")));
                    text.setSpan(colorSpan, start, end,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            });

        } else {
            pressAnimator.removeAllUpdateListeners();
            pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    colorSpan = new ForegroundColorSpan(
                            applyAlpha(currentColor, (float) animation.getAnimatedValue("alpha")));
                    text.setSpan(colorSpan, start, end,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            });
        }

        // Starting from the running release's alpha avoids a jump. For example, a release caught
        // at 0.6 makes this press go from 0.6 to 0.3 instead of from 1 to 0.3.
        if (releaseAnimator != null && releaseAnimator.isRunning()) {
            diff = (float) releaseAnimator.getAnimatedValue("alpha");
            releaseAnimator.cancel();
        }

        PropertyValuesHolder pvhAlphaIn = PropertyValuesHolder.ofFloat("alpha", diff, 0.3f);
        pressAnimator.setValues(pvhAlphaIn);
        pressAnimator.start();
    }

    /**
     * Mirrors animatePressed: it fades the range back to full alpha over 250 ms, with the listener
     * swapped in the same way for the current range.
     */
    public void animateReleased(Spannable text, int start, int end) {
        if (releaseAnimator == null) {
            releaseAnimator = new ValueAnimator();
            releaseAnimator.setDuration(250);
            releaseAnimator.setInterpolator(releaseInterpolator);
            releaseAnimator.removeAllUpdateListeners();
            releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    colorSpan = new ForegroundColorSpan(
                            applyAlpha(currentColor, (float) animation.getAnimatedValue("alpha")));
                    text.setSpan(colorSpan, start, end,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            });
        } else {
            releaseAnimator.removeAllUpdateListeners();
            releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    colorSpan = new ForegroundColorSpan(
                            applyAlpha(currentColor, (float) animation.getAnimatedValue("alpha")));
                    text.setSpan(colorSpan, start, end,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            });
        }
        float diff = 0.3f;
        // When a press fade is still running, the release starts from its current alpha rather
        // than 0.3.
        if (pressAnimator != null && pressAnimator.isRunning()) {
            diff = (float) pressAnimator.getAnimatedValue("alpha");
            pressAnimator.cancel();
        }
        PropertyValuesHolder pvhAlphaOut = PropertyValuesHolder.ofFloat("alpha", diff, 1f);
        releaseAnimator.setValues(pvhAlphaOut);
        releaseAnimator.start();
    }

    protected void initColors() {
    }

    /**
     * Returns currentColor as updateSystemColor leaves it.
     */
    protected int getsystemcolor() {
        updateSystemColor();
        return currentColor;
    }

    public void updateSystemColor() {
        // VThemeIconUtils picks which callback runs. In day mode, index 3 is used when
        // isBlackSystemColor holds and index 2 otherwise. Night mode uses index 0 or 2 by the same
        // test. Older ROMs use the system primary color, and the default case restores
        // defaultColor.
        VThemeIconUtils.setSystemColorOS4(getContext(), followSystemColor, new VThemeIconUtils.ISystemColorRom14() {
            @Override
            public void setSystemColorByDayModeRom14(int[] systemColor) {
                currentColor = VThemeIconUtils.isBlackSystemColor(systemColor) ? systemColor[3] : systemColor[2];
            }

            @Override
            public void setSystemColorNightModeRom14(int[] systemColor) {
                currentColor = VThemeIconUtils.isBlackSystemColor(systemColor) ? systemColor[0] : systemColor[2];
            }

            @Override
            public void setSystemColorRom13AndLess(float version) {
                currentColor = VThemeIconUtils.getSystemPrimaryColor();
            }

            @Override
            public void setViewDefaultColor() {
                currentColor = defaultColor;
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-resolves the theme color and recolors all clickable spans.
        setSpanColor(getsystemcolor());

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so LinkMovementMethod still handles the click. Its result is returned
        // as is for non-spannable text and for other actions.
        boolean result = super.onTouchEvent(event);
        int action = event.getAction();
        if (!(getText() instanceof Spannable)) {
            return result;
        }
        Spannable spannable = (Spannable) getText();
        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to layout coordinates. For example, x=120 with 16px total
            // left padding and no scroll gives 104.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();
            x += getScrollX();
            y += getScrollY();
            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // getOffsetForHorizontal clamps to the line end. If a point one text-size further left
            // maps to the same end offset, the touch lies beyond the last character.
            float horizon = layout.getOffsetForHorizontal(line, x - getTextSize());

            // Touch lies past the end of the text
            if (off >= getText().length() && off == horizon) {
                return result;
            }
            // Spans touching that single offset are collected. Only the first one is animated.
            touchedSpans = spannable.getSpans(off, off, ClickableSpan.class);
            VLogUtils.d("ClickableSpanTextView", "OffsetForHorizontal off=" + off);
        }
        // Move and other actions return here, so the fade reacts only to down, up and cancel.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_CANCEL) {
            return result;
        }
        if (touchedSpans != null && touchedSpans.length > 0) {
            ClickableSpan span = touchedSpans[0];
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            // A span removed from the text reports -1 for its bounds and is skipped.
            if (start < 0 || end < 0 || end < start) {
                return result;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                colorSpan = new ForegroundColorSpan(applyAlpha(currentColor, 0.3f));
                animatePressed(spannable, start, end);
                pressed = true;
            } else if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                colorSpan = new ForegroundColorSpan(currentColor);
                animateReleased(spannable, start, end);
                pressed = false;
            }
        }
        // The event is consumed whenever the last down found a span, even if super returned false.
        return !(touchedSpans == null || touchedSpans.length == 0);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Every visibility change re-resolves the color and recolors the spans.
        setSpanColor(getsystemcolor());
    }

    /**
     * Only stored. It takes effect the next time updateSystemColor falls back to the default.
     */
    public void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    /**
     * For each ClickableSpan, adds a ForegroundColorSpan in the new color and a RelativeSizeSpan
     * of 1.0, which leaves the size unchanged, across the span's range.
     */
    public void setSpanColor(int color) {
        currentColor = color;
        colorSpan = new ForegroundColorSpan(currentColor);
        // Precondition: the text must be a SpannableString, or this cast throws
        // ClassCastException. Empty text skips the loop.
        SpannableString spannableString = (SpannableString) getText();
        if (!TextUtils.isEmpty(spannableString)) {
            ClickableSpan[] clickableSpans = spannableString.getSpans(0, spannableString.length(), ClickableSpan.class);
            for (ClickableSpan clickableSpan : clickableSpans) {
                spannableString.setSpan(new ForegroundColorSpan(currentColor),
                        spannableString.getSpanStart(clickableSpan), spannableString.getSpanEnd(clickableSpan),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(1.0f),
                        spannableString.getSpanStart(clickableSpan), spannableString.getSpanEnd(clickableSpan),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }
}
