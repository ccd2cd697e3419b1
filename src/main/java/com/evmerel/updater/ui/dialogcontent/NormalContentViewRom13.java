/*
 * Builds the content area of an update dialog. create inflates either the cross-version or the
 * standard layout, caches the child views, and shrinks margins and logo height when the density
 * scale falls below 1. The chained setters then fill in and show the version, size, message,
 * summary, tips and checkbox. setType sets bottom margins for each dialog style, and
 * setCrossVersionMode may replace the static logo with a banner image loaded into a WebView.
 * mScale, computed once in create, is shared by the layout fitting, the countdown spacing and the
 * banner height. create must run before any setter, and setType before setCrossVersionMode,
 * because the setters dereference views cached by create and the cross-version path reads the
 * stored type.
 */
package com.evmerel.updater.ui.dialogcontent;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.dialogcontent.panel.CheckboxPanel;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;

import java.io.File;
import java.lang.reflect.Method;

// pmd修复
@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
public class NormalContentViewRom13 extends RelativeLayout {
    /** tag */
    private static final String TAG = "Updater/NormalContentViewRom13";
    /** 普通升级 */
    public static final int NORMAL_DOWNLOAD = 1;
    /** 增强升级 */
    public static final int ENHANCED_DOWNLOAD = 2;
    /** 一键式升级 */
    public static final int ENHANCED_DOWNLOAD_CHECKBOX = 3;
    /** 安装升级 */
    public static final int NORMAL_INSTALL = 4;
    /** 安装升级 免打扰 */
    public static final int NORMAL_INSTALL_AN_NIGHT = 5;
    /** 增强安装升级 */
    public static final int ENHANCED_INSTALL = 6;
    /** 增强安装升级 免打扰 */
    public static final int ENHANCED_INSTALL_AT_NIGHT = 7;
    /** 没有正文的样式 */
    public static final int NORMAL_INSTALL_AN_NIGHT_WITHOUT_SUMMARY = 8;

    /**
     * Separator that setSize makes visible; setCrossVersionMode recolours it for OS upgrades.
     */
    private View mDivide;
    /**
     * Dialog style from the constants above, stored by setType and read again by
     * setCrossVersionMode.
     */
    private int mType;
    /** 普通升级 和 增强升级 */
    private RelativeLayout mVersionLayout;
    /** 普通升级 和 增强升级 */
    private TextView mVersion;
    /** 一键式升级 */
    private RelativeLayout mSizeLayout;
    /** 一键式升级 */
    private TextView mSize;
    /** 一键式升级*/
    private CheckBox mCheckBox;
    /** 普通安装 免打扰升级 */
    private TextView mMessage;
    /** 普通安装 免打扰升级 */
    private TextView mSummary;

    /**
     * Tips text, shown only once setMessageTips is called.
     */
    private TextView mMessageTips;

    /**
     * Standard logo, whose image and height depend on the platform checks in initView; it is the
     * fallback whenever the cross-version banner is not kept visible.
     */
    private ImageView mLogo;

    private View mContentView;

    private RelativeLayout mCheckBoxLayout;
    /** 安装升级、增强升级的message_tips区域的ScrollView*/
    private MaxLayoutScrollView mDialogViewScroll;
    /** 是否需要处理显示大小改变 */
    private boolean mNeedScaleForDensityChanged;

    /**
     * Density scale factor that stays 1 until initLayoutParam replaces it; values below 1 trigger
     * the shrinking of margins, logo height, banner height and text width.
     */
    private double mScale = 1;
    /** 跨版本的logo容器*/
    private FrameLayout mDialogLogContainer;

    /**
     * Banner WebView, created only by setCrossVersionMode when the banner file exists, and
     * destroyed in onDetachedFromWindow.
     */
    private WebView svgLogo;

    /**
     * Receives the attach and configuration callbacks forwarded by this view; while it is null
     * those callbacks reach only the superclass.
     */
    private OnConfigChangedListener mOnConfigChangedListener;

    /** 是否是跨版本*/
    private boolean isCrossUp;

    /**
     * Label next to the size text; setSize caps its maximum width.
     */
    private TextView mUpdater;
    /** 是否是倒计时弹窗*/
    private boolean isCountDown;

    /**
     * The constructors only hand off to the superclass and inflate nothing, so create must be
     * called before any other method touches the child views.
     */
    public NormalContentViewRom13(Context context) {
        this(context, null);
    }

    public NormalContentViewRom13(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public NormalContentViewRom13(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public NormalContentViewRom13(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Variant without the countdown argument, so isCountDown keeps its current value, which is
     * false on a fresh instance.
     */
    public NormalContentViewRom13 create(boolean isCrossUp) {
        this.isCrossUp = isCrossUp;
        initView(getContext());
        initLayoutParam();
        return this;
    }

    /**
     * Both flags are set before inflating, because initView picks the layout from isCrossUp and
     * initLayoutParam ends in fitCountDownDialog, which acts only when isCountDown is true.
     */
    public NormalContentViewRom13 create(boolean isCrossUp, boolean isCountDown) {
        this.isCrossUp = isCrossUp;
        this.isCountDown = isCountDown;
        initView(getContext());
        initLayoutParam();
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forwarded after the superclass handling.
        if (mOnConfigChangedListener != null) {
            mOnConfigChangedListener.onAttachedToWindow();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the listener reacts here; fitCountDownDialog is not rerun, and it is called only
        // from initLayoutParam.
        if (mOnConfigChangedListener != null) {
            mOnConfigChangedListener.onConfigurationChanged(newConfig);
        }
    }

    /**
     * 根据屏幕方向重新设置倒计时Dialog的间距
     * @param configuration configuration
     */
    @SuppressWarnings({"PMD.NPathComplexity", "PMD.CyclomaticComplexity"})
    private void fitCountDownDialog(Configuration configuration) {
        // Acts only on Ocean builds for countdown dialogs. It starts from the portrait dimensions
        // and replaces them only when the screen is long and rotated.
        if (APIVersionUtils.isOcean() && isCountDown) {
            LogUtils.d(TAG, "<fitCountDownDialog> orientation:" + configuration.orientation);
            //当前屏幕是否是父高平宽 或者是父宽平高
            boolean isScreenLong = UiUtils.isScreenLong(configuration);
            int logoMarginTop = (int) getResources().getDimension(R.dimen.dialog_logo_margin_top);
            int scrollViewBottom = getResources().getDimensionPixelSize(R.dimen.dialog_view_scroll_bottom);
            int logoBottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_logo_bottom);
            LogUtils.d(TAG, "<fitCountDownDialog> isScreenLong:" + isScreenLong);
            if (isScreenLong) {
                // Landscape is judged from the default display's rotation rather than
                // configuration.orientation, with 90 or 270 degrees counting as landscape.
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                int rotation = windowManager.getDefaultDisplay().getRotation();
                boolean isLand = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
                LogUtils.d(TAG, "<fitCountDownDialog> isLand：" + isLand);
                if (isLand) {
                    // The landscape top margin is scaled by mScale; a 40px dimension at mScale
                    // 0.75 gives 30.
                    logoMarginTop = (int) (getResources().getDimension(R.dimen.dialog_logo_margin_top_land) * mScale);
                    if (isCrossUp) {
                        //缩放时logo上边距减半，下方间距减半后再按比例缩放
                        logoMarginTop = mScale < 1 ? (logoMarginTop / 2) : logoMarginTop;
                        // With scrollViewBottom 40 and mScale 0.75: 40 / 2 = 20, then 20 * 0.75 =
                        // 15.
                        scrollViewBottom = (int) ((scrollViewBottom / 2) * mScale);
                        logoBottomMargin = (int) ((scrollViewBottom / 2) * mScale);
                    }
                }
            }
            // Only cross-version dialogs receive the scroll view margin.
            if (isCrossUp) {
                if (mDialogViewScroll != null) {
                    RelativeLayout.LayoutParams layoutParams = (LayoutParams) mDialogViewScroll.getLayoutParams();
                    layoutParams.bottomMargin = scrollViewBottom;
                }
            }
            // Both logo views get the same margins, so whichever one setCrossVersionMode leaves
            // visible keeps the countdown spacing.
            if (mLogo != null) {
                LayoutParams logoParams = (LayoutParams) mLogo.getLayoutParams();
                logoParams.topMargin = logoMarginTop;
                logoParams.bottomMargin = logoBottomMargin;
            }

            // Null at this point for dialogs that are not cross-version, since initView looks the
            // container up only when isCrossUp is true.
            if (mDialogLogContainer != null) {
                LayoutParams logoParams = (LayoutParams) mDialogLogContainer.getLayoutParams();
                logoParams.topMargin = logoMarginTop;
                logoParams.bottomMargin = logoBottomMargin;
            }
        }

    }


    /**
     * Inflates into this view with attachToRoot true and caches the child views; only the
     * cross-version layout is then searched for the logo container.
     */
    private void initView(Context context) {
        if (isCrossUp) {
            mContentView = LayoutInflater.from(context).inflate(R.layout.dialog_content_view_cross_rom13, this, true);
        } else {
            mContentView = LayoutInflater.from(context).inflate(R.layout.dialog_content_view_rom13, this, true);
        }
        mLogo = mContentView.findViewById(R.id.dialog_logo);
        // The pad Ocean logo uses its own image and equal start and end margins.
        if (APIVersionUtils.isPadOcean()) {
            mLogo.setImageResource(R.drawable.ic_dialog_title_log_pad_13);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLogo.getLayoutParams();
            layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dialog_log_margin_start_and_end));
            layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dialog_log_margin_start_and_end));
        }
        // os3的logo和之前不一样
        if (APIVersionUtils.isForest()) {
            // Checked after the pad branch, so the Forest image wins if both checks pass; only the
            // height changes, and any pad margins stay.
            mLogo.setImageResource(R.drawable.ic_dialog_title_logo_os3);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLogo.getLayoutParams();
            layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.dialog_os_3_logo_height);
        }
        mVersionLayout = mContentView.findViewById(R.id.version_layout);
        mVersion = mContentView.findViewById(R.id.version);
        mSizeLayout = mContentView.findViewById(R.id.size_layout);
        // Default spoken description, which setSize replaces with one that includes the size.
        mSizeLayout.setContentDescription(context.getString(R.string.tb_ver_downloaded));
        mSize = mContentView.findViewById(R.id.size);
        mDivide = mContentView.findViewById(R.id.divide);
        mMessage = mContentView.findViewById(R.id.message);
        mSummary = mContentView.findViewById(R.id.summary);
        mMessageTips = mContentView.findViewById(R.id.message_tips);
        mCheckBox = mContentView.findViewById(R.id.check_box);
        mCheckBoxLayout = mContentView.findViewById(R.id.check_box_layout);
        mDialogViewScroll = mContentView.findViewById(R.id.dialog_content_view_scroll);
        if (isCrossUp) {
            mDialogLogContainer = mContentView.findViewById(R.id.dialog_logo_container);
        }
        mUpdater = mContentView.findViewById(R.id.updater);
        TextView checkBoxTips = mContentView.findViewById(R.id.check_box_tips);
        // Per-view font weights; setCrossVersionMode raises several of them for cross-version
        // dialogs that are not countdowns.
        UiUtils.setFontWeight(checkBoxTips, 60);
        UiUtils.setFontWeight(mVersion, 80);
        UiUtils.setFontWeight(mUpdater, 80);
        UiUtils.setFontWeight(mSize, 80);
        UiUtils.setFontWeight(mMessage, 80);
        UiUtils.setFontWeight(mSummary, 70);
        UiUtils.setFontWeight(mMessageTips, 60);

    }

    /**
     * 根据显示密度的变化缩放logo和内容区域的间距。
     */
    private void initLayoutParam() {
        // mScale is derived from the current densityDpi by UiUtils, and only a factor below 1
        // changes anything here.
        int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
        Resources resources = getContext().getResources();
        mScale = UiUtils.getScaleForDensityChanged(densityDpi);
        // Shrinking halves top margins by integer division and multiplies bottom margins by
        // mScale; at mScale 0.8 a top margin of 25 becomes 12 and a bottom margin of 20 becomes
        // 16.
        if (mScale < 1) {
            if (isCrossUp) {
                //需要修改logo的mDialogViewScroll上下Margin
                LayoutParams logoContainerLayoutParams = (LayoutParams) mDialogLogContainer.getLayoutParams();
                logoContainerLayoutParams.topMargin = logoContainerLayoutParams.topMargin / 2;
                logoContainerLayoutParams.bottomMargin = (int) (logoContainerLayoutParams.bottomMargin * mScale);

                LayoutParams layoutParams = (LayoutParams) mDialogViewScroll.getLayoutParams();
                layoutParams.topMargin = (int) (layoutParams.topMargin * mScale);
                layoutParams.bottomMargin = (int) (layoutParams.bottomMargin * mScale);
            }
            LayoutParams layoutParams = (LayoutParams) mLogo.getLayoutParams();
            // The logo height is recomputed as the dimension times mScale, overriding the height
            // set in initView; the Forest dimension then replaces the default one.
            layoutParams.height = (int) (resources.getDimension(R.dimen.dialog_ocean_logo_height) * mScale);
            if (APIVersionUtils.isForest()) {
                layoutParams.height = (int) (resources.getDimension(R.dimen.dialog_os_3_logo_height) * mScale);
            }
            layoutParams.topMargin = layoutParams.topMargin / 2;
            layoutParams.bottomMargin = (int) (layoutParams.bottomMargin * mScale);
        }

        // Runs at every scale, so on Ocean builds countdown dialogs may overwrite the logo margins
        // set just above.
        fitCountDownDialog(getResources().getConfiguration());
    }

    /**
     * Each setter assumes create has run; calling one earlier throws NullPointerException on the
     * view that has not been cached yet.
     */
    public NormalContentViewRom13 setMessage(String message) {
        mMessage.setText(message);
        mMessage.setVisibility(VISIBLE);
        return this;
    }

    public NormalContentViewRom13 setSummary(String summary) {
        mSummary.setText(summary);
        mSummary.setVisibility(VISIBLE);
        return this;
    }

    public NormalContentViewRom13 setMessageTips(String messageTips) {
        mMessageTips.setText(messageTips);
        mMessageTips.setVisibility(VISIBLE);
        return this;
    }

    /**
     * 一键升级 size_layout 总大小
     */
    public NormalContentViewRom13 setSize(String size) {
        // Caps the neighbouring label's width with a dimension resource before the size text is
        // shown.
        mUpdater.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.default_dimension));
        mSize.setText(size);
        mDivide.setVisibility(VISIBLE);
        mSize.setVisibility(VISIBLE);
        // 隐藏 mUpdater的TTS内容
        mUpdater.setAccessibilityPaneTitle(" ");
        mSize.setAccessibilityPaneTitle(" ");
        // The size layout's spoken description is rebuilt from tb_ver_size, with the size
        // converted by StringUtils.getTTSNum; this replaces the default set in initView.
        mSizeLayout.setContentDescription(StringUtils.getResFormatString(getContext(), R.string.tb_ver_size,
                StringUtils.getTTSNum(getContext(), size)));
        return this;
    }

    public NormalContentViewRom13 setVersion(String version) {
        String versionStr = version;
        // Only cross-version dialogs that are not countdowns append the details text, and it is
        // appended directly with no separator added in code.
        if (isCrossUp && !isCountDown) {
            String detailText = getContext().getString(R.string.cross_version_details);
            versionStr = versionStr + detailText;
        }
        mVersion.setText(versionStr);
        mVersionLayout.setVisibility(VISIBLE);
        // 隐藏 标题的TTS内容
        mVersion.setAccessibilityPaneTitle(" ");
        return this;
    }

    public NormalContentViewRom13 setVersionOnClickListener(OnClickListener listener) {
        // The wrapper calls the given listener on every click; a null listener surfaces only as a
        // NullPointerException when the layout is clicked.
        mVersionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        return this;
    }

    /**
     * For OS upgrades whose banner file exists, shows the banner in a WebView inside the logo
     * container and returns early with the container left visible. In every other case, and when
     * building the WebView fails, the container is hidden and the standard logo is shown.
     * Countdown dialogs skip the text restyling and the version setting.
     */
    public NormalContentViewRom13 setCrossVersionMode(String version, int accentColor) {
        LogUtils.i(TAG, "<crossUp>setCrossVersionMode:" + version);
        if (!isCountDown) {
            UiUtils.setFontWeight(mVersion, 90);
            UiUtils.setFontWeight(mMessageTips, 80);
            UiUtils.setFontWeight(mSummary, 75);
            UiUtils.setFontWeight(mMessage, 75);
            // The maximum width is only ever scaled down: mScale 0.8 gives 80% of the dimension,
            // while mScale 1.2 is clamped to 1.
            int maxWidth = (int) (getResources().getDimension(R.dimen.dialog_cross_version_text_max_width) *
                    Math.min(1.0f, mScale));
            mVersion.setMaxWidth(maxWidth);
            setVersion(version);
        }
        // Dialogs created with isCrossUp false reach this point without a cached container, so it
        // is looked up here.
        if (mDialogLogContainer == null) {
            mDialogLogContainer = mContentView.findViewById(R.id.dialog_logo_container);
            // logo容器不参与TalkBack朗读
            mDialogLogContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        if (isCountDown) {
            mMessage.setGravity(Gravity.CENTER);
        }

        // Subtracts from the current margin instead of setting it, so each further call with this
        // type lowers it again; setType must run first for mType to hold this value.
        if (mType == ENHANCED_DOWNLOAD_CHECKBOX) {
            //这里我们需要改变一下ScrollView的MarginBottom，因为CheckBox的高度变了。
            LayoutParams layoutParams = (LayoutParams) mDialogViewScroll.getLayoutParams();
            layoutParams.bottomMargin -= getResources().
                    getDimensionPixelSize(R.dimen.dialog_checkbox_margin_bottom);
        }

        // The banner is tried only when CommonUtils.isOsUp(version) is true.
        if (CommonUtils.isOsUp(version)) {
            Drawable bg = ContextCompat.getDrawable(getContext(), R.drawable.shape_red_bg_rom13);
            UiUtils.tintView(mSizeLayout, bg, accentColor, true);
            int color = (int) (accentColor * 0.7);
            mDivide.setBackgroundColor(color);
            String bannerPath = CommonUtils.getBannerPath(getContext());
            Context context = getContext();

            // With device-protected storage, a credential-protected context is obtained through
            // reflection. If that fails, the original context is kept, and the WebView and the
            // dark-mode check use whichever context results.
            if (CommonUtils.isDeviceProtectedStorage(context)) {
                try {
                    Class<?> contextClass = Class.forName("android.content.Context");
                    Method createCredentialProtectedStorageContextMethod = contextClass.
                            getMethod("createCredentialProtectedStorageContext");
                    context = (Context) createCredentialProtectedStorageContextMethod.invoke(context);
                } catch (Exception e) {
                    LogUtils.w(TAG, "create credential protected context error.");
                }
            }

            // A missing file only logs and falls through to the standard logo.
            if (new File(bannerPath).exists()) {
                try {
                    svgLogo = new WebView(context);
                    svgLogo.setBackgroundColor(getResources().getColor(R.color.transparent, null));
                    //WebView 设置 IMPORTANT_FOR_ACCESSIBILITY_NO
                    svgLogo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    WebSettings webSettings = svgLogo.getSettings();
                    webSettings.setAllowFileAccess(true);
                    //设置编码格式
                    webSettings.setDefaultTextEncodingName("UTF-8");
                    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    webSettings.setJavaScriptEnabled(false);
                    // Darkening follows the dark mode of the chosen context: below API 33 through
                    // setForceDark, and from API 33 through setAlgorithmicDarkeningAllowed called
                    // reflectively.
                    if (CommonUtils.isDarkMode(context)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            webSettings.setForceDark(WebSettings.FORCE_DARK_ON);
                        } else {
                            ReflectUtils.invokeDeclaredMethod(webSettings, "setAlgorithmicDarkeningAllowed", true);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
                        } else {
                            ReflectUtils.invokeDeclaredMethod(webSettings, "setAlgorithmicDarkeningAllowed", false);
                        }
                    }
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLoadWithOverviewMode(true);

                    // A load error hides the container and restores the standard logo, the same
                    // fallback used when setup throws.
                    svgLogo.setWebViewClient(new WebViewClient() {
                        public void onReceivedError(WebView view, WebResourceRequest request,
                                                    WebResourceError error) {
                            LogUtils.e(TAG, "<crossUp> onReceivedError:" + error.getDescription());
                            mDialogLogContainer.setVisibility(GONE);
                            mLogo.setVisibility(VISIBLE);
                        }
                    });

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.
                            MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                    int height;

                    // The banner height shrinks only for countdown dialogs at a scale below 1; a
                    // 60px dimension at mScale 0.75 gives 45.
                    if (mScale < 1 && isCountDown) {
                        height = (int) (getResources().getDimension(R.dimen.dialog_ocean_logo_height) * mScale);
                    } else {
                        height = (int) getResources().getDimension(R.dimen.dialog_ocean_logo_height);
                    }

                    // The WebView fills the container's width and wraps its height.
                    mDialogLogContainer.addView(svgLogo, layoutParams);
                    String data = "<html><div align=\"center\"  margin=\"0px\"><img src=" + "\"file://"
                            + bannerPath
                            + "\" margin=\"0px\"" + "\"" + " height=\"" + height + "\"/></div></html>";
                    // Loaded as UTF-8 HTML with no base URL and no history URL.
                    svgLogo.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                } catch (Exception e) {
                    LogUtils.i(TAG, "<crossUp> WebView exception:" + e.getMessage());
                    mDialogLogContainer.setVisibility(GONE);
                    mLogo.setVisibility(VISIBLE);
                }
                // The early return keeps the container visible and leaves mLogo's visibility as
                // the layout set it.
                return this;
            } else {
                LogUtils.i(TAG, "<crossUp>" + "OsUp:" + bannerPath);
            }
        }

        // Fallback for versions that are not OS upgrades and for missing banner files.
        mDialogLogContainer.setVisibility(GONE);
        mLogo.setVisibility(VISIBLE);

        return this;
    }


    @Override
    protected void onDetachedFromWindow() {
        LogUtils.d(TAG, "onDetachedFromWindow");
        // Releases the banner WebView when this view leaves the window.
        if (svgLogo != null) {
            svgLogo.destroy();
        }
        super.onDetachedFromWindow();
    }

    public NormalContentViewRom13 setOnCheckboxChangedListener(final CheckboxPanel.CheckboxChangedListener listener) {
        // Makes the checkbox row visible and forwards every change of checked state to the panel
        // listener.
        mCheckBoxLayout.setVisibility(VISIBLE);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckChanged(isChecked);
            }
        });
        return this;
    }

    public void setNeedScaleForDensityChanged(boolean needScaleForDensityChanged) {
        this.mNeedScaleForDensityChanged = needScaleForDensityChanged;
    }

    public boolean isNeedScaleForDensityChanged() {
        return mNeedScaleForDensityChanged;
    }

    /**
     * Cross-version dialogs only record the type. Other dialogs get one margin per style from
     * dimension resources, and values outside the constants change nothing. Each cast assumes the
     * parent type that the inflated layout gives that view.
     */
    public NormalContentViewRom13 setType(int dialogType) {
        this.mType = dialogType;
        if (isCrossUp) {
            //跨版本的时候，不需要改他的每个部分的显示margin
            return this;
        }
        switch (mType) {
            case NORMAL_DOWNLOAD:
                LinearLayout.LayoutParams sizeLayoutParams = (LinearLayout.LayoutParams) mSizeLayout.getLayoutParams();
                sizeLayoutParams.bottomMargin = getResources().
                        getDimensionPixelSize(R.dimen.dialog_normal_download_size_margin_bottom);
                break;
            case ENHANCED_DOWNLOAD:
                LayoutParams layoutParams = (LayoutParams) mDialogViewScroll.getLayoutParams();
                layoutParams.bottomMargin = getResources().
                        getDimensionPixelSize(R.dimen.dialog_enhanced_download_message_tips_margin_bottom);
                break;
            case ENHANCED_DOWNLOAD_CHECKBOX:
                LinearLayout.LayoutParams checkBoxLayoutParams =
                        (LinearLayout.LayoutParams) mCheckBoxLayout.getLayoutParams();
                checkBoxLayoutParams.bottomMargin = getResources().
                        getDimensionPixelSize(R.dimen.dialog_checkbox_margin_bottom);
                break;
            case NORMAL_INSTALL:
            case ENHANCED_INSTALL:
            case NORMAL_INSTALL_AN_NIGHT_WITHOUT_SUMMARY:
                // These install styles share one bottom margin for the scroll view.
                layoutParams = (LayoutParams) mDialogViewScroll.getLayoutParams();
                layoutParams.bottomMargin = getResources().
                        getDimensionPixelSize(R.dimen.dialog_install_message_margin_bottom);
                break;
            case NORMAL_INSTALL_AN_NIGHT:
            case ENHANCED_INSTALL_AT_NIGHT:
                // The night styles also give the message equal start and end margins.
                LinearLayout.LayoutParams messageLayoutParams = (LinearLayout.LayoutParams) mMessage.getLayoutParams();
                messageLayoutParams.setMarginStart(getResources().getDimensionPixelSize
                        (R.dimen.message_summary_margin_horizontal_rom13));
                messageLayoutParams.setMarginEnd(getResources().getDimensionPixelSize
                        (R.dimen.message_summary_margin_horizontal_rom13));
                layoutParams = (LayoutParams) mDialogViewScroll.getLayoutParams();
                layoutParams.bottomMargin = getResources().
                        getDimensionPixelSize(R.dimen.dialog_install_summary_margin_bottom);
                break;
        }
        return this;
    }

    /**
     * 设置配置改变监听器
     * @param onConfigChangedListener 监听器
     */
    public void setOnConfigChangedListener(OnConfigChangedListener onConfigChangedListener) {
        // Forwarding begins with the next attach or configuration change.
        this.mOnConfigChangedListener = onConfigChangedListener;
    }
}
