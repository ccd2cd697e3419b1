/*
 * Adds a press effect on top of a shared button helper. While a click animation runs,
 * clickAnimAlphaUpdate reads an alpha from the animator, blends the saved text and stroke colors
 * toward mMultiplyColor, and onDrawHelper paints a rounded mask in that color and fades the icon.
 * The saved colors sit in currentTextColor and currentStrokeColor and must be taken again by
 * clickAnimValueInit after a color change, which the three color setters and the Fos15 and default
 * color paths do. initButtonAttr reads the VButton style once and sets mIsVos6; when the flag is
 * false it builds the background and turns the animation off.
 */
package com.torviria.widget.button;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VPixelUtils;
import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.torviria.resmap.ResMapManager;

public class ButtonHelper extends a_2 {
    public static final int STYLE_ID_VBUTTON = R.style.VButton;
    public static final int STYLE_ID_VBUTTON_S = R.style.VButton_S;
    public static final int STYLE_ID_VBUTTON_L = R.style.VButton_L;
    public static final int STYLE_ID_VBUTTON_M = R.style.VButton_M;
    public static final int STYLE_ID_VBUTTON_XL = R.style.VButton_XL;
    public static final int STYLE_ID_AnimLayout_Small = R.style.AnimLayout_Small;
    public static final int STYLE_ID_AnimLayout_Scale_Small = R.style.AnimLayout_Scale_Small;
    public static final int STYLE_ID_AnimLayout_Alpha = R.style.AnimLayout_Alpha;
    public static final int STYLE_ID_AnimLayout_Shadow = R.style.AnimLayout_Shadow;
    public static final int STYLE_ID_AnimLayout_Scale_Shadow = R.style.AnimLayout_Scale_Shadow;
    public static final int STYLE_ID_AnimLayout_Scale_Stroke = R.style.AnimLayout_Scale_Stroke;
    public static final int STYLE_ID_AnimLayout_Alpha_Stroke = R.style.AnimLayout_Alpha_Stroke;

    /**
     * overlay样式原色透明度百分比
     */
    private static final int OVERLAY_MAIN_PRIMARY_COLOR_ALPHA_VALUE = 15;

    /**
     * Log tag used only by the draw type 2 color trace in onDrawHelper.
     */
    private static final String TAG = "vbutton_ex_5.0.2.2";

    /**
     * Set once in initButtonAttr and never changed afterwards; it gates the ripple background, the
     * icon click mask and setTextFont.
     */
    private boolean mIsVos6;

    private static final int[] ENABLED_PRESSED_STATE_SET = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};

    /**
     * Current mask strength read from the animator's "alpha" value; 0 means no mask, and
     * clickAnimValueInit puts it back to 0.
     */
    private float clickMaskAlpha;

    private float mButtonAnimColorAlpha = 1.0f;
    private float mCurrentClickAlpha = 0f;

    private int currentFillColor;
    /**
     * Colors saved before a press, so each animation frame blends from the original color rather
     * than from the previous frame's already blended result.
     */
    private int currentStrokeColor;
    private int currentTextColor;

    /**
     * Color that both the press mask and the text and stroke blend move toward; refreshClickColor
     * picks it from mClickNightMode.
     */
    private int mMultiplyColor;

    /**
     * Draws only for draw type 3. It fills the whole width by height rectangle, with the inherited
     * per-corner radii, in mMultiplyColor at clickMaskAlpha opacity. For example, clickMaskAlpha
     * 0.2 is passed as 20 on the same 0 to 100 scale the other changeOpacity callers use.
     */
    private void setClickAlphaMask(Canvas canvas, int width, int height) {
        if (mDrawType == 3) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(0);
            int color = changeOpacity(mMultiplyColor, (int)(clickMaskAlpha * 100));
            mPaint.setColor(color);
            mPath.reset();

            // Radii go as x,y pairs in the order top-left, top-right, bottom-right, bottom-left,
            // as Path.addRoundRect expects.
            mPath.addRoundRect(new RectF(0, 0, width, height),
                    new float[]{mLeftTopRadius, mLeftTopRadius,
                            mRightTopRadius, mRightTopRadius,
                            mRightBottomRadius, mRightBottomRadius,
                            mLeftBottomRadius, mLeftBottomRadius,}, Path.Direction.CW);
            canvas.drawPath(mPath, mPaint);
        }
    }

    private void setMyDynamicColorFos14(int color) {
        if (mDrawType == 3) {
            mFillColor = color;
            // For draw type 3, white text is replaced by the dynamic primary color at index 100 so
            // it stays readable on the new fill.
            if (mTextColor == Color.parseColor("#ffffff")) {
                mTextColor = VThemeIconUtils.getMyDynamicColorByType(mContext, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_100);
            }
            // A translucent default fill marks the overlay style: the text takes the dynamic color
            // and the fill becomes that color at 15 percent.
            if (Color.alpha(mDefaultFillColor) != 255) {
                mTextColor = color;
                mFillColor = changeOpacity(color, OVERLAY_MAIN_PRIMARY_COLOR_ALPHA_VALUE);
            }
        } else if (mDrawType == 2 || mDrawType == 1) {
            mTextColor = color;
        }
        if (mView != null) {
            if (mDrawType == 2 || mDrawType == 1) {
                // Only an existing RippleDrawable background gets the new ripple color; any other
                // background is set back unchanged.
                Drawable d = mView.getBackground();
                if (d instanceof RippleDrawable) {
                    ((RippleDrawable) d).setColor(ColorStateList.valueOf(getDisableColor(color, 0.1f)));
                }
                mView.setBackground(d);
            }
        }
    }

    /**
     * Applies a dynamic fill and text pair according to mDrawType, updates the ripple, then saves
     * the colors again so the next press blends from them.
     */
    private void setMyDynamicColorFos15(int fillColor, int textColor) {
        if (mDrawType == 3) {
            mFillColor = fillColor;
            mTextColor = textColor;
            //overlay框的处理：背景蒙层按原底色透明度计算，文本颜色使用填充色
            if (Color.alpha(mDefaultFillColor) != 255) {
                mTextColor = fillColor;
                // Dividing by 2.55 turns the default fill's 0 to 255 alpha into a 0 to 100 value,
                // so the overlay keeps its original translucency. For example, alpha 51 gives 20.
                mFillColor = changeOpacity(fillColor, (int) Math.round(Color.alpha(mDefaultFillColor) / 2.55));
            }
        } else if (mDrawType == 2 || mDrawType == 1) {
            mTextColor = fillColor;
        }
        if (mView != null) {
            if (mDrawType == 2 || mDrawType == 1) {
                Drawable d = mView.getBackground();
                if (d instanceof RippleDrawable) {
                    //涟漪颜色取按钮mTextColor
                    ((RippleDrawable) d).setColor(ColorStateList.valueOf(getDisableColor(mTextColor, 0.1f)));
                }
                mView.setBackground(d);
            }
        }
        clickAnimValueInit();
    }

    @Override
    protected void clickAnimAlphaUpdate(ValueAnimator valueAnimator) {
        // Mask strength and both blends come from the same animated "alpha" value, so the mask,
        // text and stroke move together frame by frame.
        clickMaskAlpha = (float) valueAnimator.getAnimatedValue("alpha");
        mTextColor = changeToClickAlphaColor(currentTextColor, (float) valueAnimator.getAnimatedValue("alpha"));
        mStrokeColor = changeToClickAlphaColor(currentStrokeColor, (float) valueAnimator.getAnimatedValue("alpha"));
    }

    @Override
    protected float clickAnimDownAlpha() {
        // Gives the base animation 0 as the down value for alpha.
        return 0f ;
    }

    @Override
    protected void clickAnimValueInit() {
        // Saves the colors in use now and clears the mask; the press blend needs this to be
        // current, or it will start from stale colors.
        currentStrokeColor = mStrokeColor;
        currentTextColor = mTextColor;
        clickMaskAlpha = 0;
    }

    /**
     * Linear blend per channel: result = color × (1 − alpha) + mMultiplyColor × alpha, with the
     * alpha of the input color kept. For example, red 200 against a mask red of 0 at alpha 0.25
     * gives 150. Each channel is truncated toward zero by the int cast.
     */
    public int changeToClickAlphaColor(int color, float alpha) {
        float primary_alpha = alpha;
        float mask_alpha = 1 - primary_alpha;

        int primary_r = Color.red(color);
        int primary_g = Color.green(color);
        int primary_b = Color.blue(color);

        int click_mask_r = Color.red(mMultiplyColor);
        int click_mask_g = Color.green(mMultiplyColor);
        int click_mask_b = Color.blue(mMultiplyColor);

        // An alpha of exactly 0, the animator's resting value with no mask, returns the input
        // unchanged.
        if (primary_alpha == 0) {
            return color;
        }

        float result_r = primary_r * mask_alpha + click_mask_r * primary_alpha;
        float result_g = primary_g * mask_alpha + click_mask_g * primary_alpha;
        float result_b = primary_b * mask_alpha + click_mask_b * primary_alpha;
        return Color.argb(Color.alpha(color), (int) result_r, (int) result_g, (int) result_b);
    }

    /**
     * Builds the same rounded ripple background as initButtonAttr: a tinted fill layer with the
     * inherited fill radius, and a white mask of the same radius so the ripple is clipped to the
     * rounded shape.
     */
    private void setRippleColor(ColorStateList rippleColor) {
        GradientDrawable fillDrawable = new GradientDrawable();
        fillDrawable.setCornerRadius(mDefaultFillet);
        fillDrawable.setTintList(backgroundTint);
        fillDrawable.setTintMode(PorterDuff.Mode.SRC_IN);
        final GradientDrawable rippleMask = new GradientDrawable();
        rippleMask.setCornerRadius(mDefaultFillet);
        rippleMask.setTint(Color.WHITE);
        RippleDrawable rippleDrawable = new RippleDrawable(
                sanitizeRippleDrawableColor(rippleColor),
                new InsetDrawable(new LayerDrawable(new Drawable[]{fillDrawable}), 0, 0, 0, 0),
                rippleMask);
        mView.setBackground(rippleDrawable);
    }

    /**
     * RippleDrawable needs a color state list, so a null ripple color falls back to transparent,
     * which gives no visible ripple.
     */
    public ColorStateList sanitizeRippleDrawableColor(ColorStateList rippleColor) {
        if (rippleColor != null) {
            return rippleColor;
        }
        return ColorStateList.valueOf(Color.TRANSPARENT);
    }

    private ColorStateList backgroundTint;
    private ColorStateList rippleColor;

    /**
     * Loads the attribute through its resource id first so that a full color state list resource
     * is resolved. If the value is missing, has no resource id, or that lookup yields null, it
     * falls back to the typed array's own reading, which can still be null.
     */
    public ColorStateList getColorStateList(Context context, TypedArray typedArray, int attrIndex) {
        if (typedArray.hasValue(attrIndex)) {
            int colorId = typedArray.getResourceId(attrIndex, 0);
            if (colorId != 0) {
                ColorStateList stateList = context.getResources().getColorStateList(colorId);
                if (stateList != null) {
                    return stateList;
                }
            }
        }
        return typedArray.getColorStateList(attrIndex);
    }

    @Override
    protected void initAccessibilityDelegate() {
        super.initAccessibilityDelegate();
        // Replaces the delegate installed by the super call with this one.
        mView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Without a custom description, the title text is announced; with no title view,
                // an empty description is set.
                if (TextUtils.isEmpty(mCustomContentDescription)) {
                    StringBuilder sb = new StringBuilder();
                    if (mVButtonTitleView != null) {
                        sb.append(mVButtonTitleView.getText());
                    }
                    info.setContentDescription(sb.toString());
                    sb.setLength(0);
                }
                // Reports the view as a Button so accessibility services announce it as a button,
                // whatever view class hosts it.
                info.setClassName(Button.class.getName());

                // The click action is offered only when the view is both enabled and clickable.
                if (mView.isEnabled() && mView.isClickable()) {
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                }
            }
        });
    }

    @Override
    public void initButtonAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.initButtonAttr(context, attrs, defStyleAttr, defStyleRes);
        float mergedRomVersion = VRomVersionUtils.getMergedRomVersion(mContext);
        //非vos6不需要做涟漪点击处理
        String LOCAL_NAME = VRomVersionUtils.getCurrentOsName();
        // True only when the merged ROM version is above 5.0 and the OS name matches "vos",
        // ignoring case.
        mIsVos6 = mergedRomVersion > 5.0f && "vos".equalsIgnoreCase(LOCAL_NAME);

        mMultiplyColor = context.getResources().getColor(R.color.torviria_click_mask_color_vos5_0);

        TypedArray attributes = ResMapManager.obtainTypedArray(mContext, attrs, R.styleable.VButton, defStyleAttr, defStyleRes);
        //非vos6不需要做涟漪点击处理
        if (!mIsVos6) {
            // Holds the rippleColor resource id, or −1 when the attribute is absent; that choice
            // selects a ripple background or a plain background with elevation.
            int rippleRadius = attributes.getResourceId(R.styleable.VButton_rippleColor, -1);
            backgroundTint = getColorStateList(mContext, attributes, R.styleable.VButton_android_backgroundTint);
            if (rippleRadius != -1) {
                //获取背景色对象
                GradientDrawable fillDrawable = new GradientDrawable();
                fillDrawable.setCornerRadius(mDefaultFillet);
                fillDrawable.setTintList(backgroundTint);
                fillDrawable.setTintMode(PorterDuff.Mode.SRC_IN);
                final GradientDrawable rippleMask = new GradientDrawable();
                rippleMask.setCornerRadius(mDefaultFillet);
                rippleMask.setTint(Color.WHITE);
                RippleDrawable rippleDrawable = new RippleDrawable(
                        sanitizeRippleDrawableColor(getColorStateList(mContext, attributes, R.styleable.VButton_rippleColor)),
                        new InsetDrawable(new LayerDrawable(new Drawable[]{fillDrawable}), 0, 0, 0, 0),
                        rippleMask);
                mView.setBackground(rippleDrawable);
            } else {
                mView.setBackgroundResource(attributes.getResourceId(R.styleable.VButton_android_background, 0));
                mView.setElevation(attributes.getDimension(R.styleable.VButton_elevation, 0));
            }
            // Outside vos6, the press animation is turned off here, so the blend and mask path
            // above does not run for these buttons.
            setEnableAnim(false);
        }
        // −1 means no gravity was given; it is applied further down only when the view is a
        // LinearLayout.
        mGravity = attributes.getInt(R.styleable.VButton_android_gravity, -1);
        mView.setMinimumHeight(attributes.getDimensionPixelSize(R.styleable.VButton_android_minHeight, 0));
        //需要关闭字体行间距
        if (TextUtils.equals(mContext.getResources().getConfiguration().locale.getLanguage(), "zh")) {
            mVButtonTitleView.setIncludeFontPadding(false);
        }
        // Every read from the typed array happens above this line; it must not be used after
        // recycle.
        attributes.recycle();
        // With both icon and title visible, the icon side gets 13 dp and the text side 21 dp. A
        // right icon therefore gives left 21 and right 13.
        if (mVButtonIconView != null && mVButtonIconView.getVisibility() == View.VISIBLE && mVButtonTitleView.getVisibility() == View.VISIBLE) {
            if (mIsRightIcon) {
                mView.setPadding(VPixelUtils.dp2Px(21), mView.getPaddingTop(), VPixelUtils.dp2Px(13), mView.getPaddingBottom());
            } else {
                mView.setPadding(VPixelUtils.dp2Px(13), mView.getPaddingTop(), VPixelUtils.dp2Px(21), mView.getPaddingBottom());
            }
        }

        // Forced on so the custom view takes clicks and focus like a standard button.
        mView.setClickable(true);
        mView.setFocusable(true);
        //需要对齐
        if (mGravity != -1 && mView instanceof LinearLayout) {
            ((LinearLayout) mView).setGravity(mGravity);
        }
    }

    @Override
    public void refreshNightModeColor() {
        super.refreshNightModeColor();
        refreshClickColor();
    }

    private int mClickNightMode;

    /**
     * Modes 0, 1 and 2 choose the themed resource, black, or white as the mask color; any other
     * value keeps the current one.
     */
    public void refreshClickColor() {
        if (mClickNightMode == 0) {
            mMultiplyColor = mContext.getResources().getColor(R.color.torviria_click_mask_color_vos5_0);
        } else if (mClickNightMode == 1) {
            mMultiplyColor = Color.parseColor("#000000");
        } else if (mClickNightMode == 2) {
            mMultiplyColor = Color.parseColor("#ffffff");
        }
    }

    @Override
    public void setClickNightMode(int clickNightMode) {
        super.setClickNightMode(clickNightMode);
        mClickNightMode = clickNightMode;
        refreshClickColor();
    }

    /**
     * Needs the mask either on vos6, with bit 2 set in mAnimType, the view enabled and the icon
     * visible, or whenever the title view is a Button.
     */
    protected boolean isNeedClickMask() {
        return (mIsVos6 && ((mAnimType & 2) != 0) && mView.isEnabled() && mVButtonIconView != null && mVButtonIconView.getVisibility() == View.VISIBLE) ||
                mVButtonTitleView instanceof Button;
    }

    public boolean isVos6() {
        return mIsVos6;
    }

    @Override
    public void onDrawHelper(Canvas canvas, int width, int height, boolean layoutDirectionChange) {
        super.onDrawHelper(canvas, width, height, layoutDirectionChange);
        // For draw type 2 the title color is reapplied on each draw from mTextColor, which the
        // press animation changes.
        if (mDrawType == 2) {
            VLogUtils.d(TAG, getButtonTextView().getText() + ",color=" + Integer.toHexString(mStrokeColor));
            adapterButtonColor(mVButtonTitleView, mTextColor);
        }
        //纯文本时绘制一层纯透明蒙版
        if (mDrawType == 1) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(0);
            mPaint.setColor(Color.TRANSPARENT);
            mPath.reset();

            mPath.addRoundRect(new RectF(0, 0, width, height),
                    new float[]{mLeftTopRadius, mLeftTopRadius,
                            mRightTopRadius, mRightTopRadius,
                            mRightBottomRadius, mRightBottomRadius,
                            mLeftBottomRadius, mLeftBottomRadius,}, Path.Direction.CW);
            canvas.drawPath(mPath, mPaint);
        }
        // Drawn after the super draw so the press mask sits over the button body.
        setClickAlphaMask(canvas, width, height);
        if (isNeedClickMask()) {
            if (mVButtonIconView != null) {
                // Icons fade opposite to the mask. For example, mask 0.3 gives icon alpha 0.7, and
                // a top compound drawable alpha of 178 after the int cast.
                mVButtonIconView.setAlpha(1 - clickMaskAlpha);
            }
            if (mVButtonTitleView instanceof Button) {
                Drawable[] da = ((Button) mVButtonTitleView).getCompoundDrawables();
                if (da != null && da.length > 0) {
                    // Index 1 of getCompoundDrawables is the top drawable.
                    Drawable d = da[1];
                    if (d != null) {
                        d.setAlpha((int) (255 * (1 - clickMaskAlpha)));
                    }
                }
            }
        }
    }

    @Override
    public void setFillColor(int fillColor) {
        super.setFillColor(fillColor);
        // Saves the colors again after each setter so a press that follows starts from the new
        // color.
        clickAnimValueInit();
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        super.setStrokeColor(strokeColor);
        clickAnimValueInit();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        clickAnimValueInit();
    }

    @Override
    protected void updateColorAndFilletMyDynamicColor() {
        // Day palette: fill from primary index 40, text from index 100.
        setMyDynamicColorFos15(
                VThemeIconUtils.getMyDynamicColorByType(mContext, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_40),
                VThemeIconUtils.getMyDynamicColorByType(mContext, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_100));
    }

    @Override
    protected void updateColorAndFilletMyDynamicColorNightMode() {
        // Night palette: fill from primary index 80, text from index 20.
        setMyDynamicColorFos15(
                VThemeIconUtils.getMyDynamicColorByType(mContext, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_80),
                VThemeIconUtils.getMyDynamicColorByType(mContext, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_20));
    }

    @Override
    protected void updateColorAndFilletDefaultColor() {
        mStrokeColor = mDefaultStrokeColor;
        mFillColor = mDefaultFillColor;
        // Goes through the overriding setTextColor, which already saves the colors; the call at
        // the end saves them again once the ripple is updated.
        setTextColor(mDefaultTextColor);
        if (mView != null) {
            if (mDrawType == 2 || mDrawType == 1) {
                Drawable d = mView.getBackground();
                if (d instanceof RippleDrawable) {
                    ((RippleDrawable) d).setColor(ColorStateList.valueOf(getDisableColor(mDefaultTextColor, 0.1f)));
                }
                mView.setBackground(d);
            }
        }
        clickAnimValueInit();
    }

    @Override
    public void setTextFont() {
        // The base font is applied only on vos6; elsewhere the font is left as it is.
        if (mIsVos6) {
            super.setTextFont();
        }
    }
}
