/*
 * Decides when the updater may interrupt the user with a prompt, and shows that prompt. Some
 * prompts are built in-process as system-alert dialogs: network and data warnings, switch induce
 * dialogs, the local-reboot dialog, the space warning and install countdown dialogs. Others are
 * sent as requests to UpdateTipsService: new-version, enhanced-download and install induce
 * dialogs. Eligibility checks (isPopupTime, isLimitByTreaty, checkNeedToPopNewVersionDialog) read
 * timestamps and flags kept through PrefsUtils, which the small set, get and clear helpers wrap.
 * In-process dialogs are kept per type code in the static sDialogs map, so showOneDialog can skip
 * duplicates and dismissDialogSafety can close them by type; dialogs on the flip outer display are
 * rebuilt by FlipOuterShowListener. Button presses are mostly reported as ClickEvent or
 * DialogEvent posts on RxBus for subscribers elsewhere rather than handled here.
 */
package com.evmerel.updater.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.UpdateLogInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.download.util.DownloadUtils;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.smartinstall.IdleTime;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.ui.FlipInnerOuterUtil;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.ui.dialogcontent.NormalContentView;
import com.evmerel.updater.ui.dialogcontent.NormalContentViewRom13;
import com.evmerel.updater.ui.dialogcontent.panel.ButtonClickInterface;
import com.evmerel.updater.ui.widget.CustomDialogContent;
import com.evmerel.updater.utils.ConstantsUtils.DialogType;
import com.evmerel.updater.utils.ConstantsUtils.InduceType;
import com.evmerel.updater.worker.HeavyWorker;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so sDialogs and sDisplayManager are shared state for every caller of
 * these methods.
 */
public class PopDialogUtils {
    public static final String DIALGO_TRIGGER_ENHANCED = "dialog_trigger_enhanced";
    /**
     * Dialog type codes 101 to 111 key both the switch in showDialog and the sDialogs map; 109 has
     * no case there and is shown and stored only by showInstallSpaceVerifyFailedDialog.
     */
    public static final int DIALOG_AB_SPACE_NOT_ENOUGH = 109;
    public static final int DIALOG_AUTO_DOWNLOAD_SWITCH_INDUCE = 104;
    public static final int DIALOG_LOCAL_REBOOT_INDUCE = 108;
    public static final int DIALOG_MOBILE_NETWORK = 101;
    public static final int DIALOG_MOBILE_NETWORK_2G = 107;
    public static final int DIALOG_MOBILE_NETWORK_MAXIMUM_SIZE = 106;
    public static final int DIALOG_MOBILE_NETWORK_NOT_ALLOW_DOWNLOAD = 110;
    public static final int DIALOG_MOBILE_NETWORK_PEAK_TIME = 105;
    public static final int DIALOG_NETWORK_DISCONNECT_DOWNLOAD = 102;
    public static final int DIALOG_ROAMING_NETWORK_NOT_ALLOW_DOWNLOAD = 111;
    public static final int DIALOG_SMART_INSTALL_INDUCE = 103;
    /**
     * Sent as the "task" extra on the UpdateTipsService intent built by popInduceDialogByRemote,
     * not used as a key in sDialogs.
     */
    public static final int DIALOG_TASK_INDUCE = 1001;
    public static final String DIALOG_TRIGGER_AUTO_CHECKED = "dialog_trigger_auto_checked";
    public static final String DIALOG_TRIGGER_DOWNLOAD_SUCCEED = "dialog_trigger_download_succeed";
    public static final String DIALOG_TRIGGER_USER_PRESENT = "dialog_trigger_present";
    public static final String DIALOG_TRIGGER_VERIFY = "dialog_trigger_verify";
    /**
     * Values passed as the dialog_type extra and as the dialogType argument of
     * popDialogByUpdateTipsService; local packages use SHOW_DIRECT, the automatic flows use
     * SHOW_ON_HOME.
     */
    public static int DIALOG_TYPE_SHOW_DIRECT = 2;
    public static int DIALOG_TYPE_SHOW_ON_HOME = 1;
    private static final String TAG = "Updater/utils/PopDialogUtils";
    /**
     * Fetched lazily by registerFlipOuterListener and by the dismiss listener it installs;
     * FlipOuterShowListener only reads it and does nothing while it is still null.
     */
    private static DisplayManager sDisplayManager = null;
    /**
     * Holds the latest dialog created for each type code; ConcurrentHashMap allows reads and
     * writes from different threads without extra locking, and it rejects null values, so get
     * returns null only for a type never stored.
     */
    private static Map<Integer, AlertDialog> sDialogs = new ConcurrentHashMap();

    /**
     * Watches rotation changes of display 1 and changes of the secondary_font_scale system
     * setting, and rebuilds its dialog through reShowDialogOnFlipOuter. It keeps every argument
     * showDialog needs for the rebuild, and in isOuterLand it keeps the orientation the dialog was
     * built for. One instance is registered per outer-screen dialog and is unregistered by that
     * dialog's dismiss listener.
     */
    private static class FlipOuterShowListener extends ContentObserver implements DisplayManager.DisplayListener {
        private Context mContext;
        private int dialogType;
        private boolean isBackGround;
        private boolean isOuterLand;
        private boolean isResumeDownload;

        public FlipOuterShowListener(Context context, int dialogType, boolean isBackGround, boolean isResumeDownload, boolean isOuterLand) {
            // new Handler() binds to the looper of the constructing thread, which must have one;
            // setting-change callbacks for the ContentObserver side arrive on that looper.
            super(new Handler());
            this.mContext = context;
            this.dialogType = dialogType;
            this.isBackGround = isBackGround;
            this.isResumeDownload = isResumeDownload;
            this.isOuterLand = isOuterLand;
        }

        public void onDisplayAdded(int displayId) {
        }

        public void onDisplayRemoved(int displayId) {
        }

        /**
         * Only display 1 matters. Rotations 1 and 3 (Surface.ROTATION_90 and ROTATION_270) count
         * as landscape, and a rebuild happens only when the landscape or portrait class changes,
         * so turning from 90 to 270 degrees keeps the current dialog.
         */
        public void onDisplayChanged(int displayId) {
            if (displayId == 1 && PopDialogUtils.sDisplayManager != null) {
                int outerRotation = PopDialogUtils.sDisplayManager.getDisplay(1).getRotation();
                LogUtils.d(PopDialogUtils.TAG, "onDisplayChanged: outerRotation = " + outerRotation + " isOuterLand = " + this.isOuterLand);
                boolean isCurrentOuterLand = true;
                if (!(outerRotation == 1 || outerRotation == 3)) {
                    isCurrentOuterLand = false;
                }
                if (isCurrentOuterLand != this.isOuterLand) {
                    PopDialogUtils.reShowDialogOnFlipOuter(this.mContext, this.dialogType, this.isBackGround, this.isResumeDownload, isCurrentOuterLand);
                }
            }
        }

        /**
         * A change of the watched font-scale setting always rebuilds, passing the current
         * orientation so the replacement listener starts in step with the screen.
         */
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (PopDialogUtils.sDisplayManager != null) {
                int outerRotation = PopDialogUtils.sDisplayManager.getDisplay(1).getRotation();
                PopDialogUtils.reShowDialogOnFlipOuter(this.mContext, this.dialogType, this.isBackGround, this.isResumeDownload, outerRotation == 1 || outerRotation == 3);
            }
        }
    }

    /**
     * Removing the key makes the next manual countdown dialog store a fresh first-pop time,
     * because showCountDownloadDialog writes it only when the key reads as -1.
     */
    public static void clearFirstPopupTime(Context context) {
        PrefsUtils.removePrefs(context, "timestamp_of_first_need_pop_dialog");
    }

    /**
     * True only when the stored cross_version_poped value is non-empty and equals version exactly;
     * with nothing stored it returns false for any version.
     */
    public static boolean hasPopedCrossVersionTips(Context context, String version) {
        String notifiedCrossVersion = PrefsUtils.getString(context, "cross_version_poped", "");
        if (!TextUtils.isEmpty(notifiedCrossVersion) && notifiedCrossVersion.equals(version)) {
            return true;
        }
        return false;
    }

    /**
     * Compares local day numbers: epoch milliseconds plus the zone's raw offset, divided by
     * 86400000 ms per day. With an offset of +8 h, a pop at 23:30 local and a check at 00:10 local
     * the next day give day numbers one apart, so the result is false. A missing timestamp (0)
     * also means not popped today.
     */
    private static boolean isPoppedToday(Context context) {
        boolean poppedToday = true;
        TimeZone tz = TimeZone.getDefault();
        long lastPopedTime = PrefsUtils.getLong(context, "timestamp_of_pop_dialog", 0);
        if (lastPopedTime == 0) {
            return false;
        }
        int currentDay = (int) ((System.currentTimeMillis() + tz.getRawOffset()) / 86400000);
        int lastPopDay = (int) ((tz.getRawOffset() + lastPopedTime) / 86400000);
        LogUtils.i(TAG, "Last pop dialog day is " + CommonUtils.timestampToDate(lastPopedTime) + ", Current day is: " + currentDay);
        if (lastPopDay != currentDay) {
            poppedToday = false;
        }
        return poppedToday;
    }

    /**
     * Decides whether an install prompt may pop now. Manual plans (manual true) only need a fixed
     * interval since a reference time. Otherwise a daily limit, a start hour and a back-off
     * schedule apply, and the schedule depends on tier builds, smart install and how many install
     * notices were already sent.
     */
    public static boolean isPopupTime(Context context, boolean manual, long enhancedInstallInterval, boolean smartInstall) {
        boolean isPoped = true;
        if (manual) {
            // When the user picked a time for the manual plan, the interval counts from that
            // choice (timestamp_of_time_select), and its length comes from
            // install_plan_interval_manual, falling back to enhancedInstallInterval. Math.abs
            // means a clock moved back by at least the interval also allows the pop.
            if (PrefsUtils.getBoolean(context, "install_plan_manual_need_pop", false)) {
                long manualCurInterval = System.currentTimeMillis() - PrefsUtils.getLong(context, "timestamp_of_time_select", 0);
                long needInterval = PrefsUtils.getLong(context, "install_plan_interval_manual", enhancedInstallInterval);
                LogUtils.i(TAG, "manualNeedInterval:" + needInterval + ", manualCurInterval:" + manualCurInterval);
                if (Math.abs(manualCurInterval) < needInterval) {
                    isPoped = false;
                }
                return isPoped;
            }
            // Without a picked time, the interval counts from the last pop stored by
            // recordPoppedDialogTime. Example: interval 3600000 and last pop 1800000 ms ago gives
            // false; a missing timestamp (0) gives the whole epoch time and passes.
            long curInterval = System.currentTimeMillis() - PrefsUtils.getLong(context, "timestamp_of_pop_dialog", 0);
            LogUtils.i(TAG, "curInterval:" + curInterval + ", enhancedInstallInterval:" + enhancedInstallInterval);
            if (Math.abs(curInterval) < enhancedInstallInterval) {
                isPoped = false;
            }
            return isPoped;
        }
        boolean isToday = isPoppedToday(context);
        LogUtils.i(TAG, "Is popped today? " + isToday);
        // At most one automatic pop per local day, and this check runs before the others.
        if (isToday) {
            return false;
        }
        // Field 11 is Calendar.HOUR_OF_DAY, so automatic pops wait until 10:00 local time.
        int h = Calendar.getInstance().get(11);
        if (h < 10) {
            LogUtils.i(TAG, "current hour " + h);
            return false;
        }
        // Back-off is measured from the last install notice, and the wait grows with the number of
        // install notices already sent.
        long intervalWithLastNotice = System.currentTimeMillis() - NoticeUtils.getLastNotifiedTimestamp(context, false);
        int installNoticeTime = NoticeUtils.getInstallNoticeTimes(context);
        LogUtils.i(TAG, "lastNoticeInterval:" + intervalWithLastNotice + "  installNoticeTimes:" + installNoticeTime);
        if (APIVersionUtils.isTier()) {
            // Smart install on tier builds: after a first notice, wait 4 days (345600000 ms);
            // before any notice, wait 3 days (259200000 ms) from
            // timestamp_of_smart_install_first_set.
            if (smartInstall) {
                if (installNoticeTime != 0) {
                    if (intervalWithLastNotice < 345600000) {
                        isPoped = false;
                    }
                } else if (System.currentTimeMillis() - PrefsUtils.getLong(context, "timestamp_of_smart_install_first_set", 0, "smart_install") < 259200000) {
                    isPoped = false;
                }
            } else {
                // Non-smart tier schedule by notice count: 0 pops at once unless the last notice
                // lies in the future; 1 waits 1 day (2 with lower frequency); 2 waits 2 days (4);
                // 3 or more wait 4 days (7). Example: two notices, lower frequency on, last notice
                // 3 days ago: 259200000 < 345600000, so no pop.
                boolean needLowerTipsFrep = CommonUtils.isNeedLowerTipsFrequency(context);
                if (installNoticeTime == 0) {
                    if (intervalWithLastNotice < 0) {
                        isPoped = false;
                    }
                } else if (installNoticeTime == 1) {
                    if (needLowerTipsFrep) {
                        if (intervalWithLastNotice < 172800000) {
                            isPoped = false;
                        }
                    } else if (intervalWithLastNotice < 86400000) {
                        isPoped = false;
                    }
                } else if (installNoticeTime == 2) {
                    if (needLowerTipsFrep) {
                        if (intervalWithLastNotice < 345600000) {
                            isPoped = false;
                        }
                    } else if (intervalWithLastNotice < 172800000) {
                        isPoped = false;
                    }
                } else {
                    long delayTime = 345600000;
                    if (needLowerTipsFrep) {
                        delayTime = 604800000;
                    }
                    if (intervalWithLastNotice < delayTime) {
                        isPoped = false;
                    }
                }
            }
        } else if (smartInstall) {
            if (installNoticeTime != 0) {
                if (installNoticeTime != 1) {
                    if (intervalWithLastNotice < 604800000) {
                        isPoped = false;
                    }
                } else if (intervalWithLastNotice < 259200000) {
                    isPoped = false;
                }
            } else if (System.currentTimeMillis() - PrefsUtils.getLong(context, "timestamp_of_smart_install_first_set", 0, "smart_install") < 259200000) {
                isPoped = false;
            }
        } else {
            // Plain schedule by notice count: 0 needs no wait, 1 waits one day, 2 two days, 3
            // three days, 4 or more seven days.
            if (installNoticeTime == 0) {
                if (intervalWithLastNotice < 0) {
                    isPoped = false;
                }
            } else if (installNoticeTime == 1) {
                if (intervalWithLastNotice < 86400000) {
                    isPoped = false;
                }
            } else if (installNoticeTime == 2) {
                if (intervalWithLastNotice < 172800000) {
                    isPoped = false;
                }
            } else if (installNoticeTime == 3) {
                if (intervalWithLastNotice < 259200000) {
                    isPoped = false;
                }
            } else if (intervalWithLastNotice < 604800000) {
                isPoped = false;
            }
        }
        LogUtils.i(TAG, "isPopupTime:" + isPoped + "  isSmartInstall:" + smartInstall);
        return isPoped;
    }

    /**
     * Returns the number of local day boundaries between two epoch timestamps, positive when dayA
     * is later. Example with offset 0: dayA 90000000 and dayB 80000000 give 1 - 0 = 1, although
     * they are only about 2.8 hours apart.
     */
    private static int getDayInterval(long dayA, long dayB) {
        TimeZone tz = TimeZone.getDefault();
        return (int) ((dayA + tz.getRawOffset()) / 86400000 - (dayB + tz.getRawOffset()) / 86400000);
    }

    /**
     * Shows the dialog for type only when no dialog of that type is on screen now; a stored but
     * dismissed one is replaced. On API 31+ tier builds, Material You is applied to the passed
     * context before anything is built. This path never forces the outer-display context.
     */
    public static void showOneDialog(Context context, int type, boolean isBackground, boolean isResumeDownload) {
        if (Build.VERSION.SDK_INT >= 31 && APIVersionUtils.isTier()) {
            UiUtils.setMaterialYou(context);
        }
        if (sDialogs != null) {
            AlertDialog dialog = (AlertDialog) sDialogs.get(Integer.valueOf(type));
            if (!(dialog != null && dialog.isShowing())) {
                showDialog(context, type, isBackground, isResumeDownload, false, false);
            }
        }
    }

    public static void showOneDialog(Context context, int type, boolean isBackground) {
        showOneDialog(context, type, isBackground, false);
    }

    /**
     * Builds and shows an in-process dialog for a type code handled in the switch; other codes
     * return without showing or storing anything. isForceRebuildContext is set only by
     * reShowDialogOnFlipOuter, and it makes the dialog use an outer-display context, with
     * forceRebuildContextIsLand recording the orientation it was built for. Apart from settings
     * jumps and the reboot action, handlers only post events. The dialog is stored in sDialogs
     * under its type before it is shown.
     */
    public static void showDialog(final Context context, int dialogType, final boolean isBackGround, final boolean isResumeDownload, final boolean isForceRebuildContext, final boolean forceRebuildContextIsLand) {
        LogUtils.d(TAG, "showDialog：dialogType = " + dialogType + " forceOuter = " + isForceRebuildContext + " nowFlipOuterPort = " + forceRebuildContextIsLand);
        // showContext feeds the builder and the content view, while strings, settings jumps and
        // click actions keep using the original context.
        final Context showContext = FlipInnerOuterUtil.obtainOuterDisCtxIfNeed(context, isForceRebuildContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(showContext, CommonUtils.getDialogThemeId());
        if (Build.VERSION.SDK_INT >= 33 && APIVersionUtils.isTier()) {
            UiUtils.setMaterialYou(builder.getContext());
        }
        CustomDialogContent contentView = null;
        // The two-argument CustomDialogContent constructor is used only for a dialog rebuilt for
        // the outer display.
        if (isForceRebuildContext) {
            contentView = new CustomDialogContent(showContext, true);
        } else {
            contentView = new CustomDialogContent(showContext);
        }
        int title = R.string.warning;
        String content = "";
        switch (dialogType) {
            // Mobile-data warning. When roaming, the text changes: if the VGC roaming setting
            // returns 1, a dedicated title and message are used; otherwise tier builds and other
            // builds each get their own roaming message. Continue posts TO_CONTINUE when resuming
            // and TO_START_DOWNLOAD otherwise; cancel and No both post
            // MOBILE_DOWNLOAD_TO_CANCEL_ACTION.
            case DIALOG_MOBILE_NETWORK /*101*/:
                content = context.getString(APIVersionUtils.isTier() ? R.string.warning_text_sys_dtag : R.string.warning_text);
                if (CommonUtils.isCurrentDataRoaming(context)) {
                    LogUtils.i(TAG, "Is roaming.");
                    if (VgcCustomManager.getInstance().getWarnUnderRoaming(-1) == 1) {
                        title = R.string.warning_vgc1;
                        content = context.getString(R.string.warning_text_sys_dtag_roaming_vgc_1);
                    } else {
                        content = context.getString(APIVersionUtils.isTier() ? R.string.warning_text_sys_dtag_roaming : R.string.roaming_download_confirmation);
                    }
                }
                builder.setTitle(title);
                builder.setMessage(content);
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setPositiveButton(R.string.str_continue, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (isResumeDownload) {
                            RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_CONTINUE, isBackGround));
                        } else {
                            RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_START_DOWNLOAD, isBackGround));
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                break;
            // No-network dialog: only the positive button acts, opening network settings; the
            // negative button just closes it.
            case DIALOG_NETWORK_DISCONNECT_DOWNLOAD /*102*/:
                builder.setTitle(R.string.network_disconnect);
                if (APIVersionUtils.isPad()) {
                    builder.setMessage(R.string.network_setting_now_pad);
                } else {
                    builder.setMessage(R.string.network_setting_now);
                }
                builder.setPositiveButton(R.string.network_setting, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JumpUtils.jumpToConnectNetwork(context);
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                break;
            // Smart-install induce. DIALOG_ON_SHOW is posted while the dialog is being built,
            // before show() runs. No cancel listener is set, so dismissing with back posts
            // nothing.
            case 103:
                builder.setTitle(R.string.open_intelligent_installation_title_rom5_0);
                content = context.getResources().getString(R.string.smart_install_induce_content);
                contentView.setMainText(content);
                content = String.format(context.getResources().getString(R.string.updater_settings_close_path), new Object[]{StringUtils.getSettingsTitle(context)});
                contentView.setTipsText(content);
                builder.setView(contentView);
                builder.setPositiveButton(R.string.smart_install_switch_open, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new DialogEvent(DialogEvent.SMART_INSTALL_SWITCH_INDUCE_CLICK_OPEN, DialogType.SMART_SWITCH_INDUCE, ""));
                    }
                });
                builder.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_NO_OPEN_SMART_SWITCH, DialogType.SMART_SWITCH_INDUCE, ""));
                    }
                });
                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW, DialogType.SMART_SWITCH_INDUCE, ""));
                break;
            // Auto-download switch induce; cancelling is reported as
            // DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_INDUCE, the same as pressing No.
            case DIALOG_AUTO_DOWNLOAD_SWITCH_INDUCE /*104*/:
                builder.setTitle(R.string.auto_download_switch_induce_title);
                content = context.getResources().getString(R.string.auto_download_switch_induce_summary);
                contentView.setMainText(content);
                content = String.format(context.getResources().getString(R.string.updater_settings_close_path), new Object[]{StringUtils.getSettingsTitle(context)});
                contentView.setTipsText(content);
                builder.setView(contentView);
                builder.setPositiveButton(R.string.smart_install_switch_open, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_OPEN_AUTO_DOWNLOAD_SWITCH_INDUCE, DialogType.AUTO_DOWNLOAD_SWITCH_INDUCE, ""));
                    }
                });
                builder.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_INDUCE, DialogType.AUTO_DOWNLOAD_SWITCH_INDUCE, ""));
                    }
                });
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_INDUCE, DialogType.AUTO_DOWNLOAD_SWITCH_INDUCE, ""));
                    }
                });
                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW, DialogType.AUTO_DOWNLOAD_SWITCH_INDUCE, ""));
                break;
            // Peak-time warning. The positive button opens Wi-Fi settings in a new task and still
            // reports the download as cancelled, as do the cancel action and the No button.
            case DIALOG_MOBILE_NETWORK_PEAK_TIME /*105*/:
                builder.setTitle(R.string.warning);
                contentView.setMainText(context.getResources().getString(R.string.peak_time_dialog_message));
                builder.setView(contentView);
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setPositiveButton(R.string.peak_time_dialog_position, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        JumpUtils.startActivitySafety(context, intent);
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                break;
            // The message embeds the remaining download length, formatted by getPackageSize.
            case DIALOG_MOBILE_NETWORK_MAXIMUM_SIZE /*106*/:
                builder.setTitle(R.string.warning);
                contentView.setMainText(String.format(context.getString(R.string.maximum_size_dialog_message), new Object[]{CommonUtils.getPackageSize(CommonUtils.getRemainLength(context))}));
                builder.setView(contentView);
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setPositiveButton(R.string.str_continue, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_START_DOWNLOAD, isBackGround));
                    }
                });
                builder.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                break;
            // 2G warning with only an acknowledgement button, which cancels the mobile download.
            case DIALOG_MOBILE_NETWORK_2G /*107*/:
                builder.setTitle(R.string.warning);
                contentView.setMainText(context.getResources().getString(R.string.dialog_of_2g_message));
                builder.setView(contentView);
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setPositiveButton(R.string.i_know, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                break;
            // Shows the file name of the stored FBE package path. With no stored path, or if
            // building the File throws, content stays the empty string and the message is
            // formatted with it. Reboot now applies the update directly through InstallUtils
            // instead of posting an event.
            case 108:
                String fbePath = getFbeLocalUpgradePackagePath(context);
                if (!TextUtils.isEmpty(fbePath)) {
                    try {
                        content = new File(fbePath).getName();
                    } catch (Exception e) {
                        LogUtils.e(TAG, "DIALOG_LOCAL_REBOOT_INDUCE exception " + e.getMessage());
                    }
                }
                builder.setTitle(R.string.local_update);
                contentView.setMainText(StringUtils.getResFormatString(context, R.string.local_reboot_induce_msg, content));
                builder.setView(contentView);
                builder.setPositiveButton(R.string.reboot_now, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        InstallUtils.applyAbUpdate(context, BaseFrameUtils.UpdateMethod.UPDATE_LOCAL);
                    }
                });
                builder.setNegativeButton(R.string.not_update_now, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_CANCEL, DialogType.LOCAL_REBOOT_INDUCE, ""));
                    }
                });
                break;
            // Wi-Fi-only warning. The hint under the main text is added only when the context is
            // not the updater main activity, and the Wi-Fi jump uses the application context.
            case DIALOG_MOBILE_NETWORK_NOT_ALLOW_DOWNLOAD /*110*/:
                builder.setTitle(R.string.download_warn);
                contentView.setMainText(context.getResources().getString(R.string.wifi_download_only_msg));
                if (!CommonUtils.isUpdaterMainActivity(context)) {
                    contentView.setTipsText(context.getResources().getString(R.string.wifi_download_only_summary));
                }
                builder.setView(contentView);
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setPositiveButton(R.string.wifi_connect, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        JumpUtils.startActivitySafety(context.getApplicationContext(), intent);
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                break;
            // Roaming download blocked; it has the same button and cancel behaviour as 110, with
            // its own strings.
            case DIALOG_ROAMING_NETWORK_NOT_ALLOW_DOWNLOAD /*111*/:
                builder.setTitle(R.string.unable_download_upgrade_package);
                contentView.setMainText(context.getResources().getString(R.string.unable_download_warning_set_wlan));
                builder.setView(contentView);
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setPositiveButton(R.string.set_wlan, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        JumpUtils.startActivitySafety(context.getApplicationContext(), intent);
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                builder.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RxBus.getInstance().post(new ClickEvent(ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION, isBackGround));
                    }
                });
                break;
            // Codes without a case, including 109 and 1001, show nothing and leave sDialogs
            // unchanged.
            default:
                return;
        }
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // TYPE_SYSTEM_ALERT lets the dialog show outside any activity.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Foreground dialogs must not close on an outside tap; background ones keep the theme
        // default.
        if (!isBackGround) {
            dialog.setCanceledOnTouchOutside(false);
        }
        if (sDialogs == null) {
            sDialogs = new ConcurrentHashMap();
        }
        // Replaces any earlier dialog stored under this type without dismissing it, which is why
        // reShowDialogOnFlipOuter dismisses the old one before rebuilding.
        sDialogs.remove(Integer.valueOf(dialogType));
        sDialogs.put(Integer.valueOf(dialogType), dialog);
        // create() builds the dialog's content now, so the show listener and the window changes
        // below act on a dialog that has already been set up.
        dialog.create();
        // Button styling is applied only to types 102, 103 and 104. The last flag tells
        // DialogButtonStyleRom13 that the dialog is on the outer screen, either because that
        // screen is active now or because the dialog was rebuilt for it.
        boolean isNowFlipOuterLand = FlipInnerOuterUtil.isFlipOuterScreen();
        if (dialogType == DIALOG_NETWORK_DISCONNECT_DOWNLOAD || dialogType == DIALOG_SMART_INSTALL_INDUCE || dialogType == DIALOG_AUTO_DOWNLOAD_SWITCH_INDUCE) {
            dialog.setOnShowListener(new DialogButtonStyleRom13(context, false, isNowFlipOuterLand || isForceRebuildContext));
        }
        dialog.show();
        // With TalkBack on, the window gets a spoken title, and the decor view drops
        // AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED (32) while passing all other events on.
        if (CommonUtils.isTalkBackServiceOn(context)) {
            dialog.getWindow().setTitle(context.getString(R.string.tb_dialog_on_show));
            dialog.getWindow().getDecorView().setAccessibilityDelegate(new View.AccessibilityDelegate() {
                public void sendAccessibilityEvent(View host, int eventType) {
                    if (32 != eventType) {
                        super.sendAccessibilityEvent(host, eventType);
                    }
                }
            });
        }
        // On export builds outside the main activity, the width is fixed in dp: once now
        // (landscape only) and again on each configuration-changed broadcast. The receiver is
        // registered on the dialog's context and removed when the dialog is dismissed.
        if (ConstantsUtils.ISEXPORT && !CommonUtils.isUpdaterMainActivity(context)) {
            final WindowManager windowManager = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
            onConfigurationChanged(dialog, true, windowManager);
            final BroadcastReceiver br = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if ("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction())) {
                        PopDialogUtils.onConfigurationChanged(dialog, false, windowManager);
                    }
                }
            };
            dialog.getContext().registerReceiver(br, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
            dialog.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    dialog.getContext().unregisterReceiver(br);
                }
            });
        }
        // Outer-screen dialogs get a listener that rebuilds them on rotation or font-scale change;
        // registerFlipOuterListener ties that listener to this dialog through a dismiss listener.
        if (isNowFlipOuterLand || isForceRebuildContext) {
            registerFlipOuterListener(context, dialog, dialogType, isBackGround, isResumeDownload, isForceRebuildContext, forceRebuildContextIsLand);
        }
        UiUtils.setDialogActionMaterialYouMode(context, dialog);
    }

    /**
     * Creates one FlipOuterShowListener for the dialog. It is registered for display changes,
     * delivered on the main looper, and for changes of the secondary_font_scale setting and its
     * descendants. The dialog's dismiss listener unregisters both, so each rebuild swaps the old
     * listener for a fresh one rather than adding another. Nothing is registered when display 1 is
     * not found.
     */
    private static void registerFlipOuterListener(final Context context, final AlertDialog dialog, final int dialogType, final boolean isBackGround, final boolean isResumeDownload, final boolean isForceRebuildContext, boolean isLandscape) {
        if (sDisplayManager == null) {
            sDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        }
        if (sDisplayManager != null) {
            Display outerDisplay = sDisplayManager.getDisplay(1);
            if (outerDisplay != null) {
                int displayRotation = outerDisplay.getRotation();
                // A rebuilt dialog records the orientation it was built for instead of the
                // display's current rotation, mapping landscape to 3 and portrait to 0, so the
                // next rotation check compares against what is on screen.
                if (isForceRebuildContext) {
                    displayRotation = isLandscape ? 3 : 0;
                }
                boolean isOuterLand = displayRotation == 1 || displayRotation == 3;
                final FlipOuterShowListener listener = new FlipOuterShowListener(context, dialogType, isBackGround, isResumeDownload, isOuterLand);
                sDisplayManager.registerDisplayListener(listener, new Handler(Looper.getMainLooper()));
                context.getContentResolver().registerContentObserver(Settings.System.getUriFor("secondary_font_scale"), true, listener);
                dialog.setOnDismissListener(new OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (PopDialogUtils.sDisplayManager == null) {
                            PopDialogUtils.sDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                        }
                        if (PopDialogUtils.sDisplayManager != null) {
                            PopDialogUtils.sDisplayManager.unregisterDisplayListener(listener);
                        }
                        context.getContentResolver().unregisterContentObserver(listener);
                    }
                });
            }
        }
    }

    /**
     * Dismissing first fires the old dismiss listener, which unregisters the old
     * FlipOuterShowListener, before showDialog stores and registers a replacement under the same
     * type.
     */
    private static void reShowDialogOnFlipOuter(Context context, int dialogType, boolean isBackGround, boolean isResumeDownload, boolean isLandscape) {
        dismissDialogSafety(dialogType);
        showDialog(context, dialogType, isBackGround, isResumeDownload, true, isLandscape);
    }

    /**
     * Sets the dialog window width to 552 dp in landscape (rotation 1 or 3) or 380 dp in portrait.
     * On the first call (isDialogShow true), only landscape is applied and portrait keeps the
     * theme width. Later calls from the configuration receiver always apply one of the two, so
     * rotating back to portrait sets 380 dp.
     */
    private static void onConfigurationChanged(AlertDialog dialog, boolean isDialogShow, WindowManager windowManager) {
        LogUtils.i(TAG, "onConfigurationChanged");
        if (dialog != null) {
            boolean isLand = false;
            int rotation = windowManager.getDefaultDisplay().getRotation();
            if (rotation == 1 || rotation == 3) {
                isLand = true;
            }
            if (isLand || !isDialogShow) {
                int dialogWidth;
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                if (isLand) {
                    dialogWidth = 552;
                } else {
                    dialogWidth = 380;
                }
                lp.width = UiUtils.dp2px(dialog.getContext(), (float) dialogWidth);
                dialog.onWindowAttributesChanged(lp);
            }
        }
    }

    /**
     * True when any dialog stored in sDialogs is showing; stored dialogs that were dismissed do
     * not count.
     */
    private static boolean hasAnyUpdaterDialgOnShow() {
        boolean result = false;
        if (sDialogs == null) {
            return false;
        }
        for (AlertDialog dialog : sDialogs.values()) {
            if (dialog != null && dialog.isShowing()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Combines local dialogs with those shown by the remote side; the remote query runs only when
     * no local dialog is showing.
     */
    public static boolean hasAnyDialogOnShow(Context context) {
        boolean dialogOnShow = true;
        if (!hasAnyUpdaterDialgOnShow()) {
            if (!hasAnyRemoteDialogOnShow(context)) {
                dialogOnShow = false;
            }
        }
        LogUtils.i(TAG, "dialogOnShow: " + dialogOnShow);
        return dialogOnShow;
    }

    /**
     * Reads dialogOnShow from the Bundle that CommonUtils.getRemoteBundle returns for
     * hasAnyDialogOnShow; a null bundle or a missing key means false.
     */
    public static boolean hasAnyRemoteDialogOnShow(Context context) {
        Bundle bundle = CommonUtils.getRemoteBundle(context, "hasAnyDialogOnShow");
        if (bundle == null || !bundle.getBoolean("dialogOnShow", false)) {
            return false;
        }
        return true;
    }

    /**
     * Same remote query as hasAnyRemoteDialogOnShow, asked about the new-version dialog only.
     */
    public static boolean isNewVersionAlertDialogOnShow(Context context) {
        boolean onShow = true;
        Bundle bundle = CommonUtils.getRemoteBundle(context, "isNewVersionDialogOnShow");
        if (bundle == null || !bundle.getBoolean("dialogOnShow", false)) {
            onShow = false;
        }
        return onShow;
    }

    /**
     * Decides whether to ask the tips service for a new-version or enhanced-download dialog. A
     * local request skips every check and shows directly. Otherwise nothing happens when auto
     * download is allowed, when the assistant is silent for the FOTA update, or when a new-version
     * dialog is already on screen.
     */
    public static void checkNeedToPopNewVersionDialog(Context context, UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo, boolean needPopForLocal) {
        if (needPopForLocal) {
            startUpdateTipsServiceForNewVersion(context, DIALOG_TYPE_SHOW_DIRECT);
            return;
        }
        boolean isAssistantSilent;
        boolean isIntrusive;
        // The assistant can count as silent only when a FOTA update exists.
        if (fotaUpdateInfo == null || !AssistantUtils.isAssistantSilent(fotaUpdateInfo)) {
            isAssistantSilent = false;
        } else {
            isAssistantSilent = true;
        }
        // Net effect: isIntrusive is true only when the assistant is not silent and at least one
        // of the FOTA or VGC updates is an enhanced download.
        if (!(!isAssistantSilent) || (fotaUpdateInfo == null || !fotaUpdateInfo.isEnhancedDownload())) {
            if (isAssistantSilent) {
                isIntrusive = false;
            } else if (vgcUpdateInfo == null || !vgcUpdateInfo.isEnhancedDownload()) {
                isIntrusive = false;
            } else {
                isIntrusive = true;
            }
        } else {
            isIntrusive = true;
        }
        if (!DownloadUtils.isAutoDownloadAllowed(context, fotaUpdateInfo, vgcUpdateInfo)) {
            boolean isNeedToShowEnhancedPopDialog;
            // The enhanced path needs both an intrusive update and its stored pop flag; otherwise
            // only the plain new-version flag can lead to a prompt.
            if (isIntrusive) {
                isNeedToShowEnhancedPopDialog = needPopEnhanceVersionDialog(context);
            } else {
                isNeedToShowEnhancedPopDialog = false;
            }
            if (!isAssistantSilent && (needPopNewVersionDialog(context) || isNeedToShowEnhancedPopDialog)) {
                if (!isNewVersionAlertDialogOnShow(context)) {
                    boolean needPopDownloadDialog = true;
                    // Plain new-version prompt: allowed only within 24 hours (86400000 ms) of the
                    // first active check, in either clock direction, and only when some update
                    // exists. A missing timestamp (0) falls outside the window. Outside it, the
                    // remote dialog is stopped and the flag cleared.
                    if (!isNeedToShowEnhancedPopDialog) {
                        needPopDownloadDialog = Math.abs(System.currentTimeMillis() - PrefsUtils.getLong(context, "time_stamp_of_active_first_checked", 0)) <= 86400000L;
                        LogUtils.i(TAG, "needPopDownloadDialog");
                        LogUtils.i(TAG, "withInPopTime:" + needPopDownloadDialog);
                        if (needPopDownloadDialog && (fotaUpdateInfo != null || vgcUpdateInfo != null)) {
                            startUpdateTipsServiceForNewVersion(context, DIALOG_TYPE_SHOW_ON_HOME);
                        } else {
                            CommonUtils.stopPopRemoteDialog(context);
                            clearNeedPopNewVersionDialogFlag(context);
                        }
                    } else {
                        // Enhanced prompt: waits the download delay of the enhanced FOTA package,
                        // or else of the VGC package, since the last new-version pop. Example:
                        // delay 7200000 and last pop 9000000 ms ago shows it; a missing timestamp
                        // (0) gives the whole epoch time as the interval.
                        long curInterval = System.currentTimeMillis() - PrefsUtils.getLong(context, "timestamp_of_pop_new_version_dialog", 0);
                        long needInterval;
                        if (fotaUpdateInfo != null && fotaUpdateInfo.isEnhancedDownload()) {
                            needInterval = fotaUpdateInfo.getEnhancedInstall().getDownloadDelay();
                        } else {
                            // This branch is reached only when the VGC package is enhanced,
                            // because isIntrusive required one of the two to be enhanced.
                            needInterval = vgcUpdateInfo.getEnhancedInstall().getDownloadDelay();
                        }
                        LogUtils.i(TAG, "isEnhanced --- curInterval:" + curInterval + ",needInterval:" + needInterval);
                        if (Math.abs(curInterval) >= needInterval) {
                            startUpdateTipsServiceForEnhancedDownload(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the heavy worker. It works out which packages still need downloading, their
     * remaining size and display version, and uses stored localized tips when they belong to the
     * current enhanced label. It then asks the tips service for an enhanced_update dialog on the
     * home screen. It returns without a dialog when downloads are complete, when nothing
     * qualifies, or when no package type matches.
     */
    public static void startUpdateTipsServiceForEnhancedDownload(final Context context) {
        HeavyWorker.postHeavy(new Runnable() {
            public void run() {
                LogUtils.i(PopDialogUtils.TAG, "startUpdateTipsServiceForForceDownload");
                DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(context);
                UpdateInfo curFotaUpdateInfo = downloadInfoManager.getAvailableUpdate();
                VgcUpdateInfo curVgcUpdateInfo = downloadInfoManager.getAvailableVgcUpdate();
                UpdateInfo latestFotaUpdateInfo = PrefsUtils.getUpdateInfo(context, true);
                VgcUpdateInfo latestVgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(context, true);
                int curFotaStatus = downloadInfoManager.queryFotaStatus();
                int curVgcStatus = downloadInfoManager.queryVgcStatus();
                // isDownloadComplete is given both statuses; when it reports completion, there is
                // nothing left to urge the user to download.
                if (downloadInfoManager.isDownloadComplete(curFotaStatus, curVgcStatus)) {
                    LogUtils.i(PopDialogUtils.TAG, "downloadSucceed!!! do not pop enhanced updater dialog");
                    return;
                }
                boolean isFotaDownloading = curFotaUpdateInfo != null && downloadInfoManager.isDownloading(curFotaStatus);
                boolean isVgcDownloading = curVgcUpdateInfo != null && downloadInfoManager.isDownloading(curVgcStatus);
                boolean isFotaHanging = downloadInfoManager.isDownloadHanging("ota_pacakge");
                boolean isVgcHanging = downloadInfoManager.isDownloadHanging("vgc_package");
                // Prompt when nothing is downloading, or when one package is idle while the other
                // is hanging. Example: FOTA downloading normally while VGC is idle and not hanging
                // gives false, so a running download is left alone.
                boolean isNeedToShowForceDownloadDialog = (!isFotaDownloading && !isVgcDownloading)
                        || (!isFotaDownloading && isVgcHanging)
                        || (!isVgcDownloading && isFotaHanging);
                LogUtils.i(PopDialogUtils.TAG, "isNeedToShowForceDownloadDialog " + isNeedToShowForceDownloadDialog);
                if (isNeedToShowForceDownloadDialog) {
                    // For a package not currently downloading, the latest stored update info
                    // replaces the download manager's, so the dialog describes what would be
                    // downloaded next.
                    if (!isFotaDownloading) {
                        curFotaUpdateInfo = latestFotaUpdateInfo;
                    }
                    if (!isVgcDownloading) {
                        curVgcUpdateInfo = latestVgcUpdateInfo;
                    }
                    int packageType = CommonUtils.checkPackageAvailableType(curFotaUpdateInfo, curVgcUpdateInfo, isFotaDownloading, isVgcDownloading);
                    long totalFtSize = curFotaUpdateInfo != null ? curFotaUpdateInfo.getFileLength() : 0;
                    long totalVgSize = curVgcUpdateInfo != null ? curVgcUpdateInfo.getFileLength() : 0;
                    // Downloaded bytes come from the hang record while a package hangs, otherwise
                    // from the live counter; remaining is total minus downloaded. Example:
                    // 3000000000 total with 1200000000 hanging bytes leaves 1800000000.
                    long ftSize = isFotaHanging ? downloadInfoManager.getHangBytes("ota_pacakge") : downloadInfoManager.getOtaCurrentBytes();
                    long vgSize = isVgcHanging ? downloadInfoManager.getHangBytes("vgc_package") : downloadInfoManager.getVgcCurrentBytes();
                    String needShowVersion;
                    long remainSize;
                    String addr;
                    String savedAddr;
                    String tips;
                    // Going by which versions are joined, type 1 describes FOTA only, type 2 VGC
                    // only and type 3 both; any other value ends the task.
                    if (packageType == 1) {
                        needShowVersion = VersionUtils.getVersionSplice(curFotaUpdateInfo.getVersion(), null);
                        remainSize = totalFtSize - ftSize;
                        addr = curFotaUpdateInfo.getEnhancedInstall().getLabel();
                        savedAddr = PrefsUtils.getString(context, "address_of_tips_on_dialog", "");
                        tips = PrefsUtils.getString(context, "tips_on_dialog", "");
                    } else if (packageType == 2) {
                        needShowVersion = VersionUtils.getVersionSplice(null, curVgcUpdateInfo.getVersion(), curVgcUpdateInfo.getVersionShow());
                        remainSize = totalVgSize - vgSize;
                        addr = curVgcUpdateInfo.getEnhancedInstall().getLabel();
                        savedAddr = PrefsUtils.getString(context, "address_of_tips_on_dialog", "");
                        tips = PrefsUtils.getString(context, "tips_on_dialog", "");
                    } else if (packageType == 3) {
                        needShowVersion = VersionUtils.getVersionSplice(curFotaUpdateInfo.getVersion(), curVgcUpdateInfo.getVersion());
                        remainSize = (totalFtSize - ftSize) + (totalVgSize - vgSize);
                        addr = curFotaUpdateInfo.getEnhancedInstall().getLabel();
                        savedAddr = PrefsUtils.getString(context, "address_of_tips_on_dialog", "");
                        tips = PrefsUtils.getString(context, "tips_on_dialog", "");
                    } else {
                        return;
                    }
                    String dialogTips = context.getResources().getString(R.string.new_version_updater_tips_msg);
                    // The recommend text comes from the FOTA update log whenever FOTA info exists,
                    // whatever the package type.
                    String recommend = curFotaUpdateInfo != null ? PopDialogUtils.getRecommend(curFotaUpdateInfo.getVersion(), context) : "";
                    // Stored tips are used only when the saved label equals this package's label
                    // and they yield text for the current or default language. Otherwise the
                    // default message stays and the saved label key is removed.
                    if (!TextUtils.isEmpty(savedAddr) && savedAddr.equals(addr) && !TextUtils.isEmpty(tips)) {
                        String forceUpdaterTips = PopDialogUtils.getForceUpdaterTips(context, tips);
                        if (!TextUtils.isEmpty(forceUpdaterTips)) {
                            dialogTips = forceUpdaterTips;
                        }
                    } else {
                        PrefsUtils.removePrefs(context, "address_of_tips_on_dialog");
                        PrefsUtils.removePrefs(context, "address_of_tips_on_dialog");
                    }
                    LogUtils.i(PopDialogUtils.TAG, "fotaUpdateInfo： " + latestFotaUpdateInfo + ",vgcUpdateInfo:" + latestVgcUpdateInfo);
                    CommonUtils.popDialogByUpdateTipsService(context, PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME, "enhanced_update", false, needShowVersion, null, CommonUtils.getPackageSize(remainSize), dialogTips, recommend);
                }
            }
        });
    }

    /**
     * Parses tips stored as a JSON array of objects, each mapping a language key to an array of
     * lines, and returns the lines for the matched language joined by newlines. Example:
     * [{"en_US":["A","B"]}] with en_US matched gives "A\nB". When the match has no text, it falls
     * back to a built-in default key (en_US on export builds) and returns null if that is missing
     * too. Objects parsed before an error are kept.
     */
    public static String getForceUpdaterTips(Context context, String tips) {
        String matchLang = LanguageUtils.matchLanguage(context);
        LogUtils.i(TAG, "getForceUpdaterTips currentLanguage:" + matchLang);
        Map result = new HashMap();
        try {
            JSONArray jsonArray = new JSONArray(tips);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                // Only the first key of each object is read. An element that is not an object, or
                // a value that is not an array, throws and ends parsing.
                String temp = (String) object.keys().next();
                JSONArray subArray = object.getJSONArray(temp);
                LogUtils.debug(TAG, "key:" + temp + " tips:" + subArray);
                StringBuilder builder = new StringBuilder();
                for (int j = 0; j < subArray.length(); j++) {
                    builder.append(subArray.get(j));
                    if (j < subArray.length() - 1) {
                        builder.append("\n");
                    }
                }
                result.put(temp, builder.toString());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "parse result info exception: " + e);
        }
        String str = (String) result.get(matchLang);
        if (TextUtils.isEmpty(str)) {
            matchLang = "vivo/zh_CN";
            if (ConstantsUtils.ISEXPORT) {
                matchLang = "en_US";
            }
            LogUtils.i(TAG, "getForceUpdaterTips defaultLanguage:" + matchLang);
            str = (String) result.get(matchLang);
        }
        return str;
    }

    /**
     * Heavy-worker task that chooses between a new_version dialog through the tips service and a
     * download notification. It does nothing within 24 hours of a package deletion, or when
     * isLimitByTreaty blocks the version.
     */
    private static void startUpdateTipsServiceForNewVersion(final Context context, final int dialogType) {
        HeavyWorker.postHeavy(new Runnable() {
            public void run() {
                boolean isNeedToShowDialog;
                DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(context);
                UpdateInfo curFotaUpdateInfo = downloadInfoManager.getAvailableUpdate();
                VgcUpdateInfo curVgcUpdateInfo = downloadInfoManager.getAvailableVgcUpdate();
                UpdateInfo latestFotaUpdateInfo = PrefsUtils.getUpdateInfo(context, true);
                VgcUpdateInfo latestVgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(context, true);
                int curFotaStatus = downloadInfoManager.getFotaStatus();
                int curVgcStatus = downloadInfoManager.getVgcStatus();
                boolean isFotaDownloading = curFotaUpdateInfo != null && downloadInfoManager.isValidStatus(curFotaStatus);
                boolean isVgcDownloading = curVgcUpdateInfo != null && downloadInfoManager.isValidStatus(curVgcStatus);
                // delete_download_time marks the deletion; Math.abs makes a clock moved back
                // within 24 hours of it suppress the pop too.
                long deleteTimeStamp = PrefsUtils.getLong(context, "delete_download_time", 0);
                if (Math.abs(System.currentTimeMillis() - deleteTimeStamp) < 86400000) {
                    LogUtils.d(PopDialogUtils.TAG, "Upgrade package is cleared in the 24 hours pop");
                    return;
                }
                // Dialog when nothing is downloading. With FOTA active, only if VGC is idle and
                // FOTA is hanging; with only VGC active, only if VGC is hanging. Example: both
                // active gives false even when one of them hangs.
                if (!(isFotaDownloading || isVgcDownloading)) {
                    isNeedToShowDialog = true;
                } else if (isFotaDownloading) {
                    isNeedToShowDialog = !isVgcDownloading && downloadInfoManager.isDownloadHanging("ota_pacakge");
                } else {
                    isNeedToShowDialog = downloadInfoManager.isDownloadHanging("vgc_package");
                }
                // Idle packages are described by the latest stored info, as in
                // startUpdateTipsServiceForEnhancedDownload.
                if (curFotaUpdateInfo == null || !isFotaDownloading) {
                    curFotaUpdateInfo = latestFotaUpdateInfo;
                }
                if (curVgcUpdateInfo == null || !isVgcDownloading) {
                    curVgcUpdateInfo = latestVgcUpdateInfo;
                }
                int packageType = CommonUtils.checkPackageAvailableType(curFotaUpdateInfo, curVgcUpdateInfo, isFotaDownloading, isVgcDownloading);
                boolean isFotaHanging = downloadInfoManager.isDownloadHanging("ota_pacakge");
                boolean isVgcHanging = downloadInfoManager.isDownloadHanging("vgc_package");
                long totalFotaLength = curFotaUpdateInfo != null ? curFotaUpdateInfo.getFileLength() : 0;
                long totaVgcLength = curVgcUpdateInfo != null ? curVgcUpdateInfo.getFileLength() : 0;
                long fotaCurrentDownloadLenght = isFotaHanging ? downloadInfoManager.getHangBytes("ota_pacakge") : downloadInfoManager.getOtaCurrentBytes();
                long vgcCurrentDownloadLength = isVgcHanging ? downloadInfoManager.getHangBytes("vgc_package") : downloadInfoManager.getVgcCurrentBytes();
                LogUtils.d(PopDialogUtils.TAG, "show notification ~~~: totalFotaLength: " + totalFotaLength + ", totaVgcLength: " + totaVgcLength);
                LogUtils.d(PopDialogUtils.TAG, "show notification ~~~: fotaCurrentDownloadLenght: " + fotaCurrentDownloadLenght + ", vgcCurrentDownloadLength: " + vgcCurrentDownloadLength);
                long fileLength = 0;
                long currentDownLength = 0;
                String needShowVersion = null;
                String tips = "";
                // currentDownLength ends up as the bytes still to download and fileLength as the
                // total. Example: 500 of 2000 downloaded gives 1500 and 2000.
                if (packageType == 1) {
                    needShowVersion = VersionUtils.getVersionSplice(curFotaUpdateInfo.getVersion(), null);
                    fileLength = totalFotaLength;
                    currentDownLength = totalFotaLength - fotaCurrentDownloadLenght;
                    tips = PopDialogUtils.getRecommend(curFotaUpdateInfo.getVersion(), context);
                } else if (packageType == 2) {
                    needShowVersion = VersionUtils.getVersionSplice(null, curVgcUpdateInfo.getVersion(), curVgcUpdateInfo.getVersionShow());
                    tips = PopDialogUtils.getRecommend(curVgcUpdateInfo.getVersion(), context);
                    currentDownLength = totaVgcLength - vgcCurrentDownloadLength;
                    fileLength = totaVgcLength;
                } else if (packageType == 3) {
                    needShowVersion = VersionUtils.getVersionSplice(curFotaUpdateInfo.getVersion(), curVgcUpdateInfo.getVersion());
                    currentDownLength = (totalFotaLength - fotaCurrentDownloadLenght) + (totaVgcLength - vgcCurrentDownloadLength);
                    fileLength = totalFotaLength + totaVgcLength;
                    // When either package hangs, the total shown equals the remaining size.
                    // Example: FOTA 2000 with 500 hanging and VGC 1000 with 0 downloaded gives
                    // 2500 remaining, and fileLength becomes 2500 instead of 3000.
                    fileLength = (isFotaHanging || isVgcHanging) ? currentDownLength : fileLength;
                    // FOTA release notes come first; the VGC log is used only when the FOTA one
                    // gives an empty string.
                    tips = PopDialogUtils.getRecommend(curFotaUpdateInfo.getVersion(), context);
                    if (TextUtils.isEmpty(tips)) {
                        tips = PopDialogUtils.getRecommend(curVgcUpdateInfo.getVersion(), context);
                    }
                }
                LogUtils.i(PopDialogUtils.TAG, "isNeedToShowDialog " + isNeedToShowDialog);
                // crossVersion is the empty string when there is no FOTA info.
                String crossVersion = curFotaUpdateInfo != null ? curFotaUpdateInfo.getCrossVersion() : "";
                if (PopDialogUtils.isLimitByTreaty(context, needShowVersion, true)) {
                    LogUtils.i(PopDialogUtils.TAG, "limit by treaty.");
                } else if (isNeedToShowDialog) {
                    PopDialogUtils.clearFirstPopupTime(context);
                    LogUtils.i(PopDialogUtils.TAG, "fotaUpdateInfo： " + latestFotaUpdateInfo + "vgcUpdateInfo:" + latestVgcUpdateInfo);
                    CommonUtils.popDialogByUpdateTipsService(context, dialogType, "new_version", false, needShowVersion, crossVersion, CommonUtils.getPackageSize(currentDownLength), tips, "");
                } else {
                    LogUtils.i(PopDialogUtils.TAG, "The downloadingInfo is not null! noti instead.");
                    PopDialogUtils.clearNeedPopNewVersionDialogFlag(context);
                    if (!PopDialogUtils.isNewVersionAlertDialogOnShow(context) && !downloadInfoManager.isDownloadComplete(curFotaStatus, curVgcStatus) && !downloadInfoManager.isAnyDownloading(curFotaStatus, curVgcStatus) && NotificationUtils.shouldSendNotification(context, false)) {
                        PrefsUtils.removePrefs(context, "need_send_noti_later");
                        if (CommonUtils.isScreenOff(context) || !NotificationUtils.isNotifyHourAllowed()) {
                            LogUtils.i(PopDialogUtils.TAG, "vgc or isScreenOff, or time zone not allowed, do not send notification.");
                            PrefsUtils.putBoolean(context, "need_send_noti_later", true);
                        } else {
                            NotificationUtils.showDownloadTips(context, needShowVersion, downloadInfoManager.isAnyPaused(curFotaStatus, curVgcStatus), currentDownLength, fileLength, crossVersion, "");
                        }
                    }
                }
            }
        });
    }

    /**
     * Spacing rule between download and install prompts, not applied on export builds. Download
     * prompts are limited within 24 hours of either kind of notice. Install prompts are limited
     * within 24 hours of an install notice, or of a download notice for a different version.
     * Example: a download notice for version A 2 hours ago does not limit an install prompt for A,
     * but does limit one for B.
     */
    public static boolean isLimitByTreaty(Context context, String version, boolean isDownload) {
        if (ConstantsUtils.ISEXPORT) {
            return false;
        }
        boolean isLimit;
        long downloadInterval = System.currentTimeMillis() - NoticeUtils.getLastNotifiedTimestamp(context, true);
        long installInterval = System.currentTimeMillis() - NoticeUtils.getLastNotifiedTimestamp(context, false);
        String downloadVersion = NoticeUtils.getLastNotifiedVersion(context, true);
        if (isDownload) {
            if (downloadInterval < 86400000 || installInterval < 86400000) {
                isLimit = true;
            } else {
                isLimit = false;
            }
        } else if (installInterval < 86400000 || (downloadInterval < 86400000 && !TextUtils.equals(version, downloadVersion))) {
            isLimit = true;
        } else {
            isLimit = false;
        }
        LogUtils.i(TAG, "intervalWithLastDownloadNotice:" + downloadInterval + "   intervalWithLastInstallNotice:" + installInterval + "  lastDownloadNoticeVersion:" + downloadVersion + "   version:" + version + "   downlaod:" + isDownload + "   limit:" + isLimit);
        return isLimit;
    }

    /**
     * Builds the recommend block from the update log for version: the title, a colon and a
     * newline, then at most the first two content lines joined by a newline, with "..." added when
     * there are more than two. Example: title T with lines a, b, c gives "T:\na\nb..."; one line a
     * gives "T:\na". No log, no recommend body or null contents give ""; an empty list gives
     * "T:\n".
     */
    public static String getRecommend(String version, Context context) {
        StringBuilder recommendBuilder = new StringBuilder();
        UpdateLogInfo logInfo = WebHelper.getInstance(context).getLogInfo(version);
        if (logInfo != null) {
            UpdateLogInfo.BodyBean bodyBean = logInfo.getRecommend();
            if (bodyBean != null) {
                int i;
                List<String> contents = bodyBean.getContents();
                if (contents != null) {
                    recommendBuilder.append(bodyBean.getTitle()).append(":\n");
                    for (i = 0; i < contents.size(); i++) {
                        if (contents.size() == 1 || i == 1) {
                            recommendBuilder.append((String) contents.get(i));
                            break;
                        } else {
                            recommendBuilder.append((String) contents.get(i)).append("\n");
                        }
                    }
                    if (contents.size() > 2) {
                        recommendBuilder.append("...");
                    }
                }
            }
        }
        return recommendBuilder.toString();
    }

    /**
     * Acts only when the user did not ask to be reminded later, smart install is off and every
     * download has finished; the rest runs on the heavy worker. It picks which finished packages
     * to describe, whether the install is enhanced, the tips text and a trigger type, then asks
     * the tips service for an install dialog.
     */
    public static void startUpdateTipsServiceForInstall(final Context context, boolean askLater, boolean isSmartInstall, final int dialogType) {
        LogUtils.i(TAG, "startUpdateTipsService dialogType(" + (dialogType == DIALOG_TYPE_SHOW_ON_HOME ? "DIALOG_TYPE_SHOW_ON_HOME" : "DIALOG_TYPE_SHOW_DIRECT") + ")");
        if (!askLater && !isSmartInstall && DownloadInfoManager.getInstance(context).isAllDownloadsFinished()) {
            HeavyWorker.postHeavy(new Runnable() {
                public void run() {
                    UpdateInfo curFotaUpdateInfo = DownloadInfoManager.getInstance(context).getAvailableUpdate();
                    VgcUpdateInfo curVgcUpdateInfo = DownloadInfoManager.getInstance(context).getAvailableVgcUpdate();
                    boolean isFotaDownloadFinished = DownloadInfoManager.getInstance(context).isFotaFinished();
                    boolean isVgcDownloadFinished = DownloadInfoManager.getInstance(context).isDownloadSuccessful("vgc_package");
                    String dialogTriggerType;
                    String versionSplice;
                    String crossVersion = null;
                    String tips;
                    String addr;
                    String savedAddr = "";
                    boolean isAllEnhanced;
                    // Both finished: the install is enhanced when FOTA is enhanced, or when VGC is
                    // enhanced and the assistant is not silent for FOTA; the cross version comes
                    // from FOTA.
                    if (curFotaUpdateInfo != null && isFotaDownloadFinished && curVgcUpdateInfo != null && isVgcDownloadFinished) {
                        boolean enhanced;
                        crossVersion = curFotaUpdateInfo.getCrossVersion();
                        if (curFotaUpdateInfo.isEnhancedInstall() || (curVgcUpdateInfo.isEnhancedInstall() && !AssistantUtils.isAssistantSilent(curFotaUpdateInfo))) {
                            enhanced = true;
                        } else {
                            enhanced = false;
                        }
                        isAllEnhanced = enhanced;
                        versionSplice = VersionUtils.getVersionSplice(curFotaUpdateInfo.getVersion(), curVgcUpdateInfo.getVersion());
                        if (isAllEnhanced) {
                            addr = curFotaUpdateInfo.getEnhancedInstall().getLabel();
                            savedAddr = PrefsUtils.getString(context, "address_of_tips_on_dialog", "");
                            tips = PrefsUtils.getString(context, "tips_on_dialog", "");
                        } else {
                            tips = PopDialogUtils.getRecommend(versionSplice, context);
                            addr = "";
                        }
                    } else if (curFotaUpdateInfo == null || !isFotaDownloadFinished) {
                        if (curVgcUpdateInfo != null && isVgcDownloadFinished) {
                            isAllEnhanced = curVgcUpdateInfo.isEnhancedInstall();
                            versionSplice = VersionUtils.getVersionSplice(null, curVgcUpdateInfo.getVersion(), curVgcUpdateInfo.getVersionShow());
                            if (isAllEnhanced) {
                                addr = curVgcUpdateInfo.getEnhancedInstall().getLabel();
                                savedAddr = PrefsUtils.getString(context, "address_of_tips_on_dialog", "");
                                tips = PrefsUtils.getString(context, "tips_on_dialog", "");
                            } else {
                                tips = PopDialogUtils.getRecommend(versionSplice, context);
                                addr = "";
                            }
                        } else {
                            return;
                        }
                    } else {
                        crossVersion = curFotaUpdateInfo.getCrossVersion();
                        isAllEnhanced = curFotaUpdateInfo.isEnhancedInstall();
                        versionSplice = VersionUtils.getVersionSplice(curFotaUpdateInfo.getVersion(), null);
                        if (isAllEnhanced) {
                            addr = curFotaUpdateInfo.getEnhancedInstall().getLabel();
                            savedAddr = PrefsUtils.getString(context, "address_of_tips_on_dialog", "");
                            tips = PrefsUtils.getString(context, "tips_on_dialog", "");
                        } else {
                            tips = PopDialogUtils.getRecommend(versionSplice, context);
                            addr = "";
                        }
                    }
                    // Enhanced installs use stored tips only when the saved label matches. The
                    // parsed text, or a plain ready message when there is none, is wrapped
                    // together with the version into the install string.
                    if (isAllEnhanced) {
                        if (savedAddr != null && savedAddr.equals(addr) && !TextUtils.isEmpty(tips)) {
                            tips = PopDialogUtils.getForceUpdaterTips(context, tips);
                        } else {
                            tips = "";
                        }
                        if (TextUtils.isEmpty(tips)) {
                            tips = StringUtils.getResFormatString(context, R.string.install_induce_system_install_ready, new String[]{versionSplice});
                        } else {
                            tips = StringUtils.getResFormatString(context, R.string.install_induce_msg, new String[]{versionSplice, tips});
                        }
                        dialogTriggerType = "enhanced_install";
                    } else {
                        // Non-enhanced trigger: manual when the download was started by hand.
                        // cross_version applies only to a finished FOTA package that crosses the
                        // running version, whose cross-version tips were not yet shown, when
                        // isOcean is false. Everything else is auto.
                        if (PrefsUtils.getBoolean(context, "is_download_in_manual_way", false)) {
                            dialogTriggerType = "manual";
                        } else if (curFotaUpdateInfo == null || !isFotaDownloadFinished || !VersionUtils.isCrossVersion(curFotaUpdateInfo.getVersion(), VersionUtils.getSoftVersion()) || PopDialogUtils.hasPopedCrossVersionTips(context, curFotaUpdateInfo.getVersion()) || APIVersionUtils.isOcean()) {
                            dialogTriggerType = "auto";
                        } else {
                            dialogTriggerType = "cross_version";
                        }
                    }
                    // Enhanced installs skip both the spacing limit and the 10:00 start hour
                    // (Calendar.HOUR_OF_DAY is field 11).
                    if (!isAllEnhanced && PopDialogUtils.isLimitByTreaty(context, versionSplice, false)) {
                        LogUtils.i(PopDialogUtils.TAG, "limit by treaty.");
                        return;
                    }
                    if (!isAllEnhanced) {
                        int hour = Calendar.getInstance().get(11);
                        if (hour < 10) {
                            LogUtils.i(PopDialogUtils.TAG, "do not notify. current hour " + hour);
                            return;
                        }
                    }
                    // When isOsUp accepts the cross version, the FOTA style colour is appended
                    // after '#', the same form showCountDownloadDialog splits.
                    if (CommonUtils.isOsUp(crossVersion)) {
                        crossVersion = crossVersion + "#" + curFotaUpdateInfo.getStyleColor();
                    }
                    LogUtils.i(PopDialogUtils.TAG, "Version: " + versionSplice + ", crossVersion: " + crossVersion);
                    CommonUtils.popDialogByUpdateTipsService(context, dialogType, dialogTriggerType, true, versionSplice, crossVersion, null, tips, "");
                }
            });
        }
    }

    /**
     * Read by isPopupTime for the daily check and for the manual interval.
     */
    public static void recordPoppedDialogTime(Context context) {
        PrefsUtils.putLong(context, "timestamp_of_pop_dialog", System.currentTimeMillis());
    }

    /**
     * Sets the manual-download countdown flag and stamps when it was set.
     */
    public static void setNeedPopCountDownDialogFlag(Context context) {
        PrefsUtils.putBoolean(context, "need_pop_count_down_dialog", true);
        PrefsUtils.putLong(context, "need_pop_count_down_dialog_timestamp", System.currentTimeMillis());
    }

    /**
     * Defaults to now, so an unset flag reads as set zero milliseconds ago.
     */
    public static long getPopCountDownDialogFlagSetTime(Context context) {
        return PrefsUtils.getLong(context, "need_pop_count_down_dialog_timestamp", System.currentTimeMillis());
    }

    public static void clearNeedPopCountDownDialogFlag(Context context) {
        PrefsUtils.removePrefs(context, "need_pop_count_down_dialog");
    }

    /**
     * Only the two countdown types have flags; any other type is ignored.
     */
    public static void clearNeedPopCountDownDialogFlag(Context context, DialogType type) {
        if (type == DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD) {
            PrefsUtils.removePrefs(context, "need_pop_count_down_dialog");
        } else if (type == DialogType.COUNTDOWN_INSTALL_LOCAL_FBE) {
            PrefsUtils.removePrefs(context, "need_pop_count_down_dialog_local_fbe");
        }
    }

    public static void setNeedPopCountDownDialogFlag(Context context, DialogType type) {
        if (type == DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD) {
            PrefsUtils.putBoolean(context, "need_pop_count_down_dialog", true);
        } else if (type == DialogType.COUNTDOWN_INSTALL_LOCAL_FBE) {
            PrefsUtils.putBoolean(context, "need_pop_count_down_dialog_local_fbe", true);
        }
    }

    /**
     * Other countdown types have no flag, so the answer for them is false.
     */
    public static boolean needPopCountDownDialog(Context context, DialogType type) {
        if (type == DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD) {
            return PrefsUtils.getBoolean(context, "need_pop_count_down_dialog", false);
        }
        if (type == DialogType.COUNTDOWN_INSTALL_LOCAL_FBE) {
            return PrefsUtils.getBoolean(context, "need_pop_count_down_dialog_local_fbe", false);
        }
        return false;
    }

    /**
     * The stored path supplies the file name shown by dialog 108.
     */
    public static void setFbeLocalUpgradePackagePath(Context context, String filePath) {
        PrefsUtils.putString(context, "local_package_path_fbe", filePath);
    }

    public static String getFbeLocalUpgradePackagePath(Context context) {
        return PrefsUtils.getString(context, "local_package_path_fbe", "");
    }

    public static void clearFbeLocalUpgradePackagePath(Context context) {
        PrefsUtils.removePrefs(context, "local_package_path_fbe");
    }

    public static void setFbeLocalUpgradePackageCopyDownTime(Context context) {
        PrefsUtils.putLong(context, "local_package_copy_down_time", System.currentTimeMillis());
    }

    public static long getFbeLocalUpgradePackageCoypDownTime(Context context) {
        return PrefsUtils.getLong(context, "local_package_copy_down_time", 0);
    }

    public static void clearFbeLocalUpgradePackageCoypDownTime(Context context) {
        PrefsUtils.removePrefs(context, "local_package_copy_down_time");
    }

    /**
     * Same answer as the typed overload with COUNTDOWN_INSTALL_MANUAL_DOWNLOAD.
     */
    public static boolean needPopCountDownDialog(Context context) {
        return PrefsUtils.getBoolean(context, "need_pop_count_down_dialog", false);
    }

    /**
     * Clears the type's countdown flag, then, if asked, records the pop time that isPopupTime
     * reads.
     */
    public static void recordPoppedCountDownDialog(Context context, DialogType dialogType, boolean needRecordInstallNoticeTime) {
        clearNeedPopCountDownDialogFlag(context, dialogType);
        if (needRecordInstallNoticeTime) {
            recordPoppedDialogTime(context);
        }
    }

    /**
     * Read by checkNeedToPopNewVersionDialog; cleared there, or by the new-version task when it
     * sends a notification instead.
     */
    public static void setNeedPopNewVersionDialogFlag(Context context) {
        PrefsUtils.putBoolean(context, "need_pop_new_version_dialog", true);
    }

    public static boolean needPopNewVersionDialog(Context context) {
        return PrefsUtils.getBoolean(context, "need_pop_new_version_dialog", false);
    }

    public static void clearNeedPopNewVersionDialogFlag(Context context) {
        PrefsUtils.removePrefs(context, "need_pop_new_version_dialog");
    }

    /**
     * Enhanced-download counterpart of the new-version flag; checked only for intrusive updates.
     */
    public static void setNeedPopEnhanceVersionDialogFlag(Context context) {
        PrefsUtils.putBoolean(context, "need_pop_enchace_download_tips", true);
    }

    public static boolean needPopEnhanceVersionDialog(Context context) {
        return PrefsUtils.getBoolean(context, "need_pop_enchace_download_tips", false);
    }

    public static void clearNeedPopEnhanceVersionDialogFlag(Context context) {
        PrefsUtils.removePrefs(context, "need_pop_enchace_download_tips");
    }

    /**
     * Builds and shows the install countdown dialog. The title carries the seconds left, and
     * unless TalkBack is on a timer updates it until the count-over event. Returns null without
     * showing when a manual-download countdown outside the server flow is blocked by
     * isLimitByTreaty. Show, clicks and dismissal are posted as DialogEvent with the type and
     * version. Showing also clears the type's countdown flag and, for manual downloads, records
     * notice times.
     */
    public static AlertDialog showCountDownloadDialog(final Context context, final DialogType dialogType, String message1, String message2, final String finalVersion, long countDownTimeSeconds, boolean cancelable, boolean needReRecord, boolean isOnServer, String crossVersion) {
        LogUtils.i(TAG, "show count download dialog");
        // The single-content layout is used on Ocean or tier builds whenever a cross version is
        // supplied.
        boolean isOneContent = (APIVersionUtils.isOcean() || APIVersionUtils.isTier()) && !TextUtils.isEmpty(crossVersion);
        String versionSplice = VersionUtils.getNewShowVersion(context, finalVersion);
        String osVersion = crossVersion;
        int styleColor = -43418;
        if (isOneContent) {
            String[] temp = null;
            // crossVersion may carry "version#colour". With exactly two parts, the first becomes
            // the shown version and the second the style colour; for example "X#5" gives X and
            // colour 5. If the colour fails to parse, the version is already replaced and the
            // default colour stays. Without a '#', the whole string is shown.
            try {
                temp = crossVersion.split("#");
                if (temp != null && temp.length == 2) {
                    osVersion = temp[0];
                    styleColor = Integer.parseInt(temp[1]);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "styleColor exception:" + e.toString());
            }
            versionSplice = osVersion;
        }
        // Only manual-download countdowns outside the server flow are subject to the spacing
        // limit, and callers then receive null.
        if (dialogType == DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD && !isOnServer && isLimitByTreaty(context, finalVersion, false)) {
            LogUtils.i(TAG, "limit by treaty.");
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, CommonUtils.getDialogThemeId());
        if (Build.VERSION.SDK_INT >= 31 && APIVersionUtils.isTier()) {
            UiUtils.setMaterialYou(builder.getContext());
        }
        NormalContentViewRom13 contentViewRom13 = null;
        boolean talkbackOn = CommonUtils.isTalkBackServiceOn(context);
        String title;
        // Demo and manual countdowns share a title, but only manual records the induce time. Under
        // TalkBack the local FBE title leaves out the seconds, because no timer runs then.
        switch (dialogType) {
            case COUNTDOWN_INSTALL_DEMO_PRODUCT:
            case COUNTDOWN_INSTALL_MANUAL_DOWNLOAD:
                if (dialogType == DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD) {
                    InduceUtils.recordLastInstallInduceTime(context);
                }
                title = versionSplice + " " + String.format(context.getString(R.string.updater_install_now_count_down), new Object[]{CommonUtils.getStringOfNumber(Long.valueOf(countDownTimeSeconds))});
                break;
            case COUNTDOWN_INSTALL_LOCAL_FBE:
                if (talkbackOn) {
                    title = StringUtils.getResFormatString(context, R.string.tb_local_upgrade_fbe_count_down_message, VersionUtils.getNewShowVersion(context, finalVersion));
                } else {
                    title = StringUtils.getResFormatString(context, R.string.local_upgrade_fbe_count_down_message1, VersionUtils.getNewShowVersion(context, finalVersion), CommonUtils.getStringOfNumber(countDownTimeSeconds));
                }
                break;
            default:
                title = "";
                break;
        }
        // Ocean builds put the text in NormalContentViewRom13 (type 8), which countdown updates
        // later. Other builds use the standard title and message, and countdown updates the
        // message.
        if (APIVersionUtils.isOcean()) {
            contentViewRom13 = new NormalContentViewRom13(context);
            contentViewRom13.create(isOneContent, true);
            contentViewRom13.setType(8).setMessage(title);
            if (isOneContent) {
                contentViewRom13.setCrossVersionMode(crossVersion, styleColor);
            }
            builder.setView(contentViewRom13);
        } else {
            builder.setTitle(context.getResources().getString(R.string.app_name));
            builder.setMessage(title);
        }
        builder.setPositiveButton(message1, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.i(PopDialogUtils.TAG, String.valueOf(dialogType) + " positive button is clicked");
                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_INSTALL_NOW, dialogType, finalVersion));
            }
        });
        builder.setNegativeButton(message2, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.i(PopDialogUtils.TAG, String.valueOf(dialogType) + " negative button is clicked");
                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_CANCEL, dialogType, finalVersion));
                // A declined server countdown offers the remind-time selection unless the global
                // intelligent-installation setting is 1. A missing setting reads as -999 and so
                // also leads to the offer.
                if (isOnServer && Settings.Global.getInt(context.getApplicationContext().getContentResolver(), "vivo_update_intelligent_installation", -999) != 1) {
                    PopDialogUtils.popInduceDialogByRemote(context, isOnServer, DIALOG_TYPE_SHOW_DIRECT, InduceType.DIALOG_INSTALL_REMIND_TIME_SELECT, finalVersion, crossVersion, false, 0, 0, null, false, "");
                }
            }
        });
        builder.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_DIMISS, dialogType, finalVersion));
            }
        });
        builder.setCancelable(cancelable);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonStyleRom13(context, true));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setTitle(context.getString(R.string.tb_dialog_on_show));
        }
        // The pop time is recorded only for manual-download countdowns, and only when needReRecord
        // is false.
        recordPoppedCountDownDialog(context, dialogType, !needReRecord && dialogType == DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD);
        if (dialogType == DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD) {
            // The first-pop time is written once; clearFirstPopupTime resets it.
            if (PrefsUtils.getLong(context, "timestamp_of_first_need_pop_dialog", -1) == -1) {
                recordFirstPopDialogTime(context);
            }
            NoticeUtils.recordNormalInstallNotice(context, finalVersion, isOnServer);
        }
        // Under TalkBack no timer runs, so the dialog stays until a button is pressed.
        if (!talkbackOn) {
            countdown(context, dialog, contentViewRom13, finalVersion, dialogType, countDownTimeSeconds, versionSplice);
        }
        // DIALOG_ON_SHOW is posted just before show().
        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW, dialogType, finalVersion));
        dialog.show();
        if (ConstantsUtils.ISEXPORT && !CommonUtils.isUpdaterMainActivity(context)) {
            final WindowManager windowManager = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
            onConfigurationChanged(dialog, true, windowManager);
            final BroadcastReceiver br = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if ("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction())) {
                        PopDialogUtils.onConfigurationChanged(dialog, false, windowManager);
                    }
                }
            };
            dialog.getContext().registerReceiver(br, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
            // This dismiss listener replaces the one set on the builder, so besides removing the
            // receiver it posts DIALOG_ON_DIMISS itself.
            dialog.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    dialog.getContext().unregisterReceiver(br);
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_DIMISS, dialogType, finalVersion));
                }
            });
        }
        UiUtils.setDialogActionMaterialYouMode(context, dialog);
        return dialog;
    }

    /**
     * Runs a one-second CountDownTimer that rewrites the countdown text on each tick. At the end
     * it posts DIALOG_CLICK_COUNT_OVER and dismisses the dialog. An incoming or answered call
     * stops the timer and dismisses with DIALOG_ON_DIMISS_BY_CALL. If the dialog is already gone
     * at a tick, the timer cancels itself.
     */
    private static void countdown(final Context context, final AlertDialog dialog, final NormalContentViewRom13 contentViewRom13, final String version, final DialogType dialogType, long countDownTimeSeconds, final String versionSplice) {
        // The extra 1000 ms makes up for the truncation in millisUntilFinished / 1000. For 10
        // seconds the timer spans 11000 ms, so the first tick, arriving just under 11000, shows
        // 10.
        new CountDownTimer(1000 + (1000 * countDownTimeSeconds), 1000) {
            private PhoneCallWatch phoneCallWatch;

            public void onTick(long millisUntilFinished) {
                LogUtils.i(PopDialogUtils.TAG, "onTick");
                // The call watcher is created on the first tick, so it starts together with the
                // timer.
                if (this.phoneCallWatch == null) {
                    this.phoneCallWatch = new PhoneCallWatch(context);
                    this.phoneCallWatch.addListener(new PhoneCallWatch.Listener() {
                        public void onPhoneIdle() {
                        }

                        // A ringing or answered call stops the timer first, so no count-over
                        // follows, then closes the dialog if it is still visible.
                        public void onCallRing() {
                            cancel();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_DIMISS_BY_CALL, dialogType, version));
                            }
                        }

                        public void onAnswerCall() {
                            cancel();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_DIMISS_BY_CALL, dialogType, version));
                            }
                        }
                    });
                    this.phoneCallWatch.startWatch();
                }
                if (dialog.isShowing()) {
                    String leftCountDownInfo = "";
                    switch (dialogType) {
                        case COUNTDOWN_INSTALL_DEMO_PRODUCT:
                        case COUNTDOWN_INSTALL_MANUAL_DOWNLOAD:
                            leftCountDownInfo = versionSplice + " " + String.format(context.getString(R.string.updater_install_now_count_down), new Object[]{CommonUtils.getStringOfNumber(Long.valueOf(millisUntilFinished / 1000))});
                            break;
                        // The local FBE tick text uses a different string resource from its
                        // initial title.
                        case COUNTDOWN_INSTALL_LOCAL_FBE:
                            leftCountDownInfo = StringUtils.getResFormatString(context, R.string.local_upgrade_fbe_count_down_message, versionSplice, CommonUtils.getStringOfNumber(millisUntilFinished / 1000));
                            break;
                    }
                    if (contentViewRom13 != null) {
                        contentViewRom13.setMessage(leftCountDownInfo);
                    } else {
                        dialog.setMessage(leftCountDownInfo);
                    }
                    return;
                }
                // Reached once the dialog is no longer showing, for example after a button press,
                // so the timer stops instead of running on to onFinish.
                cancel();
            }

            // Count-over is posted only while the dialog is still visible, and before dismiss, so
            // it comes ahead of the dismiss event.
            public void onFinish() {
                LogUtils.i(PopDialogUtils.TAG, "onFinish");
                if (dialog.isShowing()) {
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_COUNT_OVER, dialogType, version));
                    dialog.dismiss();
                    if (this.phoneCallWatch != null) {
                        this.phoneCallWatch.stopWatch();
                    }
                }
            }
        }.start();
    }

    /**
     * showCountDownloadDialog calls this only when the stored value reads as -1.
     */
    public static void recordFirstPopDialogTime(Context context) {
        PrefsUtils.putLong(context, "timestamp_of_first_need_pop_dialog", System.currentTimeMillis());
    }

    /**
     * Shorthand for a download induce through the tips service; isfromonline is passed as
     * hideAbTips.
     */
    public static void popDownloadInduceDialog(Context context, boolean forceUpdate, int dialogShowType, String needShowVersion, String crossVersion, boolean isPaused, long downloadedSize, long totalSize, String tips, boolean isfromonline, String addr) {
        popInduceDialogByRemote(context, forceUpdate, dialogShowType, InduceType.DIALOG_DOWNLAOD, needShowVersion, crossVersion, isPaused, downloadedSize, totalSize, tips, isfromonline, addr);
    }

    /**
     * Closes any current dialog and starts UpdateTipsService inside this app, with task 1001 and
     * extras describing the induce dialog. Parameters map to extras as follows: downloadedSize to
     * remainSize, tips to message, addr to recommend and forceUpdate to enhance. Night-install
     * extras are added only for an install induce when no secure-boot checkbox would show and
     * smart install is off.
     */
    private static void popInduceDialogByRemote(Context context, boolean forceUpdate, int dialogShowType, InduceType induceType, String needShowVersion, String latestCrossVersion, boolean isPaused, long downloadedSize, long totalSize, String tips, boolean hideAbTips, String addr) {
        CommonUtils.cancelAnyDialog(context);
        Intent intent = new Intent("new.com.vivo.daemonService.UpdateTipsService");
        intent.putExtra("task", DIALOG_TASK_INDUCE);
        intent.putExtra("dialog_type", dialogShowType);
        intent.putExtra("tips_type", induceType.toString());
        intent.putExtra("version", needShowVersion);
        intent.putExtra("cross_version", latestCrossVersion);
        intent.putExtra("downloadPaused", isPaused);
        intent.putExtra("remainSize", downloadedSize);
        intent.putExtra("totalSize", totalSize);
        intent.putExtra("enhance", forceUpdate);
        intent.putExtra("message", tips);
        intent.putExtra("recommend", addr);
        if (VgcCustomManager.getInstance().isPrecautionsCustomType()) {
            intent.putExtra("vgc_custom", 1);
        }
        // The non-AB tips flag is true only on virtual A/B devices when hideAbTips is false.
        intent.putExtra("show_nonab_tips", InstallUtils.isVirtualAbEnabled() ? !hideAbTips : false);
        String enhancedAutoDownloadVersion = PrefsUtils.getString(context, "auto_download_version_enhanced_download", "");
        // The auto-download checkbox is hidden when the switch is on, or when this version was
        // already auto-downloaded as an enhanced download.
        intent.putExtra("show_auto_download_checkbox", !(CommonUtils.isAutoDownloadSwitchOn(context) || enhancedAutoDownloadVersion.equals(needShowVersion)));
        boolean isSecureBootCheckBoxShow;
        // The secure-boot checkbox shows when tips are not hidden and secure boot or a SIM PIN is
        // set; showing it rules out the night-install offer.
        if (!hideAbTips && (CommonUtils.isSecureBootOpen(context) || CommonUtils.hasSIMPinSet(context))) {
            isSecureBootCheckBoxShow = true;
        } else {
            isSecureBootCheckBoxShow = false;
        }
        if (InduceType.DIALOG_INSTALL == induceType && !isSecureBootCheckBoxShow && !SmartInstallUtils.isSmartInstallEnabled(context)) {
            IdleTime installPeriod = Configs.SmartInstallConfig.getNightInstallPeriod();
            LogUtils.d(TAG, "idleTimeString:" + installPeriod.describeHourMinute());
            LogUtils.d(TAG, "toDateString:" + installPeriod.describeDates());
            // Minutes are zero-padded and hours are not: 2:0 becomes "2:00", while 23:30 stays
            // "23:30".
            DecimalFormat formatter = new DecimalFormat("00");
            String installBeginTime = installPeriod.getBeginHour() + ":" + formatter.format(installPeriod.getBeginMinute());
            String installEndTime = installPeriod.getEndHour() + ":" + formatter.format(installPeriod.getEndMinute());
            intent.putExtra("show_at_night_install", true);
            intent.putExtra("install_begin_time", installBeginTime);
            intent.putExtra("install_end_time", installEndTime);
            // is_manual_select is true only for enhanced prompts while a manual install-plan pop
            // is pending.
            intent.putExtra("is_manual_select", forceUpdate && PrefsUtils.getBoolean(context, "install_plan_manual_need_pop", false));
        } else {
            intent.putExtra("show_at_night_install", false);
        }
        intent.setPackage(context.getApplicationContext().getPackageName());
        // Setting the package keeps the intent inside this app.
        context.getApplicationContext().startService(intent);
    }

    /**
     * Enhanced install induce: addr is sent as the message extra and, on tier builds, the update
     * log summary as recommend.
     */
    public static void popEnhanceInstallInduceDialog(Context context, boolean isEnhanced, int dialogType, String needShowVersion, String latestCrossVersion, String addr, boolean hideAbTips) {
        String recommendJson = "";
        if (APIVersionUtils.isTier()) {
            recommendJson = getRecommend(needShowVersion, context);
        }
        popInduceDialogByRemote(context, isEnhanced, dialogType, InduceType.DIALOG_INSTALL, needShowVersion, latestCrossVersion, false, 0, 0, addr, hideAbTips, recommendJson);
    }

    /**
     * Plain install induce: the update log summary (Ocean with a cross version, or tier) is sent
     * as message, and tips as recommend.
     */
    public static void popInstallInduceDialog(Context context, boolean isEnhanced, int dialogType, String needShowVersion, String latestCrossVersion, boolean hideAbTips, String tips) {
        String recommend = "";
        if ((APIVersionUtils.isOcean() && !TextUtils.isEmpty(latestCrossVersion)) || APIVersionUtils.isTier()) {
            recommend = getRecommend(needShowVersion, context);
        }
        popInduceDialogByRemote(context, isEnhanced, dialogType, InduceType.DIALOG_INSTALL, needShowVersion, latestCrossVersion, false, 0, 0, recommend, hideAbTips, tips);
    }

    /**
     * Shows the auto-download induce (104) when the switch is off and more than 60 days
     * (5184000000 ms) have passed since the last one; a time never recorded (0) passes. The time
     * is recorded even when showOneDialog skipped because one was already showing.
     */
    public static void checkIfNeedPopAutoDownloadSwitchInduce(Context context) {
        if (!CommonUtils.isAutoDownloadSwitchOn(context) && Math.abs(System.currentTimeMillis() - getLastPopAutoDownloadInduceDialogTime(context)) > 5184000000L) {
            showOneDialog(context, 104, false);
            recordLastPopAutoDownloadInduceDialogTime(context);
        }
    }

    public static long getLastPopAutoDownloadInduceDialogTime(Context context) {
        return PrefsUtils.getLong(context, "timestamp_of_last_pop_autodl_induce", 0);
    }

    /**
     * Written with the apply variant of the prefs helper.
     */
    private static void recordLastPopAutoDownloadInduceDialogTime(Context context) {
        PrefsUtils.putLongApply(context, "timestamp_of_last_pop_autodl_induce", System.currentTimeMillis());
    }

    public static void setLocalUpgradeInstallDownTime(Context context) {
        PrefsUtils.putLongApply(context, "key_local_installed_time", System.currentTimeMillis());
    }

    public static long getLocalUpgradeInstallDownTime(Context context) {
        return PrefsUtils.getLong(context, "key_local_installed_time", 0);
    }

    public static void clearLocalUpgradeInstallDownTime(Context context) {
        PrefsUtils.removePrefs(context, "key_local_installed_time");
    }

    /**
     * Shows the not-enough-space install dialog (type 109) directly, outside showDialog's switch.
     * Ocean builds get a standard two-button dialog; other builds get a NormalContentView with
     * clean, delete-package and later buttons. Each button posts its event and dismisses through
     * dismissDialogSafety(109), and cancelling posts DIALOG_ON_DIMISS. The dialog is stored under
     * 109 right after show, before any button can be pressed.
     */
    public static void showInstallSpaceVerifyFailedDialog(final Context context, final String finalVersion, long packageSize) {
        LogUtils.d(TAG, "showInstallSpaceVerifyFailedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, CommonUtils.getDialogThemeId());
        if (Build.VERSION.SDK_INT >= 31 && APIVersionUtils.isTier()) {
            UiUtils.setMaterialYou(builder.getContext());
        }
        final boolean isOcean = APIVersionUtils.isOcean();
        if (isOcean) {
            builder.setTitle(context.getResources().getString(R.string.space_not_enough_tips));
            builder.setMessage(StringUtils.getResFormatString(context, R.string.ab_install_space_not_enough_content3, CommonUtils.getPackageSize(packageSize)));
            builder.setPositiveButton(context.getString(R.string.btn_clean_now), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_AB_SPACE_NOT_ENOUGH_CLEAN_NOW, DialogType.AB_INSTALL_SPACE_NOT_ENOUGH, finalVersion));
                    JumpUtils.jumpToSpaceClean(context);
                    PopDialogUtils.dismissDialogSafety(109);
                }
            });
            builder.setNegativeButton(context.getString(R.string.updater_later), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_CANCEL, DialogType.AB_INSTALL_SPACE_NOT_ENOUGH, finalVersion));
                    PopDialogUtils.dismissDialogSafety(109);
                }
            });
        } else {
            NormalContentView normalContentView = new NormalContentView(context);
            normalContentView.setTitle(context.getString(R.string.space_not_enough_tips));
            normalContentView.setMessage(StringUtils.getResFormatString(context, R.string.ab_install_space_not_enough_content3, CommonUtils.getPackageSize(packageSize)));
            normalContentView.setPositiveButton(context.getString(R.string.btn_clean_now), new ButtonClickInterface() {
                public void onButtonClick(int which) {
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_AB_SPACE_NOT_ENOUGH_CLEAN_NOW, DialogType.AB_INSTALL_SPACE_NOT_ENOUGH, finalVersion));
                    JumpUtils.jumpToSpaceClean(context);
                    PopDialogUtils.dismissDialogSafety(109);
                }
            });
            normalContentView.setNegativeButton(context.getString(R.string.btn_delete_package), new ButtonClickInterface() {
                public void onButtonClick(int which) {
                    // Delete-package reports an empty version, unlike the other buttons.
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_AB_SPACE_NOT_ENOUGH_DELETE_PACKAGE, DialogType.AB_INSTALL_SPACE_NOT_ENOUGH, ""));
                    PopDialogUtils.dismissDialogSafety(109);
                }
            });
            normalContentView.setNeutralButton(context.getString(R.string.updater_later), new ButtonClickInterface() {
                public void onButtonClick(int which) {
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_CANCEL, DialogType.AB_INSTALL_SPACE_NOT_ENOUGH, finalVersion));
                    PopDialogUtils.dismissDialogSafety(109);
                }
            });
            builder.setView(normalContentView);
        }
        builder.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_DIMISS, DialogType.AB_INSTALL_SPACE_NOT_ENOUGH, finalVersion));
            }
        });
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setTitle(context.getString(R.string.tb_dialog_on_show));
        }
        dialog.setCanceledOnTouchOutside(false);
        if (isOcean) {
            dialog.setOnShowListener(new DialogButtonStyleRom13(context));
        }
        dialog.show();
        if (ConstantsUtils.ISEXPORT && !CommonUtils.isUpdaterMainActivity(context)) {
            final WindowManager windowManager = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
            onConfigurationChanged(dialog, true, windowManager);
            final BroadcastReceiver br = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if ("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction())) {
                        PopDialogUtils.onConfigurationChanged(dialog, false, windowManager);
                    }
                }
            };
            dialog.getContext().registerReceiver(br, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
            dialog.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    dialog.getContext().unregisterReceiver(br);
                }
            });
        }
        UiUtils.setDialogActionMaterialYouMode(context, dialog);
        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW, DialogType.AB_INSTALL_SPACE_NOT_ENOUGH, finalVersion));
        if (sDialogs == null) {
            sDialogs = new ConcurrentHashMap();
        }
        sDialogs.remove(Integer.valueOf(109));
        sDialogs.put(Integer.valueOf(109), dialog);
    }

    /**
     * Dismisses the stored dialog of the type only if it is showing; the map entry stays, so later
     * lookups find a dismissed dialog.
     */
    public static void dismissDialogSafety(int type) {
        if (sDialogs != null && sDialogs.containsKey(Integer.valueOf(type))) {
            AlertDialog alertDialog = (AlertDialog) sDialogs.get(Integer.valueOf(type));
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    /**
     * Fills a dialog supplied by the caller with the incompatible-apps warning and shows it.
     * Continue is handled by the caller's buttonClickInterface, while No posts the cancel event
     * with threadName and dismisses. With useAppContext, the content and strings use the
     * application context, and the window becomes a system alert so it can show outside an
     * activity.
     */
    public static void showIncompatibleWarning(Context context, AlertDialog dialog, List<AppInfo> showApps, String nextVersion, String threadName, boolean useAppContext, ButtonClickInterface buttonClickInterface) {
        LogUtils.d(TAG, "showIncompatibleWarning");
        Context clickContext = context;
        if (useAppContext) {
            clickContext = context.getApplicationContext();
        }
        if (Build.VERSION.SDK_INT >= 31 && APIVersionUtils.isTier()) {
            UiUtils.setMaterialYou(dialog.getContext());
        }
        NormalContentView normalContentView = new NormalContentView(clickContext);
        normalContentView.setPositiveButton(clickContext.getString(R.string.continue_upgrade), buttonClickInterface);
        normalContentView.setNegativeButton(clickContext.getString(R.string.no), new ButtonClickInterface() {
            public void onButtonClick(int which) {
                RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_CANCEL_INCOMPATIBLE_WARNING, DialogType.ANDROID_UPGRADE_INCOMPATIBLE_APPS_WARNING, threadName));
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        normalContentView.setTitle(clickContext.getString(R.string.warning));
        // The message is formatted with the passed context and names the target as "Android " plus
        // nextVersion.
        normalContentView.setMessage(StringUtils.getResFormatString(context, R.string.tips_before_upgrading_ard_ver, new String[]{"Android " + nextVersion}));
        normalContentView.initListView(showApps);
        dialog.setView(normalContentView);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null && useAppContext) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setTitle(clickContext.getString(R.string.tb_dialog_on_show));
        }
        dialog.show();
        UiUtils.setDialogActionMaterialYouMode(clickContext, dialog);
        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW, DialogType.ANDROID_UPGRADE_INCOMPATIBLE_APPS_WARNING, threadName));
    }
}
