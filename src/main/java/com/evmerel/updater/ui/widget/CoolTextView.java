/*
 * A FrameLayout that shows either the installed version, or a newly found version with its package
 * size. It uses a RelativeLayout that is inflated once and re-added by each showVersion call.
 * Callers record the new version and total length first; an empty version means the current one is
 * shown. For the current version, initHistoryLog checks on an io thread whether a version log or
 * COTA entrance exists, and only then makes the version text clickable with an end icon. Clicks on
 * that text go to the listener given to setOnClickListener, which this class stores instead of
 * attaching to itself.
 */
package com.evmerel.updater.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.utils.WebHelper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CoolTextView extends FrameLayout {

    private static final String TAG = "Updater/CoolTextView";

    private static final float TEXT_MAX_WIDTH = 300.0f;

    private long mTotalLength = 0;
    private String mTotalSize = "";
    private String mVersion = "";
    private RelativeLayout mVersionLayout;
    private TextView mVersionView;
    private TextView mSizeView;
    private boolean isHistoryLogExist;
    /**
     * Listener from setOnClickListener. It is called only from the version text's click handler,
     * with this view as the source.
     */
    private View.OnClickListener mListener;
    /**
     * Pixels per dp, read once at construction. Example: 6 dp of padding at density 2.75 is (int)
     * 16.5 = 16 px.
     */
    private final float DISPLAY_DENSITY;

    public CoolTextView(Context context) {
        this(context, null);
    }

    public CoolTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoolTextView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public CoolTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setWillNotDraw(false);
        DISPLAY_DENSITY = context.getResources().getDisplayMetrics().density;
        // Starts disabled; initHistoryLog or setAlpha enable it later.
        setEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching, so showVersion can remove it and add it again on each call.
        mVersionLayout = (RelativeLayout) inflater.inflate(R.layout.view_cool_text, this, false);
        mVersionView = (TextView) mVersionLayout.findViewById(R.id.version);
        mSizeView = (TextView) mVersionLayout.findViewById(R.id.version_size);
        // Only the container is left out of accessibility; the version text gets its own content
        // description once a log is found.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Also formats the length into mTotalSize, which initSizeView shows, so it must be called
     * before showVersion for the size to appear.
     */
    public void recordTotalLength(long l) {
        mTotalLength = l;
        mTotalSize = CommonUtils.getPackageSize(mTotalLength);
    }

    /**
     * An empty or null version makes showVersion take the current-version branch.
     */
    public void recordVersion(String version) {
        mVersion = version;
    }

    /**
     * The filter runs on an io thread and checks the soft version spliced with the VGC soft
     * version. If neither lookup succeeds, nothing is emitted and the view stays unclickable. The
     * UI changes run back on the main thread.
     */
    private void initHistoryLog() {
        Observable.just(0).observeOn(Schedulers.io()).filter(new Func1<Integer, Boolean>() {

            @Override
            public Boolean call(Integer integer) {
                return (WebHelper.getInstance(getContext()).isVersionLogOnlineUrlExist(VersionUtils.getVersionSplice(VersionUtils.getSoftVersion(), VersionUtils.getVgcSoftVersion()))
                        || WebHelper.getInstance(getContext()).hasCotaEntrance(VersionUtils.getSoftVersion(), VersionUtils.getVgcSoftVersion()));
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Integer>() {

            @Override
            public void call(Integer integer) {
                isHistoryLogExist = true;
                int resId = APIVersionUtils.isOcean() ?
                        R.drawable.ic_current_soft_version_rom13 : R.drawable.currentsoftversion_background;
                Drawable drawable = getResources().getDrawable(resId, null);
                // Bounds are set here because setCompoundDrawablesRelative draws with the
                // drawable's current bounds.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mVersionView.setCompoundDrawablePadding((int) (6 * DISPLAY_DENSITY));
                mVersionView.setCompoundDrawablesRelative(null, null, drawable, null);
                setEnabled(true);
                setClickable(true);
                mVersionView.setEnabled(true);
                mVersionView.setClickable(true);
                mVersionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            mListener.onClick(CoolTextView.this);
                        }
                    }
                });
                final String fullVersion= VersionUtils.getVersionSplice(VersionUtils.getFullVersion(),VersionUtils.getVgcSoftVersion());
                String newShowVersion=VersionUtils.getNewShowVersion(getContext(),fullVersion);
                mVersionView.setContentDescription(StringUtils.getResFormatString(getContext(),
                        R.string.tb_view_ver_log,newShowVersion));
            }
        }).subscribe();
    }

    public void showVersion() {
        showVersion(false);
    }

    /**
     * The flag only matters for the current version, where a long text may raise the bottom
     * margin.
     */
    public void showVersion(boolean isNeedAdjustLayoutParam) {
        // Clears the previous layout before mVersionLayout is added again at the end.
        removeAllViews();
        String showText = "";
        if (TextUtils.isEmpty(mVersion)) {
            LogUtils.i(TAG, "show current version");
            int resId = APIVersionUtils.isOcean() ?
                    R.style.current_version_text_style_rom13 : R.style.current_version_text_style;
            mVersionView.setTextAppearance(resId);
            UiUtils.setFontWeight(mVersionView, 75);
            String currentVersion = VersionUtils.getVersionSplice(VersionUtils.getFullVersion(),VersionUtils.getVgcSoftVersion());
            String newShowVersion=VersionUtils.getNewShowVersion(getContext(),currentVersion);
            showText = newShowVersion;
            initHistoryLog();
            if (isNeedAdjustLayoutParam) {
                resetVersionText(showText);
            }
        } else {
            LogUtils.i(TAG, "show new version");
            String newShowVersion=VersionUtils.getNewShowVersion(getContext(),VersionUtils.composeVersionWithModel(mVersion));
            String versionName=String.format(getResources().
                    getString(R.string.new_version_checked),newShowVersion);
            showText = versionName;
            int resId = APIVersionUtils.isOcean() ?
                    R.style.new_version_text_style_13 : R.style.new_version_text_style;
            mVersionView.setTextAppearance(resId);
            resizeText(versionName);
            initSizeView();
        }
        initVersionView(showText);
        addView(mVersionLayout);
        // Ocean shows it with no delay and other builds after 500 ms; initVersionView makes the
        // same choice.
        UiUtils.appearView(APIVersionUtils.isOcean() ? 0 : 500, this);
    }

    /**
     * If the text measures wider than 285 dp, sets this view's bottom margin to 94 dp. The cast
     * requires RelativeLayout params, so the view must already sit in a RelativeLayout.
     */
    private void resetVersionText(String text) {
        float w = mVersionView.getPaint().measureText(text);
        float target = 285.0f * getResources().getDisplayMetrics().density;
        if (w > target) {
            RelativeLayout.LayoutParams layouParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layouParams.bottomMargin = (int) (DISPLAY_DENSITY * 94.0f);
        }
    }

    /**
     * Shrinks both texts by the same ratio when the version text is wider than 300 dp. Example: at
     * density 3, a 1200 px text against a 900 px target gives a ratio of 0.75, so the version text
     * becomes 12 dp and the size text 10.5 dp. The size text is reset to 14 dp first, so an
     * earlier shrink does not stay.
     */
    private void resizeText(String text) {
        float w = mVersionView.getPaint().measureText(text);
        mSizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        float target = getResources().getDisplayMetrics().density * 300.0f;
        if (w > target) {
            float textSize = 16.0f * (target / w);
            mVersionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            mSizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f * (target / w));
        }
    }

    private void initVersionView(String text) {
        mVersionView.setText(text);
        int delayMillis = APIVersionUtils.isOcean()? 0 : 500;
        UiUtils.appearView(delayMillis, mVersionView);
    }

    /**
     * Shows the recorded size and, when its 500 ms appearance animation ends, disables the size
     * text so it takes no clicks.
     */
    private void initSizeView() {
        mSizeView.setText(mTotalSize);
        UiUtils.appearView(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mSizeView.setEnabled(false);
                mSizeView.setClickable(false);
            }
        }, 500, mSizeView);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (alpha <= 0) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

}
