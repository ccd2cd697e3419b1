/*
 * Draws a stroked rectangle centred in the view and can animate it from the view's own size,
 * colour and stroke width to a configured final size, colour and width. Styled attributes, with
 * resource fallbacks, give the start and end values, and the view size gives the starting
 * rectangle. startAnim runs a colour animator and a size/stroke animator together; both write
 * shared "current" fields that onDraw reads. rebound puts those fields back to their starting
 * values at once.
 */
package com.evmerel.updater.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.evmerel.updater.R;
import com.evmerel.updater.AppResources;
import com.evmerel.updater.utils.APIVersionUtils;

public class RectView13 extends View {
    /**
     * Set to the view's width and height in onSizeChanged; it stays (0, 0) until the first layout.
     */
    private PointF mOriginSize;
    private PointF mFinalSize;
    private Paint mPaint;
    private int mOriginColor;
    private int mFinalColor;
    private float mOriginStrokeWidth;
    private float mFinalStrokeWidth;
    private int mCurrentStrokeColor;
    private float mCurrentStrokeWidth;
    /**
     * Rectangle for the stroke's centre line, inset by half the stroke width; it is recalculated
     * whenever the size or the stroke width changes.
     */
    private RectF mBounds;

    public RectView13(Context context) {
        this(context, null);
    }

    public RectView13(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RectView13(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public RectView13(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        initValues();
        initAttrs(context, attrs);
        initPaints();
    }

    private void initValues() {
        mOriginSize = new PointF();
        mFinalSize = new PointF();
        mBounds = new RectF();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Attributes are read by position in the styleable array; each one falls back to a
        // resource value when the attribute is not set. recycle runs in finally so the TypedArray
        // is released even if a read throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.LogoStyleable.RectView13);
        try {
            boolean isForest = APIVersionUtils.isForest();
            Resources res = getResources();
            mOriginColor = typedArray
                    .getColor(4,
                            res.getColor(isForest ? R.color.rect_view_origin_color_forest : R.color.vivo_white, null));
            mFinalColor = typedArray
                    .getColor(0, res.getColor(R.color.vivo_red_13, null));
            mOriginStrokeWidth = typedArray
                    .getDimension(5, res.getDimension(R.dimen.rect_origin_stroke_width_rom13));
            mFinalStrokeWidth = typedArray
                    .getDimension(2,
                            res.getDimension(R.dimen.rect_final_stroke_width_rom13));
            mFinalSize.x = typedArray.getDimension(3,
                    res.getDimension(R.dimen.rect_width_rom13));
            mFinalSize.y = typedArray
                    .getDimension(1, res.getDimension(R.dimen.rect_height_rom13));
        } finally {
            typedArray.recycle();
        }
        // Drawing starts from the origin colour and stroke width until startAnim or rebound
        // changes them.
        mCurrentStrokeColor = mOriginColor;
        mCurrentStrokeWidth = mOriginStrokeWidth;
    }

    private void initPaints() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mCurrentStrokeColor);
        mPaint.setStrokeWidth(mCurrentStrokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        // The filter adds anti-aliasing and bitmap filtering to every paint drawn on this canvas,
        // including the background drawn by super.draw.
        canvas.setDrawFilter(
                new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Colour and width are copied from the current fields on every frame, because both
        // animators only update those fields and then invalidate.
        mPaint.setColor(mCurrentStrokeColor);
        mPaint.setStrokeWidth(mCurrentStrokeWidth);
        canvas.drawRect(mBounds, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mOriginSize.x = w;
        mOriginSize.y = h;
        calculateBounds(mOriginSize.x, mOriginSize.y, mCurrentStrokeWidth);
    }

    /**
     * Read only when startAnim builds its colour animator, so it affects the next animation and
     * not one already running.
     */
    public void setFinalColor(int finalColor) {
        this.mFinalColor = finalColor;
    }

    public void startAnim() {
        ValueAnimator colorAnim = ValueAnimator.ofArgb(mOriginColor, mFinalColor);
        colorAnim.setDuration(783)
                .setInterpolator(new PathInterpolator(0.4f, 0.37f, 0f, 1f));
        // Progress runs from 1 to 0, so each interpolated value moves from its origin to its final
        // value. Both animators share the same 783 ms duration and curve, so colour and geometry
        // stay in step.
        ValueAnimator posAnim = ValueAnimator.ofFloat(1f, 0f);
        posAnim.setDuration(783).setInterpolator(new PathInterpolator(0.4f, 0.37f, 0f, 1f));

        posAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Linear blend, for example with origin width 2, final width 6 and progress 0.25:
                // 6 + (2 - 6) * 0.25 = 5.
                mCurrentStrokeWidth =
                        mFinalStrokeWidth + (mOriginStrokeWidth - mFinalStrokeWidth) * progress;
                calculateBounds(
                        mFinalSize.x + (mOriginSize.x - mFinalSize.x) * progress,
                        mFinalSize.y + (mOriginSize.y - mFinalSize.y) * progress,
                        mCurrentStrokeWidth
                );
                invalidate();
            }
        });

        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentStrokeColor = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(colorAnim).with(posAnim);
        set.start();
    }

    private void calculateBounds(float sizeX, float sizeY, float strokeWidth) {
        // Centres a rectangle of the given size and moves each edge inward by half the stroke,
        // because a stroke is drawn centred on the edge. For example, with a 100 px wide view,
        // size 80 and stroke 4: left = (100 - 80 + 4) / 2 = 12 and right = 88, so the outer edges
        // of the stroke sit at 10 and 90, exactly 80 px apart.
        mBounds.left = (mOriginSize.x - sizeX + strokeWidth) / 2f;
        mBounds.top = (mOriginSize.y - sizeY + strokeWidth) / 2f;
        mBounds.right = mOriginSize.x - (mOriginSize.x - sizeX + strokeWidth) / 2f;
        mBounds.bottom = mOriginSize.y - (mOriginSize.y - sizeY + strokeWidth) / 2f;
    }

    /**
     * Restores the origin colour, width and full-view rectangle at once and redraws.
     */
    public void rebound() {
        mCurrentStrokeColor = mOriginColor;
        mCurrentStrokeWidth = mOriginStrokeWidth;
        calculateBounds(mOriginSize.x, mOriginSize.y, mOriginStrokeWidth);
        invalidate();
    }
}
