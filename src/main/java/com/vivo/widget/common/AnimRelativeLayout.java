/*
 * RelativeLayout that animates itself while touched and can draw a rounded stroke over its
 * children. dispatchTouchEvent passes each event to handleTouch before normal dispatch, so the
 * layout reacts even when a child consumes the touch. ACTION_DOWN builds and starts a press
 * AnimatorSet, and ACTION_UP, CANCEL or OUTSIDE builds a release set running from the cur* values
 * back to rest. The animType bit mask picks which of scale, background tint, alpha and stroke
 * width take part, and dispatchDraw paints the stroke after the children using curStrokeWidth.
 */
package com.vivo.widget.common;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.FtBuild;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.vivo.framework.themeicon.ThemeIconManager;

public class AnimRelativeLayout extends RelativeLayout {
    /**
     * Start of the press tint and target of the release; white under MULTIPLY leaves the
     * background unchanged.
     */
    private static final int colorWhite = Color.parseColor("#ffffff");
    private float pressScaleX = 0.95f;
    private float pressScaleY = 0.95f;
    private float pressAlpha = 0.2f;
    private boolean strokeEnabled = false;
    private boolean strokeAnimEnabled = false;
    private int strokeColor = 0xFF579CF8;
    /**
     * Widths in pixels: strokeWidth is the resting stroke and strokeEndWidth the press target;
     * dimension attributes replace both when set.
     */
    private int strokeWidth = 9;
    private int strokeEndWidth = 3;
    /**
     * Serves as both the x and y radius of the stroke's round rect; initThemeCorners may replace
     * it with cornerFillet.
     */
    private int cornerRadius = 0;

    private boolean filletEnabled = false;
    private int cornerFillet = 0;
    private ThemeIconManager themeIconManager;

    private Interpolator interpolatorUp;
    private int durationUp;
    private Interpolator interpolatorDown;
    private int durationDown;

    private long savedPlayTime;//动画播放中断时的时间点
    private AnimatorSet pressAnimSet;
    private AnimatorSet releaseAnimSet;
    private boolean animEnabled;
    private int shadowColorEnd;
    /**
     * Values last written by the press listeners, and for curColor also by the release listener;
     * the release set starts from them.
     */
    private float curAlpha;
    private float curScaleX;
    private float curScaleY;
    private int curColor;
    private Paint strokePaint;
    /**
     * Width the stroke is drawn with; it starts at strokeWidth and follows the stroke animators.
     */
    private float curStrokeWidth;
    /**
     * Bit mask of the press animations:
     * 1 scale, 2 background color, 4 alpha, 8 stroke width.
     */
    private int animType = 0;

    public AnimRelativeLayout(Context context) {
        this(context, null);
    }

    public AnimRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Passes CommonRes.Style.AnimLayout as the default style, so every constructor reads the same
     * attributes through the four-argument one.
     */
    public AnimRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, CommonRes.Style.AnimLayout);
    }

    public AnimRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Attributes fall back to the field initializers above, except the 250 ms durations, the
        // interpolators, animEnabled (false) and shadowColorEnd, which have their own defaults
        // here.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, CommonRes.Styleable.AnimLayout, defStyleAttr, defStyleRes);
        durationDown = typedArray.getInteger(CommonRes.Styleable.AnimLayout_durationDown, 250);
        durationUp = typedArray.getInteger(CommonRes.Styleable.AnimLayout_durationUp, 250);
        int interseterDownId = typedArray.getResourceId(CommonRes.Styleable.AnimLayout_interpolatorDown, CommonRes.Interpolators.minelin_anim_layout_touch_down_interpolator);
        interpolatorDown = AnimationUtils.loadInterpolator(context, interseterDownId);

        int interseterUpId = typedArray.getResourceId(CommonRes.Styleable.AnimLayout_interpolatorUp, CommonRes.Interpolators.minelin_anim_layout_touch_up_interpolator);
        interpolatorUp = AnimationUtils.loadInterpolator(context, interseterUpId);

        pressScaleX = typedArray.getFloat(CommonRes.Styleable.AnimLayout_scaleX, pressScaleX);
        pressScaleY = typedArray.getFloat(CommonRes.Styleable.AnimLayout_scaleY, pressScaleY);
        animEnabled = typedArray.getBoolean(CommonRes.Styleable.AnimLayout_enableAnim, false);

        pressAlpha = typedArray.getFloat(CommonRes.Styleable.AnimLayout_alpahEnd, pressAlpha);
        shadowColorEnd = typedArray.getColor(CommonRes.Styleable.AnimLayout_shadowColorEnd, Color.parseColor("#b2b2b2"));
        animType = typedArray.getInt(CommonRes.Styleable.AnimLayout_animType, animType);
        strokeWidth = typedArray.getDimensionPixelSize(CommonRes.Styleable.AnimLayout_strokeWidth, strokeWidth);
        strokeEndWidth = typedArray.getDimensionPixelSize(CommonRes.Styleable.AnimLayout_strokeEndWidth, strokeEndWidth);
        strokeEnabled = typedArray.getBoolean(CommonRes.Styleable.AnimLayout_strokeEnable, strokeEnabled);
        strokeAnimEnabled = typedArray.getBoolean(CommonRes.Styleable.AnimLayout_strokeAnimEnable, strokeAnimEnabled);

        // Set after the strokeWidth attribute is read, so the resting stroke uses the attribute
        // width.
        curStrokeWidth = strokeWidth;
        cornerRadius = typedArray.getDimensionPixelSize(CommonRes.Styleable.AnimLayout_cornerRadius, cornerRadius);
        filletEnabled = typedArray.getBoolean(CommonRes.Styleable.AnimLayout_filletEnable, filletEnabled);
        cornerFillet = typedArray.getDimensionPixelSize(CommonRes.Styleable.AnimLayout_cornerFillet, cornerFillet);
        strokeColor = typedArray.getColor(CommonRes.Styleable.AnimLayout_strokeColor, strokeColor);
        typedArray.recycle();
        // Runs after filletEnabled, cornerFillet and cornerRadius are read, because it compares
        // and overwrites them.
        initThemeCorners();
    }


    public void setAnimEnable(boolean enable) {
        this.animEnabled = enable;
    }

    /**
     * The value is the animType bit mask; 0 blocks every press animation even when animEnabled is
     * true.
     */
    public void setAnimType(int type) {
        this.animType = type;
    }

    private void drawStroke(Canvas canvas) {
        if (strokeEnabled) {
            if (strokePaint == null) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            }
            strokePaint.setStyle(Paint.Style.STROKE);
            // A disabled layout draws the stroke at 30% of its color's alpha.
            strokePaint.setColor(isEnabled() ? strokeColor : withAlpha(strokeColor, 0.3f));
            strokePaint.setStrokeWidth(curStrokeWidth);
            // Inset by half the resting strokeWidth (integer division, 9 / 2 = 4) so the stroke
            // stays inside the bounds; the rectangle does not move while curStrokeWidth animates.
            float left = strokeWidth / 2;
            float right = getWidth() - strokeWidth / 2;
            float top = strokeWidth / 2;
            float bottom = getHeight() - strokeWidth / 2;
            canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, strokePaint);
        }
    }

    /**
     * Scales only the alpha byte and keeps RGB: alpha 0xFF times 0.3 gives 76 (0x4C), so
     * 0xFFrrggbb becomes 0x4Crrggbb.
     */
    private int withAlpha(int color, float alpha) {
        int opColor = (int) (Color.alpha(color) * alpha);
        return opColor << 24 | (color & ~0xff000000);
    }

    public void setStrokeEnable(boolean enable) {
        this.strokeEnabled = enable;
    }

    public void setStrokeAnimEnable(boolean enable) {
        this.strokeAnimEnabled = enable;
    }


    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    private void handleTouch(MotionEvent event) {
        // 0x0F tests bits 1, 2, 4 and 8, so any single animation type starts the animation.
        if (isEnabled() && animEnabled && (animType & 0x0F) != 0) {
            // Other actions, such as ACTION_MOVE, leave any running set alone.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startPressAnimation();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    startReleaseAnimation();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after super so the stroke lies on top of the children.
        super.dispatchDraw(canvas);
        drawStroke(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // handleTouch never consumes an event; the result comes only from super.
        handleTouch(event);
        return super.dispatchTouchEvent(event);
    }


    private void cancelAnimations() {
        // Only running sets are cancelled; the callers then replace them with new ones.
        if (pressAnimSet != null && pressAnimSet.isRunning()) {
            pressAnimSet.cancel();
        }
        if (releaseAnimSet != null && releaseAnimSet.isRunning()) {
            releaseAnimSet.cancel();
        }

    }

    private void startPressAnimation() {
        // Stops a release still in progress so two sets do not drive the same properties.
        cancelAnimations();
        pressAnimSet = createPressAnimator();
        if (pressAnimSet != null) {
            pressAnimSet.start();
        }
    }

    private void startReleaseAnimation() {
        if (pressAnimSet != null) {
            // AnimatorSet.getCurrentPlayTime exists only from API 26; on older releases
            // savedPlayTime stays 0 and the release uses durationUp. The play time is read before
            // cancelAnimations, while the press set is as it stood at release.
            if (Build.VERSION.SDK_INT >= 26) {
                savedPlayTime = pressAnimSet.getCurrentPlayTime();
            } else {
                savedPlayTime = 0;
            }
        } else {
            savedPlayTime = 0;
        }
        cancelAnimations();
        releaseAnimSet = createReleaseAnimator();
        if (releaseAnimSet != null) {
            releaseAnimSet.start();
        }
    }

    protected AnimatorSet createPressAnimator() {
        // Every animator is built, but only those selected by animType are added; each
        // playTogether call adds to the same set. Unselected animators keep their listeners but
        // never run.
        AnimatorSet pressAnimSet = new AnimatorSet();
        ValueAnimator colorAnimator = ValueAnimator.ofArgb(colorWhite, shadowColorEnd);
        ValueAnimator strokeAnimator = ValueAnimator.ofFloat(strokeWidth, strokeEndWidth);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, pressScaleX);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, pressScaleY);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this, "alpha", 1.0f, pressAlpha);

        if ((animType & 1) != 0) {
            pressAnimSet.playTogether(scaleXAnim);
            pressAnimSet.playTogether(scaleYAnim);
        }
        if ((animType & 4) != 0) {
            pressAnimSet.playTogether(alphaAnim);
        }
        if ((animType & 2) != 0) {
            pressAnimSet.playTogether(colorAnimator);
        }
        // Stroke width animates only with bit 8 and both stroke flags set; with animType 8 alone
        // and the stroke off, the set is empty.
        if ((animType & 8) != 0 && (strokeEnabled && strokeAnimEnabled)) {
            pressAnimSet.playTogether(strokeAnimator);
        }
        pressAnimSet.setDuration(durationDown);
        pressAnimSet.setInterpolator(interpolatorDown);

        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                curColor = (int) animation.getAnimatedValue();
                applyBackgroundTint(curColor);
            }
        });
        // invalidate makes dispatchDraw repaint the stroke at the new width.
        strokeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                curStrokeWidth = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        // Scale and alpha listeners only record values; the ObjectAnimators set the view
        // properties themselves.
        scaleXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                curScaleX = (float) animation.getAnimatedValue();
            }
        });
        scaleYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                curScaleY = (float) animation.getAnimatedValue();
            }
        });

        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                curAlpha = (float) animation.getAnimatedValue();
            }
        });
        return pressAnimSet;
    }

    /**
     * Reverses the press set, starting each property from its recorded cur* value so a release in
     * the middle of a press continues from where the press stopped.
     */
    protected AnimatorSet createReleaseAnimator() {
        AnimatorSet releaseAnimSet = new AnimatorSet();
        ValueAnimator colorAnimator = ValueAnimator.ofArgb(curColor, colorWhite);
        ValueAnimator strokeAnimator = ValueAnimator.ofFloat(curStrokeWidth, strokeWidth);

        // These have no listeners, so curScaleX, curScaleY and curAlpha keep the values last
        // written by a press set.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this, "scaleX", curScaleX, 1.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this, "scaleY", curScaleY, 1.0f);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this, "alpha", curAlpha, 1.0f);
        if ((animType & 1) != 0) {
            releaseAnimSet.playTogether(scaleXAnim);
            releaseAnimSet.playTogether(scaleYAnim);
        }
        if ((animType & 4) != 0) {
            releaseAnimSet.playTogether(alphaAnim);
        }
        if ((animType & 2) != 0) {
            releaseAnimSet.playTogether(colorAnimator);
        }
        if ((animType & 8) != 0 && (strokeEnabled && strokeAnimEnabled)) {
            releaseAnimSet.playTogether(strokeAnimator);
        }
        // Example: released 120 ms into a 250 ms press, the release also lasts 120 ms; a
        // savedPlayTime of 0 falls back to durationUp.
        if (savedPlayTime > 0) {
            releaseAnimSet.setDuration(savedPlayTime);
        } else {
            releaseAnimSet.setDuration(durationUp);
        }
        releaseAnimSet.setInterpolator(interpolatorUp);

        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                curColor = (int) animation.getAnimatedValue();
                applyBackgroundTint(curColor);
            }
        });
        strokeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                curStrokeWidth = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        return releaseAnimSet;
    }


    /**
     * Tints through the view's background tint list rather than by changing the drawable directly.
     */
    public void applyBackgroundTint(int color) {
        setBackgroundTintList(ColorStateList.valueOf(color));
        setBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Catches Throwable, so a missing FtBuild class, which raises an Error and not an Exception,
     * yields 0 instead of crashing.
     */
    private float getRomVersion() {
        float version = 0;
        try {
            version = FtBuild.getRomVersion();
        } catch (Throwable e) {
        }
        return version;
    }

    private void initThemeCorners() {
        // 判断手机是否是vivo或iQOO，不是则直接返回，OS13以下直接返回
        if (!VivoBrandUtils.isVivoDevice() || getRomVersion() < 13) {
            // A ROM version that could not be read comes back as 0 and so also returns here.
            return;
        }

        themeIconManager = ThemeIconManager.getInstance();
        if (!filletEnabled || themeIconManager == null) {
            return;
        }
        int level = themeIconManager.getSystemFilletLevel();
        int systemFillet = themeIconManager.getSystemFillet();
        // Needs a level above 1 and a non-negative system fillet; cornerFillet then replaces
        // cornerRadius when it exceeds the system value. Example: level 2, systemFillet 16 and
        // cornerFillet 24 give cornerRadius 24.
        if (level > 1 && systemFillet > -1) {
            if (systemFillet < cornerFillet) {
                cornerRadius = cornerFillet;
            }
        }
    }

}
