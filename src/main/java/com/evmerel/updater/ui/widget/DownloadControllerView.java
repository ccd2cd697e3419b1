/*
 * Drives an updater screen's download and install control: one progress button, a secondary
 * night-install button and a tip line under them. Callers push a DownloadControllerStatus through
 * setStatus, which fades the view in or out and sets the button state after the fade. Progress
 * arrives through refreshProgress and recordTotalLength. The night-install layout is worked out
 * from DownloadInfoManager, InstallUtils and CommonUtils. Clicks are turned back into ClickEvent
 * posts on RxBus, picked by the status last set, so setStatus must run before clicks mean
 * anything.
 */
package com.evmerel.updater.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.icu.text.DecimalFormat;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.smartinstall.IdleTime;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.ui.UpdaterR;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.FontSizeLimitUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

/**
 * Both buttons send clicks to this view's onClick, and mStatus decides which event is posted.
 */
public class DownloadControllerView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "Updater/DownloadControllerView";
    private Context mContext;
    /**
     * Starts as UNKNOWN, so the first non-null setStatus call always runs. It is also the only
     * input onClick uses to pick an event.
     */
    private DownloadControllerStatus mStatus;
    private DownloadProgressButton mProgressButton;
    private LinearLayout mControllerLayout;
    /**
     * Gets its label and state from autoSetNightInstallVisibility, and is hidden in every status
     * except TO_INSTALL and INSTALL_SUCCEED.
     */
    private DownloadProgressButton mControllerNightInstallButton;
    /**
     * One shared tip line for night-plan text, temperature and battery warnings, recovery notes
     * and, when isOcean() is true, download and paused text. Whichever method runs last sets its
     * text.
     */
    private TextView mInstallExtraTipTextView;
    /**
     * Read once in initResId and applied to whichever button setButtonBackgroundDrawable styles.
     */
    private float mButtonRadius;
    private int mStressTextColor;
    private int mWeekTextColor;
    private int mNormalBackgroundStartColor;
    /**
     * Keeps -1 unless the theme defines an end color or Material You replaces it. The same -1 is
     * passed on to the progress button in the week styling.
     */
    private int mNormalBackgroundEndColor = -1;
    private int mDownloadingBackgroundColor;
    private int mDownloadingProgressStartColor;
    private LinearLayout mControllerButtonLayout;
    private int mDownloadingProgressEndColor = -1;
    private Resources mResources;
    /**
     * Uptime in milliseconds of the last accepted click. It starts at 0, so the first click is
     * accepted whenever the device has been up for at least 500 ms.
     */
    private long mLastClick;

    private float mPercent; // 最近一次刷新的进度

    /**
     * onClick acts on TO_DOWNLOAD, TO_INSTALL, RUNNING, PAUSED, FAILED, INSTALL_SUCCEED,
     * INSTALL_PAUSED, VERIFYING_PAUSED and INSTALL_FAILED. setStatus does nothing for UNKNOWN.
     */
    public enum DownloadControllerStatus {
        TO_DOWNLOAD,
        TO_INSTALL,
        PREPARING_DOWNLOAD,
        RUNNING,
        PAUSED,
        FAILED,
        INTEGRITY_CHECKING,
        PREPARE_INSTALL,
        UNKNOWN,
        CHECKING,
        ON_INSTALL,
        INSTALL_SUCCEED,
        INSTALL_FAILED,
        INSTALL_PAUSED,
        ON_AB_INSTALL_VERIFYING,
        VERIFYING_PAUSED
    }

    public DownloadControllerView(Context context) {
        this(context, null);
    }

    public DownloadControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The three shorter constructors all chain here. Child views are looked up from the inflated
     * layout, and their ids must exist in both layout variants or the casts and listener calls
     * below fail.
     */
    public DownloadControllerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mStatus = DownloadControllerStatus.UNKNOWN;
        mContext = context;
        // When APIVersionUtils.isOcean() is true, the _13 layout is used; the same flag later
        // switches tip and margin handling throughout the class.
        int layoutRes = APIVersionUtils.isOcean() ? R.layout.view_download_controller_13 : R.layout.view_download_controller;
        View v = LayoutInflater.from(context).inflate(layoutRes, this, true);
        mControllerButtonLayout = (LinearLayout) v.findViewById(R.id.download_controller_layout);
        mProgressButton = (DownloadProgressButton) v.findViewById(R.id.progress_button);
        mControllerNightInstallButton = (DownloadProgressButton) v.findViewById(R.id.download_controller_night_install_btn);
        mInstallExtraTipTextView = (TextView) v.findViewById(R.id.night_install_plan_text_view);
        mControllerLayout = (LinearLayout) v.findViewById(R.id.controller_layout);
        mProgressButton.setOnClickListener(this);
        mControllerNightInstallButton.setOnClickListener(this);
        // Must run before setButtonBackgroundDrawable, which copies the radius and colors read
        // here onto the progress button.
        initResId();
        // Starts with the non-week styling, so the progress button is fully themed before any
        // status arrives.
        setButtonBackgroundDrawable(false);
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's window background so the controller strip takes its value through
        // typedValue.data.
        this.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        mControllerLayout.setBackgroundColor(typedValue.data);
        // Default label; autoSetNightInstallVisibility switches it to the reboot text for
        // INSTALL_SUCCEED and back.
        mControllerNightInstallButton.setCurrentText(getResources().getString(R.string.install_at_night));
        UiUtils.setFontWeight(mInstallExtraTipTextView, 75);
    }

    /**
     * Sets both horizontal margins of the button row to the same dimension by changing the
     * existing LayoutParams object in place.
     */
    public void refresDownloadButtonMargin() {
        LinearLayout.LayoutParams mTempParams = (LinearLayout.LayoutParams) mControllerButtonLayout.getLayoutParams();
        mTempParams.leftMargin = (int) getResources().getDimension(R.dimen.download_controller_margin_diff);
        mTempParams.rightMargin = (int) getResources().getDimension(R.dimen.download_controller_margin_diff);
    }

    /**
     * Fills the cached radius and color fields once per instance; later theme changes are not
     * picked up unless this runs again.
     */
    private void initResId() {
        mResources = getResources();
        mButtonRadius = mResources.getDimension(UpdaterR.Dimen.button_radius_id);
        mNormalBackgroundStartColor = mResources.getColor(UpdaterR.Color.stress_button_color_id, null);

        /*
         * The end color id is -1 when no end color is defined; keep the default then.
         */
        if (UpdaterR.Color.stress_button_end_color_id != -1) {
            mNormalBackgroundEndColor = mResources.getColor(UpdaterR.Color.stress_button_end_color_id, null);
        }
        mDownloadingBackgroundColor = mResources.getColor(UpdaterR.Color.week_button_color_id, null);
        mDownloadingProgressStartColor = mResources.getColor(UpdaterR.Color.downloading_color_id, null);

        /*
         * The end color id is -1 when no end color is defined; keep the default then.
         */
        if (UpdaterR.Color.downloading_end_color_id != -1) {
            mDownloadingProgressEndColor = mResources.getColor(UpdaterR.Color.downloading_end_color_id, null);
        }
        mStressTextColor = mResources.getColor(UpdaterR.Color.stress_bg_text_color_id, null);
        mWeekTextColor = mResources.getColor(UpdaterR.Color.weak_bg_text_color_id, null);

        // With Material You, theme attributes override the resource colors read above.
        // colorPrimary becomes the start and end of both the normal and downloading fills and the
        // week text color.
        if (UiUtils.isSupportMaterialYou()) {
            final TypedValue value = new TypedValue();
            // The same TypedValue is reused, so the on-primary color must be copied into
            // mStressTextColor before the second resolve overwrites value.data.
            this.getContext().getTheme().resolveAttribute(R.attr.colorOnPrimary, value, true);
            mStressTextColor = value.data;
            this.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            mNormalBackgroundStartColor = value.data;
            mNormalBackgroundEndColor = value.data;
            mWeekTextColor = value.data;
            mDownloadingProgressStartColor = value.data;
            mDownloadingProgressEndColor = value.data;
            mDownloadingBackgroundColor = this.getContext().getColor(R.color.downloadbutton_second_color_1);
        }
    }

    /**
     * A null status or a repeat of the current one returns before anything changes, so calling
     * twice with RUNNING does not replay the fade. Most cases fade this view in over 500 ms, then
     * fade the button row with a listener. That listener sets the night button and tip when the
     * fade starts, and the progress button state when it ends.
     */
    public void setStatus(final DownloadControllerStatus status) {
        LogUtils.i(TAG, "Set download controller status: " + status);
        // The log line comes before this check, so ignored repeats are still logged.
        if (status == null || mStatus == status) {
            return;
        }
        mStatus = status;
        switch (status) {
            // Night-install visibility is set at fade start and the temperature check runs at fade
            // end. So autoShowNightInstallPlanTip sees the visibility that
            // autoSetNightInstallVisibility just chose.
            case TO_INSTALL:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        autoSetNightInstallVisibility(mContext, status);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        autoShowNightInstallPlanTip(status);
                        mProgressButton.setState(4);
                    }
                }, 500, mControllerButtonLayout);
                break;
            // Hides both night-install widgets and goes back to the non-week styling, so a layout
            // left over from an install state is cleared.
            case TO_DOWNLOAD:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mControllerNightInstallButton.setVisibility(View.GONE);
                        mInstallExtraTipTextView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setButtonBackgroundDrawable(false);
                        mProgressButton.setState(0);
                    }
                }, 500, mControllerButtonLayout);
                break;
            // No row animation: the night button is hidden and the state set at once. When
            // isOcean() is true the tip shows the background-install text through setDownloadTip;
            // otherwise autoShowNightInstallPlanTip sets it, visible only when isOcean() is false.
            case ON_INSTALL:
                mControllerNightInstallButton.setVisibility(View.GONE);
                if (APIVersionUtils.isOcean()) {
                    setDownloadTip(getResources().getString(R.string.installing_bg_tips));
                } else {
                    autoShowNightInstallPlanTip(status);
                }
                UiUtils.appearView(500, this);
                setButtonBackgroundDrawable(false);
                mProgressButton.setState(101);
                break;
            // Reuses the night-install logic with INSTALL_SUCCEED, which relabels the secondary
            // button with the reboot-at-night text.
            case INSTALL_SUCCEED:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        autoSetNightInstallVisibility(mContext, status);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mProgressButton.setState(103);
                    }
                }, 500, mControllerButtonLayout);
                break;
            // Same flow as ON_INSTALL apart from the progress button state.
            case ON_AB_INSTALL_VERIFYING:
                mControllerNightInstallButton.setVisibility(View.GONE);
                if (APIVersionUtils.isOcean()) {
                    setDownloadTip(getResources().getString(R.string.installing_bg_tips));
                } else {
                    autoShowNightInstallPlanTip(status);
                }
                UiUtils.appearView(500, this);
                setButtonBackgroundDrawable(false);
                mProgressButton.setState(104);
                break;
            // The night button is hidden at fade start, and autoShowNightInstallPlanTip then shows
            // the failure hint.
            case INSTALL_FAILED:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mControllerNightInstallButton.setVisibility(View.GONE);
                        autoShowNightInstallPlanTip(status);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mProgressButton.setState(102);
                    }
                }, 500, mControllerButtonLayout);
                break;
            case INSTALL_PAUSED:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mControllerNightInstallButton.setVisibility(View.GONE);
                        autoShowNightInstallPlanTip(status);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mProgressButton.setState(100);
                    }
                }, 500, mControllerButtonLayout);
                break;
            case VERIFYING_PAUSED:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mControllerNightInstallButton.setVisibility(View.GONE);
                        autoShowNightInstallPlanTip(status);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mProgressButton.setState(105);
                    }
                }, 500, mControllerButtonLayout);
                break;
            // Only this status fades the whole controller out; none of the child views are
            // touched.
            case CHECKING:
                UiUtils.disappearView(500, this);
                break;
            // When isOcean() is true the tip stays visible and, once the fade ends, shows the
            // paused text from the progress button. Otherwise the tip is hidden at fade start.
            case PAUSED:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mControllerNightInstallButton.setVisibility(View.GONE);
                        // The tip is not hidden when isOcean() is true, because it is filled with
                        // the paused text once the fade ends.
                        if (!APIVersionUtils.isOcean()) {
                            mInstallExtraTipTextView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mProgressButton.setState(3);
                        if (APIVersionUtils.isOcean()) {
                            setDownloadTip(mProgressButton.getPausedString());
                            mInstallExtraTipTextView.setContentDescription(mProgressButton.getPausedStringDescription());
                        }
                    }
                }, 500, mControllerButtonLayout);
                break;
            case FAILED:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mControllerNightInstallButton.setVisibility(View.GONE);
                        mInstallExtraTipTextView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mProgressButton.setState(5);
                        setButtonBackgroundDrawable(false);
                    }
                }, 500, mControllerButtonLayout);
                break;
            case INTEGRITY_CHECKING:
                UiUtils.appearView(500, this);
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mControllerNightInstallButton.setVisibility(View.GONE);
                        mInstallExtraTipTextView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mProgressButton.setState(6);
                    }
                }, 500, mControllerButtonLayout);
                break;
            // Not animated in the row, so repeated progress-driven updates do not wait on a fade.
            case RUNNING:
                if (APIVersionUtils.isOcean()) {
                    setDownloadTip(getResources().getString(R.string.downloading));
                } else {
                    mInstallExtraTipTextView.setVisibility(View.GONE);
                }
                mControllerNightInstallButton.setVisibility(View.GONE);
                setButtonBackgroundDrawable(false);
                UiUtils.appearView(500, this);
                mProgressButton.setState(2);
                break;
            // Does not fade the view in. The controller stays as it was and only the button state
            // changes.
            case PREPARING_DOWNLOAD:
                mControllerNightInstallButton.setVisibility(View.GONE);
                mInstallExtraTipTextView.setVisibility(View.GONE);
                mProgressButton.setState(1);
                break;
            // Fades the view in and sets the state, but leaves the night button and tip as the
            // earlier status left them.
            case PREPARE_INSTALL:
                UiUtils.appearView(500, this);
                mProgressButton.setState(7);
                break;
            default:
                break;
        }
    }

    /**
     * Shows tip text in the black_pressed color and copies it to the content description so
     * accessibility reads the same words.
     */
    private void setDownloadTip(String tip) {
        mInstallExtraTipTextView.setTextColor(getResources().getColor(R.color.black_pressed));
        mInstallExtraTipTextView.setVisibility(View.VISIBLE);
        mInstallExtraTipTextView.setText(tip);
        mInstallExtraTipTextView.setContentDescription(tip);
    }

    /**
     * Picks the tip text for install-related statuses. ON_INSTALL and ON_AB_INSTALL_VERIFYING get
     * background-install text, INSTALL_FAILED gets the failure hint, and TO_INSTALL and the paused
     * statuses get temperature or battery warnings. In the last two cases the progress button is
     * drawn disabled.
     */
    private void autoShowNightInstallPlanTip(DownloadControllerStatus status) {
        // A fixed opaque color is set first for every branch, replacing the black_pressed color
        // that setDownloadTip may have set.
        mInstallExtraTipTextView.setTextColor(0xff636363);
        // The visibility call must come before setText. When isOcean() is true the text is still
        // set but the line stays gone.
        if (status == DownloadControllerStatus.ON_INSTALL ||
                status == DownloadControllerStatus.ON_AB_INSTALL_VERIFYING) {
            mInstallExtraTipTextView.setVisibility(APIVersionUtils.isOcean() ? View.GONE : View.VISIBLE);
            mInstallExtraTipTextView.setText(R.string.installing_bg_tips);
        } else if (status == DownloadControllerStatus.INSTALL_FAILED) {
            mInstallExtraTipTextView.setVisibility(View.VISIBLE);
            mInstallExtraTipTextView.setText(getResources().getString(R.string.update_fail_hint_tips));
        } else {
            // Both updates are read fresh from DownloadInfoManager each call; either may be null
            // and is passed on as is to the InstallUtils checks.
            UpdateInfo fotaInfo = DownloadInfoManager.getInstance(mContext).getAvailableUpdate();
            VgcUpdateInfo vgcInfo = DownloadInfoManager.getInstance(mContext).getAvailableVgcUpdate();
            // Runs only for TO_INSTALL when the manual-install temperature check fails.
            if (status == DownloadControllerStatus.TO_INSTALL && !InstallUtils.isManualInstallTempSatisfied(fotaInfo, vgcInfo)) {
                // Replaces the tip only when the night button is showing or no tip is showing. A
                // visible night-plan tip with the button hidden keeps its text, though the button
                // is still drawn disabled.
                if (mControllerNightInstallButton.getVisibility() == View.VISIBLE ||
                        mInstallExtraTipTextView.getVisibility() == View.GONE) {
                    mInstallExtraTipTextView.setText(R.string.tempetature_high_cannot_install_tips_new);
                    mInstallExtraTipTextView.setVisibility(View.VISIBLE);
                }
                mProgressButton.setDisableBackgroundColor();
            } else if (status == DownloadControllerStatus.INSTALL_PAUSED ||
                    status == DownloadControllerStatus.VERIFYING_PAUSED) {
                if (!InstallUtils.isAutoResumeTempSatisfied(fotaInfo, vgcInfo)) {
                    mInstallExtraTipTextView.setVisibility(View.VISIBLE);
                    mInstallExtraTipTextView.setText(getResources().getString(R.string.tempetature_high_install_pause_tips_new));
                    mProgressButton.setDisableBackgroundColor();
                } else if (!CommonUtils.isBatterySatisfied(mContext, CommonUtils.getUpdateBatteryLimit(mContext, true), CommonUtils.getUpdateBatteryLimit(mContext, false))) {
                    mInstallExtraTipTextView.setVisibility(View.VISIBLE);
                    mInstallExtraTipTextView.setText(getResources().getString(R.string.install_paused_tips));
                    mProgressButton.setDisableBackgroundColor();
                }
            }
        }
        // Runs for every branch, including those that set no text, so the description always
        // matches what the tip now holds.
        mInstallExtraTipTextView.setContentDescription(mInstallExtraTipTextView.getText());
    }

    /**
     * Decides between three layouts for TO_INSTALL and INSTALL_SUCCEED: a scheduled-night tip with
     * the button hidden, a visible night button in week styling, or no night button at all. The
     * version string and the recovery flag come from the current FOTA and VGC updates.
     */
    private void autoSetNightInstallVisibility(Context context, DownloadControllerStatus status) {
        boolean isSmartInstallPlanSet;
        DownloadInfoManager info = DownloadInfoManager.getInstance(context);
        UpdateInfo fotaInfo = info.getAvailableUpdate();
        VgcUpdateInfo vgcInfo = info.getAvailableVgcUpdate();
        int taskStatus = info.getFotaStatus();
        int vgcStatus = info.getVgcStatus();
        String fotaVersion = null;
        // A version is used only when its task is finished; otherwise it stays null and
        // getVersionSplice receives null for that part.
        if (fotaInfo != null && info.isFinished(taskStatus)) {
            fotaVersion = fotaInfo.getVersion();
        }
        String vgcVersionShow = null;
        String vgcVersion = null;
        if (vgcInfo != null && info.isFinished(vgcStatus)) {
            vgcVersionShow = vgcInfo.getVersionShow();
            vgcVersion = vgcInfo.getVersion();
        }
        // A silent-assistant FOTA update blocks the night-install layout entirely.
        boolean isAssistantSilent = fotaInfo != null && AssistantUtils.isAssistantSilent(fotaInfo);
        // True when virtual A/B is enabled but the pending update is not an A/B update. In that
        // case the recovery note is appended or shown.
        boolean isRecoveryInstall = InstallUtils.isVirtualAbEnabled() && !InstallUtils.isAbUpdate(fotaInfo, vgcInfo);
        // The label is set before the visibility decision, so it is correct even if the button
        // ends up hidden.
        if (status == DownloadControllerStatus.INSTALL_SUCCEED) {
            mControllerNightInstallButton.setCurrentText(getResources().getString(R.string.ab_reboot_night));
        } else {
            mControllerNightInstallButton.setCurrentText(getResources().getString(R.string.install_at_night));
        }
        // An A/B update counts here only while not yet installed; after INSTALL_SUCCEED it depends
        // on the authentication check alone.
        boolean isUnabToAutoInstallByAb = InstallUtils.isAbUpdate(fotaInfo, vgcInfo) && status != DownloadControllerStatus.INSTALL_SUCCEED;
        // Secure boot or a SIM PIN sets this flag; if neither is set, the check below passes no
        // matter the update type.
        boolean isAuthenified = CommonUtils.isSecureBootOpen(context) || CommonUtils.hasSIMPinSet(context);
        boolean isAbUpdate = isUnabToAutoInstallByAb || !isAuthenified;
        // All four must hold: night-install prompting is on, the combined flag is true, at least
        // one update exists, and the FOTA update is not assistant-silent. Otherwise the else at
        // the end hides the button.
        if (CommonUtils.isNightInstallInduce(mContext) && isAbUpdate
                && (fotaInfo != null || vgcInfo != null) && !isAssistantSilent) {
            isSmartInstallPlanSet = SmartInstallUtils.isSmartInstallPlanSet(context);
            // Once a plan is set and the night install covers this spliced version, the tip shows
            // the schedule and the button is hidden.
            if (isSmartInstallPlanSet && CommonUtils.isNightInstall(context, VersionUtils.getVersionSplice(fotaVersion, vgcVersion, vgcVersionShow))) {
                mControllerNightInstallButton.setVisibility(View.GONE);
                mInstallExtraTipTextView.setVisibility(View.VISIBLE);
                IdleTime idleTime = Configs.SmartInstallConfig.getNightInstallPeriod();
                // Only minutes are zero-padded. For example, a window from hour 2 minute 5 to hour
                // 5 minute 0 gives "2:05" and "5:00".
                DecimalFormat decimalFormat = new DecimalFormat("00");
                String startTime = idleTime.getBeginHour() + ":" + decimalFormat.format(idleTime.getBeginMinute());
                String endTime = idleTime.getEndHour() + ":" + decimalFormat.format(idleTime.getEndMinute());
                // Checks the mStatus field, which setStatus already set to the same value as the
                // status argument before the animation started.
                if (mStatus == DownloadControllerStatus.INSTALL_SUCCEED) {
                    mInstallExtraTipTextView.setText(StringUtils
                            .getResFormatString(mContext, R.string.ab_night_reboot_plan_tips, startTime, endTime));
                } else {
                    String tips = StringUtils.getResFormatString(mContext, R.string.night_install_plan_tips_new,
                            VersionUtils.getNewShowVersion(mContext, VersionUtils.
                                    getVersionSplice(fotaVersion, vgcVersion, vgcVersionShow)), startTime, endTime);
                    // Appends the recovery note to the same text, so one tip line carries both
                    // messages.
                    if (isRecoveryInstall) {
                        tips += mResources.getString(R.string.install_message_extra_recovery);
                    }
                    mInstallExtraTipTextView.setText(tips);
                }
                setButtonBackgroundDrawable(false);
            } else {
                // No plan yet: the button is offered and the tip holds at most the recovery or
                // reboot hint.
                mControllerNightInstallButton.setVisibility(View.VISIBLE);
                if (APIVersionUtils.isOcean() && !APIVersionUtils.isPadOcean() &&
                        APIVersionUtils.isFoldable() && !isRecoveryInstall) {

                    /*
                     * On foldable devices, give the progress button a top margin.
                     */
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mProgressButton.getLayoutParams();
                    layoutParams.topMargin = (int) getResources().getDimension(R.dimen.progress_button_margin_top);
                }
                // Enabled on every pass because showNightInstallPlanTips elsewhere may have
                // changed the widgets.
                mControllerNightInstallButton.setEnabled(true);
                // The state number must match the label set above: the reboot variant for
                // INSTALL_SUCCEED, the install variant otherwise.
                mControllerNightInstallButton.setState(status == DownloadControllerStatus.INSTALL_SUCCEED ?
                        16 : 8);


                // The recovery note wins over the reboot hint when both could apply.
                if (isRecoveryInstall) {
                    mInstallExtraTipTextView.setVisibility(View.VISIBLE);
                    mInstallExtraTipTextView.setText(mResources.getString(R.string.install_message_extra_recovery));
                } else if (status == DownloadControllerStatus.INSTALL_SUCCEED) {
                    mInstallExtraTipTextView.setVisibility(View.VISIBLE);
                    mInstallExtraTipTextView.setText(mResources.getString(R.string.ab_reboot_hint));
                } else {
                    mInstallExtraTipTextView.setVisibility(View.GONE);
                }
                // The status-aware form is used so the night button state again follows
                // INSTALL_SUCCEED. Tip visibility is already set, which the Ocean margin logic
                // reads.
                setButtonBackgroundDrawable(true, status);
            }
        } else {
            // Same tip choice as above, but the night button is hidden and non-week styling
            // restored.
            if (isRecoveryInstall) {
                mInstallExtraTipTextView.setVisibility(View.VISIBLE);
                mInstallExtraTipTextView.setText(mResources.getString(R.string.install_message_extra_recovery));
            } else if (status == DownloadControllerStatus.INSTALL_SUCCEED) {
                mInstallExtraTipTextView.setVisibility(View.VISIBLE);
                mInstallExtraTipTextView.setText(mResources.getString(R.string.ab_reboot_hint));
            } else {
                mInstallExtraTipTextView.setVisibility(View.GONE);
            }
            mControllerNightInstallButton.setVisibility(View.GONE);
            setButtonBackgroundDrawable(false);
        }
        // Keeps accessibility text in step with whichever branch set the tip last.
        mInstallExtraTipTextView.setContentDescription(mInstallExtraTipTextView.getText());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        long clickTime = SystemClock.elapsedRealtime();
        if ((clickTime - mLastClick) < 500) {
            return;
        }
        mLastClick = clickTime;
        // The event depends only on mStatus. Statuses not listed, such as RUNNING's neighbors
        // PREPARING_DOWNLOAD or CHECKING, post nothing; FAILED and INSTALL_FAILED both post
        // TO_REDOWNLOAD.
        if (id == R.id.progress_button) {
            switch (mStatus) {
                case TO_DOWNLOAD:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_DOWNLOAD));
                    break;
                case TO_INSTALL:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_INSTALL));
                    break;
                case RUNNING:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_REQUEST_PAUSE));
                    break;
                case PAUSED:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_CONTINUE));
                    break;
                case FAILED:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_REDOWNLOAD));
                    break;
                case INSTALL_SUCCEED:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_REBOOT));
                    break;
                case INSTALL_PAUSED:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_CONTINUE_INSTALL));
                    break;
                case VERIFYING_PAUSED:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_CONTINUE_VERIFY));
                    break;
                case INSTALL_FAILED:
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_REDOWNLOAD));
                    break;
                default:
                    break;
            }
        } else if (id == R.id.download_controller_night_install_btn) {
            // The night button posts only for the two statuses in which
            // autoSetNightInstallVisibility can show it.
            if (mStatus == DownloadControllerStatus.TO_INSTALL) {
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_INSTALL_AT_NIGHT));
            } else if (mStatus == DownloadControllerStatus.INSTALL_SUCCEED) {
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_REBOOT_AT_NIGHT));
            }
        }
    }

    /**
     * Shows the night-plan tip from outside and hides the night button. A null version keeps the
     * current tip text. pauseByTempte replaces the text with the temperature pause message and
     * skips restyling, and showDisableButton picks a disabled look over a stroke alpha of 1.
     */
    public void showNightInstallPlanTips(String version, boolean isRecoveryInstall,
                                         boolean showDisableButton, boolean pauseByTempte) {
        mControllerNightInstallButton.setVisibility(View.GONE);
        mInstallExtraTipTextView.setVisibility(View.VISIBLE);
        // Uses the same time formatting and INSTALL_SUCCEED choice as
        // autoSetNightInstallVisibility, but with the caller's version.
        if (version != null) {
            IdleTime idleTime = Configs.SmartInstallConfig.getNightInstallPeriod();
            DecimalFormat decimalFormat = new DecimalFormat("00");
            String startTime = idleTime.getBeginHour() + ":" + decimalFormat.format(idleTime.getBeginMinute());
            String endTime = idleTime.getEndHour() + ":" + decimalFormat.format(idleTime.getEndMinute());
            if (mStatus == DownloadControllerStatus.INSTALL_SUCCEED) {
                mInstallExtraTipTextView.setText(StringUtils
                        .getResFormatString(mContext, R.string.ab_night_reboot_plan_tips, startTime, endTime));
            } else {
                String tips = StringUtils.getResFormatString(mContext, R.string.night_install_plan_tips_new,
                        VersionUtils.getNewShowVersion(getContext(), version), startTime, endTime);
                if (isRecoveryInstall) {
                    tips += mResources.getString(R.string.install_message_extra_recovery);
                }
                mInstallExtraTipTextView.setText(tips);
            }
        }
        // The temperature text overwrites any plan text set just above.
        if (pauseByTempte) {
            mInstallExtraTipTextView.setText(getResources().getString(R.string.tempetature_high_install_pause_tips_new));
        } else {
            setButtonBackgroundDrawable(false);
        }
        mInstallExtraTipTextView.setContentDescription(mInstallExtraTipTextView.getText());
        // Runs after the description is set, so the button look is independent of which text won.
        if (!showDisableButton) {
            mProgressButton.setStrokeColorAlpha(1);
        } else {
            mProgressButton.setDisableBackgroundColor();
        }
    }

    /**
     * Week styling hands the primary colors to the night button and gives the progress button the
     * downloading background as its fill. Non-week styling restores every color field on the
     * progress button. When isOcean() is true, stroke width and margins are also adjusted, and
     * they read the tip's current visibility, so set visibility first.
     */
    private void setButtonBackgroundDrawable(boolean week) {
        if (APIVersionUtils.isOcean()) {
            // Week removes the stroke; otherwise the stroke width comes from the dimension.
            float width = week ? 0 : getContext().getResources().getDimension(R.dimen.button_stroke_width_rom13);
            mProgressButton.setmStrokeWidth(width);
            // On foldables only while no tip is shown, but always on pads. Week gets a top margin
            // and no bottom margin; non-week gets a bottom margin only when the tip is visible.
            if ((APIVersionUtils.isFoldable() && mInstallExtraTipTextView.getVisibility() != View.VISIBLE) ||
                    APIVersionUtils.isPadOcean()) {
                int topMargin, bottomMargin;
                if (week) {
                    topMargin = (int) getResources().getDimension(R.dimen.progress_button_margin_top);
                } else {
                    topMargin = 0;
                }
                if (week || mInstallExtraTipTextView.getVisibility() != View.VISIBLE) {
                    bottomMargin = 0;
                } else {
                    bottomMargin = (int) getResources().getDimension(R.dimen.progress_button_margin_top_tip_visibility);
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mProgressButton.getLayoutParams();
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInstallExtraTipTextView.getLayoutParams();
            // Above font level 3 the tip's bottom margin is dropped only for week styling; below
            // that it is 10 dp.
            if (FontSizeLimitUtils.getCurFontLevel(getContext()) > 3 && week) {
                params.bottomMargin = 0;
            } else {
                params.bottomMargin = UiUtils.dp2px(getContext(), 10.0f);
            }
        }
        // Passed before the colors so the button knows which color set it draws with.
        mProgressButton.setWeek(week);
        if (week) {
            mControllerNightInstallButton.setButtonRadius(mButtonRadius);
            mControllerNightInstallButton.setState(8);
            mControllerNightInstallButton.setNormalBackgroundStartColor(mNormalBackgroundStartColor);
            mControllerNightInstallButton.setNormalBackgroundEndColor(mNormalBackgroundEndColor, true);
            mProgressButton.setNormalBackgroundStartColor(mDownloadingBackgroundColor);
            mProgressButton.setNormalBackgroundEndColor(-1, true);
        } else {
            // Sets every color field, so a button left in week styling is fully restored.
            mProgressButton.setButtonRadius(mButtonRadius);
            mProgressButton.setStressTextColor(mStressTextColor);
            mProgressButton.setWeekTextColor(mWeekTextColor);
            mProgressButton.setNormalBackgroundStartColor(mNormalBackgroundStartColor);
            mProgressButton.setNormalBackgroundEndColor(mNormalBackgroundEndColor);
            mProgressButton.setDownloadingProgressStartColor(mDownloadingProgressStartColor);
            mProgressButton.setDownloadingProgressEndColor(mDownloadingProgressEndColor);
            mProgressButton.setDownloadingBackgroundColor(mDownloadingBackgroundColor, true);
        }
    }

    /**
     * Same as the one-argument form, but the night button state follows INSTALL_SUCCEED. Unlike
     * that form, the tip's bottom margin goes to zero above font level 3 whatever the week flag
     * is.
     */
    private void setButtonBackgroundDrawable(boolean week, DownloadControllerStatus status) {
        if (APIVersionUtils.isOcean()) {
            float width = week ? 0 : getContext().getResources().getDimension(R.dimen.button_stroke_width_rom13);
            mProgressButton.setmStrokeWidth(width);
            if ((APIVersionUtils.isFoldable() && mInstallExtraTipTextView.getVisibility() != View.VISIBLE) ||
                    APIVersionUtils.isPadOcean()) {
                int topMargin, bottomMargin;
                if (week) {
                    topMargin = (int) getResources().getDimension(R.dimen.progress_button_margin_top);
                } else {
                    topMargin = 0;
                }
                if (week || mInstallExtraTipTextView.getVisibility() != View.VISIBLE) {
                    bottomMargin = 0;
                } else {
                    bottomMargin = (int) getResources().getDimension(R.dimen.progress_button_margin_top_tip_visibility);
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mProgressButton.getLayoutParams();
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInstallExtraTipTextView.getLayoutParams();
            if (FontSizeLimitUtils.getCurFontLevel(getContext()) > 3) {
                params.bottomMargin = 0;
            } else {
                params.bottomMargin = UiUtils.dp2px(getContext(), 10.0f);
            }
        }
        mProgressButton.setWeek(week);
        if (week) {
            mControllerNightInstallButton.setButtonRadius(mButtonRadius);
            // Matches the state chosen in autoSetNightInstallVisibility for the same status.
            if (status == DownloadControllerStatus.INSTALL_SUCCEED) {
                mControllerNightInstallButton.setState(16);
            } else {
                mControllerNightInstallButton.setState(8);
            }
            mControllerNightInstallButton.setNormalBackgroundStartColor(mNormalBackgroundStartColor);
            mControllerNightInstallButton.setNormalBackgroundEndColor(mNormalBackgroundEndColor, true);
            // When isOcean() is false, the progress fill is the normal end color at 0.2 alpha
            // instead of the downloading background color.
            if (APIVersionUtils.isOcean()) {
                mProgressButton.setNormalBackgroundStartColor(mDownloadingBackgroundColor);
            } else {
                mProgressButton.setNormalBackgroundStartColor(UiUtils.getColorWithAlpha(0.2f, mNormalBackgroundEndColor));
            }
            mProgressButton.setNormalBackgroundEndColor(-1, true);
        } else {
            mProgressButton.setButtonRadius(mButtonRadius);
            mProgressButton.setStressTextColor(mStressTextColor);
            mProgressButton.setWeekTextColor(mWeekTextColor);
            mProgressButton.setNormalBackgroundStartColor(mNormalBackgroundStartColor);
            mProgressButton.setNormalBackgroundEndColor(mNormalBackgroundEndColor);
            mProgressButton.setDownloadingProgressStartColor(mDownloadingProgressStartColor);
            mProgressButton.setDownloadingProgressEndColor(mDownloadingProgressEndColor);
            mProgressButton.setDownloadingBackgroundColor(mDownloadingBackgroundColor, true);
        }
    }

    /**
     * Forwards the percent only when it differs from the last value; mPercent starts at 0, so an
     * initial 0 is not forwarded.
     */
    public void refreshProgress(float percent) {
        if (mPercent != percent) {
            mProgressButton.refreshProgress(percent);
            mPercent = percent;
        }
        // The paused text is refreshed on every call, even when the percent did not change.
        if (mStatus == DownloadControllerStatus.PAUSED && APIVersionUtils.isOcean()) {
            mInstallExtraTipTextView.setText(mProgressButton.getPausedString());
            mInstallExtraTipTextView.setContentDescription(mProgressButton.getPausedStringDescription());
        }
    }

    /**
     * Passed straight to the progress button, which owns the total length.
     */
    public void recordTotalLength(long totalLength) {
        mProgressButton.recordTotalLength(totalLength);
    }
}
