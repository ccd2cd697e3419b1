/*
 * Shows the progress of copying a local update package and of the install that follows, while a
 * presenter does the work and sends states back through refreshCopyStatus and
 * refreshInstallStatus. On launch, startWork reads the intent. With a package path and the
 * local-upgrade flag set, it waits for the main queue to go idle, gets storage access, then asks
 * the presenter to copy. When opened from a notification, it rebuilds the screen from the copy
 * helper's state or from the AB update manager's stored state. Both refresh paths share one bar,
 * hint text and percent label, and skip updates that repeat the last status or percent.
 */
package com.evmerel.local.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.icu.text.DecimalFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.local.contract.IPackageCopyContract;
import com.evmerel.local.presenter.PackageCopyPresenter;
import com.evmerel.local.service.PackageCopyServiceHelper;
import com.evmerel.updater.R;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.Locale;

/**
 * 软件包拷贝的Activity，只负责UI刷新，交互由{@link IPackageCopyContract.IPackageCopyPresenter}处理.
 *
 */
public class PackageCopyActivity extends CustomPackageCopyActivity<IPackageCopyContract.IPackageCopyPresenter>
        implements IPackageCopyContract.PackageCopyView {
    public static final String ACTION = "com.vivo.action.ACTION_SYSTEM_UPDATER_PACKAGE_COPY";
    private static final String TAG = "Updater/PackageCopyActivity";
    /**
     * Shared by copy and install progress; both paths write to it only through
     * refreshCopyProgress.
     */
    private ProgressBar mProgressBar;
    /**
     * Holds the progress widgets; onConfigurationChanged resets its side margins when the
     * orientation changes.
     */
    private LinearLayout mProgressLayout;
    /**
     * 当前进度值
     **/
    private float mProgress;
    /**
     * 进度显示控件
     **/
    private TextView mCopyHintText;
    /**
     * The view id behind this label depends on the layout variant, so the refresh methods
     * null-check it before writing.
     */
    private TextView mCopyHintPercent;
    /**
     * Looked up and filled only when isOcean() is false; it stays null in the other layout.
     */
    private TextView mCurrentVersion;
    /**
     * Captured in startWork and handed out by getStartIntent; it is null until startWork runs.
     */
    private Intent mStartIntent;
    /**
     * Comes from the package_path extra and feeds every startCopyPackage call, including the ones
     * made after a permission grant.
     */
    private String mPackagePath;
    /**
     * 拷贝包状态.
     */
    private int mCopyStatus = -1;
    /**
     * 安装包状态
     */
    private int mInstallStatus = -1;
    /**
     * 解压中界面是否处于可用状态
     **/
    private boolean mResume;
    /**
     * True between onStart and onStop, as reported by isStart.
     */
    private boolean mStart;
    /**
     * 是否是触发拉起的解压
     */
    private boolean copyTriggerFlag;
    /**
     * Last orientation handled; -1 matches no real orientation, so the first configuration change
     * always applies the margins.
     */
    private int mOrientaiton = -1;
    /**
     * Request code for the all-files access screen, matched in onActivityResult; the runtime write
     * permission uses 11 instead.
     */
    private static final int MY_PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE = 12;
    /**
     * Inflated once from its ViewStub; requestManageAllFilesPermission relies on it staying
     * non-null after that.
     */
    private View mSpecialPermissionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static flag is copied before the superclass setup, so it is in place if that setup
        // reaches startWork; startWork clears the copy, so only that first pass can start a copy.
        copyTriggerFlag = LocalUpgradeUtils.sLocalUpgradeFlag;
        super.onCreate(savedInstanceState);
    }

    /**
     * Also stores the value in mProgress, the baseline both refresh methods compare against to
     * drop repeated percents.
     */
    public void refreshCopyProgress(int progress) {
        LogUtils.i(TAG, "refreshCopyProgress:" + progress);
        mProgress = progress;
        mProgressBar.setProgress(progress);
    }

    /**
     * The hint text changes only on a new status; the bar and label change only on a new percent.
     * mCopyStatus starts at -1, so the first call always sets the text, while mProgress starts at
     * 0, so a first call with percent 0 leaves the bar and label as laid out.
     */
    @Override
    public void refreshCopyStatus(int status, String hintText, int percent) {
        if (mCopyStatus != status) {
            LogUtils.i(TAG, "refreshStatus: " + status);
            mCopyStatus = status;
            mCopyHintText.setText(hintText);
        }
        if (mProgress != percent) {
            // The label is written only for copy statuses 1, 2 and 4, while other statuses still
            // move the bar. Example: percent 37 becomes 0.37f, which the default percent format in
            // an English locale shows as 37%.
            if ((mCopyStatus == 1 || mCopyStatus == 2
                    || mCopyStatus == 4) && mCopyHintPercent != null) {
                mCopyHintPercent.setText(DecimalFormat.getPercentInstance(
                        Locale.getDefault()).format((float) percent / 100.0f));
            }
            refreshCopyProgress(percent);
        }
    }

    /**
     * Uses the same change detection as refreshCopyStatus but keyed on mInstallStatus, which is
     * tracked apart from mCopyStatus. Both share mProgress, so a percent already drawn by the copy
     * path is not drawn again here.
     */
    @Override
    public void refreshInstallStatus(int status, String hintText, int percent) {
        if (mInstallStatus != status) {
            LogUtils.d(TAG, "refreshInstallStatus: " + status);
            mInstallStatus = status;
            mCopyHintText.setText(hintText);
        }
        if (mProgress != percent) {
            // States 2, 4 and 6 are the ones uiRefreshAbInstall sends with a running or full
            // progress value, so only they show a percent.
            if ((mInstallStatus == 2 || mInstallStatus == 4
                    || mInstallStatus == 6) && mCopyHintPercent != null) {
                mCopyHintPercent.setText(DecimalFormat.getPercentInstance(
                        Locale.getDefault()).format((float) percent / 100.0f));
            }
            refreshCopyProgress(percent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mResume and the CommonUtils foreground flag are set after super.onResume and cleared in
        // onPause, so isResume and the flag both mean the screen is in the foreground.
        mResume = true;
        CommonUtils.setPackageCopyActivityForegroundFlag(true);
        LogUtils.i(TAG, "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.i(TAG, "onStart");
        mStart = true;
    }

    public boolean isStart() {
        return mStart;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.i(TAG, "onStop");
        mStart = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResume = false;
        CommonUtils.setPackageCopyActivityForegroundFlag(false);
        LogUtils.i(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");
    }

    @Override
    public boolean isResume() {
        return mResume;
    }

    @Override
    public void finishPage() {
        // The isFinishing check stops a repeated request from calling finish again while the
        // activity is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected IPackageCopyContract.IPackageCopyPresenter getPresenter() {
        return new PackageCopyPresenter();
    }

    @Override
    public int getLayoutId() {
        // Picks the _13 layout when isOcean() is true; initView and
        // requestManageAllFilesPermission branch on the same check because the two layouts hold
        // different view ids.
        if (APIVersionUtils.isOcean()) {
            return R.layout.activity_package_copy_13;
        }
        return R.layout.activity_package_copy;
    }

    @Override
    public void initView() {
        // The logo stubs exist only in the non-isOcean layout, and each branch inflates exactly
        // one of them.
        if (!APIVersionUtils.isOcean()) {
            if (APIVersionUtils.isOriginOs()) {
                ViewStub viewStub = (ViewStub) findViewById(R.id.origin_logo);
                ViewGroup originLogo = (ViewGroup) viewStub.inflate();
                ImageView imgLogo = (ImageView) originLogo.findViewById(R.id.logo);
                ImageView imgText = (ImageView) originLogo.findViewById(R.id.logo_name);
                ImageView imgLogoIQOO = (ImageView) originLogo.findViewById(R.id.logo_for_iqoo);
                UiUtils.setNightMode(imgText, 0);
                // The pad image is set after the iqoo image, so on a device where both checks pass
                // the pad logo is the one shown.
                if (VersionUtils.isIqoo()) {
                    imgLogo.setImageResource(R.drawable.logo_os11_img_iqoo);
                    imgLogoIQOO.setVisibility(View.VISIBLE);
                }
                if (APIVersionUtils.isPad()) {
                    imgLogo.setImageResource(R.drawable.logo_os11_img_pad);
                }
            } else {
                ViewStub viewStub = (ViewStub) findViewById(R.id.fos_logo);
                ImageView logoImg = (ImageView) viewStub.inflate();
                if (CommonUtils.showMonsterUIorIqooUi()) {
                    // The display id string chooses between the two alternate logos; outside that
                    // mode the stub's default image stays.
                    if ("iQOO UI".equals(VersionUtils.getIqooDisplayId())) {
                        logoImg.setImageResource(R.drawable.logo_iqoo_ui);
                    } else {
                        logoImg.setImageResource(R.drawable.logo_iqoo_monster);
                    }
                }
            }
        }

        mProgressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.package_copy_progress);
        // The first matching check wins. A ROM above 12 takes the _12 drawable and never reaches
        // the _9 one, and a ROM below 9 keeps the drawable set in the layout.
        if (APIVersionUtils.isTier()) {
            mProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.progress_bar_bg, null));
        } else if (APIVersionUtils.isOcean()) {
            mProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.progress_bar_bg_13, null));
        } else if (APIVersionUtils.isOverRom(12.0f)) {
            mProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.progress_bar_bg_12, null));
        } else if (APIVersionUtils.isOverRom(9.0f)) {
            mProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.progress_bar_bg_9, null));
        }
        mCopyHintText = (TextView) findViewById(R.id.copy_progress_hint);

        // isPadOcean is tested before isOcean, so the pad variant gets its 13sp and 15sp sizes and
        // heavier weight instead of the plain isOcean styling.
        if (APIVersionUtils.isPadOcean()) {
            mCopyHintPercent = (TextView) findViewById(R.id.progress);
            mCopyHintPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            mCopyHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            UiUtils.setFontWeight(mCopyHintPercent, 60);
            UiUtils.setFontWeight(mCopyHintText, 60);
        } else if (APIVersionUtils.isOcean()) {
            mCopyHintPercent = (TextView) findViewById(R.id.progress);
            UiUtils.setFontWeight(mCopyHintPercent, 55);
        } else {
            mCopyHintPercent = (TextView) findViewById(R.id.copy_progress_hint_percent);
        }
        String romVersion = VersionUtils.getVersionSplice(VersionUtils.getFullVersion(),
                VersionUtils.getVgcSoftVersion());
        String newShowVersion = VersionUtils.getNewShowVersion(getContext(), romVersion);
        if (!APIVersionUtils.isOcean()) {
            mCurrentVersion = (TextView) findViewById(R.id.current_version_text_view);
            // Joins the prefix string and the derived display version as prefix: version.
            mCurrentVersion.setText(String.format("%s: %s", getResources()
                            .getString(R.string.currentsoftversion_prefix),
                    newShowVersion));
        }
        if (UiUtils.isSupportMaterialYou()) {
            TypedValue value = new TypedValue();
            UiUtils.setProgressBgMaterialYouMode(mProgressBar, value, 1);
        }
    }

    /**
     * 1、有拷贝路径，触发拉起时启动拷贝，否则展示ab安装状态
     * 2、无拷贝路径，点击通知打开时复原拷贝或ab安装状态
     * 3、其他情况结束本界面
     */
    @Override
    public void startWork() {
        // With no intent, the path and trigger both stay empty and the method ends in the branch
        // that finishes the screen.
        mStartIntent = getIntent();
        String triggerType = "";
        if (mStartIntent != null) {
            mPackagePath = mStartIntent.getStringExtra("package_path");
            triggerType = mStartIntent.getStringExtra("reason");
        }

        if (!TextUtils.isEmpty(mPackagePath)) {
            if (copyTriggerFlag) {
                // The copy is deferred to an idle handler, so it starts only after the main queue
                // has drained pending messages such as the first layout and draw.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        LogUtils.i(TAG, "IdleHandler queueIdle");
                        // On Android 11 or later with a target of S or later, all-files access
                        // replaces the runtime write permission. Without that access, the in-page
                        // request view is shown instead of the system permission dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
                            if (CommonUtils.isExternalStorageManager()) {
                                mPresenter.startCopyPackage(mPackagePath);
                            } else {
                                requestManageAllFilesPermission();
                            }
                            // Returning false unregisters the handler, so the permission check and
                            // the copy run at most once per launch.
                            return false;
                        }
                        // Request code 11 is matched in onRequestPermissionsResult, which starts
                        // the copy on grant or shows the settings dialog otherwise.
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // No explanation needed, we can request the permission.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    11);
                        } else {
                            mPresenter.startCopyPackage(mPackagePath);
                        }
                        return false;
                    }
                });
            } else {
                //ab 解压展示
                AbUpdateInfo mInfo = AbUpdateManager.getInstance(getApplicationContext()).queryAbUpdateInfo();
                // With a path but no trigger flag, the screen only mirrors a local-type AB install
                // that the manager reports as running. Otherwise nothing is drawn and the screen
                // stays open.
                if (mInfo != null && BaseFrameUtils.PackageType.LOCAL.toString()
                        .equals(mInfo.getPackageType())) {
                    if (AbUpdateManager.getInstance(getContext()).isInOnInstall()) {
                        LogUtils.i(TAG, "ab");
                        uiRefreshAbInstall();
                    }
                }
            }
        } else if ("notification".equals(triggerType)) {
            // For the copy notification, state is rebuilt from PackageCopyServiceHelper rather
            // than from intent extras.
            LogUtils.i(TAG, "from noti");
            uiRefreshCopyStatus();
        } else if ("notification_ab".equals(triggerType)) {
            // For the AB notification, state comes from AbUpdateManager's stored update info.
            LogUtils.i(TAG, "from noti ab");
            uiRefreshAbInstall();
        } else {
            // With no path and no known trigger there is nothing to show, so the screen closes.
            LogUtils.i(TAG, "packagePath is null");
            finish();
        }
        // Cleared on every path, so a later startWork call on this instance cannot start another
        // copy.
        copyTriggerFlag = false;
    }

    /**
     * Translates the helper's status codes into the view's own codes, which differ. Helper 1
     * becomes copy status 2 with the helper's percent, 2 becomes 4 at 100, 3 stays 3 at 100, and 7
     * becomes 8 at 0. Unlisted codes leave the screen unchanged.
     */
    private void uiRefreshCopyStatus() {
        int copyStatus = PackageCopyServiceHelper.getInstance(getContext()).getStatus();
        // The helper's progress is truncated to an int, so 42.9 becomes 42.
        int percent = (int) PackageCopyServiceHelper.getInstance(getContext()).getProgress();
        boolean isAbPackage = PackageCopyServiceHelper.getInstance(getContext()).isAbPackage();

        switch (copyStatus) {
            case 1:
                refreshCopyStatus(2, getResources()
                        .getString(R.string.package_on_unzip), percent);
                break;
            case 4:
                // Helper states 4 and 8 show the install text as install status 2 for an AB
                // package, and otherwise copy statuses 5 and 6. Both cases use 0 percent.
                if (isAbPackage) {
                    refreshInstallStatus(2, getContext().getResources()
                            .getString(R.string.on_install), 0);
                } else {
                    refreshCopyStatus(5, getContext().getResources()
                            .getString(R.string.check_update_package_tip_checking), 0);
                }
                break;
            case 8:
                if (isAbPackage) {
                    refreshInstallStatus(2, getContext().getResources()
                            .getString(R.string.on_install), 0);
                } else {
                    refreshCopyStatus(6, getContext().getResources()
                            .getString(R.string.verify_succeed), 0);
                }
                break;
            case 7:
                refreshCopyStatus(8, getContext().getResources()
                        .getString(R.string.verify_error), 0);
                break;
            case 3:
                refreshCopyStatus(3, getContext().getResources()
                        .getString(R.string.cannot_unzip), 100);
                break;
            case 2:
                refreshCopyStatus(4, getContext().getResources()
                        .getString(R.string.unzip_down), 100);
                break;
            default:
                break;
        }
    }

    private void uiRefreshAbInstall() {
        // A missing AbUpdateInfo is treated as state 100 with progress 0, which shows the
        // status-fetching text.
        AbUpdateInfo mInfo = AbUpdateManager.getInstance(getApplicationContext()).queryAbUpdateInfo();
        int state = mInfo != null ? mInfo.getUpdateState() : 100;
        float pro = mInfo != null ? mInfo.getProgress() : 0f;
        // The bar value is computeTempRatio scaled by 100 and truncated, so a ratio of 0.456 gives
        // 45.
        int progress = (int) (InstallUtils.computeTempRatio(state, pro, true) * 100);
        switch (state) {
            case 2:
            case 4:
                refreshInstallStatus(state, getResources().getString(R.string.on_install), progress);
                break;
            case 6:
                // Success and failure both fill the bar to 100, whatever progress was stored.
                refreshInstallStatus(state, getResources().getString(R.string.ab_install_succeed), 100);
                break;
            case 1:
                refreshInstallStatus(state, getResources().getString(R.string.local_update_failed), 100);
                break;
            case 3:
            case 7:
                // Paused states pick their text by current temperature: below 43 they show the
                // general pause tip, and at 43 or above the high-temperature tip. Both keep the
                // computed progress.
                if (InstallUtils.getCurrentTemperature() < 43) {
                    refreshInstallStatus(state, getResources().getString(R.string.install_paused_tips), progress);
                } else {
                    refreshInstallStatus(state, getResources().getString(R.string
                            .tempetature_high_install_pause_tips_new), progress);
                }
                break;
            case 100:
                refreshInstallStatus(state, getResources().getString(R.string
                        .ab_install_status_getting), 0);
                break;
            // Any other state leaves the screen unchanged.
            default:
                break;

        }
    }

    /**
     * 请求所有文件访问权限
     */

    private void requestManageAllFilesPermission() {
        // A ViewStub can inflate only once and then leaves the hierarchy, so without this null
        // check a repeat call would get null from findViewById.
        if (mSpecialPermissionView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.special_permission_view_stub);
            if (APIVersionUtils.isOcean()) {
                // The isOcean variant must swap the stub's layout before inflate, because changing
                // it afterwards has no effect.
                viewStub.setLayoutResource(R.layout.special_permission_request_13);
            }
            mSpecialPermissionView = viewStub.inflate();
            mSpecialPermissionView.setVisibility(View.VISIBLE);
            mSpecialPermissionView.setBackgroundColor(getContext().getColor(R.color.vivo_white));
            TextView tv =
                    (TextView) mSpecialPermissionView.findViewById(R.id.action_permission_request);
            if (UiUtils.isSupportMaterialYou()) {
                TypedValue value = new TypedValue();
                UiUtils.setBtnSelectorMaterialYouMode(tv, value,
                        getResources().getDimension(R.dimen.download_control_button_radius));
            }
            // The button opens the all-files access screen for this package, and the result comes
            // back to onActivityResult under request code 12.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new
                            Intent(CommonUtils.getManagerStoragePermissionAction());
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, MY_PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE);
                }
            });

            boolean isOcean = APIVersionUtils.isOcean();
            // Bold text is used only for non-export builds outside the isOcean layout.
            if (!ConstantsUtils.ISEXPORT  && !isOcean) {
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }

            if (isOcean) {
                ImageView ivIcon =
                        (ImageView) mSpecialPermissionView.findViewById(R.id.iv_permission_request);
                UiUtils.setNightMode(ivIcon, 0);
                // The icon is started only if its drawable is animatable; other drawables stay
                // static.
                Drawable drawable = ivIcon.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK check matches the one in startWork. The grant is re-queried rather than read
        // from resultCode, and on denial the request view stays visible so the user can try again.
        if (requestCode == MY_PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean isGranted = CommonUtils.isExternalStorageManager();
            LogUtils.d(TAG, "onActivityResult manage files granted: " + isGranted);
            if (isGranted) {
                if (mSpecialPermissionView != null) {
                    mSpecialPermissionView.setVisibility(View.GONE);
                }
                LogUtils.d(TAG, "onActivityResult permission granted");
                mPresenter.startCopyPackage(mPackagePath);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial and a cancel both go to showPermissionSettings, so the copy starts only on an
        // explicit grant.
        if (requestCode == 11) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.d(TAG, "on permission granted");
                mPresenter.startCopyPackage(mPackagePath);
            } else {
                LogUtils.d(TAG, "on permission refuse");
                showPermissionSettings();
            }
        }
    }

    /**
     * 弹框显示权限设置，如果用户拒绝，结束本界面
     */
    private void showPermissionSettings() {
        // Skips building a second dialog while one is on screen; an earlier dialog that is no
        // longer showing gets replaced.
        boolean showPermissionDialog = mPermissionSetDialog == null || !mPermissionSetDialog.isShowing();
        if (showPermissionDialog) {
            String whichPath;
            // The message is chosen by platform, first match wins: isTier, then ROM 9.2 or above,
            // then the default. Each one fills in the app name and the storage permission name.
            if (APIVersionUtils.isTier()) {
                whichPath = String.format(getString(R.string.permission_set_storage_path_vos), getResources()
                        .getString(R.string.app_name), getResources().getString(R.string.permission_storage));
            } else if (APIVersionUtils.isOverRom(9.2f)) {
                whichPath = String.format(getString(R.string.permission_set_storage_path_rom9_2), getResources()
                        .getString(R.string.app_name), getResources().getString(R.string.permission_storage));
            } else {
                whichPath = String.format(getString(R.string.permission_set_storage_path),
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.permission_storage));
            }
            // Back presses and outside taps cannot dismiss the dialog, so the user must choose.
            // Settings hands off to the presenter, and no closes the screen.
            mPermissionSetDialog = newAlertBuilder(this).setMessage(whichPath)
                    .setCancelable(false).setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            LogUtils.i(TAG, "to set permission");
                            mPresenter.toGrandPermission();
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            LogUtils.i(TAG, "not set permission");
                            finish();
                        }
                    }).create();
            mPermissionSetDialog.show();
        }
    }

    @Override
    public Intent getStartIntent() {
        // Null until startWork has captured the launch intent.
        return mStartIntent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d(TAG, "onConfigurationChanged");
        // Runs only when the orientation differs from the last one handled. Left and right margins
        // get the same dimension, chosen by layout variant.
        if (newConfig.orientation != mOrientaiton) {
            mOrientaiton = newConfig.orientation;
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mProgressLayout.getLayoutParams();
            layoutParams.leftMargin = (int) getResources().getDimension(APIVersionUtils.isOcean() ? R.dimen.package_copy_progress_margin_start_rom13 : R.dimen.downloadprogressbar_margin_left_right);
            layoutParams.rightMargin = layoutParams.leftMargin;
        }
    }

    @Override
    public Context getContext() {
        // The activity itself serves as the context for the helper lookups and resource calls
        // above.
        return this;
    }

}
