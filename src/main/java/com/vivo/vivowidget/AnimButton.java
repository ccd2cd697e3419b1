/*
 * Button that shrinks and darkens its background while pressed, then springs back on release. The
 * attribute constructors read scale, tint, interpolator and duration attributes into static fields
 * and look up the ROM version by reflection. onLayout picks the end scale from the button's width
 * and rebuilds the press AnimatorSet. onTouchEvent starts that set on ACTION_DOWN, and on
 * ACTION_UP or ACTION_CANCEL builds a fresh release set that starts from the color and scales the
 * press listeners last recorded.
 */
package com.vivo.vivowidget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;

import java.lang.reflect.Method;

import com.vivo.vivoblurview.BlurViewRes;

public class AnimButton extends Button {
    /**
     * Resting scale: press animations start here and release animations return here.
     */
    private static float BEGIN_SCALE = 1f;
    /**
     * Written by every inflation and set by onLayout to 0.85 for a narrow instance or to the
     * attribute value otherwise; shared across all AnimButtons.
     */
    private static float end_x_scale;
    private static float end_y_scale;
    /**
     * Attribute scales are kept so onLayout can restore end_x_scale and end_y_scale after a narrow
     * layout has replaced them with 0.85.
     */
    private static float attr_x_scale;
    private static float attr_y_scale;
    /**
     * Start of the press tint and target of the release; white under MULTIPLY leaves the
     * background's colors unchanged.
     */
    private static int begin_tint_color = 0xffffffff;
    private static int end_tint_color;
    private static Interpolator upPathInterpolator;
    private static Interpolator downPathInterpolator;
    /**
     * Durations in milliseconds; the attribute defaults are 250 for release and 300 for press.
     */
    private static int up_duration;
    private static int down_duration;
    private int color;                         //tint颜色
    /**
     * Last scales written by the press listeners; do_up_anim starts from these and from color, so
     * a release in the middle of a press continues from where it stopped.
     */
    private float x_scale;
    private float y_scale;
    private AnimatorSet upAnimatorSet;
    private AnimatorSet downAnimatorSet;
    /**
     * True when the reflected ROM version is 12 or more, or when it could not be read; otherwise
     * the animation needs setAllowAnim(true).
     */
    private boolean isOS11style;
    /**
     * Fraction of display width below which onLayout uses the deeper 0.85 press scale.
     */
    private float ratio = 0.67f;
    private boolean allowAnim = false;
    private int displayWidth;
    private int displayHeight;

    /**
     * Skips initAnimStyle, so isOS11style stays false and displayWidth stays 0. The animation then
     * runs only after setAllowAnim(true), and onLayout always picks the static attribute scales
     * left by the last inflation.
     */
    public AnimButton(Context context) {
        super(context);
    }

    public AnimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimStyle(context, attrs);
    }

    public AnimButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimStyle(context, attrs);
    }

    public AnimButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAnimStyle(context, attrs);
    }

    private void initAnimStyle(Context context, AttributeSet attrs) {
        // Any attribute not set in XML falls back to the BlurViewRes AnimButton style; the end and
        // attribute scales both default to 0.95.
        TypedArray attributes = context.obtainStyledAttributes(attrs, BlurViewRes.Styleable.AnimButton, 0, BlurViewRes.Style.AnimButton);
        attr_x_scale = end_x_scale = attributes.getFloat(BlurViewRes.Styleable.AnimButton_X_SCALE, 0.95f);
        attr_y_scale = end_y_scale = attributes.getFloat(BlurViewRes.Styleable.AnimButton_Y_SCALE, 0.95f);
        upPathInterpolator = AnimationUtils.loadInterpolator(context, attributes.getResourceId(BlurViewRes.Styleable.AnimButton_UP_INTERPOLATOR, BlurViewRes.Interpolators.minelin_button_touch_up_interpolator));
        downPathInterpolator = AnimationUtils.loadInterpolator(context, attributes.getResourceId(BlurViewRes.Styleable.AnimButton_DOWN_INTERPOLATOR, BlurViewRes.Interpolators.minelin_button_touch_down_interpolator));
        up_duration = attributes.getInteger(BlurViewRes.Styleable.AnimButton_UP_DURATION, 250);
        down_duration = attributes.getInteger(BlurViewRes.Styleable.AnimButton_DOWN_DURATION, 300);
        end_tint_color = attributes.getColor(BlurViewRes.Styleable.AnimButton_END_TINT_COLOR, 0xFFCACACA);   //默认颜色是轻微的“浅灰（0xFFCACACA）”
        attributes.recycle();

        float romVersion;
        try {
            // Looked up by reflection, so the code runs on builds without FtBuild; any failure,
            // such as a missing class or method, counts as version 12.
            Class clazz = Class.forName("android.os.FtBuild");
            Method method = clazz.getMethod("getRomVersion");
            romVersion = (Float) method.invoke(null);
        } catch (Exception e) {
            romVersion = 12.0f;
        }
        isOS11style = romVersion >= 12.0f ? true : false;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;    //获得启动时的显示屏宽高无关乎此时屏幕的方向
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: a displayWidth of 1080 gives a threshold of 723.6 px, so a 600 px button
        // presses to 0.85 and a 900 px button to the attribute scale.
        if (getWidth() < displayWidth * ratio) {     //宽度小于屏幕宽度的一定比例时为小按钮，缩放幅度加大
            end_y_scale = 0.85f;
        } else {
            end_y_scale = attr_y_scale;
        }
        if (getWidth() < displayWidth * ratio) {
            end_x_scale = 0.85f;
        } else {
            end_x_scale = attr_x_scale;
        }
        // Rebuilt on every layout so the press set uses the end scales just chosen; before the
        // first layout downAnimatorSet is null and a press does nothing.
        initDownAnimatorSet();
    }

    /**
     * Enables the press animation also when the ROM version is below 12.
     */
    public void setAllowAnim(boolean isAllowed) {
        allowAnim = isAllowed;
    }

    private void initDownAnimatorSet() {
        // The listeners record color and scales while the set runs, for do_up_anim to read.
        ObjectAnimator colorAnimator = ObjectAnimator.ofArgb(this, "color", begin_tint_color, end_tint_color);
        ObjectAnimator xScaleAnimator = ObjectAnimator.ofFloat(this, "scaleX", BEGIN_SCALE, end_x_scale);
        ObjectAnimator yScaleAnimator = ObjectAnimator.ofFloat(this, "scaleY", BEGIN_SCALE, end_y_scale);
        downAnimatorSet = new AnimatorSet();
        downAnimatorSet.setDuration(down_duration);
        downAnimatorSet.setInterpolator(downPathInterpolator);
        downAnimatorSet.playTogether(colorAnimator, xScaleAnimator, yScaleAnimator);

        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                color = (int) animation.getAnimatedValue();
                updateBackgroundTint(color);
            }
        });

        xScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                x_scale = (float) animation.getAnimatedValue();
            }
        });

        yScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                y_scale = (float) animation.getAnimatedValue();
            }
        });
    }

    /**
     * Cancels the press set, then animates from the recorded color and scales back to white and
     * scale 1.
     */
    public void do_up_anim() {
        if (downAnimatorSet != null) {
            downAnimatorSet.cancel();
        }
        //color animator
        ObjectAnimator colorAnimator = ObjectAnimator.ofArgb(this, "color", color, begin_tint_color);
        ObjectAnimator xScaleAnimator = ObjectAnimator.ofFloat(this, "scaleX", x_scale, BEGIN_SCALE);
        ObjectAnimator yScaleAnimator = ObjectAnimator.ofFloat(this, "scaleY", y_scale, BEGIN_SCALE);
        upAnimatorSet = new AnimatorSet();
        // Duration is up_duration * x_scale / end_x_scale: with 250, 0.95 and 0.95 for a full
        // press this gives 250 ms.
        upAnimatorSet.setDuration((int) (up_duration * x_scale / end_x_scale));
        upAnimatorSet.setInterpolator(upPathInterpolator);
        upAnimatorSet.playTogether(colorAnimator, xScaleAnimator, yScaleAnimator);

        // Only color needs a listener here, because the scale ObjectAnimators set scaleX and
        // scaleY on the view themselves.
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                color = (int) animation.getAnimatedValue();
                updateBackgroundTint(color);
            }
        });
        upAnimatorSet.start();
    }

    /**
     * Cancelling before starting makes a repeated ACTION_DOWN restart the press from the
     * beginning.
     */
    public void do_down_anim() {
        AnimatorSet mDownAnimatorSet = downAnimatorSet;
        if (mDownAnimatorSet != null) {
            mDownAnimatorSet.cancel();
            mDownAnimatorSet.start();
        }
    }

    /**
     * Multiplies the color into the current background drawable, then sets that same drawable back
     * as the background.
     */
    public void updateBackgroundTint(int color) {
        Drawable d = getBackground();
        d.setTint(color);
        d.setTintMode(PorterDuff.Mode.MULTIPLY);
        setBackground(d);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The animations are side effects only, and every event still goes to Button's handling,
        // so clicks fire. ACTION_CANCEL releases like ACTION_UP, so a cancelled gesture does not
        // leave the button shrunk.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isEnabled() && (isOS11style || (allowAnim))) {
                    do_down_anim();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isEnabled() && (isOS11style || (allowAnim))) {
                    do_up_anim();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
