/*
 * Draws a rounded download or install button: a solid or gradient fill, a progress track filled
 * from the leading edge, a stroke, and one or two centered text lines. setState records the
 * previous and new state, picks the text, adjusts stroke and color alphas, then runs one of four
 * steps: the entry animation on the first call, a fade into the progress look, a fade out of it,
 * or a plain redraw. refreshProgress feeds fractions from 0 to 1 that animate
 * mAnimProgressPercent, which both drawBackground and drawText read. Animators write the mCurrent*
 * colors and text bean colors that onDraw paints, and each redraw is posted through
 * invalidateByHandler to the weakly bound MyHandler.
 */
package com.evmerel.updater.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.icu.text.DecimalFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;

import com.evmerel.updater.R;
import com.evmerel.updater.AppResources;
import com.evmerel.updater.bean.DownloadButtonText;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.vivowidget.AnimButton;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * State codes fall into three groups for drawing. Progress states (STATE_DOWNLOADING,
 * STATE_ON_INSTALL, STATE_ON_AB_VERIFY) show the track, the percentage and a second line. Paused
 * states (STATE_PAUSE, STATE_VERIFY_PAUSED, STATE_INSTALL_PAUSED) show the normal fill with the
 * track and progress drawn over it, plus the paused second line. Every other code gets a plain
 * fill, with STATE_PREPARE_DOWNLOAD and INSTALL_PREPARING using the dimmed color. The codes are
 * not contiguous, so the code tests them one by one rather than by range.
 */
public class DownloadProgressButton extends AnimButton {
    /**
     * 点击后未开始下载的初始状态
     */
    public static final int STATE_NORMAL = 0;

    /**
     * 准备下载的状态
     */
    public static final int STATE_PREPARE_DOWNLOAD = 1;

    /**
     * 下载中的状态
     */
    public static final int STATE_DOWNLOADING = 2;

    /**
     * 暂停下载的状态
     */
    public static final int STATE_PAUSE = 3;

    /**
     * 下载完成待安装的状态
     */
    public static final int STATE_TO_INSTALL = 4;

    /**
     * 下载失败需要重新点击下载的状态
     */
    public static final int STATE_FAILED = 5;

    /**
     * MD5校验状态
     */
    public static final int MD5_CHECKING = 6;

    /**
     * 准备安装
     */
    public static final int INSTALL_PREPARING = 7;

    /**
     * 夜间安装的状态
     */
    public static final int STATE_INSTALL_NIGHT = 8;

    /**
     * AB 分区机型预留夜间重启升级状态
     */
    public static final int STATE_REBOOT_NIGHT = 16;

    /**
     * 安装后等待重启状态
     */
    public static final int STATE_TO_REOOT = 103;
    /**
     * 安装失败状态
     */
    public static final int STATE_INSTALL_FAILED = 102;
    /**
     * 后台安装状态
     */
    public static final int STATE_INSTALL_PAUSED = 100;
    /**
     * 下载完成开始安装状态
     */
    public static final int STATE_ON_INSTALL = 101;
    /**
     * 安装后正在进行a/b自动校验
     */
    public static final int STATE_ON_AB_VERIFY = 104;
    /**
     * a/b自动校验暂停状态
     */
    public static final int STATE_VERIFY_PAUSED = 105;

    /**
     * Message code that invalidateByHandler posts and MyHandler answers with invalidate(); other
     * codes are ignored.
     */
    private static final int INVALIDATE_WHAT = 0x1;
    private String TAG = "Updater/DownloadProgressButton";
    private int mNormalBackgroundStartColor;
    /**
     * The mCurrent* colors are the ones actually painted. Fade animators rebuild them every frame
     * from the matching base field with a scaled alpha, so the base keeps the full-strength color
     * to fade back toward.
     */
    private int mCurrentNormalBackgroundStartColor;
    /**
     * -1 means no end color: drawBackground builds a gradient only when the current end color
     * differs from -1. Because -1 is also Color.WHITE, initAlphaColor returns it unchanged, so
     * fades leave an unset end color at -1.
     */
    private int mNormalBackgroundEndColor = -1;
    private int mCurrentNormalBackgroundEndColor = -1;
    /**
     * Track color painted across the whole button in progress and paused states, under the
     * progress fill.
     */
    private int mDownloadingBackgroundColor;
    private int mCurrentDownloadingBackgroundColor;
    private int mDownloadingProgressStartColor;
    private int mCurrentDownloadingProgressStartColor;
    private int mDownloadingProgressEndColor = -1;
    private int mCurrentDownloadingProgressEndColor = -1;
    /**
     * Flat fill for STATE_PREPARE_DOWNLOAD and INSTALL_PREPARING, derived from the normal start
     * color. For an opaque start color the alpha becomes (int)(0.1 * 255) = 25. A start color
     * whose alpha is 25 or less gives a fully transparent fill.
     */
    private int mDisableBackgroundColor;

    private float mButtonRadius;
    /**
     * Target progress as a fraction from 0 to 1, raised by refreshProgress and reset to 0 by
     * several states in setState; getProgressString clamps it into that range.
     */
    private float mProgressPercent;
    /**
     * Fraction actually drawn by the track and used for the text coloring; mProgressAnimator moves
     * it from the old target to the new one.
     */
    private float mAnimProgressPercent;
    /**
     * Resting stroke width. strokeWidthAnim grows the drawn width from mStrokeWidthStart to it,
     * and the touch animators leave from and return to it. When it is 0, touches do not animate
     * the stroke.
     */
    private float mStrokeWidth;
    // 按下的边框宽度
    private float mStrokeEndWidth;
    private float mStrokeWidthStart;
    /**
     * Stroke width actually drawn; drawBackground skips the stroke when it is 0 or less. It is
     * written by strokeWidthAnim, the touch animators and setmStrokeWidth, and it also sizes the
     * small starting rectangle of the entry animation.
     */
    private float mCurrentStrokeWidth;
    /**
     * Stays -1 until the first setState. setState copies the old mState into mPreStats, so
     * mPreStats is -1 only on the first change, which is the case that runs initWithAnim.
     */
    private int mState = -1;
    private int mPreStats = -1;
    private RectF mBackgroundBounds;
    private Paint mBackgroundPaint;
    private Paint mTextPaint;
    private Paint mStrokePaint;
    private int mStrokeColor;
    private ValueAnimator mProgressAnimator;
    /**
     * Set when widthUnfoldButtonAnim starts and never cleared, so no background is painted before
     * the entry animation begins.
     */
    private boolean mAnimStarted;
    private LinearGradient mLinearGradient;
    private LinearGradient mProgressTextGradient;
    private ValueAnimator mAnimatorDown;
    private ValueAnimator mAnimatorUp;
    /**
     * Copied from isOcean() in init. When false, initAnimDuration leaves every duration and delay
     * at 0. onDraw then passes null in place of the previous text and the second lines, so only
     * the current text is drawn.
     */
    private boolean mNeedAnimInit = false;
    /**
     * Current main text. mPreTextBean holds the text it replaced so the two can cross-fade, and
     * the two second-line beans are drawn under the main text in progress and paused states.
     */
    private DownloadButtonText mCurrentTextBean;
    private DownloadButtonText mPreTextBean;
    private DownloadButtonText mDownloadingSecondTextBean;
    private DownloadButtonText mPausedSecondTextBean;
    private int mWidth;
    private int mHeight;
    private ValueAnimator strokeWidthAnim;
    private ValueAnimator appearAnim;
    private ValueAnimator disappearAnim;
    private ValueAnimator withoutAppearAnim;
    private ValueAnimator withoutDisappearAnim;
    private ValueAnimator widthUnfoldButtonAnim;
    private ValueAnimator heightUnfoldButtonAnim;
    private ValueAnimator textUpAnim;
    private ValueAnimator textDownAnim;
    private MyHandler mInvalidateHandler;
    /**
     * Vertical shift added to the baseline of every text line; textUpAnim and textDownAnim move
     * it, and it ends at 0.
     */
    private float mTextOffsetY = 0;
    /**
     * Text stays hidden until textUpAnim starts, so it first appears with the entry slide.
     */
    private boolean mDrawText = false;
    private AnimatorSet animatorSet;
    private AnimatorSet buttonAnimatorSet;
    private AnimatorSet textAnimatorSet;
    private AnimatorSet withoutAnimatorSet;
    /**
     * When true, drawText uses the dark color where it would otherwise use the light one, and
     * disabling dims the dark color instead of the light one.
     */
    private boolean isWeek = false;
    /**
     * Set by setDisableBackgroundColor only when isOcean() is true, and cleared at the end of
     * every onDraw. It therefore only shapes a setState call made before the next frame is drawn.
     */
    private boolean isDisableButton;
    /**
     * Evaluated once per instance, at construction.
     */
    private boolean isSupportMaterialYou = UiUtils.isSupportMaterialYou();
    boolean isOcean = APIVersionUtils.isOcean();
    private long animToDownloadingDisappearDuration;
    private long animToDownloadingAppearDuration;
    private long animWithoutDownloadingDisappearDuration;
    private long animWithoutDownloadingAppearDuration;
    private long widthUnfoldButtonAnimDuration;
    private long heightUnfoldButtonAnimDuration;
    private long strokeWidthAnimDuration;
    private long textUpAnimDuration;
    private long textDownAnimDuration;
    private long widthUnfoldButtonAnimStartDelay;
    private long textUpAnimStartDelay;
    /**
     * Total length recorded by recordTotalLength, with its formatted form below; 0 makes
     * getPausedString fall back to the plain paused text.
     */
    private long mTotalLength = 0;
    private String mTotalSize = "";

    public DownloadProgressButton(Context context) {
        this(context, null);
    }

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Each shorter constructor ends here. In edit mode init is skipped, so paints and text beans
     * stay null; onDraw returns early in that mode, and getCurrentText returns an empty string
     * when mCurrentTextBean is null. The night mode call is made only when isOcean() is false.
     */
    public DownloadProgressButton(Context context, AttributeSet attrs, int defStyle, int styleId) {
        super(context, attrs, defStyle, styleId);
        if (!isInEditMode()) {
            if (!APIVersionUtils.isOcean()) {
                UiUtils.setNightMode(this, 0);
            }
            init(context, attrs);
        }
    }

    /**
     * Reads colors, sizes and stroke widths from the styled attributes by index: 0 normal start
     * color, 1 track color, 2 normal text color, 3 progress start color, 4 pressed text color, 5
     * corner radius, 6 and 7 second-line text colors, 8 stroke color, 9 to 11 stroke widths, 12
     * and 13 text sizes. When isSupportMaterialYou is true the theme overrides them. It then
     * builds the paints and the four text beans.
     */
    private void init(Context context, AttributeSet attrs) {
        // Must be set before initAnimDuration, which reads it.
        mNeedAnimInit = APIVersionUtils.isOcean();
        initAnimDuration();
        mInvalidateHandler = new MyHandler(this);
        this.setClickable(true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppResources.LogoStyleable.DownloadProgressButton);

        int pressedTextColor;
        int normalTextColor;
        int secondPressedTextColor;
        int secondNormalTextColor;
        float textSize;
        float downloadingSecondTextSize;
        try {
            mNormalBackgroundStartColor = typedArray.getColor(0,
                    getResources().getColor(R.color.vivo_blue, null));
            mCurrentNormalBackgroundStartColor = mNormalBackgroundStartColor;

            mDownloadingProgressStartColor = typedArray.getColor(3,
                    getResources().getColor(R.color.vivo_red_13, null));

            mCurrentDownloadingProgressStartColor = mDownloadingProgressStartColor;

            mDownloadingBackgroundColor = typedArray.getColor(1,
                    getResources().getColor(R.color.downloadbutton_second_color, null));

            mCurrentDownloadingBackgroundColor = mDownloadingBackgroundColor;
            mDisableBackgroundColor = initAlphaColor(mNormalBackgroundStartColor,
                    Color.alpha(mNormalBackgroundStartColor) > 0xff * 0.1f ? 0.1f : 0f);
            mButtonRadius = typedArray.getDimension(5, 0);
            pressedTextColor = typedArray.getColor(4, Color.BLACK);
            normalTextColor = typedArray.getColor(2, Color.BLACK);
            secondPressedTextColor = typedArray.getColor(7, Color.BLACK);
            secondNormalTextColor = typedArray.getColor(6, Color.BLACK);
            // With isOcean() true the main text size comes from a fixed dimension, and attribute
            // 12 is ignored.
            if (APIVersionUtils.isOcean()) {
                textSize = getResources().getDimension(R.dimen.download_controller_font_size_rom13);
            } else {
                textSize = typedArray.getDimension(12,
                        getResources().getDimension(R.dimen.download_controller_font_size));
            }
            downloadingSecondTextSize = typedArray.getDimension(13,
                    getResources().getDimension(R.dimen.download_controller_font_size_second));
            mStrokeColor = typedArray.getColor(8, Color.BLACK);
            mStrokeWidth = typedArray.getDimension(9, 0);
            mStrokeWidthStart = typedArray.getDimension(10, 0);
            mStrokeEndWidth = typedArray.getDimension(11, 0);
        } finally {
            // Recycled in finally so the array is returned even if a lookup throws.
            typedArray.recycle();
        }

        // Theme colors replace the attribute colors. colorPrimary becomes both start and end of
        // the normal fill and of the progress fill, so the gradient branches in drawBackground run
        // with a single color. It is also the normal text color, and at 10% alpha the disabled
        // fill.
        if (isSupportMaterialYou) {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            mNormalBackgroundStartColor = typedValue.data;
            mCurrentNormalBackgroundStartColor = mNormalBackgroundStartColor;
            mNormalBackgroundEndColor = typedValue.data;
            mCurrentNormalBackgroundEndColor = mNormalBackgroundEndColor;
            mDownloadingProgressStartColor = typedValue.data;
            mCurrentDownloadingProgressStartColor = mDownloadingProgressStartColor;
            mDownloadingProgressEndColor = typedValue.data;
            mCurrentDownloadingProgressEndColor = mDownloadingProgressEndColor;
            normalTextColor = typedValue.data;
            mDisableBackgroundColor =  UiUtils.getColorWithAlpha(0.1f, typedValue.data);
            mDownloadingBackgroundColor = getContext().getColor(R.color.downloadbutton_second_color_1);
            mCurrentDownloadingBackgroundColor = mDownloadingBackgroundColor;
            // typedValue is reused, so every value from the colorPrimary lookup is copied out
            // above before this second lookup overwrites data with colorOnPrimary for the pressed
            // text color.
            getContext().getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
            pressedTextColor = typedValue.data;
        }
        // The drawn stroke starts at the start width so the entry animation can grow it to
        // mStrokeWidth.
        mCurrentStrokeWidth = mStrokeWidthStart;
        mAnimProgressPercent = 0f;
        mProgressPercent = 0f;

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(textSize);
        // Sets the font's 'wght' variation axis to 750 for a heavier main text.
        mTextPaint.setFontVariationSettings("'wght' 750");

        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(mStrokeColor);
        mStrokePaint.setStrokeWidth(mCurrentStrokeWidth);
        mBackgroundBounds = new RectF();
        // Light holds the pressed text color and dark the normal one; drawText picks between them
        // by progress position and isWeek.
        mCurrentTextBean = new DownloadButtonText();
        mCurrentTextBean.setTextSize(textSize);
        mCurrentTextBean.setColorLight(pressedTextColor, true);
        mCurrentTextBean.setColorDark(normalTextColor, true);
        mPreTextBean = new DownloadButtonText();
        mPreTextBean.setTextSize(textSize);
        mPreTextBean.setColorLight(pressedTextColor, true);
        mPreTextBean.setColorDark(normalTextColor, true);
        // After the two-argument calls, the previous-text bean is made fully transparent. drawText
        // and calculateTextHeight skip it until a fade animator sets its alpha, which the
        // animators scale from getColorLightOriginAlpha and getColorDarkOriginAlpha rather than
        // from the current alpha.
        mPreTextBean.setColorLight(initAlphaColor(pressedTextColor, 0f));
        mPreTextBean.setColorDark(initAlphaColor(
                normalTextColor, 0f));
        mDownloadingSecondTextBean = new DownloadButtonText();
        mDownloadingSecondTextBean.setTextSize(downloadingSecondTextSize);
        // Empty under isOcean(), so no downloading line is shown; setState also clears it after
        // every change in that mode.
        mDownloadingSecondTextBean.setText(APIVersionUtils.isOcean() ? "" : (getResources().getString(R.string.downloading)));
        mDownloadingSecondTextBean.setColorLight(secondPressedTextColor, true);
        mDownloadingSecondTextBean.setColorDark(secondNormalTextColor, true);

        // Has no text until setState enters STATE_PAUSE or refreshProgress runs while paused, both
        // only when isOcean() is false.
        mPausedSecondTextBean = new DownloadButtonText();
        mPausedSecondTextBean.setTextSize(downloadingSecondTextSize);
        mPausedSecondTextBean.setColorLight(secondPressedTextColor, true);
        mPausedSecondTextBean.setColorDark(secondNormalTextColor, true);
    }

    /**
     * Only sets values when mNeedAnimInit is true. Otherwise every duration and start delay stays
     * 0, so each transition animator jumps to its end value as soon as it starts.
     */
    private void initAnimDuration() {
        if (mNeedAnimInit) {
            animToDownloadingAppearDuration = 300L;
            animToDownloadingDisappearDuration = 150L;
            animWithoutDownloadingAppearDuration = 300L;
            animWithoutDownloadingDisappearDuration = 150L;
            widthUnfoldButtonAnimDuration = 282L;
            heightUnfoldButtonAnimDuration = 318L;
            strokeWidthAnimDuration = 318L;
            textUpAnimDuration = 328L;
            textDownAnimDuration = 306L;
            widthUnfoldButtonAnimStartDelay = 533L;
            textUpAnimStartDelay = 950L;
        }
    }

    /**
     * Returns color with its alpha byte replaced by alpha, a fraction clamped to 0..1. Color.WHITE
     * is returned unchanged, so white colors never fade, and neither does -1, which has the same
     * value. Example: 0xFF3366FF with 0.3 gives (int)(0.3 * 255) = 76, so the result is
     * 0x4C3366FF.
     */
    private int initAlphaColor(int color, float alpha) {
        if (color == Color.WHITE) {
            return color;
        }
        int alphaNew = Math.min(0xff, Math.max(0x00, (int) (alpha * 0xff)));
        return alphaNew << 24 | (color & 0x00ffffff);
    }

    /**
     * Paints the background once the entry animation has started. Once text is enabled, it draws
     * the previous text under the current text so the two can cross-fade, each with the second
     * line matching its own state group. The previous text is skipped when both old and new states
     * are progress states, so a percentage does not fade against itself.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        if (mAnimStarted) {
            drawBackground(canvas);
        }
        if (mDrawText) {
            if (mPreStats == STATE_DOWNLOADING || mPreStats == STATE_ON_INSTALL || mPreStats == STATE_ON_AB_VERIFY) {
                if (mState != STATE_DOWNLOADING && mState != STATE_ON_INSTALL && mState != STATE_ON_AB_VERIFY) {
                    drawText(canvas, mNeedAnimInit ? mPreTextBean : null, mNeedAnimInit ? mDownloadingSecondTextBean : null);
                }
            } else if (mPreStats == STATE_PAUSE || mPreStats == STATE_VERIFY_PAUSED || mPreStats == STATE_INSTALL_PAUSED) {
                drawText(canvas, mNeedAnimInit ? mPreTextBean : null, mNeedAnimInit ? mPausedSecondTextBean : null);
            } else {
                drawText(canvas, mNeedAnimInit ? mPreTextBean : null);
            }
            if (mState == STATE_DOWNLOADING || mState == STATE_ON_INSTALL || mState == STATE_ON_AB_VERIFY) {
                drawText(canvas, mCurrentTextBean, mNeedAnimInit ? mDownloadingSecondTextBean : null);
            } else if (mState == STATE_PAUSE || mState == STATE_VERIFY_PAUSED || mState == STATE_INSTALL_PAUSED) {
                drawText(canvas, mCurrentTextBean, mNeedAnimInit ? mPausedSecondTextBean : null);
            } else {
                drawText(canvas, mCurrentTextBean);
            }
        }
        // Cleared after every frame, so setState applies the dimmed colors only when
        // setDisableBackgroundColor ran after the last draw.
        isDisableButton = false;
    }

    /**
     * Bounds cover the whole view. The entry animators shrink them for a while and end at these
     * same full values: left 0, right mWidth, top 0, bottom mHeight.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.mWidth = w;
        this.mHeight = h;
        mBackgroundBounds.left = 0;
        mBackgroundBounds.top = 0;
        mBackgroundBounds.right = this.getMeasuredWidth();
        mBackgroundBounds.bottom = this.getMeasuredHeight();
        mLinearGradient = new LinearGradient(0, 0, w, 0,
                0xffff0000, 0xff00ff00, Shader.TileMode.CLAMP);
    }

    /**
     * Picks the fill by state group, then draws the stroke on top whatever the state.
     */
    private void drawBackground(Canvas canvas) {
        switch (mState) {
            // Waiting states: a flat dimmed fill with no gradient.
            case STATE_PREPARE_DOWNLOAD:
            case INSTALL_PREPARING:
                mBackgroundPaint.setShader(null);
                mBackgroundPaint.setColor(mDisableBackgroundColor);
                canvas.drawRoundRect(mBackgroundBounds, mButtonRadius, mButtonRadius, mBackgroundPaint);
                break;
            // Plain fill, which any unlisted state code also gets. A fresh gradient is built on
            // each draw because the start and end alphas may be changing under a fade.
            case STATE_TO_INSTALL:
            case STATE_TO_REOOT:
            case STATE_INSTALL_NIGHT:
            case STATE_REBOOT_NIGHT:
            case STATE_NORMAL:
            case STATE_FAILED:
            case STATE_INSTALL_FAILED:
            default:
                mBackgroundPaint.setShader(null);
                mBackgroundPaint.setColor(mCurrentNormalBackgroundStartColor);
                if (mCurrentNormalBackgroundEndColor != -1) {
                    mLinearGradient = new LinearGradient(0, 0, mBackgroundBounds.right, 0, mCurrentNormalBackgroundStartColor, mCurrentNormalBackgroundEndColor, Shader.TileMode.CLAMP);
                    mBackgroundPaint.setShader(mLinearGradient);
                }
                canvas.drawRoundRect(mBackgroundBounds, mButtonRadius, mButtonRadius, mBackgroundPaint);
                break;
            case STATE_PAUSE:
            case STATE_ON_AB_VERIFY:
            case STATE_ON_INSTALL:
            case STATE_DOWNLOADING:
            case STATE_VERIFY_PAUSED:
            case STATE_INSTALL_PAUSED: {
                int saveCount;
                mBackgroundPaint.setShader(null);
                // Progress and paused states draw into an offscreen layer, so the SRC_ATOP
                // progress fill below combines only with what this method painted, not with
                // whatever lies behind the view.
                saveCount = canvas.saveLayer(0, 0, mWidth, mHeight, null);
                //未下载的时候
                if (!(mState == STATE_DOWNLOADING || mState == STATE_ON_INSTALL || mState == STATE_ON_AB_VERIFY)) {
                    mBackgroundPaint.setColor(mCurrentNormalBackgroundStartColor);
                    if (mCurrentNormalBackgroundEndColor != -1) {
                        mLinearGradient = new LinearGradient(0, 0, mBackgroundBounds.right, 0, mCurrentNormalBackgroundStartColor,
                                mCurrentNormalBackgroundEndColor, Shader.TileMode.CLAMP);
                        mBackgroundPaint.setShader(mLinearGradient);
                    }
                    canvas.drawRoundRect(mBackgroundBounds, mButtonRadius, mButtonRadius, mBackgroundPaint);
                    mBackgroundPaint.setShader(null);
                    canvas.save();
                }

                // The track covers the whole button. In paused states the normal fill painted
                // above shows only where the track color is translucent, as while
                // animWithoutDownloading fades the track out.
                mBackgroundPaint.setColor(mCurrentDownloadingBackgroundColor);
                canvas.drawRoundRect(mBackgroundBounds, mButtonRadius, mButtonRadius, mBackgroundPaint);


                // SRC_ATOP keeps the progress fill only where the layer already has pixels, so it
                // takes the rounded shape of the track and keeps the track's alpha.
                PorterDuffXfermode mSrcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
                mBackgroundPaint.setColor(mCurrentDownloadingProgressStartColor);
                mBackgroundPaint.setXfermode(mSrcAtopMode);

                // The progress rectangle is always one button width wide and slides in from the
                // left, so only its rounded leading edge shows. Example: width 300 and progress
                // 0.4 give left -180 and right 120.
                float progressRight = (mBackgroundBounds.right) * mAnimProgressPercent;
                float progressLeft = mBackgroundBounds.left - (mBackgroundBounds.right * (1 - mAnimProgressPercent));

                // Right-to-left layouts mirror the slide from the right. Width 300 and progress
                // 0.4 give left 180 and right 480, past the layer edge.
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    progressLeft = mBackgroundBounds.left + (mBackgroundBounds.right * (1 - mAnimProgressPercent));
                    progressRight = mBackgroundBounds.right * (2 - mAnimProgressPercent);
                }

                // The progress gradient spans x from 0 to progressRight, so its end color sits at
                // the moving edge in left-to-right layouts.
                if (mCurrentDownloadingProgressEndColor != -1) {
                    mLinearGradient = new LinearGradient(0, 0, progressRight, 0, mCurrentDownloadingProgressStartColor, mCurrentDownloadingProgressEndColor, Shader.TileMode.CLAMP);
                    mBackgroundPaint.setShader(mLinearGradient);
                }
                canvas.drawRoundRect(progressLeft, mBackgroundBounds.top,
                        progressRight, mBackgroundBounds.bottom, mButtonRadius, mButtonRadius, mBackgroundPaint);
                // restoreToCount returns the canvas to its count before saveLayer whichever saves
                // were made, compositing the layer onto the view. The shader and xfermode are then
                // cleared so the shared background paint starts plain on the next draw.
                canvas.restore();
                mBackgroundPaint.setShader(null);
                mBackgroundPaint.setXfermode(null);
                canvas.restoreToCount(saveCount);
                break;
            }
        }
        //描边
        if (mCurrentStrokeWidth > 0) {
            mStrokePaint.setColor(mStrokeColor);
            mStrokePaint.setStrokeWidth(mCurrentStrokeWidth);
            // The stroke rectangle is inset by half the stroke width so the stroke lies inside the
            // bounds; a width of 4 insets each side by 2.
            canvas.drawRoundRect(mBackgroundBounds.left + mCurrentStrokeWidth / 2,
                    mBackgroundBounds.top + mCurrentStrokeWidth / 2, mBackgroundBounds.right - mCurrentStrokeWidth / 2,
                    mBackgroundBounds.bottom - mCurrentStrokeWidth / 2,
                    mButtonRadius, mButtonRadius, mStrokePaint);
        }
    }

    /**
     * Stacks the given lines as a vertically centered block and draws each one horizontally
     * centered. Null, empty and fully transparent beans are skipped both here and in
     * calculateTextHeight, so they take no space. calculateTextHeight runs first because it also
     * shrinks over-wide text before that text is measured and drawn.
     */
    private void drawText(Canvas canvas, DownloadButtonText... downloadButtonTexts) {
        if (downloadButtonTexts == null) return;
        int allHeightText = calculateTextHeight(downloadButtonTexts);
        // Example: a height of 120 with visible lines of 50 and 30 pixels starts the block at y
        // 20, and the second line starts 50 pixels lower.
        float startY = (mHeight - allHeightText) / 2f;
        for (DownloadButtonText downloadButtonText : downloadButtonTexts) {
            if (downloadButtonText == null || TextUtils.isEmpty(downloadButtonText.getText())) continue;
            if (Color.alpha(downloadButtonText.getColorLight()) == 0 || Color.alpha(downloadButtonText.getColorDark()) == 0)
                continue;
            CharSequence text = downloadButtonText.getText();
            mTextPaint.setTextSize(downloadButtonText.getTextSize());
            if (APIVersionUtils.isOcean()) {
                // With isOcean() true, text is cut with an ellipsis to the view width minus 20
                // pixels.
                text = TextUtils.ellipsize(text, new TextPaint(mTextPaint), mWidth - 20, TextUtils.TruncateAt.END);
            }
            String progressText = text.toString();
            float progressTextWidth = mTextPaint.measureText(progressText);
            getEllipsize();
            // x of the progress edge in left-to-right terms. The three branches compare it with
            // the text span, which starts at (mWidth - text width) / 2.
            float progressX = mWidth * mAnimProgressPercent;
            float progressTextXStart = (progressTextWidth / 2) - (mWidth >> 1);
            float progressTextXEnd = (mWidth >> 1) + (progressTextWidth / 2);
            // Share of the text the progress edge has already passed. Example: mWidth 300, text
            // width 60 and progress 0.5 give an edge at 150, a text start at 120, and (150 - 120)
            // / 60 = 0.5.
            float progressTextProgress = (progressTextXStart + progressX) / progressTextWidth;
            // The edge is still left of the text, in a progress state or STATE_PREPARE_DOWNLOAD,
            // so the whole line uses the dark color.
            if (progressX <= (mWidth >> 1) - (progressTextWidth / 2) && (mState == STATE_DOWNLOADING || mState == STATE_ON_INSTALL || mState == STATE_ON_AB_VERIFY || mState == STATE_PREPARE_DOWNLOAD)) {
                // 左侧颜色
                mTextPaint.setShader(null);
                mTextPaint.setColor(downloadButtonText.getColorDark());

            } else if (((mWidth >> 1) - (progressTextWidth / 2) < progressX && progressX <= progressTextXEnd) && (mState == STATE_DOWNLOADING || mState == STATE_ON_INSTALL || mState == STATE_ON_AB_VERIFY)) {
                // 右侧颜色
                mProgressTextGradient = new LinearGradient((mWidth - progressTextWidth) / 2,
                        0, (mWidth + progressTextWidth) / 2, 0,
                        new int[]{downloadButtonText.getColorLight(), downloadButtonText.getColorDark()}, new float[]{progressTextProgress, progressTextProgress + 0.001f}, Shader.TileMode.CLAMP);
                // The edge is inside the text. A two-stop gradient with stops 0.001 apart makes a
                // hard split: light left of the edge, dark to the right. The downloading second
                // line skips the split and stays dark.
                if (downloadButtonText==mDownloadingSecondTextBean){
                    mTextPaint.setShader(null);
                }else {
                    mTextPaint.setShader(mProgressTextGradient);
                }
                mTextPaint.setColor(downloadButtonText.getColorDark());
            } else {
                // The edge is past the text, or the state has no progress split, so the line gets
                // one flat color: light unless isWeek.
                mTextPaint.setShader(null);
                mTextPaint.setColor(isWeek ? downloadButtonText.getColorDark() : downloadButtonText.getColorLight());
            }
            float textHeight = measureTextHeight(mTextPaint);
            // Centers the glyphs in this line's slot. It takes half the slot height plus the slot
            // top, subtracts the mean of ascent and descent, and adds the entry slide offset.
            float setupTextY = textHeight / 2f + startY - (mTextPaint.descent() / 2f + mTextPaint.ascent() / 2f) + mTextOffsetY;
            startY += textHeight;
            canvas.drawText(progressText, (mWidth - progressTextWidth) / 2, setupTextY, mTextPaint);
        }
    }

    /**
     * Sums the heights of the visible lines and shrinks any line wider than the view by the ratio
     * mWidth over text width. A shrink below a third of the size is refused and the size is kept.
     * With size 42 and mWidth 300, a width of 400 gives 31.5, while a width of 1500 would give
     * 8.4, under 14, so 42 stays. Before layout mWidth is 0, which hits the same refusal.
     */
    private int calculateTextHeight(DownloadButtonText... textBeans) {
        CharSequence text;
        int allHeightText = 0;
        for (DownloadButtonText downloadButtonText : textBeans) {
            if (downloadButtonText == null || TextUtils.isEmpty(downloadButtonText.getText())) continue;
            if (Color.alpha(downloadButtonText.getColorLight()) == 0|| Color.alpha(downloadButtonText.getColorDark()) == 0)
                continue;
            text = downloadButtonText.getText();
            mTextPaint.setTextSize(downloadButtonText.getTextSize());
            float progressTextWidth = mTextPaint.measureText(text.toString());
            float newTextSize = Math.min(downloadButtonText.getTextSize(),
                    downloadButtonText.getTextSize() * mWidth / progressTextWidth);
            if ((downloadButtonText.getTextSize() / 3f) > newTextSize) {
                newTextSize = downloadButtonText.getTextSize();
            }
            if (newTextSize != downloadButtonText.getTextSize()) {
                mTextPaint.setTextSize(newTextSize);
                // The smaller size is written into the bean, and nothing in this class raises it
                // again, so later, shorter text keeps the reduced size.
                downloadButtonText.setTextSize(newTextSize);
            }
            allHeightText += measureTextHeight(mTextPaint);
        }
        return allHeightText;
    }

    /**
     * Line height from integer font metrics; ascent is negative, so descent minus ascent is the
     * full height.
     */
    private int measureTextHeight(Paint tp) {
        Paint.FontMetricsInt fm = tp.getFontMetricsInt();
        return (fm.descent - fm.ascent);
    }

    /**
     * With isOcean() true, this dims the button. The normal fill becomes the disabled color in
     * both the base and current fields, so later fades keep it. The stroke and the text color
     * currently in use drop to 30% alpha. The flag it sets is read by setState and cleared by the
     * next onDraw.
     */
    public void setDisableBackgroundColor() {
        LogUtils.i(TAG, "setDisableBackgroundColor");
        mBackgroundPaint.setColor(mDisableBackgroundColor);
        if (APIVersionUtils.isOcean()) {
            mCurrentNormalBackgroundStartColor = mNormalBackgroundStartColor = mDisableBackgroundColor;
            mStrokeColor = getDisableColor(mStrokeColor);
            if (isWeek) {
                mCurrentTextBean.setColorDark(getDisableColor(mCurrentTextBean.getColorDark()));
            } else {
                mCurrentTextBean.setColorLight(getDisableColor(mCurrentTextBean.getColorLight()));
            }
            isDisableButton = true;
        }

    }

    /**
     * 30% alpha: (int)(0.3 * 255) = 76.
     */
    private int getDisableColor(int color) {
        return initAlphaColor(color, 0.3f);
    }

    /**
     * alpha is used as a fraction, so after clamping, 0 makes the stroke transparent and any value
     * of 1 or more makes it opaque.
     */
    public void setStrokeColorAlpha(int alpha) {
        mStrokeColor = initAlphaColor(mStrokeColor, alpha);
    }

    public void setNormalBackgroundStartColor(int normalBackgroundStartColor) {
        setNormalBackgroundStartColor(normalBackgroundStartColor, false);
    }

    /**
     * Also rederives the disabled fill from the new color: 30% alpha when isOcean() is true,
     * otherwise 10% or fully transparent, as in init.
     */
    public void setNormalBackgroundStartColor(int normalBackgroundStartColor, boolean isInvalidate) {
        mNormalBackgroundStartColor = normalBackgroundStartColor;
        mCurrentNormalBackgroundStartColor = normalBackgroundStartColor;
        if (APIVersionUtils.isOcean()) {
            mDisableBackgroundColor = getDisableColor(normalBackgroundStartColor);
        } else {
            mDisableBackgroundColor = initAlphaColor(normalBackgroundStartColor, (Color.alpha(mNormalBackgroundStartColor) > 0xff * 0.1f) ? 0.1f : 0f);
        }
        if (isInvalidate) {
            invalidateByHandler();
        }
    }

    /**
     * The one-argument setters store the value without scheduling a redraw, so the change appears
     * on the next frame drawn for another reason.
     */
    public void setNormalBackgroundEndColor(int normalBackgroundEndColor) {
        setNormalBackgroundEndColor(normalBackgroundEndColor, false);
    }

    public void setNormalBackgroundEndColor(int normalBackgroundEndColor, boolean isInvalidate) {
        mNormalBackgroundEndColor = normalBackgroundEndColor;
        mCurrentNormalBackgroundEndColor = normalBackgroundEndColor;
        if (isInvalidate) {
            invalidateByHandler();
        }
    }

    public void setDownloadingBackgroundColor(int downloadingBackgroundColor) {
        setDownloadingBackgroundColor(downloadingBackgroundColor, false);
    }

    /**
     * Both the base and current fields are set, so a running fade picks up the new color on its
     * next frame.
     */
    public void setDownloadingBackgroundColor(int downloadingBackgroundColor, boolean isInvalidate) {
        mDownloadingBackgroundColor = downloadingBackgroundColor;
        mCurrentDownloadingBackgroundColor = downloadingBackgroundColor;
        if (isInvalidate) {
            invalidateByHandler();
        }
    }

    public void setDownloadingProgressStartColor(int downloadingProgressColor) {
        setDownloadingProgressStartColor(downloadingProgressColor, false);
    }

    public void setDownloadingProgressStartColor(int downloadingProgressColor, boolean isInvalidate) {
        mDownloadingProgressStartColor = downloadingProgressColor;
        mCurrentDownloadingProgressStartColor = downloadingProgressColor;
        if (isInvalidate) {
            invalidateByHandler();
        }
    }

    public void setDownloadingProgressEndColor(int downloadingProgressEndColor) {
        setDownloadingProgressEndColor(downloadingProgressEndColor, false);
    }

    public void setDownloadingProgressEndColor(int downloadingProgressEndColor, boolean isInvalidate) {
        mDownloadingProgressEndColor = downloadingProgressEndColor;
        mCurrentDownloadingProgressEndColor = downloadingProgressEndColor;
        if (isInvalidate) {
            invalidateByHandler();
        }
    }

    public void setButtonRadius(float buttonRadius) {
        setButtonRadius(buttonRadius, false);
    }

    public void setButtonRadius(float buttonRadius, boolean isInvalidate) {
        mButtonRadius = buttonRadius;
        if (isInvalidate) {
            invalidateByHandler();
        }
    }

    /**
     * Accepts only a rise in progress. In a progress state the percentage text is updated and
     * mAnimProgressPercent animates over 300 ms from the old fraction to the new one; in other
     * states the values are stored and the next draw shows them without animation. A value equal
     * to or below the current one is logged and ignored. Going back to 0 therefore needs a
     * setState that resets the fraction: STATE_NORMAL, STATE_FAILED, INSTALL_PREPARING,
     * STATE_ON_INSTALL or STATE_INSTALL_FAILED.
     */
    public void refreshProgress(float progress) {
        LogUtils.d(TAG, "refreshProgress: percent = " + progress + " mProgressPercent = " + mProgressPercent + " mState = " + mState);
        // A value of 0 stops a running progress animation so it can't keep moving the drawn
        // fraction after a reset.
        if (progress == 0f && mProgressAnimator != null && mProgressAnimator.isRunning()) {
            mProgressAnimator.cancel();
            mProgressAnimator.removeAllListeners();
        }
        if (progress > mProgressPercent && mProgressPercent != -1) {
            // Set to the target first so a non-progress state draws the new value at once. In
            // progress states the animator's first update replaces it with the old value and moves
            // forward from there.
            mAnimProgressPercent = progress;
            float oldProgress = mProgressPercent;
            mProgressPercent = progress;
            if (mState == STATE_DOWNLOADING || mState == STATE_ON_INSTALL || mState == STATE_ON_AB_VERIFY) {
                if (mProgressAnimator != null && mProgressAnimator.isRunning()) {
                    mProgressAnimator.cancel();
                    mProgressAnimator.removeAllListeners();
                }
                // Example: 0.42 gives the text "42%" in an English locale, and setCurrentText
                // moves the old percentage into the previous-text bean.
                setCurrentText(getProgressString());
                mProgressAnimator = ValueAnimator.ofFloat(oldProgress, progress).setDuration(300L);
                mProgressAnimator.setInterpolator(new DecelerateInterpolator());
                mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mAnimProgressPercent = (float) animation.getAnimatedValue();
                        invalidateByHandler();
                    }
                });
                mProgressAnimator.start();
            }
        } else {
            LogUtils.e(TAG, "refreshProgress failure: percent = " + progress + " mState = " + mState + " mProgressPercent = " + mProgressPercent);
        }
        // While paused, and only when isOcean() is false, the paused line is refreshed with the
        // downloaded and total sizes.
        if (mState == STATE_PAUSE && !APIVersionUtils.isOcean()) {
            mPausedSecondTextBean.setText(getPausedString());
        }
    }

    /**
     * 设置按钮点击文字
     */
    public void setStressTextColor(int stressTextColor) {
        setStressTextColor(stressTextColor, false);
    }

    /**
     * Light is the color used where the progress has passed the text, and in non-progress states
     * unless isWeek.
     */
    public void setStressTextColor(int stressTextColor, boolean isInvalidate) {
        mCurrentTextBean.setColorLight(stressTextColor, true);
        if (isInvalidate) {
            invalidateByHandler();
        }
    }

    /**
     * 设置按钮默认文字
     */
    public void setWeekTextColor(int normalTextColor) {
        setWeekTextColor(normalTextColor, false);
    }

    /**
     * Dark is the color used before the progress edge reaches the text, and in every state when
     * isWeek is true.
     */
    public void setWeekTextColor(int normalTextColor, boolean isInvalidate) {
        mCurrentTextBean.setColorDark(normalTextColor, true);
        if (isInvalidate) {
            invalidateByHandler();
        }
    }

    public void setCurrentText(CharSequence currentText) {
        setCurrentText(currentText, false);
    }

    /**
     * Does nothing when the text is unchanged. Otherwise the old text moves into mPreTextBean so
     * onDraw can fade it against the new one. The comparison calls equals on the stored text, so a
     * String and another CharSequence type with the same characters count as different.
     */
    public void setCurrentText(CharSequence currentText, boolean isInvalidate) {
        if (mCurrentTextBean.getText() == null || !mCurrentTextBean.getText().equals(currentText)) {
            mPreTextBean.setText(mCurrentTextBean.getText());
            mCurrentTextBean.setText(currentText);
            if (isInvalidate) {
                invalidateByHandler();
            }
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
            // Accessibility services read the current main text as the description.
            info.setContentDescription(getCurrentText());
    }

    public CharSequence getCurrentText() {
        return mCurrentTextBean != null ? mCurrentTextBean.getText() : "";
    }

    /**
     * Does nothing when state equals the current one. Otherwise it clears both second lines, moves
     * the old state into mPreStats, re-enables the button, and sets the texts for the new state
     * before choosing colors and an animation below. Unknown codes keep their previous text but
     * still go through the color and animation steps.
     */
    public void setState(int state) {
        LogUtils.i(TAG, "preState:" + mState + "      state:" + state + " isDisableButton " + isDisableButton);
        if (mState != state) {
            mDownloadingSecondTextBean.setText("");
            mPausedSecondTextBean.setText("");
            mPreStats = mState;
            mState = state;
            // Re-enabled on every change. Only STATE_PREPARE_DOWNLOAD disables it again below, and
            // the entry animation disables it until textDownAnim ends.
            setEnabled(true);
            switch (mState) {
                case STATE_NORMAL:
                    // VgcCustomManager.isPrecautionsCustomType() picks the download-only label
                    // over the download-and-install one; STATE_FAILED makes the same choice.
                    if (VgcCustomManager.getInstance().isPrecautionsCustomType()) {
                        setCurrentText(getResources().getString(R.string.just_download));
                    } else {
                        setCurrentText(getResources().getString(R.string.downloadandsetup));
                    }
                    mPausedSecondTextBean.setText("");
                    mAnimProgressPercent = 0f;
                    mProgressPercent = 0f;
                    break;
                case STATE_PREPARE_DOWNLOAD:
                    setEnabled(false);
                    setCurrentText(getResources().getString(R.string.waitfordownload));
                    break;
                case STATE_DOWNLOADING:
                    setCurrentText(getProgressString());
                    mDownloadingSecondTextBean.setText(getResources().getString(R.string.downloading));
                    break;
                case STATE_PAUSE:
                    setCurrentText(getResources().getString(R.string.continue_to_download));
                    if (!APIVersionUtils.isOcean()) {
                        mPausedSecondTextBean.setText(getPausedString());
                    }
                    break;
                case STATE_TO_INSTALL:
                    setCurrentText(getResources().getString(R.string.updater_install_now));
                    break;
                case STATE_FAILED:
                    mAnimProgressPercent = 0f;
                    mProgressPercent = 0f;
                    if (VgcCustomManager.getInstance().isPrecautionsCustomType()) {
                        setCurrentText(getResources().getString(R.string.just_download));
                    } else {
                        setCurrentText(getResources().getString(R.string.downloadandsetup));
                    }
                    break;
                case MD5_CHECKING:
                    // States passing true redraw at once; the others redraw through the animation
                    // or invalidate step below.
                    setCurrentText(getResources().getString(R.string.install_on_checking), true);

                    break;
                case INSTALL_PREPARING:
                    setCurrentText(getResources().getString(R.string.installing_bg_tips), true);
                    mAnimProgressPercent = 0f;
                    mProgressPercent = 0f;
                    break;
                case STATE_INSTALL_NIGHT:
                    setCurrentText(getResources().getString(R.string.install_at_night), true);
                    break;
                case STATE_REBOOT_NIGHT:
                    setCurrentText(getResources().getString(R.string.ab_reboot_night), true);
                    break;
                case STATE_TO_REOOT:
                    setCurrentText(getResources().getString(R.string.reboot_now));
                    break;
                case STATE_ON_INSTALL:
                    // Install progress is counted from 0, separately from download progress.
                    mAnimProgressPercent = 0f;
                    mProgressPercent = 0f;
                    setCurrentText(getProgressString());
                    mDownloadingSecondTextBean.setText(getResources().getString(R.string.installing_bg_tips));
                    break;
                case STATE_INSTALL_FAILED:
                    setCurrentText(getResources().getString(R.string.downloadandsetup));
                    mAnimProgressPercent = 0f;
                    mProgressPercent = 0f;
                    break;
                case STATE_ON_AB_VERIFY:
                    setCurrentText(getProgressString());
                    mDownloadingSecondTextBean.setText(getResources().getString(R.string.installing_bg_tips));
                    break;
                case STATE_INSTALL_PAUSED:
                case STATE_VERIFY_PAUSED:
                    setCurrentText(getResources().getString(R.string.continue_to_install));
                    break;
                default:
                    break;
            }
            // Under isOcean() the downloading second line is always empty, whatever the state
            // texts above set.
            if (APIVersionUtils.isOcean()) {
                mDownloadingSecondTextBean.setText("");
            }
            // Disabled: the normal fill takes the disabled color in the base and current fields,
            // and the stroke and the text color in use drop to 30%. Otherwise the stroke is hidden
            // in progress states and fully opaque in the rest.
            if (isDisableButton) {
                    mCurrentNormalBackgroundStartColor = mNormalBackgroundStartColor = mDisableBackgroundColor;
                    mStrokeColor = getDisableColor(mStrokeColor);
                if (isWeek) {
                    mCurrentTextBean.setColorDark(getDisableColor(mCurrentTextBean.getColorDark()));
                } else {
                    mCurrentTextBean.setColorLight(getDisableColor(mCurrentTextBean.getColorLight()));
                }
            } else {
                if (state != STATE_DOWNLOADING && state != STATE_ON_INSTALL && state != STATE_ON_AB_VERIFY) {
                    mStrokeColor = initAlphaColor(mStrokeColor, 1f);
                } else {
                    mStrokeColor = initAlphaColor(mStrokeColor, 0f);
                }
            }
            // First change: there is no earlier look to fade from, so current colors are set
            // straight to their final values for the new state before the entry animation. In
            // progress states, initAlphaColor(c, alpha(c) / 255) rebuilds each progress color at
            // its own alpha; in other states those colors start transparent.
            if (mPreStats == -1) {
                if (state == STATE_DOWNLOADING || state == STATE_ON_INSTALL || state == STATE_ON_AB_VERIFY) {
                    mStrokeColor = initAlphaColor(mStrokeColor, 0f);
                    mCurrentDownloadingProgressStartColor = initAlphaColor(mDownloadingProgressStartColor,
                            Color.alpha(mDownloadingProgressStartColor) / 255f);
                    mCurrentDownloadingProgressEndColor = initAlphaColor(mDownloadingProgressEndColor,
                            Color.alpha(mDownloadingProgressEndColor) / 255f);
                    mCurrentDownloadingBackgroundColor = initAlphaColor(mDownloadingBackgroundColor,
                            Color.alpha(mDownloadingBackgroundColor) / 255f);
                } else {
                    if (isDisableButton) {
                        mStrokeColor = getDisableColor(mStrokeColor);
                    } else {
                        mStrokeColor = initAlphaColor(mStrokeColor, 1f);
                    }
                    mCurrentDownloadingProgressStartColor = initAlphaColor(mDownloadingProgressStartColor, 0f);
                    mCurrentDownloadingProgressEndColor = initAlphaColor(mDownloadingProgressEndColor, 0f);
                    mCurrentDownloadingBackgroundColor = initAlphaColor(mDownloadingBackgroundColor, 0f);
                }
                initWithAnim();
            } else if (state == STATE_DOWNLOADING || state == STATE_ON_INSTALL || (mPreStats != STATE_ON_INSTALL && state == STATE_ON_AB_VERIFY)) {
                animToDownloading();
            } else if (!(mPreStats == STATE_DOWNLOADING || (mPreStats == STATE_ON_INSTALL && mState != STATE_ON_AB_VERIFY) || mPreStats == STATE_ON_AB_VERIFY)) {
                invalidateByHandler();
            } else {
                animWithoutDownloading(isDisableButton);
            }
        }
    }

    /**
     * Sets both the resting and the drawn width, so the stroke changes at the next draw without
     * animation; a later strokeWidthAnim still starts from mStrokeWidthStart.
     */
    public void setmStrokeWidth(float strokeWidth) {
        this.mStrokeWidth = strokeWidth;
        this.mCurrentStrokeWidth = strokeWidth;
    }


    /**
     * Fades from the plain look into the progress look. Both animators run together: the fade-out
     * takes 150 ms and the fade-in 300 ms when mNeedAnimInit is true, and both take 0 otherwise.
     * Any running transition of either kind is cancelled first, so two sets don't write the same
     * colors.
     */
    private void animToDownloading() {
        LogUtils.i(TAG, "animToDownloading");
        cancelToAnim();
        cancelWithoutAnim();
        disappearAnim = ValueAnimator.ofFloat(1f, 0f);
        disappearAnim.setDuration(animToDownloadingDisappearDuration)
                .setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        disappearAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaScale = (float) animation.getAnimatedValue();
                // The stroke alpha is set to alphaScale itself rather than scaled from an
                // original, so it ends fully transparent until setState or animWithoutDownloading
                // raises it.
                mStrokeColor = initAlphaColor(mStrokeColor, alphaScale);
                mPreTextBean.setColorLight(initAlphaColor(mPreTextBean.getColorLight(),
                        mPreTextBean.getColorLightOriginAlpha() * alphaScale));
                mPreTextBean.setColorDark(initAlphaColor(mPreTextBean.getColorDark(),
                        mPreTextBean.getColorDarkOriginAlpha() * alphaScale));
                mPausedSecondTextBean.setColorLight(initAlphaColor(mPausedSecondTextBean.getColorLight(),
                        mPausedSecondTextBean.getColorLightOriginAlpha() * alphaScale));
                mPausedSecondTextBean.setColorDark(initAlphaColor(mPausedSecondTextBean.getColorDark(),
                        mPausedSecondTextBean.getColorDarkOriginAlpha() * alphaScale));
                // Fill alphas are rebuilt from the base colors on each frame, so the base fields
                // stay at full strength for a later fade back.
                mCurrentNormalBackgroundStartColor = initAlphaColor(mNormalBackgroundStartColor,
                        (Color.alpha(mNormalBackgroundStartColor) / 255f) * alphaScale);
                mCurrentNormalBackgroundEndColor = initAlphaColor(mNormalBackgroundEndColor,
                        (Color.alpha(mNormalBackgroundEndColor) / 255f) * alphaScale);
                invalidateByHandler();
            }
        });
        // Fades in the track, the progress fill, the downloading line and the current text; the
        // text alphas scale from each bean's origin alpha.
        appearAnim = ValueAnimator.ofFloat(0f, 1f);
        appearAnim.setDuration(animToDownloadingAppearDuration).setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        appearAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaScale = (float) animation.getAnimatedValue();
                mCurrentDownloadingProgressStartColor = initAlphaColor(mDownloadingProgressStartColor,
                        (Color.alpha(mDownloadingProgressStartColor) / 255f) * alphaScale);
                mCurrentDownloadingProgressEndColor = initAlphaColor(mDownloadingProgressEndColor,
                        (Color.alpha(mDownloadingProgressEndColor) / 255f) * alphaScale);
                mCurrentDownloadingBackgroundColor = initAlphaColor(mDownloadingBackgroundColor,
                        (Color.alpha(mDownloadingBackgroundColor) / 255f) * alphaScale);
                mDownloadingSecondTextBean.setColorLight(initAlphaColor(mDownloadingSecondTextBean.getColorLight(),
                        mDownloadingSecondTextBean.getColorLightOriginAlpha() * alphaScale));
                mDownloadingSecondTextBean.setColorDark(initAlphaColor(mDownloadingSecondTextBean.getColorDark(),
                        mDownloadingSecondTextBean.getColorDarkOriginAlpha() * alphaScale));
                mCurrentTextBean.setColorLight(initAlphaColor(mCurrentTextBean.getColorLight(),
                        mCurrentTextBean.getColorLightOriginAlpha() * alphaScale));
                mCurrentTextBean.setColorDark(initAlphaColor(mCurrentTextBean.getColorDark(),
                        mCurrentTextBean.getColorDarkOriginAlpha() * alphaScale));
                invalidateByHandler();
            }
        });
        animatorSet = new AnimatorSet();
        animatorSet.play(disappearAnim).with(appearAnim);
        animatorSet.start();
    }

    /**
     * Stops the into-progress animators and set if they are running and drops their listeners, so
     * the old transition stops writing colors before a new one starts.
     */
    private void cancelToAnim() {
        if (disappearAnim != null && disappearAnim.isRunning()) {
            disappearAnim.cancel();
            disappearAnim.removeAllListeners();
        }
        if (appearAnim != null && appearAnim.isRunning()) {
            appearAnim.cancel();
            appearAnim.removeAllListeners();
        }
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet.removeAllListeners();
        }
    }

    /**
     * Fades from the progress look back to the plain or paused look. The progress fill, previous
     * text and downloading line fade out while the stroke, current text, paused line and normal
     * fill fade in, and the track fades out through 1 - alphaScale. The parameter is captured when
     * the animators are built, so it stays fixed even though onDraw clears the field of the same
     * name.
     */
    private void animWithoutDownloading(boolean isDisableButton) {
        cancelWithoutAnim();
        cancelToAnim();
        withoutDisappearAnim = ValueAnimator.ofFloat(1f, 0f);
        withoutDisappearAnim.setDuration(animWithoutDownloadingDisappearDuration).setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        withoutDisappearAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaScale = (float) animation.getAnimatedValue();
                mCurrentDownloadingProgressStartColor = initAlphaColor(mDownloadingProgressStartColor,
                        (Color.alpha(mDownloadingProgressStartColor) / 255f) * alphaScale);
                mCurrentDownloadingProgressEndColor = initAlphaColor(mDownloadingProgressEndColor,
                        (Color.alpha(mDownloadingProgressEndColor) / 255f) * alphaScale);
                mPreTextBean.setColorLight(initAlphaColor(mPreTextBean.getColorLight(),
                        mPreTextBean.getColorLightOriginAlpha() * alphaScale));
                mPreTextBean.setColorDark(initAlphaColor(mPreTextBean.getColorDark(),
                        mPreTextBean.getColorDarkOriginAlpha() * alphaScale));
                mDownloadingSecondTextBean.setColorLight(initAlphaColor(mDownloadingSecondTextBean.getColorLight(),
                        mDownloadingSecondTextBean.getColorLightOriginAlpha() * alphaScale));
                mDownloadingSecondTextBean.setColorDark(initAlphaColor(mDownloadingSecondTextBean.getColorDark(),
                        mDownloadingSecondTextBean.getColorDarkOriginAlpha() * alphaScale));
                invalidateByHandler();
            }
        });
        withoutAppearAnim = ValueAnimator.ofFloat(0f, 1f);
        withoutAppearAnim.setDuration(animWithoutDownloadingAppearDuration).setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        withoutAppearAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaScale = (float) animation.getAnimatedValue();
                // Disabled: the stroke and current text are held at 30% alpha on every frame
                // instead of fading in.
                if (isDisableButton) {
                    mStrokeColor = getDisableColor(mStrokeColor);
                    mCurrentTextBean.setColorLight(getDisableColor(mCurrentTextBean.getColorLight()));
                    mCurrentTextBean.setColorDark(getDisableColor(mCurrentTextBean.getColorDark()));
                } else {
                    mStrokeColor = initAlphaColor(mStrokeColor, alphaScale);
                    mCurrentTextBean.setColorLight(initAlphaColor(mCurrentTextBean.getColorLight(),
                            mCurrentTextBean.getColorLightOriginAlpha() * alphaScale));
                    mCurrentTextBean.setColorDark(initAlphaColor(mCurrentTextBean.getColorDark(),
                            mCurrentTextBean.getColorDarkOriginAlpha() * alphaScale));
                }
                mPausedSecondTextBean.setColorLight(initAlphaColor(mPausedSecondTextBean.getColorLight(),
                        mPausedSecondTextBean.getColorLightOriginAlpha() * alphaScale));
                mPausedSecondTextBean.setColorDark(initAlphaColor(mPausedSecondTextBean.getColorDark(),
                        mPausedSecondTextBean.getColorDarkOriginAlpha() * alphaScale));
                mCurrentNormalBackgroundStartColor = initAlphaColor(mNormalBackgroundStartColor,
                        (Color.alpha(mNormalBackgroundStartColor) / 255f) * alphaScale);
                mCurrentNormalBackgroundEndColor = initAlphaColor(mNormalBackgroundEndColor,
                        (Color.alpha(mNormalBackgroundEndColor) / 255f) * alphaScale);
                mCurrentDownloadingBackgroundColor = initAlphaColor(mDownloadingBackgroundColor,
                        (Color.alpha(mDownloadingBackgroundColor) / 255f) * (1 - alphaScale));
                invalidateByHandler();
            }
        });
        // Both run together; with mNeedAnimInit the fade-out takes 150 ms and the fade-in 300 ms.
        withoutAnimatorSet = new AnimatorSet();
        withoutAnimatorSet.play(withoutDisappearAnim).with(withoutAppearAnim);
        withoutAnimatorSet.start();
    }

    private void cancelWithoutAnim() {
        if (withoutDisappearAnim != null && widthUnfoldButtonAnim.isRunning()) {
            withoutDisappearAnim.cancel();
            withoutDisappearAnim.removeAllListeners();
        }
        if (withoutAppearAnim != null && withoutAppearAnim.isRunning()) {
            withoutAppearAnim.cancel();
            withoutAppearAnim.removeAllListeners();
        }
        if (withoutAnimatorSet != null && withoutAnimatorSet.isRunning()) {
            withoutAnimatorSet.cancel();
            withoutAnimatorSet.removeAllListeners();
        }
    }

    /**
     * Entry animation for the first state. The button grows from a small square at the center: the
     * width unfolds after a start delay, then the height and stroke width unfold together. A
     * separate text set slides the text in after its own longer delay. With mNeedAnimInit false,
     * every duration and delay is 0, so the button and text appear at once in their final
     * positions.
     */
    private void initWithAnim() {
        cancelInitAnim();
        widthUnfoldButtonAnim = ValueAnimator.ofFloat(1f, 0f);
        widthUnfoldButtonAnim.setDuration(widthUnfoldButtonAnimDuration).setStartDelay(widthUnfoldButtonAnimStartDelay);
        widthUnfoldButtonAnim.setInterpolator(new PathInterpolator(0.25f, 0.01f, 0.3f, 1f));
        widthUnfoldButtonAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaScale = (float) animation.getAnimatedValue();
                // The scale goes from 1 to 0. Example with mWidth 300 and stroke 2: at 1 the
                // bounds run from 148 to 152, at 0.5 from 74 to 226, and at 0 from 0 to 300.
                mBackgroundBounds.left = (((mWidth) / 2f) - (mCurrentStrokeWidth)) * alphaScale;
                mBackgroundBounds.right = (mWidth / 2f) * (1 - alphaScale + 1) + alphaScale * mCurrentStrokeWidth;
                invalidateByHandler();
            }
        });
        // On start, the button is disabled until textDownAnim ends and background drawing begins.
        // The height is set to a strip twice the stroke width around the middle, which
        // heightUnfoldButtonAnim later opens.
        widthUnfoldButtonAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setEnabled(false);
                mAnimStarted = true;
                mBackgroundBounds.top = mHeight / 2f - mCurrentStrokeWidth;
                mBackgroundBounds.bottom = mHeight / 2f + mCurrentStrokeWidth;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        heightUnfoldButtonAnim = ValueAnimator.ofFloat(1f, 0f);
        heightUnfoldButtonAnim.setDuration(heightUnfoldButtonAnimDuration).setInterpolator(new PathInterpolator(0.17f, 0.42f, 0.2f, 1f));
        heightUnfoldButtonAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaScale = (float) animation.getAnimatedValue();
                // As the scale goes from 1 to 0, the top moves from mHeight/2 - stroke to 0 and
                // the bottom from mHeight/2 + stroke to mHeight.
                mBackgroundBounds.top = (mHeight / 2f - mCurrentStrokeWidth) * alphaScale;
                mBackgroundBounds.bottom = (mHeight / 2f + mCurrentStrokeWidth) + (((mHeight) / 2f) - mCurrentStrokeWidth) * (1 - alphaScale);
                invalidateByHandler();
            }
        });
        strokeWidthAnim = ValueAnimator.ofFloat(0f, 1f);
        strokeWidthAnim.setDuration(strokeWidthAnimDuration).setInterpolator(new PathInterpolator(0.3f, 0f, 0.2f, 1f));
        strokeWidthAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaScale = (float) animation.getAnimatedValue();
                // Linear blend: the start width at 0 and the resting width at 1.
                mCurrentStrokeWidth = mStrokeWidthStart + (mStrokeWidth - mStrokeWidthStart) * alphaScale;
                invalidateByHandler();
            }
        });
        textUpAnim = ValueAnimator.ofFloat(1f, 0f);
        // Progress and paused states, which draw two lines, use a different starting offset from
        // single-line states.
        float translationY = ((mState != STATE_DOWNLOADING && mState != STATE_PAUSE) && (mState != STATE_ON_INSTALL && mState != STATE_ON_AB_VERIFY) && (mState != STATE_INSTALL_PAUSED && mState != STATE_VERIFY_PAUSED)) ? getResources()
                .getDimension(R.dimen.download_progress_translation_y) : getResources()
                .getDimension(R.dimen.download_progress_translation_y_two_lines);
        float translationYOver = getResources().getDimension(R.dimen.download_progress_translation_y_over);
        textUpAnim.setDuration(textUpAnimDuration).setStartDelay(textUpAnimStartDelay);
        textUpAnim.setInterpolator(new PathInterpolator(0.37f, 0.79f, 0.48f, 1f));
        textUpAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaScale = (float) animation.getAnimatedValue();
                // The offset runs from translationY down to -translationYOver, then textDownAnim
                // brings it back to 0. Example with translationY 20 and an overshoot of 4: it is
                // 20 at the start, 0 at a scale of 4/24, and -4 at the end. Positive y points
                // down, so the text rises, overshoots and settles.
                mTextOffsetY = (translationY + translationYOver) * alphaScale - translationYOver;
                invalidateByHandler();
            }
        });
        textUpAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mDrawText = true;
            }
        });
        // Has no start delay of its own; the set starts it when textUpAnim ends.
        textDownAnim = ValueAnimator.ofFloat(1f, 0f);
        textDownAnim.setDuration(textDownAnimDuration);

        textDownAnim.setInterpolator(new PathInterpolator(0.30f, 0f, 0.50f, 1f));
        textDownAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                           @Override
                           public void onAnimationUpdate(ValueAnimator animation) {
                               float alphaScale = (float) animation.getAnimatedValue();
                               mTextOffsetY = -((translationYOver) * (alphaScale));
                               invalidateByHandler();
                           }
                       });
        // Re-enables the button at the end of the entry sequence.
        textDownAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setEnabled(true);
            }
        });

        buttonAnimatorSet = new AnimatorSet();
        // Both before() calls attach to widthUnfoldButtonAnim, so the height and stroke animations
        // start together when the width animation ends.
        buttonAnimatorSet.play(widthUnfoldButtonAnim).before(heightUnfoldButtonAnim).before(strokeWidthAnim);
        buttonAnimatorSet.start();
        // The text set starts at the same moment as the button set; only its start delay places it
        // after the unfold.
        textAnimatorSet = new AnimatorSet();
        textAnimatorSet.play(textUpAnim).before(textDownAnim);
        textAnimatorSet.start();
    }

    /**
     * Cancels each entry animator and both sets that are running. Called before a new entry
     * animation and on detach.
     */
    private void cancelInitAnim() {
        if (widthUnfoldButtonAnim != null && widthUnfoldButtonAnim.isRunning()) {
            widthUnfoldButtonAnim.cancel();
            widthUnfoldButtonAnim.removeAllListeners();
        }
        if (heightUnfoldButtonAnim != null && heightUnfoldButtonAnim.isRunning()) {
            heightUnfoldButtonAnim.cancel();
            heightUnfoldButtonAnim.removeAllListeners();
        }
        if (strokeWidthAnim != null && strokeWidthAnim.isRunning()) {
            strokeWidthAnim.cancel();
            strokeWidthAnim.removeAllListeners();
        }
        if (textUpAnim != null && textUpAnim.isRunning()) {
            textUpAnim.cancel();
            textUpAnim.removeAllListeners();
        }
        if (textDownAnim != null && textDownAnim.isRunning()) {
            textDownAnim.cancel();
            textDownAnim.removeAllListeners();
        }
        if (buttonAnimatorSet != null && buttonAnimatorSet.isRunning()) {
            buttonAnimatorSet.cancel();
            buttonAnimatorSet.removeAllListeners();
        }
        if (textAnimatorSet != null && textAnimatorSet.isRunning()) {
            textAnimatorSet.cancel();
            textAnimatorSet.removeAllListeners();
        }
    }

    /**
     * Clamps the stored fraction into 0..1 in place, then formats it as a percent for the default
     * locale, for example 0.42 as "42%" in English.
     */
    private CharSequence getProgressString() {
        if (mProgressPercent < 0) {
            mProgressPercent = 0f;
        } else if (mProgressPercent > 1) {
            mProgressPercent = 1f;
        }
        String text = DecimalFormat.getPercentInstance(Locale.getDefault()).format(mProgressPercent);
        return TextUtils.isEmpty(text) ? "" : text;
    }

    /**
     * Only drives the stroke press animation; the superclass result is returned unchanged, so
     * click handling is left to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isEnabled() && mStrokeWidth > 0) {
                    onTouchStrokeWidthAnim(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isEnabled() && mStrokeWidth > 0) {
                    onTouchStrokeWidthAnim(false);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A press animates the drawn stroke from resting to pressed width in 200 ms. A release
     * animates from whatever width is drawn back to resting width, taking as long as the press
     * animation had played, or 250 ms if that was 0, so a quick tap also releases quickly.
     */
    private void onTouchStrokeWidthAnim(boolean isDown) {
        resetOnTouchAnim();
        ValueAnimator strokeAnim;
        if (isDown) {
            resetOnTouchAnim();
            strokeAnim = ValueAnimator.ofFloat(mStrokeWidth, mStrokeEndWidth);
            strokeAnim.setInterpolator(new PathInterpolator(0.25f, 0.45f, 0.3f, 1f));
            strokeAnim.setDuration(200);
            strokeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mCurrentStrokeWidth = (float) animation.getAnimatedValue();
                    invalidateByHandler();
                }
            });
            mAnimatorDown = strokeAnim;
        } else {
            // Read before resetOnTouchAnim cancels the press animator.
            long duration = mAnimatorDown != null ? mAnimatorDown.getCurrentPlayTime() : 0;
            resetOnTouchAnim();
            strokeAnim = ValueAnimator.ofFloat(mCurrentStrokeWidth, mStrokeWidth);
            strokeAnim.setInterpolator(new PathInterpolator(0.28f, 0.4f, 0.2f, 1f));
            if (duration > 0) {
                strokeAnim.setDuration(duration);
            } else {
                strokeAnim.setDuration(250);
            }
            strokeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mCurrentStrokeWidth = (float) animation.getAnimatedValue();
                    invalidateByHandler();
                }
            });
            mAnimatorUp = strokeAnim;
        }
        strokeAnim.start();
    }

    private void resetOnTouchAnim() {
        if (mAnimatorDown != null && mAnimatorDown.isRunning()) {
            mAnimatorDown.cancel();
        }
        if (mAnimatorUp != null && mAnimatorUp.isRunning()) {
            mAnimatorUp.cancel();
        }
    }

    /**
     * Posts an invalidate 16 ms later instead of invalidating directly. MyHandler is built with
     * the looper of the thread that created the view, so calls from animator callbacks and other
     * threads all redraw on that thread. Repeated posts are not merged here; invalidate merges
     * them into the next frame.
     */
    public void invalidateByHandler() {
        mInvalidateHandler.sendEmptyMessageDelayed(INVALIDATE_WHAT, 16);
    }

    /**
     * Drops pending redraw messages and cancels the progress animator and all transition
     * animators, so none keeps calling back into a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mInvalidateHandler.removeCallbacksAndMessages(null);
        if (mProgressAnimator != null && mProgressAnimator.isRunning()) {
            mProgressAnimator.cancel();
            mProgressAnimator.removeAllListeners();
        }
        cancelInitAnim();
        cancelToAnim();
        cancelWithoutAnim();

    }

    /**
     * With no recorded total, returns the plain paused text. Otherwise the downloaded amount is
     * the fraction times the total; for example, 0.25 of 1,000,000 gives 250,000. That amount is
     * passed to CommonUtils.getPackageSize and shown over the formatted total.
     */
    public String getPausedString() {
        String content;
        if (mTotalLength == 0) {
            return getResources().getString(R.string.paused);
        } else {
            content = CommonUtils.getPackageSize((long) (mProgressPercent * mTotalLength)) + "/" + mTotalSize;
        }
        return String.format(getResources().getString(R.string.has_already_downloaded_size), content);
    }

    /**
     * Spoken form of the size text: both sizes pass through StringUtils.getTTSNum before
     * formatting.
     */
    public String getPausedStringDescription() {
        String content;
       content = StringUtils.getTTSNum(getContext(), CommonUtils.getPackageSize((long) (mProgressPercent * mTotalLength))) + "/" + StringUtils.getTTSNum(getContext(), mTotalSize);
        return String.format(getResources().getString(R.string.has_already_downloaded_size), content);
    }

    /**
     * Stores the raw total for the arithmetic in getPausedString and its formatted form for
     * display.
     */
    public void recordTotalLength(long totalLength) {
        mTotalLength = totalLength;
        mTotalSize = CommonUtils.getPackageSize(totalLength);
    }

    /**
     * Holds the view only through a weak reference, so pending messages don't keep a detached view
     * alive; if the view has been collected, the message is dropped.
     */
    static class MyHandler extends Handler {

        private WeakReference<DownloadProgressButton> mWeakReference;

        private MyHandler(DownloadProgressButton button) {
            mWeakReference = new WeakReference<>(button);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mWeakReference != null && mWeakReference.get() != null) {
                DownloadProgressButton downloadProgressButton = mWeakReference.get();
                if (msg.what == INVALIDATE_WHAT) {
                    downloadProgressButton.invalidate();
                }
            }
        }

    }

    /**
     * Takes effect on the next draw; no redraw is scheduled.
     */
    public void setWeek(boolean isWeek) {
        this.isWeek = isWeek;
    }

    /**
     * Empty override, so theme colors passed to this hook leave the button's colors as set by init
     * and the setters.
     */
    @Override
    public void  updateBackgroundTint(int themeColor) {
    }
}
