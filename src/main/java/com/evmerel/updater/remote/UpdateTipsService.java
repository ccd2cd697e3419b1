/*
 * Shows update prompts as system-level dialogs from a started service. Each start intent carries a
 * task code. The INDUCE task copies the prompt text, sizes, version and flags into fields, then
 * either posts a show message at once or starts a one-second poll that needs five home-screen
 * checks in a row, with a 30-minute timeout. UpdateTipsHandler combines the tips type, the enhance
 * flag, a cross version and a battery check into one dialog type, which showUpdateTipsDialog
 * builds. DialogButtonListener sends a broadcast to this package for each button press, and
 * stopSelfDelay stops the service once no dialog is showing and no timeout is pending.
 */
package com.evmerel.updater.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IProcessObserver;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.ui.dialogcontent.NormalContentView;
import com.evmerel.updater.ui.dialogcontent.NormalContentViewRom13;
import com.evmerel.updater.ui.dialogcontent.OnConfigChangedListener;
import com.evmerel.updater.ui.dialogcontent.TimeSelectDialogMessageView;
import com.evmerel.updater.ui.dialogcontent.panel.ButtonClickInterface;
import com.evmerel.updater.ui.dialogcontent.panel.CheckboxPanel;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.CustomFucUtils;
import com.evmerel.updater.utils.IntentUitls;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateTipsService extends Service {
    private static final String TAG = "Updater/remote/UpdateTipsService";

    /**
     * Set to the service itself in onCreate, not to the application context. It is used for
     * resources, preferences, broadcasts and the home-screen checks.
     */
    private Context appContext;

    /**
     * The prompt data from the last INDUCE intent is kept in static fields. The static
     * UpdateTipsHandler reads enhance and crossVersion directly, and a later RESHOW rebuilds the
     * dialog from these values. Instance fields hold the dialogs, timers and the current wait.
     */
    private static String tipsType;
    private static String tipsMessage;
    private static String tipsRecommend;
    private static String installBeginTime;
    private static String installEndTime;
    private static int vgcCustom;
    private boolean downloadPaused;
    private long remainSize;
    private long totalSize;
    private static String versionSize;
    private static boolean showAtNightInstall;
    private static String dialogVersion;
    private static String crossVersion;
    /**
     * Default colour, used until a cross version with a numeric "#" suffix replaces it. A failed
     * parse leaves the previous value in place.
     */
    private static int styleColor = -43418;
    private static boolean enhance;
    /**
     * Show mode taken from the intent, either SHOW_ON_HOME or SHOW_DIRECT. These small codes are
     * not the DIALOG_TYPE_* values above 1000 that showUpdateTipsDialog switches on.
     */
    private int dialogType;
    /**
     * Index of the reminder time chosen in the time picker. sendDialogAction adds it as
     * "time_selected" when the remind-time dialog is confirmed.
     */
    private int selectedTimeIndex;
    /**
     * homeTimer runs the one-second home poll. A non-null timeoutTimer marks a wait in progress,
     * and stopSelfDelay refuses to stop the service while it exists.
     */
    private Timer homeTimer = null;
    private Timer timeoutTimer = null;
    private AlertDialog downloadInduceDialog;
    private AlertDialog installInduceDialog;
    private AlertDialog remindTimeDialog;
    /**
     * Written by processObserver on a binder thread and seeded by startTimer. HomeCheckTask reads
     * it on the timer thread and also checks the home screen directly on each tick.
     */
    private boolean atHome;
    private boolean showNonAbTips = false;
    /**
     * The activity manager service obtained by reflection. It stays null if registration fails
     * before the lookup succeeds, and unregisterProcessObserver then skips the call.
     */
    private Object activityManagerBinder = null;
    /**
     * Number of consecutive one-second ticks spent on the home screen. Any tick away from home, a
     * missing network or stopTimer resets it to 0.
     */
    private int homeCount = 0;
    /**
     * The dialog kind built most recently. It is static and is also saved to preferences so that
     * RESHOW can rebuild the same kind. The button listener uses it to decide which action to
     * broadcast.
     */
    private static int lastDialogType = -1;
    /**
     * A value of -1 means no configuration has been recorded yet. The tier branch of the
     * configuration listener skips a reshow until onAttachedToWindow or a first change fills these
     * in.
     */
    private int lastOrientation = -1;
    private int lastUiMode = -1;
    private static UpdateTipsService instance;
    /**
     * showAutoDownload comes from the intent. autoDownloadChecked starts true whenever the
     * checkbox is offered and follows later toggles. It is reported as the string "true" or
     * "false" with "RemindLater".
     */
    private boolean showAutoDownload = false;
    private boolean autoDownloadChecked = false;
    private boolean manualSelect = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields point at this service. getInstance returns it to code in the same process,
        // and returns null until the first onCreate.
        appContext = this;
        instance = this;
    }

    public static synchronized UpdateTipsService getInstance(){
        return instance;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Dispatches on the int extra "task". A null intent does nothing. A missing or unknown task
     * reads as -1, falls to default and only schedules a stop check. START_NOT_STICKY means the
     * system does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteLog.logDebug(TAG, "onStartCommand ");
        if (intent != null) {
            final int task = intent.getIntExtra("task", -1);
            switch (task) {
                case DIALOG_TASK_CANCEL:
                    RemoteLog.logDebug(TAG, "CANCEL DIALOG");
                    boolean isNewVersion = IntentUitls.getIntentBooleanExtra(intent, "isNewVersion", false);
                    // For a new version, only the pending wait is cancelled and any dialog already
                    // on screen stays up. Otherwise cancelDialog stops the wait and dismisses
                    // every dialog.
                    if (isNewVersion) {
                        RemoteLog.logDebug(TAG, "stop timer");
                        stopTimer();
                    } else {
                        RemoteLog.logDebug(TAG, "To cancel dialog!");
                        cancelDialog();
                    }
                    // The stop is delayed and conditional, so a dialog left on screen by the
                    // isNewVersion branch keeps the service alive.
                    stopSelfDelay(0);
                    break;
                case DIALOG_TASK_INDUCE:
                    RemoteLog.logInfo(TAG, "DIALOG_TASK_INDUCE");
                    tipsType = IntentUitls.getIntentStringExtra(intent, "tips_type");
                    dialogType = IntentUitls.getIntentIntExtra(intent, "dialog_type", DIALOG_TYPE_SHOW_ON_HOME);
                    dialogVersion = IntentUitls.getIntentStringExtra(intent, "version", "");
                    crossVersion = IntentUitls.getIntentStringExtra(intent, "cross_version");
                    // Example: "V#123" splits into two parts, so crossVersion becomes "V" and
                    // styleColor becomes 123. "V" alone or "a#b#c" leaves both unchanged. With
                    // "V#x", crossVersion is assigned "V" before parseInt throws, so only the
                    // colour keeps its old value.
                    if (APIVersionUtils.isOcean() && !TextUtils.isEmpty(crossVersion)) {
                        try {
                            String[] versionArray = crossVersion.split("#");
                            if (versionArray != null && versionArray.length == 2) {
                                crossVersion = versionArray[0];
                                styleColor = Integer.parseInt(versionArray[1]);
                            }
                        } catch (Exception e) {
                            RemoteLog.logError(TAG, "mStyleColor exception:" + e.toString());
                        }
                    }
                    tipsMessage = IntentUitls.getIntentStringExtra(intent, "message");
                    tipsRecommend = IntentUitls.getIntentStringExtra(intent, "recommend");
                    vgcCustom = IntentUitls.getIntentIntExtra(intent, "vgc_custom", 0);
                    installBeginTime = IntentUitls.getIntentStringExtra(intent, "install_begin_time");
                    installEndTime = IntentUitls.getIntentStringExtra(intent, "install_end_time");
                    // If either bound is missing, both are replaced. A begin time of "2:00" with
                    // no end time becomes the default 1:00 to 5:00 window.
                    if (installBeginTime == null || installEndTime == null) {
                        installBeginTime = "1:00";
                        installEndTime = "5:00";
                    }
                    showAtNightInstall = IntentUitls.getIntentBooleanExtra(intent, "show_at_night_install", true);
                    downloadPaused = IntentUitls.getIntentBooleanExtra(intent, "downloadPaused", false);
                    remainSize = IntentUitls.getIntentLongExtra(intent, "remainSize", 0L);
                    totalSize = IntentUitls.getIntentLongExtra(intent, "totalSize", 0L);
                    // The displayed and broadcast size comes from remainSize, not totalSize.
                    // totalSize and downloadPaused are stored but not read anywhere else here.
                    versionSize = CommonUtils.getPackageSize(remainSize);
                    showAutoDownload = IntentUitls.getIntentBooleanExtra(intent, "show_auto_download_checkbox", false);
                    manualSelect = IntentUitls.getIntentBooleanExtra(intent,"is_manual_select", false);
                    enhance = IntentUitls.getIntentBooleanExtra(intent, "enhance", false);
                    showNonAbTips = IntentUitls.getIntentBooleanExtra(intent, "show_nonab_tips", false);
                    RemoteLog.logDebug(TAG, "mShowAtNightInstall " + showAtNightInstall + ", Tips type " + tipsType);
                    // Showing waits for startTimer. Depending on dialogType it either polls for
                    // the home screen or posts MSG_SHOW_DIALOG_DIRECT.
                    startTimer();
                    break;
                case DIALOG_TASK_RESHOW:
                    RemoteLog.logDebug(TAG, "reshow dialog");
                    // Reads the type saved by showUpdateTipsDialog, because the static value may
                    // be -1 in a freshly created process. reshowDialog then rebuilds from the
                    // prompt fields currently held.
                    lastDialogType = PrefsUtils.getInt(appContext, "key_remote_last_show_dialog_type", -1, "remote");
                    reshowDialog();
                    break;
                case DIALOG_TASK_STOP_TIMER:
                    RemoteLog.logDebug(TAG, "stop dialog timer");
                    stopTimer();
                    stopSelfDelay(0);
                    break;
                case DIALOG_TASK_CANCEL_AND_STOP:
                    RemoteLog.logDebug(TAG, "cancel dialog and stop timer");
                    stopTimer();
                    cancelDialog();
                    stopSelfDelay(0);
                    break;
                default:
                    // Tag 1 marks an unknown task. It only appears in the log.
                    stopSelfDelay(1);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The "from" argument is only a log tag: 0 for cancel and stop tasks, 1 for unknown tasks, 2
     * for builder buttons, 3 for content-view buttons and 4 for version-link clicks. The check
     * runs one second later on the main handler, giving a just-opened follow-up dialog, such as
     * the remind-time picker, time to count as showing.
     */
    private void stopSelfDelay(final int from) {
        RemoteLog.logInfo(TAG, "try to stopSelf from:" + from);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A showing dialog or a live timeout timer, which means a home wait is still
                // running, keeps the service alive. Otherwise it stops.
                if (!isAnyAlertDialogShowing() && timeoutTimer == null) {
                    RemoteLog.logInfo(TAG, "stopSelf :" + from);
                    stopSelf();
                } else {
                    RemoteLog.logInfo(TAG, "do not stopSelf :" + from);
                }
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RemoteLog.logDebug(TAG, "onDestroy");
        // stopTimer cancels both timers and unregisters the observer. Clearing the handler then
        // drops pending show messages and delayed stop checks, so none of them runs after
        // destruction.
        stopTimer();
        unregisterProcessObserver();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String getTipsType() {
        return tipsType;
    }

    private boolean isShowAtNightInstall() {
        return showAtNightInstall;
    }

    /**
     * Sends the dialog kind, the trimmed version, the manual-select countdown flag and the size
     * string. setPackage limits delivery to this app.
     */
    private void tellUpdaterPoppedDialog(int showType) {
        Intent actionIntent = new Intent("com.vivo.updater.action.POPPED_DIALOG");
        actionIntent.putExtra("dialog_type", showType);
        actionIntent.putExtra("dialog_version", dialogVersion.trim());
        actionIntent.putExtra("countdown_install_at_night", manualSelect);
        actionIntent.putExtra("version_size", versionSize);
        actionIntent.putExtra("method", "dialog_on_show");
        actionIntent.setPackage(getPackageName());
        getBaseContext().sendBroadcast(actionIntent);
    }

    private void startTimer() {
        RemoteLog.logInfo(TAG, "start Timer! --> Dialog type : " + ((dialogType == DIALOG_TYPE_SHOW_DIRECT) ? "DIALOG_TYPE_SHOW_DIRECT" : "DIALOG_TYPE_SHOW_ON_HOME"));
        // force stop last timer
        stopTimer();
        switch (dialogType) {
            case DIALOG_TYPE_SHOW_ON_HOME:
                if (homeTimer == null) {
                    // register app process listener
                    registerProcessObserver(appContext);
                    // The observer only reports changes, so the current home state is read once
                    // here before the poll starts.
                    atHome = RemoteCommonUtils.isHomeScreenForeground(appContext);
                    homeTimer = new Timer();
                    // 1s loop
                    homeTimer.schedule(new HomeCheckTask(), 1000, 1000);
                }
                if (timeoutTimer == null) {
                    // timeout to cancel
                    timeoutTimer = new Timer();
                    // After TIMEOUT_DELAY (30 minutes), TimeoutTask only stops the wait. It shows
                    // nothing and dismisses nothing.
                    timeoutTimer.schedule(new TimeoutTask(), TIMEOUT_DELAY);
                }
                break;
            case DIALOG_TYPE_SHOW_DIRECT:
                // The message goes through the handler, so the dialog is built on the handler's
                // thread instead of inside this call.
                handler.sendEmptyMessage(MSG_SHOW_DIALOG_DIRECT);
                break;
            default:
                break;
        }
    }

    private void stopTimer() {
        RemoteLog.logInfo(TAG, "Stop timer!");
        unregisterProcessObserver();
        if (homeTimer != null) {
            homeTimer.cancel();
            homeTimer = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        homeCount = 0;
    }

    /**
     * The one-argument form reports the same value as both the popped tips type and the dialog
     * kind.
     */
    private synchronized void showDialogTask(int dialogType) {
        showDialogTask(dialogType, dialogType);
    }

    /**
     * The first parameter shadows the static tipsType. It is only passed to
     * tellUpdaterPoppedDialog. If any of the three dialogs is already showing, nothing is built,
     * broadcast or stopped.
     */
    private synchronized void showDialogTask(int tipsType, int dialogType) {
        RemoteLog.logInfo(TAG, "Tips type : " + tipsType + ", dialog type : " + dialogType);
        if (remindTimeDialog != null && remindTimeDialog.isShowing()) {
            RemoteLog.logDebug(TAG, "mSelectRemindTimeDialog is showing");
            return;
        }
        if (downloadInduceDialog != null && downloadInduceDialog.isShowing()) {
            RemoteLog.logInfo(TAG, "download induce dialog is showing");
            return;
        }
        if (installInduceDialog != null && installInduceDialog.isShowing()) {
            RemoteLog.logInfo(TAG, "install induce dialog is showing");
            return;
        }
        // show new dialog
        showUpdateTipsDialog(dialogType);
        tellUpdaterPoppedDialog(tipsType);
        stopTimer();
    }

    /**
     * Builds and shows one of four dialog groups: new version, induce download, enhance install
     * with a night option, or induce install, plus the remind-time picker. Each group has a
     * Rom13-style view for isOcean and a NormalContentView otherwise. Unknown kinds build nothing
     * but are still recorded and saved.
     */
    private void showUpdateTipsDialog(int dialogType) {
        RemoteLog.logDebug(TAG, "showUpdateTipsDialog:" + dialogType);
        lastDialogType = dialogType;
        // Saved under the "remote" preference name so that a later RESHOW task can recover the
        // kind.
        PrefsUtils.putInt(appContext, "key_remote_last_show_dialog_type", dialogType, "remote");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, RemoteCommonUtils.getDialogStyleRes());
        if(Build.VERSION.SDK_INT >= 31 && APIVersionUtils.isTier()){
            UiUtils.setMaterialYou(builder.getContext());
        }
        DialogButtonListener listener = new DialogButtonListener(appContext);
        // These values are computed once per build. The orientation captured here decides the
        // landscape width after show(), and the lambdas below capture dialogType, isTier and
        // version.
        boolean isNightInstallInduce = CommonUtils.isNightInstallInduce(appContext);
        String version = VersionUtils.getNewShowVersion(appContext, dialogVersion);
        boolean isShowCrossVersion = !TextUtils.isEmpty(crossVersion);
        boolean isTier = APIVersionUtils.isTier();
        boolean isOcean = APIVersionUtils.isOcean();
        int orientation = appContext.getResources().getConfiguration().orientation;
        // Shared by every content view built here. It reads and writes the instance fields
        // lastOrientation and lastUiMode, so a rebuilt dialog continues from the last recorded
        // values.
        OnConfigChangedListener mOnConfigChangedListener = new OnConfigChangedListener() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                RemoteLog.logInfo(TAG, "onConfigurationChanged:uiMode=" + newConfig.uiMode + "," + lastUiMode + ", orientation=" + newConfig.orientation + "," + lastOrientation);
                // On tier devices, only a real orientation change after the first recording
                // rebuilds the dialog. Elsewhere a rebuild happens when uiMode changes and the new
                // night bits equal UI_MODE_NIGHT_NO.
                if (isTier) {
                    if (newConfig.orientation != lastOrientation && lastOrientation != -1) {
                        reshowDialog();
                    }
                } else {
                    if(newConfig.uiMode != lastUiMode && Configuration.UI_MODE_NIGHT_NO == (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)){
                        reshowDialog();
                    }
                }
                // Recording after the comparison means the next change is compared against this
                // configuration. This includes the one that triggered a rebuild.
                lastOrientation = newConfig.orientation;
                lastUiMode = newConfig.uiMode;
            }

            @Override
            public void onAttachedToWindow() {
                lastOrientation = getResources().getConfiguration().orientation;
                lastUiMode = getResources().getConfiguration().uiMode;
                RemoteLog.logInfo(TAG, "onAttachedToWindow:uiMode=" + lastUiMode + ", orientation=" + lastOrientation);
            }
        };
        switch (dialogType) {
            case DIALOG_TYPE_NEW_VERSION:
            case DIALOG_TYPE_NEW_VERSION_CROSS:
                if (isOcean) {
                    NormalContentViewRom13 contentView13 = new NormalContentViewRom13(this);
                    contentView13.setOnConfigChangedListener(mOnConfigChangedListener);
                    contentView13.create(isShowCrossVersion);
                    contentView13.setType(1);
                    // Tapping the version opens the update screen for this kind, closes the
                    // download dialog and schedules a stop check tagged 4.
                    contentView13.setSize(versionSize).setVersion(version).setVersionOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    launchUpdateActivityFromDialog(appContext, dialogType);
                                    dismissDialogSafety(downloadInduceDialog);
                                    stopSelfDelay(4);
                                }
                            });
                    if (isShowCrossVersion) {
                        contentView13.setCrossVersionMode(crossVersion, styleColor);
                        if (!TextUtils.isEmpty(tipsMessage)) {
                            contentView13.setMessage(tipsMessage);
                        }
                    }
                    // The Rom13 view uses the builder's own buttons, so their presses reach
                    // DialogButtonListener.onClick rather than onButtonClick.
                    builder.setView(contentView13).setPositiveButton(getString(R.string.downloadandsetup), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                } else {
                    NormalContentView contentView = new NormalContentView(this);
                    contentView.setOnConfigChangedListener(mOnConfigChangedListener);
                    contentView.setTitle(getString(R.string.app_name));
                    // Example: version V and size S give the summary "V(S)". A non-empty
                    // crossVersion replaces V.
                    contentView.setSummary((isShowCrossVersion ? crossVersion : version) + "(" + versionSize + ")");
                    contentView.setMessage(appContext.getString(R.string.new_version_updater_tips_msg));
                    if (!TextUtils.isEmpty(tipsMessage)) {
                        // setDetail must produce a R.id.dialog_message_detail TextView whose
                        // parent is a RelativeLayout, otherwise the cast throws. The margins are
                        // zeroed and the text is aligned to start.
                        if (isTier) {
                            contentView.setDetail(tipsMessage, true, listener);
                            TextView tipsRecommendText = (TextView) contentView
                                    .findViewById(R.id.dialog_message_detail);
                            RelativeLayout.LayoutParams detailParams = (RelativeLayout.LayoutParams) tipsRecommendText
                                    .getLayoutParams();
                            detailParams.setMarginStart(0);
                            detailParams.setMarginEnd(0);
                            tipsRecommendText.setGravity(Gravity.START);
                        } else {
                            contentView.setDetail(tipsMessage);
                        }
                    }
                    // Bit 0 of vgcCustom decides the labels. For example, 3 or 1 gives "just
                    // download", while 2 does not. With the bit clear, tier devices with virtual
                    // A/B also use builder buttons. All other cases put three buttons on the
                    // content view, and those go through onButtonClick.
                    if ((vgcCustom & 1) == 1) {
                        builder.setPositiveButton(getString(R.string.just_download), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                    } else if(isTier && InstallUtils.isVirtualAbEnabled()){
                        builder.setPositiveButton(getString(R.string.downloadandsetup), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                    } else {
                        contentView.setPositiveButton(getString(R.string.downloadandsetup), listener);
                        if (isTier) {
                            contentView.setNeutralButton(getString(R.string.background_download), listener);
                        } else {
                            contentView.setNeutralButton(getString(R.string.cross_version_details), listener);
                        }
                        contentView.setNegativeButton(getString(R.string.updater_remind_later), listener);
                    }
                    builder.setView(contentView);
                }
                // Back and outside taps cannot dismiss the dialog, so it closes only through a
                // button or through code.
                builder.setCancelable(false);
                downloadInduceDialog = builder.create();
                // A dialog built from a Service has no activity window token, so it is shown as a
                // system alert window.
                downloadInduceDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                downloadInduceDialog.getWindow().setTitle(appContext.getString(R.string.tb_dialog_on_show));
                downloadInduceDialog.setOnShowListener(new DialogButtonStyleRom13(this, true));
                downloadInduceDialog.show();
                // Landscape tier screens get a fixed width of AUTO_STOP_LANDSCAPE_WIDTH converted
                // to pixels. This is set after show(), when the window attributes exist.
                if (isTier) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        WindowManager.LayoutParams layoutParams = downloadInduceDialog.getWindow().getAttributes();
                        layoutParams.width = UiUtils.dp2px(appContext, AUTO_STOP_LANDSCAPE_WIDTH);
                        downloadInduceDialog.getWindow().setAttributes(layoutParams);
                    }
                }
                UiUtils.setDialogActionMaterialYouMode(this,downloadInduceDialog);
                break;
            case DIALOG_TYPE_INDUCE_DOWNLOAD:
            case DIALOG_TYPE_INDUCE_DOWNLOAD_CROSS:
                if (isOcean) {
                    NormalContentViewRom13 contentView13 = new NormalContentViewRom13(this);
                    contentView13.setOnConfigChangedListener(mOnConfigChangedListener);
                    contentView13.create(isShowCrossVersion);
                    // The checkbox starts checked, so without a toggle "RemindLater" reports
                    // auto_download "true".
                    if (showAutoDownload) {
                        contentView13.setOnCheckboxChangedListener(new CheckboxPanel.CheckboxChangedListener() {
                            @Override
                            public void onCheckChanged(boolean checked) {
                                RemoteLog.logDebug(TAG, "checked:" + checked);
                                autoDownloadChecked = checked;
                            }
                        });
                        autoDownloadChecked = true;
                    }
                    contentView13.setMessageTips(TextUtils.isEmpty(tipsMessage) ? appContext.getResources().getString(R.string.new_version_updater_tips_msg) : tipsMessage).setType(
                            showAutoDownload ? 3 : 2);
                    contentView13.setSize(versionSize).setVersion(version.trim()).setVersionOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    launchUpdateActivityFromDialog(appContext, dialogType);
                                    dismissDialogSafety(downloadInduceDialog);
                                }
                            });
                    if (isShowCrossVersion) {
                        contentView13.setCrossVersionMode(crossVersion, styleColor);
                    }
                    builder.setView(contentView13).setPositiveButton(getString(R.string.downloadandsetup), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                } else {
                    NormalContentView contentView = new NormalContentView(this);
                    contentView.setOnConfigChangedListener(mOnConfigChangedListener);
                    contentView.setTitle(getString(R.string.app_name));
                    // Without a tips message, a ready-to-download template wraps "\nV(S)". With
                    // one, the enhance template gets the message and the same version and size
                    // text.
                    contentView.setMessage(
                            TextUtils.isEmpty(tipsMessage)
                                    ? StringUtils.getResFormatString(appContext,
                                            R.string.download_induce_ready_msg,
                                            "\n"+(isShowCrossVersion ? crossVersion : version)+"(" + versionSize + ")")
                                    : StringUtils.getResFormatString(appContext,
                                            R.string.enhance_download_induce_msg,
                                            tipsMessage, "\n"+(isShowCrossVersion ? crossVersion : version)+"(" + versionSize + ")"));

                    // This branch shows tipsRecommend as the detail text, while the new-version
                    // branch shows tipsMessage.
                    if (isTier && !TextUtils.isEmpty(tipsRecommend)) {
                        contentView.setDetail(tipsRecommend, true, listener);
                        TextView tipsRecommendText = (TextView) contentView
                                .findViewById(R.id.dialog_message_detail);
                        RelativeLayout.LayoutParams detailParams = (RelativeLayout.LayoutParams) tipsRecommendText
                                .getLayoutParams();
                        detailParams.setMarginStart(0);
                        detailParams.setMarginEnd(0);
                        tipsRecommendText.setGravity(Gravity.START);
                    }
                    if ((vgcCustom & 1) == 1) {
                        builder.setPositiveButton(getString(R.string.just_download), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                    } else if(isTier && InstallUtils.isVirtualAbEnabled()){
                        builder.setPositiveButton(getString(R.string.downloadandsetup), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                    } else {
                        contentView.setPositiveButton(getString(R.string.downloadandsetup), listener);
                        if (isTier) {
                            contentView.setNeutralButton(getString(R.string.background_download), listener);
                        } else {
                            contentView.setNeutralButton(getString(R.string.cross_version_details), listener);
                        }
                        contentView.setNegativeButton(getString(R.string.updater_remind_later), listener);
                    }
                    if (showAutoDownload) {
                        contentView.setOnCheckboxChangedListener(new CheckboxPanel.CheckboxChangedListener() {
                            @Override
                            public void onCheckChanged(boolean checked) {
                                RemoteLog.logDebug(TAG, "checked:" + checked);
                                autoDownloadChecked = checked;
                            }
                        });
                        autoDownloadChecked = true;
                    }
                    builder.setView(contentView);
                }
                builder.setCancelable(false);
                downloadInduceDialog = builder.create();
                downloadInduceDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                downloadInduceDialog.getWindow().setTitle(appContext.getString(R.string.tb_dialog_on_show));
                downloadInduceDialog.setOnShowListener(new DialogButtonStyleRom13(this, true));
                downloadInduceDialog.show();
                if (isTier) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        WindowManager.LayoutParams layoutParams = downloadInduceDialog.getWindow().getAttributes();
                        layoutParams.width = UiUtils.dp2px(appContext, AUTO_STOP_LANDSCAPE_WIDTH);
                        downloadInduceDialog.getWindow().setAttributes(layoutParams);
                    }
                }
                UiUtils.setDialogActionMaterialYouMode(this, downloadInduceDialog);
                break;
            case DIALOG_TYPE_ENHANCE_INSTALL:
            case DIALOG_TYPE_ENHANCE_INSTALL_CROSS: {
                NormalContentView contentView;
                // The button order depends on isNightInstallInduce. The listener mirrors it: with
                // night install shown and induced, positive means "InstallAtNight" and neutral
                // means "InstallDirectly", and the other way round otherwise.
                if (isOcean) {
                    NormalContentViewRom13 contentView13 = new NormalContentViewRom13(this);
                    contentView13.setOnConfigChangedListener(mOnConfigChangedListener);
                    contentView13.create(isShowCrossVersion);
                    String message = tipsMessage;
                    if (TextUtils.isEmpty(message)) {
                        message = appContext.getString(R.string.new_version_updater_tips_msg);
                    }
                    if (showAtNightInstall) {
                        String summary = StringUtils.getResFormatString(appContext, R.string.install_at_night_tips_time_new, getString(R.string.install_at_night), version, installBeginTime, installEndTime);
                        contentView13.setMessage(message).setSummary(summary).setType(7);
                        if (isNightInstallInduce) {
                            builder.setPositiveButton(getString(R.string.install_at_night), listener).setNeutralButton(getString(R.string.updater_install_now), listener);
                        } else {
                            builder.setPositiveButton(getString(R.string.updater_install_now), listener).setNeutralButton(getString(R.string.install_at_night), listener);
                        }
                        builder.setNegativeButton(getString(R.string.updater_remind_later), listener);
                    } else {
                        contentView13.setType(6).setMessage(message);
                        builder.setPositiveButton(getString(R.string.updater_install_now), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                    }
                    if (isShowCrossVersion) {
                        contentView13.setCrossVersionMode(crossVersion, styleColor);
                        contentView13.setVersionOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        launchUpdateActivityFromDialog(appContext, dialogType);
                                        dismissDialogSafety(installInduceDialog);
                                        stopSelfDelay(4);
                                    }
                                });
                    }
                    builder.setView(contentView13);
                    // There is no NormalContentView in the Rom13 path. The countdown therefore
                    // relabels the dialog's own buttons through getButton.
                    contentView = null;
                } else {
                    contentView = new NormalContentView(this);
                    contentView.setOnConfigChangedListener(mOnConfigChangedListener);
                    String extraInfo = "";
                    // The reboot hint is added only when virtual A/B is off or non-A/B tips are
                    // requested, and bit 0 of vgcCustom is set. Example: vgcCustom 1 with A/B off
                    // gives "\n\n" plus the hint. vgcCustom 0 gives "".
                    if (!InstallUtils.isVirtualAbEnabled() || showNonAbTips) {
                        if ((vgcCustom & 1) != 1) {
                            extraInfo = "";
                        } else {
                            extraInfo = "\n\n" + getString(R.string.install_at_night_tips_time_reboot_hint);
                        }
                    }
                    if (showAtNightInstall) {
                        contentView.setTitle(getString(R.string.app_name));
                        // Tier devices use the template without a version, and others use the one
                        // with a version. Both get extraInfo appended.
                        String summary = isTier ? (StringUtils.getResFormatString(appContext, R.string.install_at_night_tips_time_no_ver, installBeginTime, installEndTime)+extraInfo) : (StringUtils.getResFormatString(appContext, R.string.install_at_night_tips_time, (isShowCrossVersion ? crossVersion : version), installBeginTime, installEndTime)+extraInfo);
                        // An empty tipsMessage falls back to the generic text. The recovery note
                        // is appended when showNonAbTips is set.
                        String message = (TextUtils.isEmpty(tipsMessage) ? appContext.getString(R.string.new_version_updater_tips_msg) : StringUtils.getResFormatString(appContext, R.string.enhance_install_induce_msg, (isShowCrossVersion ? crossVersion : version), tipsMessage)) + (showNonAbTips ? getString(R.string.install_message_extra_recovery) : "");
                        contentView.setMessage(message);
                        if (!TextUtils.isEmpty(summary)) {
                            contentView.setExtra(summary);
                        }
                        contentView.setPositiveButton(getString(R.string.updater_install_now), listener);
                        contentView.setNeutralButton(getString(R.string.install_at_night), listener);
                        contentView.setNegativeButton(getString(R.string.updater_remind_later), listener);
                    } else {
                        contentView.setTitle(getString(R.string.app_name));
                        String message = (TextUtils.isEmpty(tipsMessage)
                                ? String.format(getString(R.string.install_induce_system_install_ready), (isShowCrossVersion ? crossVersion : version))
                                : StringUtils.getResFormatString(appContext, R.string.enhance_install_induce_msg, (isShowCrossVersion ? crossVersion : version), tipsMessage)) + (showNonAbTips ? getString(R.string.install_message_extra_recovery) : "");
                        contentView.setMessage(message);
                        if (!TextUtils.isEmpty(extraInfo)) {
                            contentView.setExtra(extraInfo);
                        }
                        builder.setPositiveButton(getString(R.string.updater_install_now), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                    }
                    if (isTier && !TextUtils.isEmpty(tipsRecommend)) {
                        contentView.setDetail(tipsRecommend, true, listener);
                        TextView tipsRecommendText = (TextView) contentView
                                .findViewById(R.id.dialog_message_detail);
                        RelativeLayout.LayoutParams detailParams = (RelativeLayout.LayoutParams) tipsRecommendText
                                .getLayoutParams();
                        detailParams.setMarginStart(0);
                        detailParams.setMarginEnd(0);
                        tipsRecommendText.setGravity(Gravity.START);
                    }
                    builder.setView(contentView);
                    // Applied after the buttons and detail are set, so the adjustment acts on the
                    // finished view.
                    if (isNightInstallInduce) {
                        contentView.adaptForNightInstallInduce();
                    }
                }
                builder.setCancelable(false);
                installInduceDialog = builder.create();
                installInduceDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                installInduceDialog.getWindow().setTitle(appContext.getString(R.string.tb_dialog_on_show));
                installInduceDialog.setOnShowListener(new DialogButtonStyleRom13(this, true));
                // The ten-second auto-select countdown runs only for a manual selection with night
                // install both shown and induced, and only while TalkBack is off.
                if (showAtNightInstall && isNightInstallInduce && manualSelect) {
                    if (!CommonUtils.isTalkBackServiceOn(appContext))
                        countdown(this,installInduceDialog,contentView,APIVersionUtils.isOcean(),"enhanced_install",10,dialogVersion,isNightInstallInduce);
                }
                installInduceDialog.show();
                if (isTier) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        WindowManager.LayoutParams layoutParams = installInduceDialog.getWindow().getAttributes();
                        layoutParams.width = UiUtils.dp2px(appContext, AUTO_STOP_LANDSCAPE_WIDTH);
                        installInduceDialog.getWindow().setAttributes(layoutParams);
                    }
                }
                // The decor view is made available to accessibility services with the same
                // description as the window title.
                installInduceDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                installInduceDialog.getWindow().getDecorView().setContentDescription(appContext.getString(R.string.tb_dialog_on_show));
                UiUtils.setDialogActionMaterialYouMode(this,installInduceDialog);
                break;
            }
            case DIALOG_TYPE_INDUCE_INSTALL:
            case DIALOG_TYPE_INDUCE_INSTALL_CROSS: {
                NormalContentView contentView;
                if (isOcean) {
                    NormalContentViewRom13 contentView13 = new NormalContentViewRom13(this);
                    contentView13.setOnConfigChangedListener(mOnConfigChangedListener);
                    contentView13.create(isShowCrossVersion);
                    if (showAtNightInstall) {
                        if (isShowCrossVersion) {
                            if (!TextUtils.isEmpty(tipsMessage)) {
                                contentView13.setMessage(tipsMessage);
                            }
                            // The compile-app tip is appended only when virtual A/B is off and
                            // CustomFucUtils reports support. With a cross version the night text
                            // becomes the summary, otherwise the message.
                            contentView13.setSummary(StringUtils.getResFormatString(appContext, R.string.install_at_night_tips_time_rom13, version, installBeginTime, installEndTime) + (!InstallUtils.isVirtualAbEnabled() && CustomFucUtils.isCompileAppTipsSupport() ? getResources().getString(R.string.install_at_night_compile_app_tips) : ""));
                        } else {
                            contentView13.setMessage(StringUtils.getResFormatString(appContext, R.string.install_at_night_tips_time_rom13, version, installBeginTime, installEndTime) + (!InstallUtils.isVirtualAbEnabled() && CustomFucUtils.isCompileAppTipsSupport() ? getResources().getString(R.string.install_at_night_compile_app_tips) : ""));
                        }
                        contentView13.setType(8);
                        if (isNightInstallInduce) {
                            builder.setPositiveButton(getString(R.string.install_at_night), listener).setNeutralButton(getString(R.string.updater_install_now), listener);
                        } else {
                            builder.setPositiveButton(getString(R.string.updater_install_now), listener).setNeutralButton(getString(R.string.install_at_night), listener);
                        }
                        builder.setNegativeButton(getString(R.string.updater_remind_later), listener);
                    } else {
                        if (isShowCrossVersion) {
                            contentView13.setMessage(TextUtils.isEmpty(tipsMessage)
                                    ? StringUtils.getResFormatString(appContext, R.string.install_induce_system_install_ready, version)
                                    : tipsMessage);
                        } else {
                            contentView13.setMessage(StringUtils.getResFormatString(appContext, R.string.install_induce_system_install_ready, version));
                        }
                        contentView13.setType(4);
                        builder.setPositiveButton(getString(R.string.updater_install_now), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                    }
                    if (isShowCrossVersion) {
                        contentView13.setCrossVersionMode(crossVersion, styleColor);
                        contentView13.setVersionOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        launchUpdateActivityFromDialog(appContext, dialogType);
                                        dismissDialogSafety(installInduceDialog);
                                        stopSelfDelay(4);
                                    }
                                });
                    }
                    builder.setView(contentView13);
                    contentView = null;
                } else {
                    contentView = new NormalContentView(this);
                    contentView.setOnConfigChangedListener(mOnConfigChangedListener);
                    String extraInfo = "";
                    if (!InstallUtils.isVirtualAbEnabled() || showNonAbTips) {
                        if ((vgcCustom & 1) != 1) {
                            extraInfo = "";
                        } else {
                            extraInfo = "\n\n" + getString(R.string.install_at_night_tips_time_reboot_hint);
                        }
                    }
                    if (showAtNightInstall) {
                        contentView.setTitle(getString(R.string.app_name));
                        // A non-empty extraInfo (the reboot hint) takes priority. If it is empty,
                        // the compile-app tip is used when A/B is off and supported. Otherwise the
                        // value is "".
                        String compileTips = TextUtils.isEmpty(extraInfo) && !InstallUtils.isVirtualAbEnabled() && CustomFucUtils.isCompileAppTipsSupport() ? getResources().getString(R.string.install_at_night_compile_app_tips) : extraInfo;
                        String message;
                        String summary;
                        if (isTier) {
                            message = StringUtils.getResFormatString(appContext, R.string.install_induce_system_install_ready, (isShowCrossVersion ? crossVersion : version));
                            summary = StringUtils.getResFormatString(appContext, R.string.install_at_night_tips_time_no_ver, installBeginTime, installEndTime) + compileTips;
                        } else {
                            message = StringUtils.getResFormatString(appContext, isShowCrossVersion ? R.string.cross_version_tips : R.string.install_induce_system_install_ready, (isShowCrossVersion ? crossVersion : version));
                            summary = StringUtils.getResFormatString(appContext, R.string.install_at_night_tips_time, (isShowCrossVersion ? crossVersion : version), installBeginTime, installEndTime) + compileTips;
                        }
                        contentView.setMessage(message + (showNonAbTips ? getString(R.string.install_message_extra_recovery) : ""));
                        if (!TextUtils.isEmpty(summary)) {
                            contentView.setExtra(summary);
                        }
                        contentView.setPositiveButton(getString(R.string.updater_install_now), listener);
                        contentView.setNeutralButton(getString(R.string.install_at_night), listener);
                        contentView.setNegativeButton(getString(R.string.updater_remind_later), listener);
                    } else {
                        contentView.setTitle(getString(R.string.app_name));
                        String message = StringUtils.getResFormatString(appContext, R.string.install_induce_system_install_ready, (isShowCrossVersion ? crossVersion : version)) + (showNonAbTips ? getString(R.string.install_message_extra_recovery) : "");
                        contentView.setMessage(message);
                        if (!TextUtils.isEmpty(extraInfo)) {
                            contentView.setExtra(extraInfo);
                        }
                        builder.setPositiveButton(getString(R.string.updater_install_now), listener).setNegativeButton(getString(R.string.updater_remind_later), listener);
                    }
                    // Unlike the enhance branch, the tier detail here shows tipsMessage rather
                    // than tipsRecommend.
                    if (isTier && !TextUtils.isEmpty(tipsMessage)) {
                        contentView.setDetail(tipsMessage, true, listener);
                        TextView tipsRecommendText = (TextView) contentView
                                .findViewById(R.id.dialog_message_detail);
                        RelativeLayout.LayoutParams detailParams = (RelativeLayout.LayoutParams) tipsRecommendText
                                .getLayoutParams();
                        detailParams.setMarginStart(0);
                        detailParams.setMarginEnd(0);
                        tipsRecommendText.setGravity(Gravity.START);
                    }
                    builder.setView(contentView);
                    if (isNightInstallInduce) {
                        contentView.adaptForNightInstallInduce();
                    }
                }
                builder.setCancelable(false);
                installInduceDialog = builder.create();
                installInduceDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                installInduceDialog.getWindow().setTitle(appContext.getString(R.string.tb_dialog_on_show));
                installInduceDialog.setOnShowListener(new DialogButtonStyleRom13(this, true));
                if (showAtNightInstall && isNightInstallInduce && manualSelect) {
                    if (!CommonUtils.isTalkBackServiceOn(appContext))
                        countdown(this,installInduceDialog,contentView,APIVersionUtils.isOcean(),"enhanced_install",10,dialogVersion,isNightInstallInduce);
                }
                installInduceDialog.show();
                if (isTier) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        WindowManager.LayoutParams layoutParams = installInduceDialog.getWindow().getAttributes();
                        layoutParams.width = UiUtils.dp2px(appContext, AUTO_STOP_LANDSCAPE_WIDTH);
                        installInduceDialog.getWindow().setAttributes(layoutParams);
                    }
                }
                UiUtils.setDialogActionMaterialYouMode(this,installInduceDialog);
                break;
            }
            case DIALOG_TYPE_REMIND_TIME_SELECT:
                TimeSelectDialogMessageView viewTs = setupScrollTimePicker();
                if (isOcean) {
                    builder.setTitle(getResources().getString(R.string.time_select_title));
                } else {
                    viewTs.setTitle(getResources().getString(R.string.time_select_title));
                }
                builder.setView(viewTs);
                builder.setCancelable(false);
                // The only button is the positive one and the dialog cannot be cancelled, so
                // confirming is the only way to close it. Confirming broadcasts the selected time
                // index.
                builder.setPositiveButton(getString(R.string.yes), listener);
                remindTimeDialog = builder.create();
                remindTimeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                remindTimeDialog.getWindow().setTitle(appContext.getString(R.string.tb_dialog_on_show));
                remindTimeDialog.show();
                if (isTier) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        WindowManager.LayoutParams layoutParams = remindTimeDialog.getWindow().getAttributes();
                        layoutParams.width = UiUtils.dp2px(appContext, AUTO_STOP_LANDSCAPE_WIDTH);
                        remindTimeDialog.getWindow().setAttributes(layoutParams);
                    }
                }
                UiUtils.setDialogActionMaterialYouMode(this,remindTimeDialog);
                break;
            default:
                break;
        }
    }

    private TimeSelectDialogMessageView setupScrollTimePicker() {
        TimeSelectDialogMessageView timeSelectDialogMessageView = new TimeSelectDialogMessageView(appContext);
        String[] timeSelectEntries = getResources().getStringArray(R.array.enhanced_install_notice_time);
        // The default is the last entry. With four entries the index starts at 3 until the
        // listener reports a new one.
        selectedTimeIndex = timeSelectEntries.length-1;
        timeSelectDialogMessageView.showTimeSelectView(timeSelectEntries,5);
        timeSelectDialogMessageView.setOnTimeSelectChangedListener(new TimeSelectDialogMessageView.TimeSelectChangeListener() {
            @Override
            public void onSelectChanged(int checkedId) {
                selectedTimeIndex = checkedId;
                RemoteLog.logDebug(TAG, "index:" + checkedId);
            }
        });
        return timeSelectDialogMessageView;
    }

    private void countdown(UpdateTipsService context, final AlertDialog dialog, final NormalContentView contentView, final boolean isOcean, String type, long second, String version,boolean night){

        // The extra second lets the first label show the full count. About 10999 ms left gives 10
        // by integer division, and ticks follow every 1000 ms until onFinish.
        new CountDownTimer((second+1)*1000, 1000) {
            String install_at_night = context.getString(R.string.install_at_night);

            // The first tick passes through the main looper after the current call returns, so it
            // runs after show(). A closed dialog cancels the timer on the next tick.
            public void onTick(long millisUntilFinished) {
                RemoteLog.logDebug(TAG, "onTick");
                if(dialog.isShowing()){
                    String title = "";
                    long sec = millisUntilFinished/1000;
                    switch (type){
                        case "enhanced_install":
                            title = install_at_night+" ("+RemoteCommonUtils.formatNumber(sec)+"s"+")";
                            break;
                    }
                    // The install-at-night button is relabelled. In the builder layout it is
                    // positive when night install is induced and neutral otherwise. Without a
                    // content view, the message shows the label instead.
                    if(isOcean){
                        int position;
                        if(night){
                            position = DialogInterface.BUTTON_POSITIVE;
                        } else {
                            position = DialogInterface.BUTTON_NEUTRAL;
                        }
                        dialog.getButton(position).setText(title);
                    } else {
                        if(contentView!=null){
                            if(night){
                                contentView.setPositiveButton(title);
                            } else {
                                contentView.setNeutralButton(title);
                            }
                        } else {
                            dialog.setMessage(title);
                        }
                    }
                } else {
                    cancel();
                }
            }

            // The countdown ran out with the dialog still open. It broadcasts "InstallAtNight"
            // marked as auto-selected for the last dialog kind, then dismisses the dialog.
            public void onFinish() {
                RemoteLog.logDebug(TAG, "onFinish");
                if(dialog.isShowing()){
                    String method = "InstallAtNight";
                    Intent actionIntent = new Intent("com.evmerel.updater.dialog.action");
                    actionIntent.putExtra("dialog_type", lastDialogType);
                    actionIntent.putExtra("countdown_install_at_night", true);
                    actionIntent.putExtra("countdown_install_at_night_auto_select", true);
                    actionIntent.putExtra("method", method);
                    actionIntent.putExtra("dialog_version", version);
                    actionIntent.setPackage(appContext.getPackageName());
                    context.sendBroadcast(actionIntent);
                    dismissDialogSafety(dialog);
                }
            }
        }.start();
    }

    /**
     * Reads the global DEVICE_PROVISIONED setting. Only a value of 1 counts as finished, and a
     * missing value counts as 0.
     */
    private boolean isSetupWizardFinished() {
        boolean isSetupWizardFinished = false;
        if (Settings.Global.getInt(getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) == 1) {
            isSetupWizardFinished = true;
        }
        RemoteLog.logDebug(TAG, "isSetupWizardFinished : " + isSetupWizardFinished);
        return isSetupWizardFinished;
    }

    private void cancelDialog() {
        // The wait is stopped first, so a pending home poll cannot show a dialog again after the
        // cancel. Only dialogs that are showing are dismissed and nulled, and hidden ones keep
        // their references.
        stopTimer();
        if (remindTimeDialog != null && remindTimeDialog.isShowing()) {
            RemoteLog.logDebug(TAG, "mSelectRemindTimeDialog is showing! And cancel it!");
            remindTimeDialog.dismiss();
            remindTimeDialog = null;
        }
        if (downloadInduceDialog != null && downloadInduceDialog.isShowing()) {
            RemoteLog.logDebug(TAG, "induce download dialog is showing! And cancel it!");
            downloadInduceDialog.dismiss();
            downloadInduceDialog = null;
        }
        if (installInduceDialog != null && installInduceDialog.isShowing()) {
            RemoteLog.logDebug(TAG, "induce install dialog is showing! And cancel it!");
            installInduceDialog.dismiss();
            installInduceDialog = null;
        }
    }


    /**
     * stopSelfDelay reads this to keep the service alive while any of the three dialogs is
     * visible.
     */
    public boolean isAnyAlertDialogShowing() {
        if (remindTimeDialog != null && remindTimeDialog.isShowing()) {
            return true;
        }
        if (downloadInduceDialog != null && downloadInduceDialog.isShowing()) {
            return true;
        }
        if (installInduceDialog != null && installInduceDialog.isShowing()) {
            return true;
        }
        return false;
    }

    public boolean isDownloadInduceDialogShowing(){
        if(downloadInduceDialog!=null && downloadInduceDialog.isShowing()){
            return true;
        }
        return false;
    }

    /**
     * Dialog width in dp for landscape tier screens, converted with UiUtils.dp2px before use.
     */
    private static final int AUTO_STOP_LANDSCAPE_WIDTH = 552;

    /**
     * Handles two kinds of buttons. onClick receives presses on buttons set through
     * AlertDialog.Builder, and onButtonClick receives presses on buttons set on NormalContentView.
     * Each press becomes a dialog action broadcast, or opens the update screen.
     */
    private class DialogButtonListener implements DialogInterface.OnClickListener, ButtonClickInterface {
        private Context appContext;

        DialogButtonListener(Context context) {
            // Holds the application context instead of the service, and uses it for broadcasts and
            // for starting the activity.
            appContext = context.getApplicationContext();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is matched by identity against the current fields. A press from a dialog
            // that has since been replaced matches no branch and is only dismissed.
            if (dialog == downloadInduceDialog) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        RemoteLog.logInfo(TAG, "mDownloadInduceDialog BUTTON_POSITIVE Clicked");
                        if ((vgcCustom & 1) == 1) {
                            sendDialogAction(lastDialogType, "method","just_download","dialog_version",dialogVersion);
                        } else {
                            sendDialogAction(lastDialogType, "method","download_and_install","dialog_version",dialogVersion);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        RemoteLog.logInfo(TAG, "mDownloadInduceDialog BUTTON_NEGATIVE Clicked");
                        // The checkbox state is sent as a String extra, "true" or "false", not as
                        // a boolean.
                        sendDialogAction(lastDialogType, "method", "RemindLater","dialog_version",dialogVersion,"auto_download",autoDownloadChecked+"");
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        RemoteLog.logInfo(TAG, "mDownloadInduceDialog BUTTON_NEUTRAL Clicked");
                        launchUpdateActivityFromDialog(appContext, lastDialogType);
                        break;
                }
            } else if (dialog == installInduceDialog) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        RemoteLog.logDebug(TAG, "mInstallInduceDialog BUTTON_POSITIVE Clicked");
                        // Mirrors the builder labels. When night install is shown and induced, the
                        // positive button is "install at night".
                        if (showAtNightInstall && CommonUtils.isNightInstallInduce(appContext)) {
                            sendDialogAction(lastDialogType, "method","InstallAtNight","dialog_version",dialogVersion);
                        } else {
                            sendDialogAction(lastDialogType, "method","InstallDirectly","dialog_version",dialogVersion);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        RemoteLog.logDebug(TAG, "mInstallInduceDialog BUTTON_NEGATIVE Clicked");
                        // showDialogTask overwrites lastDialogType with the remind-time kind, so
                        // the original kind is captured first. The install dialog must be
                        // dismissed before the picker is requested, because showDialogTask returns
                        // early while it is still showing.
                        int remindType = lastDialogType;
                        if (APIVersionUtils.isOcean()) {
                            if (showAtNightInstall && (lastDialogType == DIALOG_TYPE_ENHANCE_INSTALL
                                    || lastDialogType == DIALOG_TYPE_ENHANCE_INSTALL_CROSS)) {
                                dismissDialogSafety(installInduceDialog);
                                showDialogTask(DIALOG_TYPE_REMIND_TIME_SELECT);
                            }
                        }
                        sendDialogAction(remindType, "method", "RemindLater","dialog_version",dialogVersion);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        if (showAtNightInstall && CommonUtils.isNightInstallInduce(appContext)) {
                            sendDialogAction(lastDialogType, "method","InstallDirectly","dialog_version",dialogVersion);
                        } else {
                            sendDialogAction(lastDialogType, "method","InstallAtNight","dialog_version",dialogVersion);
                        }
                        break;
                }
            } else if (dialog == remindTimeDialog) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        RemoteLog.logDebug(TAG, "mCrossVersionDialog BUTTON_POSITIVE Clicked");
                        sendDialogAction(DIALOG_TYPE_REMIND_TIME_SELECT,"method","confirm","dialog_version",dialogVersion);
                        break;
                }
            }
            // Every press closes its dialog. The stop check then waits a second and keeps the
            // service alive if a follow-up picker is now showing.
            dialog.dismiss();
            stopSelfDelay(2);
        }

        @Override
        public void onButtonClick(int button) {
            switch (button) {
                case DIALOG_NEGATIVE_BUTTON:
                    RemoteLog.logInfo(TAG, "Dialog " + lastDialogType + " NEGATIVE_BUTTON Clicked");
                    // Install kinds dismiss their dialog first, so that a remind-time picker can
                    // open for enhance kinds with night install. Download kinds report
                    // "RemindLater" with the checkbox state. Any other kind cancels every dialog.
                    if(lastDialogType==DIALOG_TYPE_INDUCE_INSTALL||lastDialogType==DIALOG_TYPE_INDUCE_INSTALL_CROSS||lastDialogType==DIALOG_TYPE_ENHANCE_INSTALL||lastDialogType==DIALOG_TYPE_ENHANCE_INSTALL_CROSS){
                        int remindType = lastDialogType;
                        dismissDialogSafety(installInduceDialog);
                        if(showAtNightInstall){
                            if(lastDialogType==DIALOG_TYPE_ENHANCE_INSTALL||lastDialogType==DIALOG_TYPE_ENHANCE_INSTALL_CROSS)
                                showDialogTask(DIALOG_TYPE_REMIND_TIME_SELECT);
                        }
                        sendDialogAction(remindType, "method", "RemindLater","dialog_version",dialogVersion);
                    } else if(lastDialogType==DIALOG_TYPE_NEW_VERSION||lastDialogType==DIALOG_TYPE_NEW_VERSION_CROSS||lastDialogType==DIALOG_TYPE_INDUCE_DOWNLOAD||lastDialogType==DIALOG_TYPE_INDUCE_DOWNLOAD_CROSS){
                        sendDialogAction(lastDialogType, "method", "RemindLater","dialog_version",dialogVersion,"auto_download",autoDownloadChecked+"");
                        dismissDialogSafety(downloadInduceDialog);
                    } else {
                        cancelDialog();
                    }
                    break;
                case DIALOG_NEUTRAL_POSITIVE:
                    RemoteLog.logInfo(TAG, "Dialog " + lastDialogType + " NEUTRAL_POSITIVE Clicked");
                    if(lastDialogType==DIALOG_TYPE_INDUCE_INSTALL||lastDialogType==DIALOG_TYPE_INDUCE_INSTALL_CROSS||lastDialogType==DIALOG_TYPE_ENHANCE_INSTALL||lastDialogType==DIALOG_TYPE_ENHANCE_INSTALL_CROSS){
                        // Unlike onClick, this checks only isNightInstallInduce and not
                        // showAtNightInstall when choosing between direct and night install.
                        if(CommonUtils.isNightInstallInduce(appContext)){
                            sendDialogAction(lastDialogType, "method","InstallDirectly","dialog_version",dialogVersion);
                        } else {
                            sendDialogAction(lastDialogType, "method","InstallAtNight","dialog_version",dialogVersion);
                        }
                        dismissDialogSafety(installInduceDialog);
                    } else if(lastDialogType==DIALOG_TYPE_NEW_VERSION||lastDialogType==DIALOG_TYPE_NEW_VERSION_CROSS||lastDialogType==DIALOG_TYPE_INDUCE_DOWNLOAD||lastDialogType==DIALOG_TYPE_INDUCE_DOWNLOAD_CROSS){
                        // On tier devices the neutral button on a download dialog means
                        // "background download", which is sent as "just_download". Elsewhere it
                        // opens the details screen.
                        if(APIVersionUtils.isTier()){
                            sendDialogAction(lastDialogType, "method","just_download", "dialog_version",dialogVersion);
                            dismissDialogSafety(downloadInduceDialog);
                        } else {
                            launchUpdateActivityFromDialog(appContext, lastDialogType);
                            dismissDialogSafety(downloadInduceDialog);
                        }
                    } else {
                        cancelDialog();
                    }
                    break;
                // The detail link opens the update screen and closes both induce dialogs.
                // dismissDialogSafety ignores the one that is null or hidden.
                case DIALOG_MORE_TEXT:
                    RemoteLog.logDebug(TAG, "Dialog " + lastDialogType + " DIALOG_MORE_TEXT Clicked");
                    launchUpdateActivityFromDialog(appContext, lastDialogType);
                    dismissDialogSafety(downloadInduceDialog);
                    dismissDialogSafety(installInduceDialog);
                    break;
                case DIALOG_POSITIVE_BUTTON:
                    RemoteLog.logDebug(TAG, "Dialog " + lastDialogType + " BUTTON_POSITIVE Clicked");
                    if(lastDialogType==DIALOG_TYPE_INDUCE_INSTALL||lastDialogType==DIALOG_TYPE_INDUCE_INSTALL_CROSS||lastDialogType==DIALOG_TYPE_ENHANCE_INSTALL||lastDialogType==DIALOG_TYPE_ENHANCE_INSTALL_CROSS){
                        if(CommonUtils.isNightInstallInduce(appContext)){
                            sendDialogAction(lastDialogType, "method","InstallAtNight","dialog_version",dialogVersion);
                        } else {
                            sendDialogAction(lastDialogType, "method","InstallDirectly","dialog_version",dialogVersion);
                        }
                        dismissDialogSafety(installInduceDialog);
                    } else if(lastDialogType==DIALOG_TYPE_NEW_VERSION||lastDialogType==DIALOG_TYPE_NEW_VERSION_CROSS||lastDialogType==DIALOG_TYPE_INDUCE_DOWNLOAD||lastDialogType==DIALOG_TYPE_INDUCE_DOWNLOAD_CROSS){
                        if ((vgcCustom & 1) == 1) {
                            sendDialogAction(lastDialogType, "method","just_download","dialog_version",dialogVersion);
                        } else {
                            sendDialogAction(lastDialogType, "method","download_and_install","dialog_version",dialogVersion);
                        }
                        dismissDialogSafety(downloadInduceDialog);
                    } else {
                        cancelDialog();
                    }
                    break;
            }
            // Unlike onClick, nothing is dismissed here as a whole. Each branch closed its own
            // dialog, and the stop check tagged 3 follows.
            stopSelfDelay(3);
        }

        /**
         * params are read as key/value pairs. ("method","RemindLater","dialog_version","V") adds
         * two String extras. An odd count, such as three, adds none, and an empty key skips its
         * pair. Enhance kinds also carry the manual-select flag, and the remind-time kind carries
         * the selected index.
         */
        public void sendDialogAction(int dialog_type, String... params) {
            Intent actionIntent = new Intent("com.evmerel.updater.dialog.action");
            actionIntent.putExtra("dialog_type", dialog_type);
            if(params!=null&&(params.length>1)&&params.length%2==0){
                for(int pos=0;pos<params.length;pos+=2){
                    if(!TextUtils.isEmpty(params[pos])){
                        actionIntent.putExtra(params[pos],params[pos+1]);
                    }
                }
            }
            if(dialog_type == DIALOG_TYPE_ENHANCE_INSTALL || dialog_type == DIALOG_TYPE_ENHANCE_INSTALL_CROSS){
                actionIntent.putExtra("countdown_install_at_night",manualSelect);
            }
            if(dialog_type == DIALOG_TYPE_REMIND_TIME_SELECT){
                actionIntent.putExtra("time_selected",selectedTimeIndex);
            }
            actionIntent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(actionIntent);
        }
    }

    /**
     * Runs on the Timer thread every second. Showing is handed to the main handler, which checks
     * the home screen again before building anything.
     */
    private class HomeCheckTask extends TimerTask {

        @Override
        public void run() {
            // Before device setup is finished, ticks do nothing and homeCount keeps its value.
            if (!isSetupWizardFinished())
                return;
            // A tick counts only when the observer flag and a direct check both say home is in
            // front, and a system setting string is not "true".
            if (atHome && RemoteCommonUtils.isHomeScreenForeground(appContext)
                && !"true".equals(Settings.System.getString(appContext.getContentResolver(), "vivo_children_mode_enable"))) {
                RemoteLog.logDebug(TAG, "Is at home count: " + homeCount);
                homeCount++;
                // more than count check for network
                if (homeCount >= 5 && ("new_version".equals(tipsType) || "enhanced_update".equals(tipsType))) {
                    if (!RemoteCommonUtils.isNetworkConnected(appContext)) {
                        homeCount = 0;
                        RemoteLog.logDebug(TAG, "Network is not connected.");
                    }
                }
                // stopTimer also resets homeCount to 0. A locked keyguard during a manual enhanced
                // install therefore makes the check below fail, and no dialog is sent.
                if(homeCount >= 5 && "enhanced_install".equals(tipsType)) {
                    if(manualSelect && RemoteCommonUtils.isKeyguardLocked2(appContext)){
                        stopTimer();
                        RemoteLog.logDebug(TAG, "is screen locked, cancel.");
                    }
                }
                // Five ticks, then one show message, then the wait is stopped. Cancelling inside
                // run ends future ticks, not the one in progress.
                if (homeCount >= 5) {
                    handler.sendEmptyMessage(MSG_SHOW_DIALOG_ON_HOME);
                    stopTimer();
                }
            } else {
                homeCount = 0;
                RemoteLog.logDebug(TAG, "not home");
            }

        }
    }

    /**
     * Runs once after TIMEOUT_DELAY. It ends the home poll and observer, so a later stopSelfDelay
     * can stop the service.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            stopTimer();
        }
    }

    private void dismissDialogSafety(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a non-activity context.
     * The flag "start_from_new_version_dialog" is true only for the non-cross new-version kind.
     */
    private void launchUpdateActivityFromDialog(Context context, int dialogType) {
        Intent startIntent = new Intent("com.evmerel.updater.action.START_UPDATERACTIVITY");
        startIntent.putExtra("dialog_type", dialogType);
        startIntent.putExtra("start_from_new_version_dialog", dialogType == DIALOG_TYPE_NEW_VERSION);
        startIntent.putExtra("start_update_activity_trigger", "dialog_show_details");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JumpUtils.startActivitySafety(context, startIntent);
        RemoteLog.logInfo(TAG, "Start UpdateActivity");
    }

    /**
     * Task codes arrive in the "task" extra. Show modes arrive in "dialog_type". The DIALOG_TYPE_*
     * values above 1000 identify dialog kinds and are broadcast as "dialog_type".
     */
    private static final int DIALOG_TASK_CANCEL = 2;
    private static final int DIALOG_TASK_RESHOW = 4;
    private static final int DIALOG_TASK_STOP_TIMER = 5;
    private static final int DIALOG_TASK_CANCEL_AND_STOP = 6;
    private static final int DIALOG_TASK_INDUCE = 1001;
    private static final int DIALOG_TYPE_SHOW_ON_HOME = 1;
    private static final int DIALOG_TYPE_SHOW_DIRECT = 2;
    private static final int DIALOG_TYPE_INDUCE_DOWNLOAD = 1003;
    private static final int DIALOG_TYPE_NEW_VERSION = 1006;
    private static final int DIALOG_TYPE_REMIND_TIME_SELECT = 1008;
    private static final int DIALOG_TYPE_INDUCE_DOWNLOAD_CROSS = 2003;
    private static final int DIALOG_TYPE_NEW_VERSION_CROSS = 2004;
    private static final int DIALOG_TYPE_ENHANCE_INSTALL = 2005;
    private static final int DIALOG_TYPE_ENHANCE_INSTALL_CROSS = 2006;
    private static final int DIALOG_TYPE_INDUCE_INSTALL = 2007;
    private static final int DIALOG_TYPE_INDUCE_INSTALL_CROSS = 2008;
    private static final int DIALOG_POSITIVE_BUTTON = 1;
    private static final int DIALOG_NEUTRAL_POSITIVE = 2;
    private static final int DIALOG_NEGATIVE_BUTTON = 3;
    /**
     * Button code for the detail link. It has package visibility, unlike the other button codes.
     */
    static final int DIALOG_MORE_TEXT = 4;
    private static final int MSG_SHOW_DIALOG_ON_HOME = 1;
    private static final int MSG_SHOW_DIALOG_DIRECT = 2;
    private static final int MSG_SHOW_DIALOG_CONTINUE = 3;
    /**
     * 1800000 ms equals 30 minutes, the longest the home wait lasts.
     */
    private static final long TIMEOUT_DELAY = 1800000L;

    /**
     * A static class with a WeakReference does not keep the service reachable through queued
     * messages. A collected service makes handleMessage return early.
     */
    private static final class UpdateTipsHandler extends Handler {
        private WeakReference<UpdateTipsService> reference;

        private UpdateTipsHandler(UpdateTipsService service) {
            this.reference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteLog.logDebug(TAG, "Receive handle message:" + msg.what);
            if (reference == null || reference.get() == null)
                return;
            UpdateTipsService service = reference.get();
            String tipsType = service.getTipsType();
            // MSG_SHOW_DIALOG_ON_HOME shows only if the home screen is still in front.
            // MSG_SHOW_DIALOG_CONTINUE never shows. Any other code, such as DIRECT, always
            // proceeds.
            if ((msg.what == MSG_SHOW_DIALOG_ON_HOME && RemoteCommonUtils.isHomeScreenForeground(service))
                    || (msg.what != MSG_SHOW_DIALOG_ON_HOME && msg.what != MSG_SHOW_DIALOG_CONTINUE)) {
                // The tips type picks the group, enhance picks the variant, and a non-empty
                // crossVersion picks the cross kind. For example, a download tip with enhance set
                // and a cross version gives DIALOG_TYPE_INDUCE_DOWNLOAD_CROSS.
                if (ConstantsUtils.InduceType.DIALOG_DOWNLAOD.toString().equals(tipsType)) {
                    if(enhance) {
                        // Download prompts pass 20 to the battery check, and install prompts below
                        // pass 30. If the check fails, nothing is shown and nothing is logged.
                        if (RemoteCommonUtils.isBatterySufficient(service.getApplicationContext(), 20)) {
                            service.showDialogTask(TextUtils.isEmpty(crossVersion) ? DIALOG_TYPE_INDUCE_DOWNLOAD : DIALOG_TYPE_INDUCE_DOWNLOAD_CROSS);
                        }
                    } else {
                        if (RemoteCommonUtils.isBatterySufficient(service.getApplicationContext(), 20)) {
                            service.showDialogTask(TextUtils.isEmpty(crossVersion) ? DIALOG_TYPE_NEW_VERSION : DIALOG_TYPE_NEW_VERSION_CROSS);
                        }
                    }
                } else if (ConstantsUtils.InduceType.DIALOG_INSTALL.toString().equals(tipsType)) {
                    if(enhance) {
                        if (RemoteCommonUtils.isBatterySufficient(service.getApplicationContext(), 30)) {
                            service.showDialogTask(TextUtils.isEmpty(crossVersion) ? DIALOG_TYPE_ENHANCE_INSTALL : DIALOG_TYPE_ENHANCE_INSTALL_CROSS);
                        }
                    } else {
                        if (RemoteCommonUtils.isBatterySufficient(service.getApplicationContext(), 30)) {
                            service.showDialogTask(TextUtils.isEmpty(crossVersion) ? DIALOG_TYPE_INDUCE_INSTALL : DIALOG_TYPE_INDUCE_INSTALL_CROSS);
                        }
                    }
                } else if (ConstantsUtils.InduceType.DIALOG_INSTALL_REMIND_TIME_SELECT.toString().equals(tipsType)) {
                    service.showDialogTask(DIALOG_TYPE_REMIND_TIME_SELECT);
                } else if (tipsType == null) {
                    RemoteLog.logError(TAG, "Tips type is null!!!");
                } else {
                    RemoteLog.logError(TAG, "Tips Type is " + tipsType + "\nBattery is not conform to rule!");
                }
            }
        }
    }

    /**
     * Created while the service is constructed, so its messages run on the thread that built the
     * service. This is the thread that shows the dialogs.
     */
    private UpdateTipsHandler handler = new UpdateTipsHandler(this);

    /**
     * Only foreground-activity changes are used. Each change re-reads whether the home screen is
     * in front and updates atHome for the poll.
     */
    private IProcessObserver processObserver = new IProcessObserver.Stub() {
        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
            RemoteLog.logDebug(TAG, "onForegroundActivitiesChanged() pid = " + pid + ", uid = " + uid + ", pkg = " + appContext.getPackageManager().getNameForUid(uid) + ", foregroundActivities = " + foregroundActivities);
            atHome = RemoteCommonUtils.isHomeScreenForeground(appContext);
        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) throws RemoteException {
        }

        @Override
        public void onProcessDied(int pid, int uid) {
        }

        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {
        }
    };

    /**
     * ActivityManager.getService and registerProcessObserver are reached by reflection. Any
     * failure is logged and the poll continues using its direct home check.
     */
    private void registerProcessObserver(Context context) {
        try {
            activityManagerBinder = RemoteReflectUtils.invokeStaticMethod("android.app.ActivityManager", "getService", new Object[0]);
            RemoteReflectUtils.invokeMethodByTypeName(activityManagerBinder, "registerProcessObserver", "android.app.IProcessObserver", processObserver);
        } catch (Exception e) {
            RemoteLog.logErrorWithThrowable(TAG, "registerProcessObserver()", e);
        }
    }

    private void unregisterProcessObserver() {
        try {
            if (activityManagerBinder != null)
                RemoteReflectUtils.invokeMethodByTypeName(activityManagerBinder, "unregisterProcessObserver", "android.app.IProcessObserver", processObserver);
        } catch (Exception e) {
            RemoteLog.logError(TAG, "unregisterProcessObserver failed." + e);
        }
    }

    /**
     * Every existing dialog is dismissed, whether showing or not, so that showUpdateTipsDialog is
     * not blocked and no duplicate remains. The dialog is then rebuilt from lastDialogType,
     * picking up the new orientation or theme.
     */
    public void reshowDialog() {
        if (downloadInduceDialog != null)
            downloadInduceDialog.dismiss();
        if (installInduceDialog != null)
            installInduceDialog.dismiss();
        if (remindTimeDialog != null)
            remindTimeDialog.dismiss();
        showUpdateTipsDialog(lastDialogType);
    }
}
