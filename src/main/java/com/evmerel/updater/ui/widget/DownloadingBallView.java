/*
 * Draws three filled circles in a row. Each circle pulses between full size and 30% through its
 * own looping ValueAnimator, with start delays 150 ms apart, so the pulse ripples across the row.
 * Animator updates write into scaleFloats and request a redraw, and onDraw reads those scales.
 * Visibility changes start or pause the animators. Detaching cancels them but remembers whether
 * they were running, so reattaching resumes them.
 */
package com.evmerel.updater.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evmerel.updater.R;

public class DownloadingBallView extends View {
    /**
     * Current scale for each circle, indexed the same way as mScaleAnim. The initial 1s make the
     * circles draw full size before any animation runs.
     */
    private float[] scaleFloats = new float[] {1f, 1f, 1f};

    private ValueAnimator[] mScaleAnim = new ValueAnimator[3];

    /**
     * Records whether the animation was active at detach time, so that onAttachedToWindow can
     * restart it.
     */
    private boolean mRunningWhenDetached;

    public static final float SCALE = 1f;

    private static final float CIRCLE_SPACING = 8;

    private Paint mPaint;

    public DownloadingBallView(Context context) {
        super(context);
        init();
    }

    public DownloadingBallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownloadingBallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.rgb(0x5c, 0x5c, 0x5c));
        mPaint.setColor(getResources().getColor(R.color.downloadingprogressbar_font_color));

        int[] delays = new int[] {150, 300, 450};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // Each value runs 1.0 to 0.3 and back to 1.0 over 1500 ms, repeating forever.
            mScaleAnim[i] = ValueAnimator.ofFloat(SCALE, 0.3f, SCALE);
            mScaleAnim[i].setDuration(1500);
            mScaleAnim[i].setRepeatCount(ValueAnimator.INFINITE);
            mScaleAnim[i].setStartDelay(delays[i]);
            mScaleAnim[i].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scaleFloats[index] = (Float) animation.getAnimatedValue();
                    // Calling postInvalidate schedules onDraw, which picks up the new scale.
                    postInvalidate();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Three circles of diameter 2r use 6r of width, so 16 px is reserved and the rest divided
        // by 6. For example, width 100 and height 40 give min 40 and radius 4, so cx = 50 - 16 =
        // 34. The centers then land at 34, 50 and 66, with the middle one centered, and cy is
        // about 36.4.
        float radius = (Math.min(getWidth(), getHeight()) - 16f) / 6f;
        float cx = (getWidth() / 2) - ((2 * radius) + CIRCLE_SPACING);
        float cy = getHeight() / 1.1f;

        for (int i = 0; i < 3; i++) {
            canvas.save();
            canvas.translate(cx + ((2 * radius) * i) + (CIRCLE_SPACING * i), cy);
            // The canvas is translated first, so each circle shrinks around its own center. save
            // and restore stop the translation and scale from building up across iterations.
            canvas.scale(scaleFloats[i], scaleFloats[i]);
            canvas.drawCircle(0, 0, radius, mPaint);
            canvas.restore();
        }

    }

    public void startAnimation() {
        // Only the first animator's state is checked, as it stands for all three.
        if (!mScaleAnim[0].isRunning() || mScaleAnim[0].isPaused()) {
            for (int i = 0; i < 3; i++) {
                mScaleAnim[i].start();
            }
        }
    }

    public void pauseAnimation() {
        for (int i = 0; i < 3; i++) {
            mScaleAnim[i].pause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRunningWhenDetached) {
            mRunningWhenDetached = false;
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The state has to be read before cancel, because cancel clears isStarted.
        mRunningWhenDetached = mScaleAnim[0].isStarted() && !mScaleAnim[0].isPaused();
        for (int i = 0; i < 3; i++) {
            mScaleAnim[i].cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            pauseAnimation();
        }
    }

}
