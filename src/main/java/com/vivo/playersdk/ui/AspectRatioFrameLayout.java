package com.vivo.playersdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class AspectRatioFrameLayout extends FrameLayout {

    @ResizeMode
    private int resizeMode = RESIZE_MODE_FIT;

    private float aspectRatio;

    /**
     * If the fractional difference between the requested aspect ratio and the measured one
     * is at most this value, the layout keeps its measured size.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

    /**
     * Either {@link #RESIZE_MODE_FIT}, {@link #RESIZE_MODE_FIXED_WIDTH},
     * {@link #RESIZE_MODE_FIXED_HEIGHT} or {@link #RESIZE_MODE_FILL}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResizeMode {
    }

    /**
     * Either the width or height is decreased to obtain the desired aspect ratio.
     */
    private static final int RESIZE_MODE_FIT = 0;

    /**
     * The width is fixed and the height is increased or decreased to obtain the desired aspect
     * ratio.
     */
    private static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /**
     * The height is fixed and the width is increased or decreased to obtain the desired aspect
     * ratio.
     */
    private static final int RESIZE_MODE_FIXED_HEIGHT = 2;

    /**
     * The specified aspect ratio is ignored.
     */
    private static final int RESIZE_MODE_FILL = 3;


    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context,
                                  AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置宽高比
     *
     * @param widthHeightRatio 宽度和高度的比值
     */
    public void setAspectRatio(float widthHeightRatio) {
        // The 1e-6 tolerance skips requestLayout for float noise. A 0 or negative ratio turns the
        // aspect logic off in onMeasure.
        if (Math.abs(this.aspectRatio - widthHeightRatio) > 1e-06) {
            this.aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    /**
     * 设置视频缩放模式
     *
     * @param resizeMode RESIZE_MODE_*.
     */
    public void setResizeMode(@ResizeMode int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (resizeMode == RESIZE_MODE_FILL || aspectRatio <= 0) {
            // Aspect ratio not set.
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // A zero measured height makes this division yield infinity or NaN, and then the tolerance
        // check below decides what happens.
        float viewAspectRatio = (float) width / height;
        // Positive means the requested ratio is wider than the view, negative means taller. For
        // example, 16/9 over a 4/3 view gives about 0.33.
        float aspectDeformation = aspectRatio / viewAspectRatio - 1;
        // Differences of 1% or less keep the measured size, which avoids remeasuring for rounding
        // noise.
        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            // We're within the allowed tolerance.
            return;
        }

        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                height = (int) (width / aspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = (int) (height * aspectRatio);
                break;
            case RESIZE_MODE_FIT:
            default:
                // A wider target keeps the width and shrinks the height, and a taller target keeps
                // the height and shrinks the width, so the result always fits inside the measured
                // box.
                if (aspectDeformation > 0) {
                    height = (int) (width / aspectRatio);
                } else {
                    width = (int) (height * aspectRatio);
                }
                break;
        }
        // The view is measured a second time with exact specs, so children are laid out in the
        // corrected size. The casts above truncate, so a 1000 px width at 16/9 gives a height of
        // 562.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
