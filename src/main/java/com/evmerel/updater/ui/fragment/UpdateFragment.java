/*
 * Drives the updater's main screen: a logo and version header, a scrollable update-log view, check
 * and download indicators, a download controller and a lazily inflated COTA card. Callers push
 * state through the UpdateView methods (record*, set*Status, refreshProgress, showUpdateLog), and
 * the fragment maps each into view updates and fade animations. initView wires the views once.
 * Scrolling the log collapses the header, and fitMultiDisplay recomputes margins whenever the
 * display id or orientation changes. Lifecycle callbacks are forwarded to the logo animators and
 * the log view, and the two clickable texts post ClickEvents on the RxBus.
 */
package com.evmerel.updater.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.cota.CotaView;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.ui.UpdateView;
import com.evmerel.updater.ui.basefragment.BaseFragment;
import com.evmerel.updater.ui.widget.CheckIndicatorView;
import com.evmerel.updater.ui.widget.CoolTextView;
import com.evmerel.updater.ui.widget.DownloadControllerView;
import com.evmerel.updater.ui.widget.DownloadIndicatorView;
import com.evmerel.updater.ui.widget.LogView;
import com.evmerel.updater.ui.widget.Logo;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

public class UpdateFragment extends BaseFragment implements View.OnClickListener, UpdateView {
    private static final String TAG = "Updater/UpdateFragment";
    private static String FROM_PARAM = "from_param_key";
    /**
     * Smallest logo scale, reached when the log has scrolled by the full logo_max_scroll_y
     * distance.
     */
    private static final float LOGO_MIN_SCALE = 0.74f;

    /**
     * Created in onCreate on the thread that runs the lifecycle. It is used only for the delayed
     * log-view teardown in changeToNoVersion.
     */
    protected Handler mHandler;

    private ViewGroup mRoot;
    /**
     * Set in onAttach. It is also what getContext returns, so it is null until the fragment is
     * attached.
     */
    private UpdateActivity mActivity;

    private DownloadControllerView mDownloadControllerView;
    private DownloadIndicatorView mDownloadIndicatorView;

    //Logo 和 版本号
    private RelativeLayout mLogoVersionLayout;
    /**
     * Only one of mOriginLogo and mFosLogo is inflated, depending on APIVersionUtils.isOriginOs().
     * The other stays null, which is why every logo call checks for null.
     */
    private Logo mOriginLogo;
    private ImageView mFosLogo;
    private TextView mExplore;

    private CheckIndicatorView mCheckIndicatorView;
    private CoolTextView mNewVersionTextView;
    private CoolTextView mCurrentVersionTextView;

    private ImageView mNewVersionOs11;
    private LogView mLogView;
    private CotaView mCotaView;

    /**
     * -1 sentinels make the first fitMultiDisplay call always do the layout, since no reported
     * display id or orientation is -1.
     */
    private int mPreDisplayId = -1;
    private int mPreDisplayOrientation = -1;

    /**
     * Arguments are an empty Bundle. Nothing is read back from them in this class.
     */
    public static UpdateFragment newInstance() {
        LogUtils.i(TAG, "newInstance");
        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.i(TAG, "onAttach");
        // The host must be an UpdateActivity, or this cast throws ClassCastException.
        // initLayoutParams and most UpdateView methods depend on this reference.
        mActivity = (UpdateActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, "onCreate");
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtils.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtils.i(TAG, "onViewCreated");
        // initView runs before super.onViewCreated, so every view field is assigned by the time
        // the base class continues.
        initView(view);
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(View view) {
        mRoot = (ViewGroup) view;
        mDownloadControllerView = (DownloadControllerView) mRoot.findViewById(R.id.download_controller_view);
        mDownloadIndicatorView = (DownloadIndicatorView) mRoot.findViewById(R.id.download_indicator_view);
        mLogoVersionLayout = (RelativeLayout) mRoot.findViewById(R.id.logo_version_layout);
        if (APIVersionUtils.isOriginOs()) {
            // A ViewStub can be inflated only once, and initView runs once per view creation, so
            // each stub is inflated at most once here.
            mOriginLogo = (Logo) ((ViewStub) mRoot.findViewById(R.id.origin_logo)).inflate();
        } else {
            mFosLogo = (ImageView) ((ViewStub) mRoot.findViewById(R.id.fos_logo)).inflate();
            // 展示魔方UI和iQOO定制
            if (CommonUtils.showMonsterUIorIqooUi()){
                if ("iQOO UI".equals(VersionUtils.getIqooDisplayId())) {
                    mFosLogo.setImageResource(R.drawable.logo_iqoo_ui);
                } else {
                    // 默认魔方UI显示的Logo
                    mFosLogo.setImageResource(R.drawable.logo_iqoo_monster);
                }

            }

            // Width and height are zero until layout, so the pivot is set in a posted runnable.
            // Pivot at bottom-centre (width >> 1, height) makes the scroll-driven scaling shrink
            // the logo toward its bottom edge.
            mFosLogo.post(new Runnable() {
                @Override
                public void run() {
                    int width = mFosLogo.getWidth();
                    int height = mFosLogo.getHeight();
                    mFosLogo.setPivotX(width >> 1);
                    mFosLogo.setPivotY(height);
                }
            });
        }
        mExplore = (TextView) mRoot.findViewById(R.id.explore);

        mCheckIndicatorView = (CheckIndicatorView) mRoot.findViewById(R.id.check_indicator_view);
        mNewVersionTextView = (CoolTextView) mRoot.findViewById(R.id.new_version_text_view);
        mCurrentVersionTextView = (CoolTextView) mRoot.findViewById(R.id.current_version_text_view);

        mLogView = (LogView) mRoot.findViewById(R.id.log_view);
        // A non-positive dimension skips the listener entirely, which also avoids dividing by zero
        // below.
        final float maxScrollY = safeGetResources().getDimension(R.dimen.logo_max_scroll_y);
        if (maxScrollY > 0) {
            // Example: with maxScrollY = 200px, logoScalePerPixel = 0.26 / 200 = 0.0013. At
            // scrollY 100 the logo scale is 1 - 0.13 = 0.87, and at 200 or more it is clamped to
            // 0.74.
            final float logoScalePerPixel = (1 - LOGO_MIN_SCALE) / maxScrollY;
            mLogView.setMaxScrollY(maxScrollY);
            // Pixels the COTA card moves per pixel of log scroll, so it travels cota_max_scroll_y
            // while the log scrolls maxScrollY.
            final float cotaTransPerPixel = safeGetResources().getDimension(R
                    .dimen.cota_max_scroll_y) / maxScrollY;
            mLogView.setLogViewScrollListener(new LogView.LogViewScrollListener() {
                @Override
                public void onScroll(int scrollY) {
                    if (scrollY > maxScrollY) {
                        // Clamping keeps the scale from dropping below LOGO_MIN_SCALE and the
                        // alpha from going negative.
                        scrollY = (int) maxScrollY;
                    }

                    float logoScale = 1 - logoScalePerPixel * scrollY;

                    //防止重复处理
                    boolean needHandle = -(int) mLogoVersionLayout.getTranslationY() != scrollY;
                    if (needHandle) {
                        mLogoVersionLayout.setTranslationY(-scrollY);
                        if (mOriginLogo != null) {
                            mOriginLogo.setScale(logoScale);
                        } else if (mFosLogo != null) {
                            mFosLogo.setScaleX(logoScale);
                            mFosLogo.setScaleY(logoScale);
                        }

                        if (mCotaView != null && mCotaView.getVisibility() == View.VISIBLE) {
                            float cotaTrans = scrollY * cotaTransPerPixel;
                            mCotaView.setTranslationY(-cotaTrans);
                            // The card fades linearly: with maxScrollY 200 and scrollY 100, alpha
                            // = 0.5, and at the clamp it is fully transparent.
                            float alpha = 1 - (float) scrollY / maxScrollY;
                            mCotaView.setAlpha(alpha);
                        }
                    }
                }
            });

        }
        // The COTA stub must be inflated here, before initLayoutParams, because fitMultiDisplay
        // dereferences mCotaView without a null check.
        resetCotaView();

        mExplore.setOnClickListener(this);
        mCurrentVersionTextView.setOnClickListener(this);

        initLayoutParams();
    }

    /**
     * 初始化 LayoutParams
     */
    private void initLayoutParams() {
        RelativeLayout.LayoutParams downloadControllerLp = (RelativeLayout.LayoutParams) mDownloadControllerView.getLayoutParams();
        // The navigation bar height is subtracted from the controller's bottom margin in place on
        // its current layout params.
        downloadControllerLp.bottomMargin -= UiUtils.getNavigationBarHeight(mActivity);

        int curDisplayId = mActivity.getWindowManager().getDefaultDisplay().getDisplayId();
        int newOrientation = mActivity.getResources().getConfiguration().orientation;
        // Reads the activity's current display and orientation and runs the full margin pass.
        // Because the cached values start at -1, this first call is never skipped.
        fitMultiDisplay(curDisplayId, newOrientation);
    }

    /**
     * 备份屏适配
     */
    public void fitMultiDisplay(int displayId, int newOrientation) {
        LogUtils.v(TAG, "fitMultiDisplay:" + displayId + ", orientation:" + newOrientation);
        if (mPreDisplayId == displayId && mPreDisplayOrientation == newOrientation) {
            //避免重复调整margin
            return;
        }

        mPreDisplayId = displayId;
        mPreDisplayOrientation = newOrientation;
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        // Real metrics include system decorations, so heightPixels is the full physical height
        // used for the log view's minimum height.
        display.getRealMetrics(displayMetrics);
        float marginTop;
        float logoMarginTopMinus;
        // The default display uses the normal dimensions. Any other display id uses the
        // *_back_screen variants.
        if (displayId == Display.DEFAULT_DISPLAY) {
            marginTop = safeGetResources().getDimension(R.dimen.logview_margin_top);
            logoMarginTopMinus = safeGetResources().getDimension(R.dimen.logo_margin_top_minus);
        } else {
            marginTop = safeGetResources().getDimension(R.dimen.logview_margin_top_back_screen);
            logoMarginTopMinus = safeGetResources().getDimension(R.dimen.logo_margin_top_minus_back_screen);
        }

        RelativeLayout.LayoutParams cotaLp = (RelativeLayout.LayoutParams) mCotaView.getLayoutParams();
        cotaLp.topMargin = (int) safeGetResources().getDimension(R.dimen.cota_ui_margin_top_default);
        // The COTA margin is reset to its default first, so the density branch below starts from
        // an unscaled value.
        mCotaView.resetMargins();

        RelativeLayout.LayoutParams downloadControllerLp = (RelativeLayout.LayoutParams) mDownloadControllerView.getLayoutParams();
        downloadControllerLp.leftMargin = (int) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end);
        downloadControllerLp.rightMargin = (int) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end);
        mDownloadControllerView.refresDownloadButtonMargin();
        RelativeLayout.LayoutParams indicatorLp = (RelativeLayout.LayoutParams) mDownloadIndicatorView.getLayoutParams();
        indicatorLp.leftMargin = (int) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end);
        indicatorLp.rightMargin = (int) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end);

        RelativeLayout.LayoutParams currentVersionLp = (RelativeLayout.LayoutParams) mCurrentVersionTextView.getLayoutParams();
        currentVersionLp.leftMargin = (int) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end);
        currentVersionLp.rightMargin = (int) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end);

        //当前密度与默认密度不同时按比例调整边距
        float display0Density = (float) displayMetrics.densityDpi;
        int display0DensityDpi = UiUtils.getDefaultDisplayDensity(Display.DEFAULT_DISPLAY);
        // When densityDpi is 0 or already equals the default density, nothing is scaled.
        if (display0Density != 0
                && display0Density != display0DensityDpi){
            // Ratio of default density to current density. It is below 1 only when the current
            // density is higher than the default. Example: default 480, current 560 gives 480 /
            // 560 ≈ 0.857.
            float scaleDpi = (float) display0DensityDpi / (float) display0Density;
            if (scaleDpi < 1){
                if (mFosLogo != null){
                    marginTop = marginTop * scaleDpi;
                    // Margins that separate content shrink by scaleDpi, while the header's
                    // negative offset and the version height grow by 2 - scaleDpi. With scaleDpi
                    // 0.857 that is a factor of about 1.143.
                    logoMarginTopMinus = logoMarginTopMinus * (2 - scaleDpi);
                    //适配Logo
                    RelativeLayout.LayoutParams logolp = (RelativeLayout.LayoutParams) mFosLogo.getLayoutParams();
                    logolp.topMargin = (int) (getContext().getResources().getDimension(R.dimen.fos_logo_margin_top) * scaleDpi);
                    // A current density between 500 and 640 overrides the scaled logo margin with
                    // a fixed 0.9 factor. For example, 560 dpi uses 0.9 rather than 0.857.
                    if (display0Density > 500 && display0Density < 640 ){
                        logolp.topMargin = (int) (getContext().getResources().getDimension(R.dimen.fos_logo_margin_top) * 0.9);
                    }
                    //适配新版本号
                    RelativeLayout.LayoutParams newVersionlp = (RelativeLayout.LayoutParams) mNewVersionTextView.getLayoutParams();
                    newVersionlp.topMargin = (int) (getContext().getResources().getDimension(R.dimen.newversion_margin_top) * scaleDpi);
                    newVersionlp.height = (int) (getContext().getResources().getDimension(R.dimen.newversion_layout_height) * (2 - scaleDpi));

                    //适配Cota
                    cotaLp = (RelativeLayout.LayoutParams) mCotaView.getLayoutParams();
                    cotaLp.topMargin = (int) safeGetResources().getDimension(R.dimen.cota_ui_margin_top_default);
                    // Scaling starts again from the default dimension rather than the value set
                    // above, so the result is the default times scaleDpi.
                    cotaLp.topMargin = (int) (cotaLp.topMargin * scaleDpi);
                    mCotaView.resetMargins();
                }
            }
        }


        RelativeLayout.LayoutParams logViewLp = (RelativeLayout.LayoutParams) mLogView.getLayoutParams();
        logViewLp.topMargin = (int) marginTop;
        logViewLp.leftMargin = (int) safeGetResources().getDimension(R.dimen.logview_left_margin);
        logViewLp.rightMargin = (int) safeGetResources().getDimension(R.dimen.logview_right_margin);
        float paddingTop = safeGetResources().getDimension(R.dimen.logview_padding_top);
        // The minimum web content height is the screen height minus the log's top margin plus its
        // top padding. For example, 2400 - 300 + 40 = 2140px.
        final float webViewMinHeight = displayMetrics.heightPixels - marginTop + paddingTop;
        mLogView.setWebViewMinHeight(webViewMinHeight);

        RelativeLayout.LayoutParams logoVersionLp = (RelativeLayout.LayoutParams) mLogoVersionLayout.getLayoutParams();

        // logoMarginTopMinus is written as the header's top margin, after any density scaling
        // above.
        logoVersionLp.topMargin = (int) logoMarginTopMinus;

        RelativeLayout.LayoutParams newVersionLp = (RelativeLayout.LayoutParams) mNewVersionTextView.getLayoutParams();
        newVersionLp.leftMargin = (int) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end);
        newVersionLp.rightMargin = (int) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end);
    }

    /**
     * The badge is created lazily, only once, at the root's bottom-right corner and starting GONE.
     * Each call then fades it in over 500 ms.
     */
    private void showNewVersionOs11() {
        if (mNewVersionOs11 == null) {
            mNewVersionOs11 = new ImageView(mActivity);
            mNewVersionOs11.setImageResource(R.drawable.new_version_os11);
            mNewVersionOs11.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mRoot.addView(mNewVersionOs11, lp);
        }
        UiUtils.appearView(500, mNewVersionOs11);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i(TAG, "onActivityCreated");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.i(TAG, "onPause");
        if (mOriginLogo != null) {
            // Logo animators exist only on the origin-logo variant. The log view is paused on
            // every path.
            mOriginLogo.pauseAnimators();
        }
        mLogView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "onResume");
        if (mOriginLogo != null) {
            mOriginLogo.resumeAnimators();
        }
        mLogView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");
        if (mOriginLogo != null) {
            // The logo is destroyed together with the log view so neither keeps running after the
            // fragment is gone.
            mOriginLogo.destroy();
        }
        mLogView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onClick(View v) {
        // Clicks are not handled here. They are posted to the RxBus as ClickEvents for whichever
        // subscriber handles navigation.
        int id = v.getId();
        if (id == R.id.current_version_text_view) {
            RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_LOG_ACTIVITY));
        } else if (id == R.id.explore) {
            RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_TIPS));
        }
    }

    @Override
    public void showUpdateLog(String logContent) {
        // The listener ties log loading to the check indicator: GETTING_LOG on start, an error
        // state on failure, and LOAD_SUCCEED on success.
        mLogView.setLogContent(logContent, new LogView.OnLogLoadListener() {
            @Override
            public void loadStart() {
                LogUtils.i(TAG, "loadStart");
                setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.GETTING_LOG);
                //只显示版本号
                mNewVersionTextView.showVersion(true);
                View[] views = new View[]{
                        mLogoVersionLayout,
                        mLogView,
                };
                UiUtils.appearView(500, views);
            }

            @Override
            public void loadFailed(int errCode) {
                LogUtils.i(TAG, "loadFailed");
                // Error code 1 maps to ERROR_UNKNOWN. Any other code is shown as a failure to
                // reach the server.
                if (errCode == 1) {
                    setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.ERROR_UNKNOWN);
                } else {
                    setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.ERROR_CONNECT_TO_SERVER);
                }
            }

            @Override
            public void loadSucceed() {
                LogUtils.i(TAG, "loadSucceed");
                setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.LOAD_SUCCEED);
                // The smart-install dialog is offered only once the log has loaded successfully.
                SmartInstallUtils.popSmartInduceDialog(mActivity);
            }
        });
    }

    @Override
    public void recordTotalSize(long totalSize) {
        LogUtils.i(TAG, "recordTotalSize:" + totalSize);
        // The total size is forwarded to both views that display download length.
        mDownloadIndicatorView.recordTotalLength(totalSize);
        mNewVersionTextView.recordTotalLength(totalSize);
    }

    @Override
    public void recordVersion(String fullOtaVersion, String fotaVersion) {
        LogUtils.i(TAG, "recordVersion:" + fullOtaVersion);
        // The full version goes to both views, while the FOTA version is passed only to the log
        // view.
        mNewVersionTextView.recordVersion(fullOtaVersion);
        mLogView.recordVersion(fullOtaVersion);
        mLogView.recordFotaVersion(fotaVersion);
    }

    /**
     * Does nothing in this screen.
     */
    @Override
    public void recordOSVersion(String osVersion) {

    }

    /**
     * Does nothing in this screen.
     */
    @Override
    public void recordCrossVersion(String version, int crossFlag) {

    }

    @Override
    public void recordIsFullPackage(boolean isFullPkg) {
        LogUtils.i(TAG, "recordIsFullPackage:" + isFullPkg);
        mLogView.recordIsFullPackage(isFullPkg);
    }

    @Override
    public boolean isResumeNow() {
        return isResumed();
    }

    @Override
    public void changeToNoVersion() {
        LogUtils.i(TAG, "changeToNoVersion");
        // The log is scrolled back to the top before it fades, and the new-version views are faded
        // out over 500 ms.
        mLogView.resetPosition();
        View[] views = new View[]{
                mNewVersionOs11,
                mExplore,
                mNewVersionTextView,
                mLogView,
        };
        UiUtils.disappearView(500, views);
        // All three indicators move to CHECKING so the screen shows a fresh check in progress.
        setDownloadControllerStatus(DownloadControllerView.DownloadControllerStatus.CHECKING);
        setDownloadIndicatorStatus(DownloadIndicatorView.DownloadIndicatorStatus.CHECKING);
        setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.CHECKING);
        // The log view's content is torn down 300 ms later, after the fade-out has started,
        // instead of clearing it while it is still on screen.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLogView.onDestroy();
            }
        }, 300);
    }

    @Override
    public void setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus status) {
        LogUtils.i(TAG, "setCheckIndicatorStatus:" + status);
        mCheckIndicatorView.setStatus(status);
        // Only UP_TO_DATE shows the current-version text and the extra badges. Every other status
        // hides them immediately (duration 0).
        if (status == CheckIndicatorView.CheckIndicatorStatus.UP_TO_DATE) {
            if (APIVersionUtils.isOriginOs()) {
                showNewVersionOs11();
                // In export builds, the explore link is faded in only when the tips app is
                // installed and the region is India or the country is "ID". Other builds always
                // show it on the origin-logo variant.
                if (ConstantsUtils.ISEXPORT) {
                    //判断是否安装tips
                    boolean flag = CommonUtils.isAppAvailable(mActivity, "com.vivo.Tips", true);
                    if (flag) {
                        if (RegionUtils.isIndia() || "ID".equals(VersionUtils.getCountryRegion())) {
                            UiUtils.appearView(500, mExplore);
                        }
                    }
                } else {
                    UiUtils.appearView(500, mExplore);
                }
            }
            mCurrentVersionTextView.showVersion(true);
            if (mOriginLogo != null) {
                // Once up to date, the origin logo's animation is paused.
                mOriginLogo.switchToPause();
            }
        } else {
            UiUtils.disappearView(0, mCurrentVersionTextView, mExplore, mNewVersionOs11);
        }
    }

    @Override
    public void setDownloadIndicatorStatus(DownloadIndicatorView.DownloadIndicatorStatus status) {
        LogUtils.i(TAG, "setDownloadIndicatorStatus:" + status);
        mDownloadIndicatorView.setStatus(status);
        // A successful integrity check is the point where the activity's install animation starts.
        if (status == DownloadIndicatorView.DownloadIndicatorStatus.NTEGRITY_CHECK_SUCCEED) {
            mActivity.startInstallAnimation();
        }
    }

    @Override
    public void setDownloadControllerStatus(DownloadControllerView.DownloadControllerStatus status) {
        LogUtils.i(TAG, "setDownloadControllerStatus:" + status);
        mDownloadControllerView.setStatus(status);
        switch (status) {
            // These four states count as active work and animate the origin logo. Every other
            // controller status pauses it.
            case PREPARING_DOWNLOAD:
            case RUNNING:
            case ON_INSTALL:
            case ON_AB_INSTALL_VERIFYING:
                if (mOriginLogo != null) {
                    mOriginLogo.switchToDownloading();
                }
                break;
            default:
                if (mOriginLogo != null) {
                    mOriginLogo.switchToPause();
                }
                break;
        }
    }

    @Override
    public void refreshProgress(float progress) {
        LogUtils.i(TAG, "refreshProgress:" + progress);
        // The same progress value drives both the indicator and the controller.
        mDownloadIndicatorView.refreshProgress(progress);
        mDownloadControllerView.refreshProgress(progress);
    }

    @Override
    public void showOneDialog(int dialogId) {
        LogUtils.i(TAG, "showOneDialog:" + dialogId);
        // Dialogs are owned by the activity. The fragment only forwards the id.
        mActivity.showOneDialog(dialogId);
    }

    @Override
    public void dismissOneDialog(int dialogId) {
        LogUtils.i(TAG, "dismissOneDialog:" + dialogId);
        mActivity.dismissOneDialog(dialogId);
    }

    @Override
    public void finishJob() {
        // The check avoids calling finish again on an activity that is already finishing.
        if (!mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    @Override
    public void finishJobToSetting() {
        if (!mActivity.isFinishing()) {
            mActivity.finishToSetting();
        }
    }

    @Override
    public void showNightInstallPlanTips(String tips, boolean selectNight, boolean isFinishing, boolean isRegister) {
        mDownloadControllerView.showNightInstallPlanTips(tips, selectNight, isFinishing, isRegister);
    }


    @Override
    public void resetCotaView() {
        // The stub is inflated and its click listener attached only on the first call. Every later
        // call just refreshes the existing card.
        if (mCotaView == null) {
            mCotaView = (CotaView) ((ViewStub) mRoot.findViewById(R.id.cota_view)).inflate();
            mCotaView.setOnClickListener(new CotaView.OnCotaClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens another app's screen by explicit component name and passes it a
                    // boolean extra.
                    Intent intent = new Intent();
                    intent.setClassName("com.vivo.cota", "com.vivo.cota.update.UpdateActivity");
                    intent.putExtra("system_has_updater", true);

                    if (!UiUtils.isBreakMode(mActivity)) {
                        // FLAG_ACTIVITY_NEW_TASK is added except when UiUtils.isBreakMode reports
                        // true. The launch itself goes through JumpUtils.startActivitySafety.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    JumpUtils.startActivitySafety(mActivity, intent);
                }
            });
        }

        mCotaView.refresh();
    }

    @Override
    public void toast(String message) {
        // Messages that arrive while the fragment is not resumed are dropped rather than queued.
        if (isResumed()) {
            CommonUtils.postToast(mActivity, message, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public Context getContext() {
        // Returns the activity captured in onAttach instead of the base fragment's context, so it
        // returns null before attach.
        return mActivity;
    }
}
