/*
 * Draws a rounded rectangle as a solid fill plus an optional border, with both colors resolved per
 * drawable state from ColorStateLists and scaled by separate alpha multipliers. Each draw shrinks
 * the bounds by the padding into drawBounds. It then fills and strokes that area using either a
 * Path from a G2PathCache or G2CornerUtil radii drawing, depending on mDrawG2RoundRectRadii. When
 * any hide flag is set, the border becomes straight lines along the edges that are not hidden.
 * Setters store a value and invalidate, and those touching colors, alpha or stroke width first
 * call refreshPaintState so the paints match the new values.
 */
package com.torviria.core.utils;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.IntDef;
import androidx.annotation.Px;

/**
 * 可支持填充背景的边框图片
 */
public class VRoundedCornerDrawable extends Drawable {
    /**
     * Bit flags that can be combined with OR, e.g. hiding bottom, right and left gives 1|2|8 = 11,
     * the same value as STROKE_FLAG_ONLY_SHOW_TOP.
     */
    @IntDef(flag = true, value = {VRoundedCornerDrawable.STROKE_FLAG_HIDE_NO, VRoundedCornerDrawable.STROKE_FLAG_HIDE_BOTTOM, VRoundedCornerDrawable.STROKE_FLAG_HIDE_RIGHT, VRoundedCornerDrawable.STROKE_FLAG_HIDE_TOP, VRoundedCornerDrawable.STROKE_FLAG_HIDE_LEFT})
    public @interface StrokeHideFlag {
    }

    /**
     * 15 equals 1|2|4|8, so every edge bit is set; draw still takes the hidden-edge branch and
     * draws no line at all.
     */
    public static final int STROKE_LAG_HIDE_FALL = 15;
    /**
     * 隐藏下边框
     */
    public static final int STROKE_FLAG_HIDE_BOTTOM = 1;
    /**
     * 隐藏右边框
     */
    public static final int STROKE_FLAG_HIDE_RIGHT = 2;
    /**
     * 隐藏上边框
     */
    public static final int STROKE_FLAG_HIDE_TOP = 4;
    /**
     * 隐藏左边框
     */
    public static final int STROKE_FLAG_HIDE_LEFT = 8;
    /**
     * 只显示顶部边框 (下边框,右边框,左边框)
     */
    public static final int STROKE_FLAG_ONLY_SHOW_TOP = 11;
    /**
     * 只显示底部边框(上边框,右边框,左边框)
     */
    public static final int STROKE_FLAG_ONLY_SHOW_BOTTOM = 14;
    /**
     * 不隐藏边框
     */
    public static final int STROKE_FLAG_HIDE_NO = 0;
    /**
     * Zero keeps the full rounded border; any nonzero value switches draw to straight edge lines
     * that ignore the corner radius.
     */
    @StrokeHideFlag
    private int mHideStrokeFlag = STROKE_FLAG_HIDE_NO;
    /**
     * Shared by fill and border; every constructor overwrites this default.
     */
    private float mRadius = 10f;
    /**
     * The four corner switches are always passed in the order left-top, right-top, right-bottom,
     * left-bottom to the path cache and to G2CornerUtil.
     */
    private boolean leftTopCorner = true;
    private boolean rightTopCorner = true;
    private boolean rightBottomCorner = true;
    private boolean leftBottomCorner = true;
    /**
     * Multipliers passed to VViewUtils.colorPlusAlpha on the resolved color; setAlpha sets both to
     * alpha/255.
     */
    private float mSolidAlphaPlus = 1f;
    private float mStrokeAlphaPlus = 1f;
    /**
     * A null list resolves to Color.TRANSPARENT in getCurStateColorForPaint.
     */
    private ColorStateList mSolidColor;
    private ColorStateList mStrokeColor;
    /**
     * A width of exactly 1 marks a thin stroke; 0 or less disables the border in draw.
     */
    private int mStrokeWidth = 0;
    private Paint mSolidPaint;
    private Paint mStrokePaint;
    /**
     * Fill and stroke keep separate caches because a wider stroke requests its path on an inset
     * rectangle, so one shared cache would keep rebuilding.
     */
    private G2PathCache mSolidPathCache = new G2PathCache();
    private G2PathCache mStrokePathCache = new G2PathCache();
    /**
     * Subtracted from getBounds on each draw; negative values push the drawn area past the bounds.
     */
    private Rect paddingRect = new Rect();
    /**
     * A negative width or height falls back to the Drawable default intrinsic size.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    /**
     * Reused on every draw rather than allocated.
     */
    private Rect drawBounds = new Rect();
    private boolean mIsThinStroke = false;
    private boolean mDrawG2RoundRectRadii = false;

    /**
     * Radius 0 and a transparent fill, so draw skips the fill until a color is set.
     */
    public VRoundedCornerDrawable() {
        this(0, Color.TRANSPARENT);
    }

    public VRoundedCornerDrawable(float radius, int color) {
        this(radius, color, Color.TRANSPARENT, 0);
    }

    /**
     * init must run after the fields are set, because refreshPaintState reads the colors, alphas
     * and stroke width.
     */
    public VRoundedCornerDrawable(float radius, int sloidColor, int strokeColor, int strokeWidth) {
        super();
        mRadius = radius;
        mSolidColor = ColorStateList.valueOf(sloidColor);
        mStrokeColor = ColorStateList.valueOf(strokeColor);
        this.mStrokeWidth = strokeWidth;
        init();
    }

    public VRoundedCornerDrawable(int radius, int color) {
        this(radius, color, Color.TRANSPARENT, 0);
    }

    /**
     * Same as the float constructor, with the radius widened to float.
     */
    public VRoundedCornerDrawable(int radius, int sloidColor, int strokeColor, int strokeWidth) {
        super();
        mRadius = radius;
        mSolidColor = ColorStateList.valueOf(sloidColor);
        mStrokeColor = ColorStateList.valueOf(strokeColor);
        this.mStrokeWidth = strokeWidth;
        init();
    }

    /**
     * Also pushes mStrokeWidth into the paint, so any width change must pass through here to reach
     * draw.
     */
    private void checkThinStroke() {
        mIsThinStroke = mStrokeWidth == 1;
        mStrokePaint.setStrokeWidth(mStrokeWidth);
    }

    /**
     * Resolves the list for the given state with transparent as its fallback, then applies the
     * alpha multiplier; for example a multiplier of 0.5 is applied to the resolved color by
     * colorPlusAlpha.
     */
    private int getCurStateColorForPaint(ColorStateList color, int[] stateSet, float plusAlpha) {
        if (color == null) {
            return Color.TRANSPARENT;
        } else {
            int basicColor = color.getColorForState(stateSet, Color.TRANSPARENT);
            return VViewUtils.colorPlusAlpha(basicColor, plusAlpha);
        }
    }

    /**
     * Both paints are created only here, so setColorFilter and setPaintAlpha depend on a
     * constructor having run.
     */
    private void init() {
        mSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSolidPaint.setStyle(Paint.Style.FILL);
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setAntiAlias(true); // 抗锯齿
        mStrokePaint.setStyle(Paint.Style.STROKE);
        refreshPaintState();
    }

    /**
     * Uses the drawable's current getState(), so colors follow the present state even when set
     * between state changes.
     */
    private void refreshPaintState() {
        mSolidPaint.setColor(getCurStateColorForPaint(mSolidColor, getState(), mSolidAlphaPlus));
        mStrokePaint.setColor(getCurStateColorForPaint(mStrokeColor, getState(), mStrokeAlphaPlus));
        checkThinStroke();
    }

    @Override
    public void draw(Canvas canvas) {
        VReflectionUtils.setCanvasNightMode(canvas, 0);

        Rect bounds = getBounds();
        // For example, bounds (0,0,100,50) with padding (5,5,5,5) gives drawBounds (5,5,95,45).
        drawBounds.set(bounds.left + paddingRect.left, bounds.top + paddingRect.top, bounds.right - paddingRect.right, bounds.bottom - paddingRect.bottom);

        int saveCount = canvas.save();
        // The fill is skipped only when the paint color equals Color.TRANSPARENT exactly.
        if (mSolidPaint.getColor() != Color.TRANSPARENT) {
            if (!mDrawG2RoundRectRadii) {
                Path path = mSolidPathCache.getG2RoundConerPath(mRadius, drawBounds.left, drawBounds.top, drawBounds.right, drawBounds.bottom, leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner);
                canvas.drawPath(path, mSolidPaint);
            } else {
                float[] radiusArray = G2CornerUtil.getRoundRectRadiiCW(mRadius, leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner);
                G2CornerUtil.canvasDrawG2RoundRectRadii(canvas, drawBounds.left, drawBounds.top, drawBounds.right, drawBounds.bottom, radiusArray, mSolidPaint);
            }
            // Restoring and saving again gives the border its own save level, and the final
            // restoreToCount undoes it.
            canvas.restoreToCount(saveCount);
            saveCount = canvas.save();
        }

        // The paint width comes from checkThinStroke, so a width of 0 draws no border.
        if (mStrokePaint != null && mStrokePaint.getStrokeWidth() > 0) {
            if (isHideStrokeNo()) { // 什么也不隐藏
                // A 1px stroke uses drawBounds without inset, so it shares the fill outline.
                if (mIsThinStroke) {
                    if (!mDrawG2RoundRectRadii) {
                        Path path = mStrokePathCache.getG2RoundConerPath(mRadius, drawBounds.left, drawBounds.top, drawBounds.right, drawBounds.bottom, leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner);
                        canvas.drawPath(path, mStrokePaint);
                    } else {
                        float[] radiusArray = G2CornerUtil.getRoundRectRadiiCW(mRadius, leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner);
                        G2CornerUtil.canvasDrawG2RoundRectRadii(canvas, drawBounds.left, drawBounds.top, drawBounds.right, drawBounds.bottom, radiusArray, mStrokePaint);
                    }
                } else {
                    // The stroke is centered on the path, so insetting by half the width keeps it
                    // inside drawBounds; a width of 4 insets by 2, while a width of 3 gives 1.5,
                    // which the int cast truncates to 1.
                    float halfStrokeWidth = mStrokePaint.getStrokeWidth() / 2f;
                    Rect halfRectF = new Rect(drawBounds);
                    halfRectF.inset((int) halfStrokeWidth, (int) halfStrokeWidth);
                    if (!mDrawG2RoundRectRadii) {
                        Path path = mStrokePathCache.getG2RoundConerPath(mRadius, halfRectF.left, halfRectF.top, halfRectF.right, halfRectF.bottom, leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner);
                        canvas.drawPath(path, mStrokePaint);
                    } else {
                        float[] radiusArray = G2CornerUtil.getRoundRectRadiiCW(mRadius, leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner);
                        G2CornerUtil.canvasDrawG2RoundRectRadii(canvas, halfRectF.left, halfRectF.top, halfRectF.right, halfRectF.bottom, radiusArray, mStrokePaint);
                    }
                }
            } else { // 有隐藏的
                // Each line is offset inward by half the width so the whole stroke lies within
                // drawBounds; with width 4 and left 10, the left line runs at x = 12.
                float halfStrokeWidth = mStrokeWidth / 2f;
                if (!isHideStrokeLeft()) {
                    canvas.drawLine(drawBounds.left + halfStrokeWidth, drawBounds.top, drawBounds.left + halfStrokeWidth, drawBounds.bottom, mStrokePaint);
                }

                if (!isHideStrokeTop()) {
                    canvas.drawLine(drawBounds.left, drawBounds.top + halfStrokeWidth, drawBounds.right, drawBounds.top + halfStrokeWidth, mStrokePaint);
                }

                if (!isHideStrokeRight()) {
                    canvas.drawLine(drawBounds.right - halfStrokeWidth, drawBounds.top, drawBounds.right - halfStrokeWidth, drawBounds.bottom, mStrokePaint);
                }

                if (!isHideStrokeBottom()) {
                    canvas.drawLine(drawBounds.left, drawBounds.bottom - halfStrokeWidth, drawBounds.right, drawBounds.bottom - halfStrokeWidth, mStrokePaint);
                }

            }

        }
        // Restores to the level saved after the fill, or before it when the fill was skipped.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getChangingConfigurations() {
        int changingConfigurations = super.getChangingConfigurations();
        changingConfigurations |= mSolidColor != null ? mSolidColor.getChangingConfigurations() : 0;
        changingConfigurations |= mStrokeColor != null ? mStrokeColor.getChangingConfigurations() : 0;
        return changingConfigurations;
    }

    public int getHideStrokeFlag() {
        return mHideStrokeFlag;
    }

    @Override
    public int getIntrinsicHeight() {
        // Returns mHeight only when setSize gave a non-negative value.
        return mHeight < 0 ? super.getIntrinsicHeight() : mHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth < 0 ? super.getIntrinsicWidth() : mWidth;
    }

    @Override
    public int getOpacity() {
        // Reports translucent for every color and corner setting.
        return PixelFormat.TRANSLUCENT;
    }

    public float getSolidAlphaPlus() {
        return mSolidAlphaPlus;
    }

    public ColorStateList getSolidColor() {
        return mSolidColor;
    }

    public float getStrokeAlphaPlus() {
        return mStrokeAlphaPlus;
    }

    public ColorStateList getStrokeColor() {
        return mStrokeColor;
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * Exact comparison, so only the value 15 counts as all hidden.
     */
    public boolean isHideStrokeAll() {
        return mHideStrokeFlag == STROKE_LAG_HIDE_FALL;
    }

    /**
     * Bit test; for example the flag 11 has bit 1 set, so the bottom edge is hidden.
     */
    public boolean isHideStrokeBottom() {
        return (mHideStrokeFlag & STROKE_FLAG_HIDE_BOTTOM) != STROKE_FLAG_HIDE_NO;
    }

    public boolean isHideStrokeLeft() {
        return (mHideStrokeFlag & STROKE_FLAG_HIDE_LEFT) != STROKE_FLAG_HIDE_NO;
    }

    /**
     * The only case in which draw uses the rounded border path.
     */
    public boolean isHideStrokeNo() {
        return mHideStrokeFlag == STROKE_FLAG_HIDE_NO;
    }

    public boolean isHideStrokeRight() {
        return (mHideStrokeFlag & STROKE_FLAG_HIDE_RIGHT) != STROKE_FLAG_HIDE_NO;
    }

    public boolean isHideStrokeTop() {
        return (mHideStrokeFlag & STROKE_FLAG_HIDE_TOP) != STROKE_FLAG_HIDE_NO;
    }

    /**
     * Exact match with 14, so 14 with an extra bit set does not count.
     */
    public boolean isOnlyShowBottom() {
        return mHideStrokeFlag == STROKE_FLAG_ONLY_SHOW_BOTTOM;
    }

    /**
     * Exact match with 11.
     */
    public boolean isOnlyShowTop() {
        return mHideStrokeFlag == STROKE_FLAG_ONLY_SHOW_TOP;
    }

    @Override
    public boolean isStateful() {
        // Stateful when the base says so or when either color list holds state-dependent colors.
        return super.isStateful() || (mSolidColor != null && mSolidColor.isStateful()) || (mStrokeColor != null && mStrokeColor.isStateful());
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean invalidateSelf = false;
        if (mSolidPaint != null && mSolidColor != null) {
            final int newColor = getCurStateColorForPaint(mSolidColor, state, mSolidAlphaPlus);
            if (mSolidPaint.getColor() != newColor) {
                mSolidPaint.setColor(newColor);
                invalidateSelf = true;
            }
        }
        if (mStrokePaint != null && mStrokeColor != null) {
            final int newColor = getCurStateColorForPaint(mStrokeColor, state, mStrokeAlphaPlus);
            if (mStrokePaint.getColor() != newColor) {
                mStrokePaint.setColor(newColor);
                invalidateSelf();
                return true;
            }
        }
        if (invalidateSelf) {
            invalidateSelf();
            return true;
        }
        return false;
    }

    /**
     * 设置透明度
     *
     * @param alpha The alpha value to set, between 0 and 255.
     */
    @Override
    public void setAlpha(int alpha) {
        setStrokeAlphaPlus(alpha / 255f);
        setSolidAlphaPlus(alpha / 255f);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mSolidPaint.setColorFilter(colorFilter);
        mStrokePaint.setColorFilter(colorFilter);
    }

    /**
     * Changes only the fill; the border color stays as set.
     */
    public void setColor(int color) {
        setColor(ColorStateList.valueOf(color));
    }

    public void setColor(ColorStateList color) {
        this.mSolidColor = color;
        refreshPaintState();
        invalidateSelf();
    }

    /**
     * 可以分别控制4个角的圆角半径是否要生效
     *
     * @param radius
     * @param leftTopCorner
     * @param rightTopCorner
     * @param rightBottomCorner
     * @param leftBottomCorner
     */
    public void setCornerRadii(float radius, boolean leftTopCorner, boolean rightTopCorner, boolean rightBottomCorner, boolean leftBottomCorner) {
        this.mRadius = radius;
        this.leftTopCorner = leftTopCorner;
        this.rightTopCorner = rightTopCorner;
        this.rightBottomCorner = rightBottomCorner;
        this.leftBottomCorner = leftBottomCorner;
        invalidateSelf();
    }

    /**
     * 分别配置四个角的辅助方法，圆角半径取所有值中的最大值，通过长度判断各个值对应哪个角
     *
     * @param radii 长度为1时：表示四个角度都需要应用圆角 长度为4时：表示顺序是左上、右上、右下、左下 长度为8：表示也是左上、右上、右下、左下，但任何一个角都需要两个值（x,y轴方向的半径）
     */
    public void setCornerRadii(float... radii) {
        float maximumRadius = 0;
        for (int i = 0; i < radii.length; ++i) {
            maximumRadius = Math.max(radii[i], maximumRadius);
        }
        this.mRadius = maximumRadius;
        if (radii.length == 0) { // 无圆角
            leftTopCorner = false;
            rightTopCorner = false;
            rightBottomCorner = false;
            leftBottomCorner = false;
        } else if (radii.length == 1) {// 四个角度都需要
            leftTopCorner = true;
            rightTopCorner = true;
            rightBottomCorner = true;
            leftBottomCorner = true;
        } else if (radii.length == 4) {// 每个角只需要一个半径,即左上、右上、右下、左下
            leftTopCorner = radii[0] > 0;
            rightTopCorner = radii[1] > 0;
            rightBottomCorner = radii[2] > 0;
            leftBottomCorner = radii[3] > 0;
        } else if (radii.length == 8) {// 每个角需要两个半径，即左上、右上、右下、左下的x半径和y半径对，只有x半径和y半径都大于0时，那个角才需要
            leftTopCorner = radii[0] > 0 && radii[1] > 0;
            rightTopCorner = radii[2] > 0 && radii[3] > 0;
            rightBottomCorner = radii[4] > 0 && radii[5] > 0;
            leftBottomCorner = radii[6] > 0 && radii[7] > 0;
        } else {
            throw new IllegalArgumentException("unsupported radius size");
        }
        invalidateSelf();
    }

    public void setCornerRadius(float radius) {
        setRadius(radius);
    }

    /**
     * No invalidate, so the choice shows up on the next draw.
     */
    public void setDrawG2RoundRectRadii(boolean drawG2RoundRectRadii) {
        this.mDrawG2RoundRectRadii = drawG2RoundRectRadii;
    }

    /**
     * Passed to both caches; like the setter above, it does not invalidate.
     */
    public void setG2RoundRect(boolean g2RoundRect) {
        mSolidPathCache.setG2RoundRect(g2RoundRect);
        mStrokePathCache.setG2RoundRect(g2RoundRect);
    }

    /**
     * The value is stored as given, with no check against the known bits.
     */
    public void setHideStrokeFlag(int hideStrokeFlag) {
        this.mHideStrokeFlag = hideStrokeFlag;
        invalidateSelf();
    }

    public void setLeftBottomCorner(boolean leftBottomCorner) {
        this.leftBottomCorner = leftBottomCorner;
        invalidateSelf();
    }

    public void setLeftTopCorner(boolean leftTopCorner) {
        this.leftTopCorner = leftTopCorner;
        invalidateSelf();
    }

    /**
     * 设置padding，支持负数
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setPadding(@Px int left, @Px int top, @Px int right, @Px int bottom) {
        paddingRect.set(left, top, right, bottom);
        invalidateSelf();
    }

    /**
     * 设置填充与边框画笔的透明度
     *
     * @param alpha 0～255
     */
    public void setPaintAlpha(int alpha) {
        mSolidPaint.setAlpha(alpha);
        mStrokePaint.setAlpha(alpha);
    }

    public void setRadius(float radius) {
        this.mRadius = radius;
        invalidateSelf();
    }

    public void setRightBottomCorner(boolean rightBottomCorner) {
        this.rightBottomCorner = rightBottomCorner;
        invalidateSelf();
    }

    public void setRightTopCorner(boolean rightTopCorner) {
        this.rightTopCorner = rightTopCorner;
        invalidateSelf();
    }

    /**
     * 设置固有宽高，为负数时使用默认值
     *
     * @param width
     * @param height
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        invalidateSelf();
    }

    /**
     * 相对于solidColor的透明度处理，当配置有透明度时，代表最终背景需要对colorStateList去赋值透明度
     *
     * @param alpha
     */
    public void setSolidAlphaPlus(float alpha) {
        if (mSolidAlphaPlus == alpha) {
            return;
        }
        mSolidAlphaPlus = alpha;
        refreshPaintState();
        invalidateSelf();
    }

    /**
     * 相对于strokeColor的透明度处理，当配置有透明度时，代表最终背景需要对colorStateList去赋值透明度
     *
     * @param alpha
     */
    public void setStrokeAlphaPlus(float alpha) {
        if (mStrokeAlphaPlus == alpha) {
            return;
        }
        mStrokeAlphaPlus = alpha;
        refreshPaintState();
        invalidateSelf();
    }

    /**
     * Wraps a single color into a list with one state.
     */
    public void setStroke(@Px int strokeWidth, @ColorInt int strokeColor) {
        setStroke(strokeWidth,ColorStateList.valueOf(strokeColor));
    }

    /**
     * 注意，若涉及多状态颜色，strokeColor请配置颜色选择器
     * @param strokeWidth
     * @param strokeColor
     */
    public void setStroke(int strokeWidth, ColorStateList strokeColor) {
        this.mStrokeColor = strokeColor;
        this.mStrokeWidth = strokeWidth;
        refreshPaintState();
        invalidateSelf();
    }
}
