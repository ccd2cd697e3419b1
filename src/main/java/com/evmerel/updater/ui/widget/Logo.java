/*
 * Draws and animates a logo made of a ring bitmap and a filled ball. The ring shrinks and moves
 * from an origin circle to a final circle while an idle bitmap fades out and a logo bitmap fades
 * in; then the ball orbits the ring centre, either endlessly or for one last sweep that parks it
 * at a fixed end angle. The public switchToDownloading and switchToPause methods drive a status
 * field, and startAnimator builds the animators once; their listeners write shared current
 * position, radius, angle and alpha fields that onDraw reads. onSizeChanged loads the
 * size-dependent bitmaps and the clip rect and, through resetPosition, the geometry, so it
 * precedes drawing. A branch chosen by VersionUtils.isIqoo() uses other bitmaps, skips the alpha
 * fades and rotates the ring together with the ball.
 */
package com.evmerel.updater.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import androidx.core.content.ContextCompat;

import com.evmerel.updater.AppResources;
import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.VersionUtils;

import java.util.ArrayList;
import java.util.List;

public class Logo extends View {
    private static final String TAG = "Updater/Logo";

    /**
     * Values of mStatus; any value other than STATUS_IDLE makes onDraw apply mRingScale, and makes
     * resetPosition and onSizeChanged use the final ring geometry and the small logo bitmap.
     */
    private static final int STATUS_IDLE = 1;
    private static final int STATUS_SCALING = 2;
    private static final int STATUS_CIRCLING = 3;
    private static final int STATUS_LOGO = 4;
    private static final int STATUS_PAUSING = 5;

    private PointF mRingOriginPoint = new PointF();
    private PointF mRingFinalPoint = new PointF();
    private PointF mBallOriginPoint = new PointF();
    private PointF mBallFinalPoint = new PointF();
    private PointF mBallCirclePoint = new PointF();


    private int mWidth;
    private int mHeight;

    private float mBallOriginRadius;
    /**
     * Rotation in degrees that carries the ball from mBallCirclePoint to mBallFinalPoint around
     * the final ring centre; set in resetPosition.
     */
    private float mBallFinalCircleDegree;
    /**
     * Sweep of the closing pause lap, measured from mBallDegreeWhenSwitch so that it ends at
     * mBallFinalCircleDegree; kept above 120 degrees by adding a full turn.
     */
    private float mBallRealFinalCircleDegree;
    private float mBallFinalRadius;
    private float mRingOriginRadius;
    private float mRingFinalDegree;
    private float mRingFinalRadius;
    private float mRingCurrentDegree;
    private float mBallCurrentRadius;
    private float mRingCurrentRadius;
    /**
     * Final minus origin radius for the ring and the ball; the scale animator adds these times its
     * progress to the origin radii.
     */
    private float mRingRadiusScaled;
    private float mBallRadiusScaled;
    /**
     * Opacities from 0 to 1 of the fading-in logo bitmap and the fading-out idle bitmap;
     * drawLogoForOS11 skips a bitmap whose alpha is 0.
     */
    private float mAppearAlpha;
    private float mDisappearAlpha;
    private int mBallColor;

    /**
     * Canvas scale of the ring layer, eased from 1 to mScale while the ring animation runs.
     */
    private float mRingScale;
    private PointF mRingTranslation;
    private PointF mBallTranslation;

    private Bitmap mIdleLogoBitmap;
    private Bitmap mLogoBitmap;
    private Bitmap mLogoNameBitmap;
    private Bitmap mLogoForIqooBitmap;
    private RectF mRingCurrentRect;
    private RectF mClipRectF;
    private Matrix mMatrix;
    private float mLogoNameLeft;
    private float mLogoNameTop;
    private Paint mBitmapPaint;
    private Paint mBallPaint;
    private ValueAnimator mRingScaleAnimator;
    private ValueAnimator mDisAppearAlphaAnimator;
    private ValueAnimator mAppearAlphaAnimator;
    private ValueAnimator mBallCircleAnimator;
    private List<ValueAnimator> mAnimators;
    private Interpolator mFirstCircleInterpolator;
    private Interpolator mOtherCircleInterpolator;
    private Interpolator mPauseCircleInterpolator;
    /**
     * True only while mRingScaleAnimator runs; it makes drawLogoForOS11 draw the logo through the
     * rotating matrix instead of stretching it into mRingCurrentRect.
     */
    private boolean mIsScaling;
    private float mScale;
    private PointF mRingCurrentPoint;
    private PointF mBallCurrentPoint;
    private boolean mIsIqoo;
    private float mLogoForIqooLeft;
    private float mLogoForIqooTop;
    /**
     * Current ball rotation in degrees about the final ring centre; it can pass 360 because it is
     * the switch angle plus up to a full lap or the pause sweep.
     */
    private float mBallDegree;
    /**
     * mBallDegree modulo 360, captured when the circle animator is restarted, so the new lap
     * continues from where the ball is.
     */
    private float mBallDegreeWhenSwitch;
    private int mStatus;
    private boolean mIsPad;

    /**
     * Every other constructor delegates here; status starts idle, while geometry and bitmaps wait
     * for onSizeChanged.
     */
    public Logo(Context context,  AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mStatus = STATUS_IDLE;
        init(context, attrs);
    }

    public Logo(Context context) {
        this(context, null);
    }

    public Logo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Logo(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        // Order matters: initValues sets mIsIqoo, which initAttrs needs to pick the ball colour,
        // and initPaints needs mBallColor from initAttrs.
        initValues();
        initAttrs(context, attrs);
        initPaints();
    }

    private void initValues() {
        mIsIqoo = VersionUtils.isIqoo();
        mIsPad = APIVersionUtils.isPad();
        // With mIsIqoo the logo bitmap is fully visible from the start; otherwise the idle bitmap
        // shows and the logo stays hidden until the fade animators run.
        if (mIsIqoo) {
            mDisappearAlpha = 0f;
            mAppearAlpha = 1f;
        } else {
            mDisappearAlpha = 1f;
            mAppearAlpha = 0f;
        }
        mIsScaling = false;
        mScale = 1f;
        mRingScale = 1.f;
        mRingCurrentDegree = 0;
        mBallDegreeWhenSwitch = 0;
        mBallDegree = 0;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppResources.LogoStyleable.Logo);
        try {
            Resources resources = getResources();
            // Each dimension is read by a literal index into the styleable array and falls back to
            // a dimen resource when the attribute is not set.
            mRingOriginPoint = new PointF(typedArray.getDimension(
                    14,
                    resources.getDimension(R.dimen.ring_origin_center_x)),
                    typedArray.getDimension(
                            15,
                            resources.getDimension(R.dimen.ring_origin_center_y)));
            mRingFinalPoint = new PointF(typedArray.getDimension(
                    10,
                    resources.getDimension(R.dimen.ring_final_center_x)),
                    typedArray.getDimension(
                            11,
                            resources.getDimension(R.dimen.ring_final_center_y)));
            mRingOriginRadius = typedArray.getDimension(
                    16,
                    resources.getDimension(R.dimen.ring_origin_radius));
            mRingFinalRadius = typedArray.getDimension(
                    13,
                    resources.getDimension(R.dimen.ring_final_radius));
            mBallOriginPoint = new PointF(typedArray.getDimension(
                    3,
                    resources.getDimension(R.dimen.ball_origin_center_x)),
                    typedArray.getDimension(
                            4,
                            resources.getDimension(R.dimen.ball_origin_center_y)));
            mBallOriginRadius = typedArray.getDimension(
                    5,
                    resources.getDimension(R.dimen.ball_origin_radius));
            mBallFinalRadius = typedArray.getDimension(
                    2,
                    resources.getDimension(R.dimen.ball_final_radius));
            // The attribute index and the fallback colour resource both depend on mIsIqoo.
            mBallColor = typedArray.getColor(
                    mIsIqoo ? 1 : 0,
                    resources.getColor(
                            mIsIqoo ? R.color.ball_color_for_iqoo: R.color.ball_color,
                            null));
            mLogoNameLeft = typedArray.getDimension(
                    8,
                    resources.getDimension(R.dimen.logo_name_left));
            mLogoNameTop = typedArray.getDimension(
                    9,
                    resources.getDimension(R.dimen.logo_name_top));
            mLogoForIqooLeft = typedArray.getDimension(
                    6,
                    resources.getDimension(R.dimen.logo_for_iqoo_left));
            mLogoForIqooTop = typedArray.getDimension(
                    7,
                    resources.getDimension(R.dimen.logo_for_iqoo_top));
            // Ring rotation at the end of the shrink, -107 degrees by default; the ring turns from
            // 0 to this angle as it shrinks.
            mRingFinalDegree = typedArray.getInteger(
                    12, -107);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Rasterises a drawable at its intrinsic size into an ARGB_8888 bitmap, or returns null when
     * the resource gives no drawable.
     */
    private Bitmap getBitmapFromVectorDrawable(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableId);
        if (drawable == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ReflectUtils.invokeDeclaredMethod("android.graphics.BaseCanvas",
                canvas, "setNightMode", 0);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * On pads the three OS11 logo ids are swapped for the pad vector drawable; other resources are
     * decoded down-sampled to roughly the view size.
     */
    private Bitmap getBitmap(int resId, int reqWidth, int reqHeight) {
        if (mIsPad) {
            switch (resId) {
                case R.drawable.logo_idle:
                case R.drawable.logo_os11:
                case R.drawable.logo_os11_small:
                    return getBitmapFromVectorDrawable(R.drawable.logo_os11_pad);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image dimensions, so the sample size can be chosen before any
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        // RGB_565 holds no alpha channel and uses two bytes per pixel instead of four.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(getResources(), resId, options);
    }

    /**
     * Doubles the sample size while half the source still covers the request in both axes.
     * Example: 1000x800 into 200x200 halves to 500x400; 500 and 400 pass at 1 and at 2, 125 fails
     * at 4, so 4 is returned and the decode is 250x200.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth, height = options.outHeight;
        int inSampleSize = 1;

        // Images already within the requested size keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void initPaints() {
        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);
        mBitmapPaint.setDither(true);

        mBallPaint = new Paint();
        mBallPaint.setAntiAlias(true);
        mBallPaint.setStyle(Paint.Style.FILL);
        mBallPaint.setColor(mBallColor);
        mBallPaint.setStrokeWidth(1);
    }

    @Override
    public void draw(Canvas canvas) {
        // The filter sets anti-aliasing and bitmap filtering on every paint used on this canvas,
        // including the ones super.draw passes to onDraw.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clip spans from one view height above the top down to the bottom, so content drawn above
        // the view top is not cut by this clip.
        canvas.clipRect(mClipRectF);
        canvas.save();
        if (mStatus != STATUS_IDLE) {
            // Ring layer scales about the bottom centre, the same pivot setScalePivotBottom gives
            // the view; no ring scaling is applied while idle.
            canvas.scale(mRingScale, mRingScale,
                    mWidth >> 1, mHeight);
        }
        if (mIsIqoo) {
            drawLogoForIqooOS11(canvas);
        } else {
            drawLogoForOS11(canvas);
        }
        canvas.restore();

        canvas.save();
        // Ball, name and second logo use mScale rather than mRingScale, so setScale applies to
        // them at once, while the ring eases toward it during the shrink.
        canvas.scale(mScale, mScale, mWidth >> 1,
                mHeight);
        canvas.save();
        // Ball is placed relative to the final ring centre and the canvas rotated by mBallDegree
        // about that centre, so the circle animator only has to change one angle to move it along
        // its orbit.
        canvas.translate(mRingFinalPoint.x, mRingFinalPoint.y);
        canvas.rotate(mBallDegree);
        canvas.drawCircle(
                mBallCurrentPoint.x - mRingFinalPoint.x,
                mBallCurrentPoint.y - mRingFinalPoint.y, mBallCurrentRadius,
                mBallPaint);
        canvas.restore();

        // Reset to opaque because the ring drawing left its own alpha on the shared paint.
        mBitmapPaint.setAlpha(255);
        if (mLogoNameBitmap != null) {
            canvas.drawBitmap(mLogoNameBitmap, mLogoNameLeft, mLogoNameTop, mBitmapPaint);
        }
        if (mIsIqoo) {
            canvas.drawBitmap(mLogoForIqooBitmap, mLogoForIqooLeft, mLogoForIqooTop,
                    mBitmapPaint);
        }
        canvas.restore();
    }

    private void drawLogoForOS11(Canvas canvas) {
        // Idle bitmap is drawn at the ring's current centre and angle; the matrix puts its
        // top-left at the rect corner and scales it by current over origin radius.
        if (mDisappearAlpha > 0) {
            mBitmapPaint.setAlpha((int) (mDisappearAlpha * 255));
            canvas.save();
            canvas.rotate(mRingCurrentDegree, mRingCurrentPoint.x,
                    mRingCurrentPoint.y);
            mMatrix.setTranslate(mRingCurrentRect.left, mRingCurrentRect.top);
            mMatrix.postScale(mRingCurrentRadius / mRingOriginRadius,
                    mRingCurrentRadius / mRingOriginRadius,
                    mRingCurrentRect.left, mRingCurrentRect.top);
            canvas.drawBitmap(mIdleLogoBitmap, mMatrix, mBitmapPaint);
            canvas.restore();
        } else {
            // Once the fade-out reaches 0 the idle bitmap is released and later frames skip it.
            recycleBitmap(mIdleLogoBitmap);
            mIdleLogoBitmap = null;
        }

        if (mAppearAlpha > 0) {
            mBitmapPaint.setAlpha((int) (mAppearAlpha * 255));
            // During the shrink the logo follows the same rotation and scale as the idle bitmap so
            // the two cross-fade in place; afterwards it is stretched into the final ring rect
            // without rotation.
            if (mIsScaling) {
                canvas.save();
                canvas.rotate(mRingCurrentDegree, mRingCurrentPoint.x,
                        mRingCurrentPoint.y);
                mMatrix.setTranslate(mRingCurrentRect.left, mRingCurrentRect.top);
                mMatrix.postScale(mRingCurrentRadius / mRingOriginRadius,
                        mRingCurrentRadius / mRingOriginRadius,
                        mRingCurrentRect.left, mRingCurrentRect.top);
                canvas.drawBitmap(mLogoBitmap, mMatrix, mBitmapPaint);
                canvas.restore();
            } else {
                canvas.drawBitmap(mLogoBitmap, null, mRingCurrentRect, mBitmapPaint);
            }
        }
    }

    private void drawLogoForIqooOS11(Canvas canvas) {
        if (mAppearAlpha > 0) {
            mBitmapPaint.setAlpha((int) (mAppearAlpha * 255));
            canvas.save();
            // This branch rotates the ring by the ball angle, so the ring turns with the ball
            // instead of by mRingCurrentDegree.
            canvas.rotate(mBallDegree, mRingCurrentPoint.x,
                    mRingCurrentPoint.y);
            mMatrix.setTranslate(mRingCurrentRect.left, mRingCurrentRect.top);
            mMatrix.postScale(mRingCurrentRadius / mRingOriginRadius,
                    mRingCurrentRadius / mRingOriginRadius,
                    mRingCurrentRect.left, mRingCurrentRect.top);
            canvas.drawBitmap(mLogoBitmap, mMatrix, mBitmapPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Bitmaps depend on the view size, so each size change recycles the old ones and decodes
        // new ones.
        if (!mIsIqoo) {
            if (mIdleLogoBitmap != null) {
                recycleBitmap(mIdleLogoBitmap);
                mIdleLogoBitmap = null;
            }
            mIdleLogoBitmap = mIsPad ? getBitmapFromVectorDrawable(R.drawable.logo_os11_pad)
                    : getBitmap(R.drawable.logo_idle, w, h);
            if (mLogoBitmap != null) {
                recycleBitmap(mLogoBitmap);
                mLogoBitmap = null;
            }
            // A view already past idle gets the small logo, the same bitmap the shrink animator
            // switches to when it ends.
            mLogoBitmap = mIsPad ? getBitmapFromVectorDrawable(R.drawable.logo_os11_pad)
                    : getBitmap(mStatus == STATUS_IDLE
                            ? R.drawable.logo_os11 : R.drawable.logo_os11_small,
                    mWidth, mHeight);
        } else {
            mLogoBitmap = mIsPad ? getBitmapFromVectorDrawable(R.drawable.logo_os11_pad)
                    : getBitmap(R.drawable.logo_os11_iqoo, w, h);
            mLogoForIqooBitmap = mIsPad ? getBitmapFromVectorDrawable(R.drawable.logo_os11_pad)
                    : getBitmap(R.drawable.logo_os11_for_iqoo, w, h);
        }
        if (mLogoNameBitmap != null) {
            recycleBitmap(mLogoNameBitmap);
            mLogoNameBitmap = null;
        }
        mLogoNameBitmap = getBitmapFromVectorDrawable(R.drawable.logo_os11_name);
        // Clip rect covers the view and one extra view height above it.
        mClipRectF = new RectF(0, -h, w, h);
        resetPosition();
    }

    /**
     * Recomputes every size-dependent point; the ring final centre and ball origin are forced to
     * the horizontal centre, overriding their attribute x values.
     */
    private void resetPosition() {
        mRingFinalPoint.x = mWidth >> 1;
        mBallOriginPoint.x = mWidth >> 1;
        mRingTranslation = new PointF(mRingFinalPoint.x - mRingOriginPoint.x,
                mRingFinalPoint.y - mRingOriginPoint.y);
        // Ball starts its orbit below-right of the ring. Example: width 400, ring final centre
        // (200,100), ring radius 50, ball radius 10 gives a circle point of (240,160) and a final
        // point of (240,40), the mirror image above the centre.
        mBallCirclePoint = new PointF(mRingFinalPoint.x + mRingFinalRadius - mBallFinalRadius,
                mRingFinalPoint.y + mRingFinalRadius + mBallFinalRadius);
        mBallFinalPoint = new PointF(mBallCirclePoint.x, mBallCirclePoint.y
                - 2 * (mBallFinalRadius + mRingFinalRadius));
        mBallTranslation = new PointF(mBallCirclePoint.x - mBallOriginPoint.x,
                mBallCirclePoint.y - mBallOriginPoint.y);

        mRingRadiusScaled = mRingFinalRadius - mRingOriginRadius;
        mBallRadiusScaled = mBallFinalRadius - mBallOriginRadius;

        mRingCurrentRadius = mRingOriginRadius;
        mRingCurrentPoint = new PointF(mRingOriginPoint.x, mRingOriginPoint.y);
        mBallCurrentRadius = mBallOriginRadius;
        mBallCurrentPoint = new PointF(mBallOriginPoint.x, mBallOriginPoint.y);
        // Past idle, for example after a size change mid-animation, the current values jump
        // straight to the end of the shrink; this reuses the rect allocated by an earlier
        // idle-state call.
        if (mStatus != STATUS_IDLE) {
            mRingCurrentRect.set(mRingFinalPoint.x - mRingFinalRadius,
                    mRingFinalPoint.y - mRingFinalRadius,
                    mRingFinalPoint.x + mRingFinalRadius,
                    mRingFinalPoint.y + mRingFinalRadius);
            mRingCurrentDegree = mRingFinalDegree;
            mRingCurrentRadius = mRingFinalRadius;
            mRingCurrentPoint.set(mRingFinalPoint.x, mRingFinalPoint.y);
            mBallCurrentRadius = mBallFinalRadius;
            mBallCurrentPoint.x = mBallOriginPoint.x + mBallTranslation.x;
            mBallCurrentPoint.y = mBallOriginPoint.y + mBallTranslation.y;
        } else {
            mRingCurrentRect = new RectF(mRingOriginPoint.x - mRingOriginRadius,
                    mRingOriginPoint.y - mRingOriginRadius,
                    mRingOriginPoint.x + mRingOriginRadius,
                    mRingOriginPoint.y + mRingOriginRadius);
        }
        mMatrix = new Matrix();
        // 360 minus the angles of both points below and above the centre. With the example above,
        // each angle is atan2(60,40) = 56.31, so the result is 360 - 112.62 = 247.38 degrees, a
        // clockwise-negative turn that maps the circle point onto the final point.
        mBallFinalCircleDegree = (float) (360 - 180.0
                * Math.atan2(Math.abs(mBallFinalPoint.y - mRingFinalPoint.y),
                Math.abs(mBallFinalPoint.x - mRingFinalPoint.x)) / Math.PI
                - 180.0 * Math.atan2(Math.abs(mBallCirclePoint.y
                        - mRingFinalPoint.y), Math.abs(mBallCirclePoint.x
                        - mRingFinalPoint.x)) / Math.PI);
        float degree = mBallFinalCircleDegree - mBallDegreeWhenSwitch;
        // Example: switching at 0 leaves 247.38; switching at 200 gives 47.38, which is at most
        // 120, so 407.38 is used and the ball makes more than a full turn before stopping.
        mBallRealFinalCircleDegree = degree <= 120 ? degree + 360
                : degree;
        if (mLogoNameBitmap != null) {
            int bitmapWidth = mLogoNameBitmap.getWidth();
            // Name and second logo bitmaps are centred horizontally, overriding their attribute
            // left positions.
            mLogoNameLeft = (mWidth >> 1) - (bitmapWidth >> 1);
        }
        if (mLogoForIqooBitmap != null) {
            int bitmapWidth = mLogoForIqooBitmap.getWidth();
            mLogoForIqooLeft = (mWidth >> 1) - (bitmapWidth >> 1);
        }
    }

    /**
     * Acts only while the ball is circling; with no animator yet it builds all animators in their
     * pause variant instead.
     */
    public void switchToPause() {
        if (mStatus == STATUS_CIRCLING) {
            if (mBallCircleAnimator != null) {
                LogUtils.i(TAG, "switchToPause");
                mBallCircleAnimator.removeAllListeners();
                mBallCircleAnimator.setInterpolator(mPauseCircleInterpolator);
                // Old listeners are removed first so the downloading repeat listener cannot swap
                // the pause interpolator back to the linear one.
                mBallCircleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mStatus = STATUS_LOGO;
                        LogUtils.i(TAG, "switchToPause onAnimationEnd");
                    }

                    // After a repeat the count is set to 0, so no further repeats are scheduled.
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                        ((ValueAnimator) animation).setRepeatCount(0);
                    }
                });
                // Sweep and duration keep the lap speed of 360 degrees per 3000 ms. Example:
                // switching at 200 gives a 407.38 sweep and 3000 * 407.38 / 360 = 3394 ms.
                mBallDegreeWhenSwitch = mBallDegree % 360f;
                float degree = mBallFinalCircleDegree - mBallDegreeWhenSwitch;
                mBallRealFinalCircleDegree = degree <= 120 ? degree + 360 : degree;
                long currentPlayTime = mBallCircleAnimator.getCurrentPlayTime();
                long duration = (long) (3000 * (mBallRealFinalCircleDegree / 360));
                LogUtils.i(TAG, "mBallDegreeWhenSwitch:" + mBallDegreeWhenSwitch + "      "
                        + mBallFinalCircleDegree + "     " + degree + "    "
                        + mBallRealFinalCircleDegree + "     " + currentPlayTime + "     "
                        + duration);
                mBallCircleAnimator.setDuration(duration);
                // A running animator is rewound to 0 so the pause sweep starts from the captured
                // angle.
                if (!mBallCircleAnimator.isRunning()) {
                    mBallCircleAnimator.start();
                } else {
                    mBallCircleAnimator.setCurrentPlayTime(0);
                }
                mStatus = STATUS_PAUSING;
            } else {
                LogUtils.i(TAG, "switchToPause startAnimator");
                startAnimator(false);
            }
        }
    }

    /**
     * No-op while already circling; from any other status it restarts the circle animator or, if
     * none exists yet, builds all animators.
     */
    public void switchToDownloading() {
        if (mStatus == STATUS_CIRCLING) {
            LogUtils.i(TAG, "switchToDownloading:" + mStatus);
            return;
        }

        if (mBallCircleAnimator != null) {
            LogUtils.i(TAG, "switchToDownloading");
            // First lap eases in with mFirstCircleInterpolator; the repeat listener then switches
            // to the linear interpolator for steady laps.
            mBallCircleAnimator.setInterpolator(mFirstCircleInterpolator);
            mBallCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mBallCircleAnimator.setDuration(3000);
            mBallCircleAnimator.removeAllListeners();
            mBallCircleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mStatus = STATUS_CIRCLING;
                    LogUtils.i(TAG, "switchToDownloading onAnimationStart");
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    if (animation.getInterpolator() == mFirstCircleInterpolator) {
                        animation.setInterpolator(mOtherCircleInterpolator);
                    }
                }
            });
            // The update formula adds 360 times the fraction to this angle, so rewinding the
            // fraction to 0 keeps the ball where it is.
            mBallDegreeWhenSwitch = mBallDegree % 360f;
            if (!mBallCircleAnimator.isRunning()) {
                mBallCircleAnimator.start();
            } else {
                mBallCircleAnimator.setCurrentPlayTime(0);
            }
            mStatus = STATUS_CIRCLING;
        } else {
            LogUtils.i(TAG, "switchToDownloading startAnimator");
            startAnimator(true);
        }
    }

    /**
     * Builds and starts every animator once; afterwards mAnimators is non-null and later calls do
     * nothing. downloading picks whether the ball keeps circling or makes one pause lap.
     */
    private void startAnimator(final boolean downloading) {
        if (mAnimators == null) {
            mAnimators = new ArrayList<>();
            // onSizeChanged may not have loaded the logo yet.
            if (mLogoBitmap == null) {
                mLogoBitmap = mIsPad ? getBitmapFromVectorDrawable(R.drawable.logo_os11_pad)
                        : getBitmap(mIsIqoo ? R.drawable.logo_os11_iqoo : R.drawable.logo_os11,
                                mWidth, mHeight);
            }

            //缩小环出现动画
            mRingScaleAnimator = ValueAnimator.ofFloat(1, 0f);
            // The animated value runs from 1 down to 0, so 1 - value is the progress from 0 to 1
            // used below.
            mRingScaleAnimator.setDuration(1167);
            mRingScaleAnimator.setInterpolator(new PathInterpolator(.47f, .2f, .14f, 1.0f));
            mRingScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // Radius, centres and rect are interpolated linearly from origin to final by
                    // that progress.
                    mRingCurrentRadius = mRingOriginRadius + mRingRadiusScaled * (1 - value);
                    mRingCurrentPoint.x = mRingOriginPoint.x + mRingTranslation.x * (1 - value);
                    mRingCurrentPoint.y = mRingOriginPoint.y + mRingTranslation.y * (1 - value);
                    mBallCurrentRadius = mBallOriginRadius + mBallRadiusScaled * (1 - value);
                    mBallCurrentPoint.x = mBallOriginPoint.x + mBallTranslation.x * (1 - value);
                    mBallCurrentPoint.y = mBallOriginPoint.y + mBallTranslation.y * (1 - value);
                    mRingCurrentRect.set(mRingCurrentPoint.x - mRingCurrentRadius,
                            mRingCurrentPoint.y - mRingCurrentRadius,
                            mRingCurrentPoint.x + mRingCurrentRadius,
                            mRingCurrentPoint.y + mRingCurrentRadius);
                    // Example with the default -107: at value 0.5 the ring is turned -53.5
                    // degrees.
                    mRingCurrentDegree = mRingFinalDegree * (1 - value);
                    // Eases the ring scale from 1 to mScale. Example: mScale 0.8 at value 0.5
                    // gives 1 - 0.2 * 0.5 = 0.9.
                    mRingScale = 1 - (1 - mScale) * (1 - value);
                }
            });
            mRingScaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // At the end the full logo is replaced by the small logo, which onDraw then
                    // stretches into the final rect.
                    if (!mIsIqoo) {
                        if (mLogoBitmap != null) {
                            recycleBitmap(mLogoBitmap);
                            mLogoBitmap = null;
                        }
                        mLogoBitmap = mIsPad ? getBitmapFromVectorDrawable(R.drawable.logo_os11_pad)
                                : getBitmap(R.drawable.logo_os11_small, mWidth, mHeight);
                    }
                    mIsScaling = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mIsScaling = true;
                }
            });
            mAnimators.add(mRingScaleAnimator);

            //转圈出现动画
            mFirstCircleInterpolator = new PathInterpolator(.35f, 0.0f, .76f, .76f);
            mOtherCircleInterpolator = new LinearInterpolator();
            mPauseCircleInterpolator = new PathInterpolator(.2f, .2f, .6f, 1f);
            mBallCircleAnimator = ValueAnimator.ofFloat(0f, 1f);
            mBallCircleAnimator.setDuration(3000);
            mBallCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mBallCircleAnimator.setInterpolator(mFirstCircleInterpolator);
            mBallCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // On the pause lap the sweep is mBallRealFinalCircleDegree instead of a full
                    // turn, so the lap ends at mBallFinalCircleDegree.
                    if (animation.getInterpolator() == mPauseCircleInterpolator) {
                        mBallDegree = mBallDegreeWhenSwitch + mBallRealFinalCircleDegree * value;
                    } else {
                        mBallDegree = mBallDegreeWhenSwitch + 360 * value;
                    }
                    // This is the only listener that invalidates; the other animators are shorter
                    // than one 3000 ms lap, so their changes are drawn on the frames this one
                    // triggers.
                    invalidate();
                }
            });
            mBallCircleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    // After the eased first lap: downloading keeps repeating linearly, pausing
                    // plays one more lap on the pause interpolator.
                    if (animation.getInterpolator() == mFirstCircleInterpolator) {
                        animation.setInterpolator(
                                downloading ? mOtherCircleInterpolator : mPauseCircleInterpolator
                        );
                        ((ValueAnimator) animation).setRepeatCount(
                                downloading ? ValueAnimator.INFINITE : 1);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (downloading) {
                        mStatus = STATUS_CIRCLING;
                    } else {
                        mStatus = STATUS_PAUSING;
                    }
                }
            });
            mAnimators.add(mBallCircleAnimator);

            //缩小环消失动画
            if (!mIsIqoo) {
                // Fade-outs and fade-ins exist only without mIsIqoo; otherwise the alphas are
                // fixed so only the logo bitmap shows.
                mDisAppearAlphaAnimator = ValueAnimator.ofFloat(1f, 0f);
                mDisAppearAlphaAnimator.setDuration(500);
                mDisAppearAlphaAnimator.setInterpolator(new LinearInterpolator());
                mDisAppearAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mDisappearAlpha = (float) animation.getAnimatedValue();
                    }
                });
                mAnimators.add(mDisAppearAlphaAnimator);
            } else {
                mDisappearAlpha = 0f;
            }

            //转圈出现动画
            if (!mIsIqoo) {
                mAppearAlphaAnimator = ValueAnimator.ofFloat(0f, 1f);
                mAppearAlphaAnimator.setDuration(150);
                mAppearAlphaAnimator.setInterpolator(new LinearInterpolator());
                mAppearAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mAppearAlpha = (float) animation.getAnimatedValue();
                    }
                });
                mAnimators.add(mAppearAlphaAnimator);
            } else {
                mAppearAlpha = 1f;
            }

            // All animators start together, so the fades, the shrink and the first ball lap
            // overlap.
            startAnimators();
        }
    }

    /**
     * Starts animators that have not started yet or are paused.
     */
    private void startAnimators() {
        for (ValueAnimator animator : mAnimators) {
            if (!animator.isStarted() || animator.isPaused()) {
                animator.start();
            }
        }
    }

    /**
     * Pauses running animators and keeps their progress; no-op before startAnimator has run.
     */
    public void pauseAnimators() {
        if (mAnimators == null) {
            return;
        }
        for (ValueAnimator animator : mAnimators) {
            if (animator.isRunning()) {
                animator.pause();
            }
        }
    }

    /**
     * Resumes only animators that pauseAnimators paused; no-op before startAnimator has run.
     */
    public void resumeAnimators() {
        if (mAnimators == null) {
            return;
        }
        for (ValueAnimator animator : mAnimators) {
            if (animator.isPaused()) {
                animator.resume();
            }
        }
    }

    /**
     * Listeners are removed before cancel so the end callbacks, such as status changes and the
     * small-logo reload, do not run during teardown.
     */
    public void destroy() {
        if (mAnimators != null) {
            for (ValueAnimator animator : mAnimators) {
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
                animator.cancel();
            }
        }
        recycleBitmap(mIdleLogoBitmap);
        mIdleLogoBitmap = null;
        recycleBitmap(mLogoBitmap);
        mLogoBitmap = null;
        recycleBitmap(mLogoNameBitmap);
        mLogoNameBitmap = null;
    }

    /**
     * Skips null and already recycled bitmaps, so callers can pass fields that may already have
     * been released.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * While the shrink animator runs it overwrites mRingScale each frame, so the ring reaches the
     * new scale only through that easing.
     */
    public void setScale(float scale) {
        mScale = scale;
        mRingScale = scale;
        invalidate();
    }

    /**
     * Sets the view's own transform pivot to the bottom centre, the same pivot onDraw uses for its
     * canvas scaling.
     */
    public void setScalePivotBottom() {
        setPivotX(mWidth >> 1);
        setPivotY(mHeight);
    }
}
