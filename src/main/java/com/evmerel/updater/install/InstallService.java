/*
 * Runs one firmware package install per service start. It checks battery, storage, the downloaded
 * main (fota) and vgc package records, temperature and file digests, then either starts an A/B
 * install through AbUpdateManager or hands a system-update intent to UpdateReceiver.
 * onStartCommand takes a wake lock and the install strategy and calls checkAndInstall, whose
 * RxJava chain runs the checks in order and reports each outcome by posting InstallEvent objects
 * to RxBus. The service receives those same events on the main thread: setUpdating keeps the
 * global updating and on-install flags, and handleInstallEvent shows toasts and progress dialogs
 * or, for the shutdown strategy, calls CommonUtils.shutdown. The chain and the handlers share
 * mIsABInstall, the digest types and the temperature limits, and both install paths end by
 * releasing the wake lock and calling stopSelf.
 */
package com.evmerel.updater.install;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.cota.CotaUtils;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.abinstall.ABInstallManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.receiver.UpdateReceiver;
import com.evmerel.updater.remote.AppFeature2;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.ui.UpdateStatusManager;
import com.evmerel.updater.ui.widget.VerticalProgressDialog;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CheckResultUtils;
import com.evmerel.updater.utils.CheckValueUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.MD5Utils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.Sha256Utils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterdsassistant.dispatch.ReportDispatcher;
import com.sp.sdk.SpProtectManager;
import com.sp.sdk.SuperSdk;
import com.sp.sdk.protect.SpProtectRecord;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * A started, not bound, service that is both the producer and a consumer of InstallEvent posts, so
 * its fields are written from background scheduler threads and read on the main thread.
 */
@SuppressWarnings("unchecked")
public class InstallService extends Service {
    /**
     * Dialog variants for showDialog; its switch sets a message only for CHECKING, so any other
     * value shows a dialog without a message.
     */
    private enum DialogType {
        CHECKING,
        CHECK_FAILED,
        CHECK_SUCCEED,
        BATTERY_NOT_ENOUGH,
        SDCARD_UNMOUNTED
    }

    private static final String TAG = "Updater/InstallService";

    /**
     * Click action given to the foreground notification built in adaptForForeGroundServiceStart.
     */
    private static final String INSTALL_FORE_NOTI_CLICK = "com.evmerel.updater.INSTALL_FORE_NOTI_CLICK";

    /**
     * Set in the filter that follows the check-values map and read again after the monkey check,
     * so both steps agree on whether the FBE preparation wait is needed; it is false for A/B
     * installs.
     */
    private boolean mIsNeedTpoxed = false;
    private Context mContext;
    /**
     * Digest type of the fota package, copied from its update info in the check-values map and
     * read by the digest filter; it stays 1 when no fota package is present.
     */
    private int mEncryptType = 1;
    /**
     * Digest type of the vgc package, filled in the same map step only when a vgc package is
     * ready.
     */
    private int mVgcEncryptType = 1;
    /**
     * Created on the first start and acquired with a 10-minute timeout, so it lapses on its own if
     * no path reaches releaseWakeLock.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * One dialog reference shared by showDialog, showInstallPrepareDialog and
     * dimissInstallCheckingDialog; showing a new dialog first dismisses any one still on screen.
     */
    private AlertDialog mInstallCheckingDialog;
    /**
     * Strategy name from the start intent's "method" extra. It stays null until the first start,
     * and onInstallEvent ignores every event while it is null.
     */
    private String mInstallMethod = null;
    /**
     * -1 means no install run has begun. onStartCommand accepts only the first start while it is
     * -1, and onDestroy resets it.
     */
    private int mStartId = -1;
    /**
     * Chosen by InstallUtils.isAbUpdate in the storage filter and again in the first map. It
     * selects the A/B branch in the chain, in setUpdating, in handleInstallEvent and in
     * onCompleted.
     */
    private boolean mIsABInstall = false;
    /**
     * Passed to startAbInstall. When both packages are ready, the value from the vgc package is
     * the one that remains.
     */
    private boolean mIsFullAbInstall = false;
    /**
     * Becomes true only after startAbInstall returns without an exception; onCompleted then waits
     * 30 seconds before releasing instead of releasing at once.
     */
    private boolean mIsNeedDelayRelease = false;
    /**
     * Started in the check-values map for A/B installs and stopped on every A/B failure and in
     * abInstallRelease; the two stop flags are forwarded unchanged.
     */
    private ABInstallManager mFakeInstallHelper;
    /**
     * Temperature limits passed to startAbInstall. The temperature filter replaces these defaults
     * only for A/B installs whose first ready package info has a known type.
     */
    private int mTemperatureLimit = 46;
    private int mAutoResumeTempLimit = 46;
    private int mManualResumeTempLimit = 51;
    /**
     * Bound to the main looper so the delayed A/B release runs on the main thread;
     * handleInstallEvent cancels it with removeCallbacksAndMessages(null) when an earlier release
     * is due.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SpProtectManager mSpProtectManager;
    /**
     * Protect records that accumulate on each protecting call of setProcessLevel and are cleared
     * only when protection is removed.
     */
    List<SpProtectRecord> mSpProtectRecords = new ArrayList<>();

    /**
     * Returns null, so binding is refused and the service runs only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.i(TAG, "InstallService onCreate!");
        mContext = getApplicationContext();
        // Shared ABInstallManager instance kept in mFakeInstallHelper for starting and stopping
        // the A/B helper.
        mFakeInstallHelper = ABInstallManager.getInstance(mContext);
        mSpProtectManager = SuperSdk.getInstance().getProtectManager();
        // Protects the process for the whole life of the service; onDestroy undoes it with
        // setProcessLevel(false).
        setProcessLevel(mContext, true);
        // Registration lets the @RxBus.Subscribe method onInstallEvent receive posts. It must
        // happen before checkAndInstall posts its first event, and onDestroy unregisters.
        RxBus.getInstance().register(this);
    }

    /**
     * Builds the notification with id 1005 and calls startForeground only when the builder returns
     * one; a null notification is logged and the service stays in the background.
     */
    private void adaptForForeGroundServiceStart() {
        Notification notification = NotificationUtils.buildBroadcastNotification(this,
                1005, INSTALL_FORE_NOTI_CLICK, getString(R.string.on_install), "", false, false);
        if(notification != null) {
            startForeground(1005, notification);
        } else {
            LogUtils.i(TAG, "startForeground null error.");
        }
    }

    /**
     * Removes the foreground notification only when APIVersionUtils.isOverAndroidP is true.
     */
    private void adaptForForeGroundServiceDestroy() {
        if (APIVersionUtils.isOverAndroidP()) {
            stopForeground(true);
        }
    }

    /**
     * Stops the service when a client unbinds; since onBind returns null, no binding is made
     * through onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.i(TAG, "InstallService onUnbind!");
        stopSelf();
        return super.onUnbind(intent);
    }

    /**
     * Begins one install run per service instance; starts that arrive while a run is active are
     * ignored until onDestroy resets mStartId.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.i(TAG, "InstallService onStartCommand!");
        // Applies the Material You theme only on API 33 or newer when isTier is true, before any
        // dialog is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && APIVersionUtils.isTier()) {
            UiUtils.setMaterialYou(this);
        }
        // A null intent, which a restarted sticky service can receive, never starts an install,
        // because the strategy is read from it.
        if (intent != null && mStartId == -1) {
            mStartId = startId;
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    InstallService.class.getName());
            // The 10-minute timeout caps how long the CPU is kept awake if the run never releases
            // the lock.
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            mInstallMethod = intent.getStringExtra("method");
            LogUtils.i(TAG, "installMethod: " + mInstallMethod);
            setUpdating(new InstallEvent(InstallEvent.TRY_TO_INSTALL));
            // Cleared before the chain runs so that onCompleted releases at once unless
            // startAbInstall succeeds in this run.
            mIsNeedDelayRelease = false;
            checkAndInstall(mInstallMethod);
        }
        // Returns the superclass value, so the restart behaviour is the Service default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Unregisters from RxBus first so that no event handler runs against a service that is
        // being torn down.
        super.onDestroy();
        RxBus.getInstance().unregister(this);
        mStartId = -1;
        setProcessLevel(mContext, false);
        // Dismisses any progress dialog still on screen, since it is a system alert window that
        // would outlive the service.
        dimissInstallCheckingDialog();
        LogUtils.i(TAG, "InstallService onDestroy!");
    }

    /**
     * Runs on the main thread whatever thread posted the event, so UI work in handleInstallEvent
     * is done on the main thread.
     */
    @RxBus.Subscribe(
            threadType = RxBus.RunningThreadType.mainThread
    )
    private void onInstallEvent(InstallEvent event) {
        // Events that arrive before onStartCommand has read the strategy are dropped.
        if (mInstallMethod != null && event != null) {
            LogUtils.i(TAG, "Get install event : " + event.getEventId() + " installProgress = " + event.getInstallProgress());
            setUpdating(event);
            handleInstallEvent(mInstallMethod, event);
        }
    }

    /**
     * Keeps two flags in line with the event: CommonUtils.setUpdating for the global updating
     * state and UpdateStatusManager's on-install state, which only A/B runs change.
     */
    private void setUpdating(InstallEvent event) {
        LogUtils.i(TAG, "setUpdater:" + event.getEventId());
        switch (event.getEventId()) {
            // Every check failure clears the updating flag; the on-install flag is also cleared,
            // but only for A/B runs, because only they set it.
            case InstallEvent.AB_SPACE_VERIFY_FAILED:
            case InstallEvent.BATTERY_NOT_ENOUGH:
            case InstallEvent.SDCARD_NOT_MOUNTED:
            case InstallEvent.CHECK_FAILED:
            case InstallEvent.CHECK_UPDATE_INFO_NOT_EXIST:
            case InstallEvent.CHECK_INTEGRITY_FAILED:
            case InstallEvent.CHECK_FILE_NOT_EXIST:
            case InstallEvent.CHECK_IS_MONKEY_NOW:
            case InstallEvent.TEMPETATURE_NOT_SATISFY:
            case InstallEvent.RECOVERY_INSTALL_STORAGE_NOT_SATISFY:
                CommonUtils.setUpdating(false);
                // For A/B runs the on-install flag must be cleared as well, since
                // AB_INTALL_PROGRESS with status 2 set it when the install started.
                if (mIsABInstall) {
                    UpdateStatusManager.getInstance(mContext).setOnInstallorPreInstall(false);
                }
                break;
            case InstallEvent.AB_INTALL_PROGRESS:
                // Status 2 is the value posted by the check-values map when an A/B install starts;
                // status 0, or status 1 from the startAbInstall failure path, sets on-install to
                // false.
                if (event.getInstallStatus() == 2) {
                    UpdateStatusManager.getInstance(mContext).setOnInstallorPreInstall(true);
                } else {
                    UpdateStatusManager.getInstance(mContext).setOnInstallorPreInstall(false);
                }
                // falls through
            case InstallEvent.CHECK_SUCCEED:
                // Only non-A/B runs set the global updating flag here, whether on CHECK_SUCCEED or
                // on the A/B progress case that falls through.
                if (!mIsABInstall) {
                    CommonUtils.setUpdating(true);
                }
                break;
        }
    }

    /**
     * Turns events into user feedback. For the shutdown strategy, the battery, storage card,
     * temperature and check failures each end with CommonUtils.shutdown, so the device still goes
     * down after a failed check.
     */
    private void handleInstallEvent(String installMethod, InstallEvent event) {
        // Compares against the strategy's toString, which for an enum constant is its name, the
        // same form the caller passes in.
        boolean isShutDown = BaseFrameUtils.InstallStrategy.INSTALL_SHUTDOWN.toString().equals(installMethod);
        switch (event.getEventId()) {
            case InstallEvent.BATTERY_NOT_ENOUGH:
                // The second argument of getLowBatteryToastStr selects the message variant for the
                // direct and intelligent strategies.
                Toast.makeText(mContext,
                        CommonUtils.getLowBatteryToastStr(mContext,
                                BaseFrameUtils.InstallStrategy.INSTALL_DIRECT.toString().endsWith(mInstallMethod)
                                || BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString().equals(mInstallMethod)),
                        Toast.LENGTH_SHORT).show();
                if (isShutDown) {
                    CommonUtils.shutdown(mContext);
                }
                break;
            case InstallEvent.SDCARD_NOT_MOUNTED:
                Toast.makeText(mContext,
                        R.string.error_sdcard_mounted,
                        Toast.LENGTH_SHORT).show();
                if (isShutDown) {
                    CommonUtils.shutdown(mContext);
                }
                break;
            // The checking dialog is shown only for non-A/B runs; A/B runs report progress through
            // AB_INTALL_PROGRESS instead.
            case InstallEvent.CHECKING:
                if (!mIsABInstall) {
                    showDialog(DialogType.CHECKING);
                }
                break;
            case InstallEvent.TEMPETATURE_NOT_SATISFY:
                Toast.makeText(mContext,
                        R.string.tempetature_high_cannot_install_tips_new,
                        Toast.LENGTH_SHORT).show();
                if (isShutDown) {
                    CommonUtils.shutdown(mContext);
                }
                break;
            case InstallEvent.INSTALL_PREPARING:
                if (!mIsABInstall) {
                    showInstallPrepareDialog();
                }
                break;
            // Except for the intelligent strategy, storage is checked again with the fota reserve
            // and both flags set to true; the storage filter made the same call with false first.
            // Any exception is only logged.
            case InstallEvent.RECOVERY_INSTALL_STORAGE_NOT_SATISFY:
                if (!TextUtils.equals(installMethod,
                        BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString())) {
                    try {
                        UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(mContext).getAvailableUpdate();
                        // A missing fota update info counts as a reserve of 0 bytes.
                        long fotaReserve = fotaUpdateInfo == null ? 0 : fotaUpdateInfo.getReservedStorage();
                        CommonUtils.checkEnoughStorage(mContext, fotaReserve, true, true);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "showSpaceManagerDialog: Exception e = " + e.getMessage());
                    }
                }
                break;
            case InstallEvent.CHECK_FAILED:
                Toast.makeText(mContext,
                        R.string.verify_error,
                        Toast.LENGTH_SHORT).show();
                if (isShutDown) {
                    CommonUtils.shutdown(mContext);
                }
                break;
            case InstallEvent.CHECK_SUCCEED:
                // The checking or preparing dialog is closed once the checks pass.
                dimissInstallCheckingDialog();
                if (isShutDown) {
                    // For the shutdown strategy, a global setting is written before the install
                    // continues.
                    Settings.Global.putInt(getContentResolver(), "shutdown_after_optimization", 1);
                }
                break;
            case InstallEvent.AB_INSTALL_DELETED_ZIP:
                // Cancels the delayed release posted by onCompleted so that it cannot run a second
                // time after this release.
                mMainHandler.removeCallbacksAndMessages(null);
                abInstallRelease(true, true);
                break;
            case InstallEvent.AB_INTALL_PROGRESS:
                // The first A/B progress value above 0 cancels the pending 30-second release and
                // releases at once with both stop flags false; the case then reaches default and
                // does nothing else.
                if (event.getInstallProgress() > 0) {
                    mMainHandler.removeCallbacksAndMessages(null);
                    abInstallRelease(false, false);
                }
            default:
                break;
        }
    }

    /**
     * Synchronized because it is called from the main-thread handler and from chain callbacks on
     * scheduler threads. The isHeld check turns repeated calls, or calls after the timed lock has
     * lapsed, into no-ops.
     */
    private synchronized void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Builds a new non-cancelable progress dialog of the given type, replacing any dialog already
     * shown.
     */
    private void showDialog(DialogType type) {
        LogUtils.i(TAG, "Dialog type : " + type);
        if (mInstallCheckingDialog != null && mInstallCheckingDialog.isShowing()) {
            mInstallCheckingDialog.dismiss();
        }
        // VerticalProgressDialog is used when isTier is true, and the platform ProgressDialog
        // otherwise.
        if (APIVersionUtils.isTier()) {
            mInstallCheckingDialog = new VerticalProgressDialog(this, CommonUtils.getProgressDialogThemeId());
        } else {
            mInstallCheckingDialog = new ProgressDialog(this, CommonUtils.getProgressDialogThemeId());
        }
        switch (type) {
            case CHECKING: {
                mInstallCheckingDialog.setMessage(StringUtils.getProgressString(getResources()
                        .getString(R.string.install_on_checking)));
                break;
            }
        }
        mInstallCheckingDialog.setCancelable(false);
        // A Service has no activity window, so the dialog needs a system alert window type to be
        // shown at all.
        mInstallCheckingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mInstallCheckingDialog.getWindow().setTitle(mContext.getString(R.string.tb_dialog_on_show));
        mInstallCheckingDialog.show();
        // On phones the width is set to two thirds of the display after show(): for example, a
        // 1080 px wide display gives 1080 * 2 / 3 = 720 px.
        if (!APIVersionUtils.isPad() && !APIVersionUtils.isOcean()) {
            WindowManager.LayoutParams params = mInstallCheckingDialog.getWindow().getAttributes();
            params.width = UiUtils.getDisplayWidth(mContext) * 2 / 3;
            mInstallCheckingDialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Switches the visible dialog to the preparing message, or builds a fresh one when none is
     * shown; the fresh one is always a ProgressDialog, even when isTier is true.
     */
    private void showInstallPrepareDialog() {
        if (mInstallCheckingDialog != null && mInstallCheckingDialog.isShowing()) {
            mInstallCheckingDialog.setMessage(StringUtils.getProgressString(getResources()
                    .getString(R.string.install_on_prepareing)));
        } else {
            mInstallCheckingDialog = new ProgressDialog(this, CommonUtils.getProgressDialogThemeId());
            mInstallCheckingDialog.setCancelable(false);
            mInstallCheckingDialog.setMessage(StringUtils.getProgressString(getResources()
                    .getString(R.string.install_on_prepareing)));
            mInstallCheckingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // The window title is the checking string while the updater's main activity is in
            // front, and the generic dialog title otherwise.
            mInstallCheckingDialog.getWindow().setTitle((CommonUtils.isUpdaterMainActivity(mContext) ?
                    mContext.getString(R.string.install_on_checking) : mContext.getString(R.string.tb_dialog_on_show)));
            mInstallCheckingDialog.show();
            if (!APIVersionUtils.isPad() && !APIVersionUtils.isOcean()) {
                WindowManager.LayoutParams params = mInstallCheckingDialog.getWindow().getAttributes();
                params.width = UiUtils.getDisplayWidth(mContext) * 2 / 3;
                mInstallCheckingDialog.getWindow().setAttributes(params);
            }
        }
    }

    /**
     * Runs the pre-install checks as one RxJava chain carrying a single item. Each filter that
     * fails posts its own InstallEvent and returns false, which drops the item, so the stream then
     * completes without onNext and onCompleted runs on failure as well as on success. The stages
     * from the first map onward pass a fota/vgc pair and then a String array of check values.
     */
    public void checkAndInstall(final String strategy) {
        // The item is emitted on the computation scheduler and handed to the io scheduler, so the
        // checks run off the main thread.
        Observable.just(0).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .filter(new Func1() {
                    @Override
                    public Boolean call(Object o) {
                        LogUtils.i(TAG, "Checking if battery was enough...  ");
                        // The current battery level is compared with a limit that is chosen
                        // differently for the direct and intelligent strategies.
                        int elec = CommonUtils.getElectricQuantity(mContext);
                        boolean enough = elec >= CommonUtils.getUpdateBatteryLimit(mContext,
                                BaseFrameUtils.InstallStrategy.INSTALL_DIRECT.toString().equals(mInstallMethod)
                                        || BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString().equals(mInstallMethod));
                        if (!enough) {
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.BATTERY_NOT_ENOUGH));
                        }
                        LogUtils.i(TAG, "Is battery enough? " + enough);
                        return enough;
                    }
                })
                .filter(new Func1() {
                    @Override
                    public Boolean call(Object o) {
                        // A storage card that is not mounted stops the chain with
                        // SDCARD_NOT_MOUNTED.
                        LogUtils.i(TAG, "Checking if sdcard was mounted...");
                        boolean sdCardMounted = CommonUtils.isSdcardMounted(mContext);
                        if (!sdCardMounted) {
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.SDCARD_NOT_MOUNTED));
                        }
                        return sdCardMounted;
                    }
                })
                .filter(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object o) {
                        UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(mContext).getAvailableUpdate();
                        VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(mContext).getAvailableVgcUpdate();
                        // A/B installs skip the storage check here; their space is checked later
                        // by getFreeSpaceNeeded.
                        mIsABInstall = InstallUtils.isAbUpdate(fotaUpdateInfo, vgcUpdateInfo);
                        if (mIsABInstall) {
                            return true;
                        }
                        // The fota package's reserved storage is used, or 0 when no fota update
                        // info is available; the vgc package adds no reserve.
                        long fotaReserve = fotaUpdateInfo == null ? 0 : fotaUpdateInfo.getReservedStorage();
                        boolean enough = CommonUtils.checkEnoughStorage(mContext, fotaReserve, false, true);
                        if (!enough) {
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.RECOVERY_INSTALL_STORAGE_NOT_SATISFY));
                        }
                        return enough;
                    }
                })
                .map(new Func1() {
                    @Override
                    public UpdateInfo2[] call(Object o) {
                        // Reads the update infos again and keeps each one only if its download is
                        // complete, so the next filter can tell whether anything is installable.
                        LogUtils.i(TAG, "Mapping update info...");
                        UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(mContext).getAvailableUpdate();
                        VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(mContext).getAvailableVgcUpdate();
                        mIsABInstall = InstallUtils.isAbUpdate(fotaUpdateInfo, vgcUpdateInfo);
                        LogUtils.i(TAG, "fotaUpdateInof: " + fotaUpdateInfo + ", vgcinfo: " + vgcUpdateInfo);

                        // Index 0 holds the fota info and index 1 the vgc info; either one may
                        // stay null.
                        UpdateInfo2 baseUpdateInfos[] = new UpdateInfo2[2];
                        // The fota info is used only when isFotaFinished is true, even if
                        // getAvailableUpdate returned one.
                        if (DownloadInfoManager.getInstance(mContext).isFotaFinished()) {
                            baseUpdateInfos[0] = fotaUpdateInfo;
                        }
                        if (DownloadInfoManager.getInstance(mContext).isDownloadSuccessful("vgc_package")) {
                            baseUpdateInfos[1] = vgcUpdateInfo;
                        }
                        return baseUpdateInfos;
                    }
                })
                .filter(new Func1<UpdateInfo2[], Boolean>() {
                    @Override
                    public Boolean call(UpdateInfo2[] updateInfos) {
                        LogUtils.i(TAG, "Checking if update info was not null...");
                        LogUtils.i(TAG, "baseUpdateInfos: " + updateInfos[0] + ",, :" + updateInfos[1]);
                        boolean bothNull;
                        // The chain stops with CHECK_UPDATE_INFO_NOT_EXIST only when neither
                        // package is ready; one ready package is enough to go on.
                        if (updateInfos[0] == null && updateInfos[1] == null) {
                            bothNull = true;
                        } else {
                            bothNull = false;
                        }
                        if (bothNull) {
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_UPDATE_INFO_NOT_EXIST));
                        }
                        LogUtils.i(TAG, "Is update info not null? " + !bothNull);
                        return !bothNull;
                    }
                })
                .filter(new Func1<UpdateInfo2[], Boolean>() {
                    @Override
                    public Boolean call(UpdateInfo2[] updateInfos) {
                        LogUtils.i(TAG, "Checking temp");
                        // The temperature limits apply only to A/B installs; recovery installs
                        // always pass this filter.
                        if (mIsABInstall && updateInfos != null) {
                            int cur = InstallUtils.getCurrentTemperature();
                            // The fota info takes priority; the vgc info is used only when no fota
                            // package is ready.
                            if (updateInfos[0] instanceof UpdateInfo) {
                                UpdateInfo updateInfo = (UpdateInfo) updateInfos[0];
                                // If the current temperature is 40 and getAuotInstallTemp returns
                                // 42, autoInstallLimit is true, so mTemperatureLimit takes the
                                // value for true and the satisfied check receives false.
                                boolean autoInstallLimit = cur < updateInfo.getAuotInstallTemp();
                                mTemperatureLimit = updateInfo.getInstallTempetatureNeed(1, autoInstallLimit);
                                mAutoResumeTempLimit = updateInfo.getInstallTempetatureNeed(1, true);
                                mManualResumeTempLimit = updateInfo.getInstallTempetatureNeed(1, false);
                                // On failure the event carries the needed temperature, the
                                // strategy, the package version and status 0, and the chain stops.
                                if (!InstallUtils.isAutoInstallTempSatisfied(updateInfo, null, !autoInstallLimit)) {
                                    InstallEvent event = new InstallEvent(InstallEvent.TEMPETATURE_NOT_SATISFY);
                                    event.setTempetatureNeeded(mTemperatureLimit);
                                    event.setInstallStrategy(strategy);
                                    event.setFotaVersion(updateInfo.getVersion());
                                    event.setInstallStatus(0);
                                    RxBus.getInstance().post(event);
                                    return false;
                                }
                            } else if (updateInfos[0] == null && updateInfos[1] instanceof VgcUpdateInfo) {
                                VgcUpdateInfo updateInfo = (VgcUpdateInfo) updateInfos[1];
                                boolean autoInstallLimit = cur < updateInfo.getAuotInstallTemp();
                                mTemperatureLimit = updateInfo.getInstallTempetatureNeed(1, autoInstallLimit);
                                mAutoResumeTempLimit = updateInfo.getInstallTempetatureNeed(1, true);
                                mManualResumeTempLimit = updateInfo.getInstallTempetatureNeed(1, false);
                                if (!InstallUtils.isAutoInstallTempSatisfied(null, updateInfo, !autoInstallLimit)) {
                                    InstallEvent event = new InstallEvent(InstallEvent.TEMPETATURE_NOT_SATISFY);
                                    event.setTempetatureNeeded(mTemperatureLimit);
                                    event.setInstallStrategy(strategy);
                                    event.setFotaVersion(updateInfo.getVersion());
                                    event.setInstallStatus(0);
                                    RxBus.getInstance().post(event);
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                })
                .map(new Func1<UpdateInfo2[], String[]>() {
                    @Override
                    public String[] call(UpdateInfo2[] updateInfos) {
                        LogUtils.i(TAG, "Mapping encrypt,file name and file path...");
                        // Non-A/B runs get the checking dialog; A/B runs instead start the helper,
                        // report install status 2 and call undoUpdate(0, "") before the package is
                        // checked.
                        if (!mIsABInstall) {
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECKING));
                        } else {
                            mFakeInstallHelper.start(strategy);
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.AB_INTALL_PROGRESS, 0,
                                    2, BaseFrameUtils.PackageType.OTA_FOTA.toString()));
                            AbUpdateManager.getInstance(mContext).undoUpdate(0, "");
                        }

                        // The shutdown log is unpacked for direct and direct-activity strategies
                        // only on recovery installs, and for the now-activity strategy in every
                        // case.
                        if ((!mIsABInstall && (BaseFrameUtils.InstallStrategy.INSTALL_DIRECT.toString().equals(strategy)
                                || BaseFrameUtils.InstallStrategy.INSTALL_DIRECT_ACTIVITY.toString().equals(strategy)))
                                || BaseFrameUtils.InstallStrategy.INSTALL_NOW_ACTIVITY.toString().equals(strategy)) {
                            CommonUtils.unZipShutdownLog(mContext);
                        }

                        DownloadInfo fotaDownloadInfo = DownloadInfoManager.getInstance(mContext).getOtaDownloadInfo();
                        DownloadInfo vgcDownloadInfo = DownloadInfoManager.getInstance(mContext).getDownloadInfo("vgc_package");

                        // Slots 0 to 3 hold the fota digest, file name, full path and version;
                        // slots 4 to 7 hold the same for the vgc package; slot 8 holds the vgc
                        // display version. Unfilled slots stay null, and later stages test them
                        // with TextUtils.isEmpty.
                        String checkValues[] = new String[10];

                        if (fotaDownloadInfo != null && updateInfos[0] != null) {
                            String fotaFileFullPath = fotaDownloadInfo.getFullFilePath();
                            // When the download record has no full path, the path is built from
                            // the "ota_pacakge" download type and the stored file name.
                            if (TextUtils.isEmpty(fotaFileFullPath)) {
                                fotaFileFullPath = DownloadInfoManager.getInstance(mContext)
                                        .getDownloadFilePath("ota_pacakge", fotaDownloadInfo.getFileName());
                            }
                            LogUtils.i(TAG, "fotaDdownloadFileFullPath:" + fotaFileFullPath);
                            checkValues[0] = updateInfos[0].getPackageVerfyValue();
                            checkValues[1] = updateInfos[0].getFileName();
                            checkValues[2] = fotaFileFullPath;
                            checkValues[3] = updateInfos[0].getVersion();
                            // When both packages are present, the vgc block runs second, so its
                            // full-upgrade flag overrides the fota value. Each package keeps its
                            // own verify type.
                            mEncryptType = updateInfos[0].getPackageVerfyType();
                            // The download directory's mode is changed for A/B installs and, on
                            // recovery installs, only on API 31 or newer.
                            if (mIsABInstall || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                CommonUtils.chmodForDownloadDirectory(checkValues[2]);
                            }
                            if (mIsABInstall) {
                                mIsFullAbInstall = CheckResultUtils.isFullUpgrade(updateInfos[0]);
                            }
                        }

                        // A vgc package is used only when its download record and its ready info
                        // both exist.
                        if (vgcDownloadInfo != null && updateInfos[1] != null) {
                            String filePath = vgcDownloadInfo.getFullFilePath();
                            if (TextUtils.isEmpty(filePath)) {
                                filePath = DownloadInfoManager.getInstance(mContext)
                                        .getDownloadFilePath("vgc_package", vgcDownloadInfo.getFileName());
                            }
                            checkValues[4] = updateInfos[1].getPackageVerfyValue();
                            checkValues[5] = updateInfos[1].getFileName();
                            checkValues[6] = filePath;
                            checkValues[7] = updateInfos[1].getVersion();
                            // Only a VgcUpdateInfo has a display version, so slot 8 stays null
                            // otherwise.
                            if (updateInfos[1] instanceof VgcUpdateInfo) {
                                checkValues[8] = ((VgcUpdateInfo) updateInfos[1]).getVersionShow();
                            }
                            mVgcEncryptType = updateInfos[1].getPackageVerfyType();
                            if (mIsABInstall || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                CommonUtils.chmodForDownloadDirectory(checkValues[6]);
                            }
                            if (mIsABInstall) {
                                mIsFullAbInstall = CheckResultUtils.isFullUpgrade(updateInfos[1]);
                            }
                        }
                        return checkValues;
                    }
                })
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        if (!RegionUtils.isDisabled()) {
                            // The preparation wait is needed only when a fota path exists, the
                            // device uses FBE, the feature property is not empty and the run is
                            // not A/B; the whole step is skipped when RegionUtils.isDisabled is
                            // true.
                            mIsNeedTpoxed = !TextUtils.isEmpty(strings[2]) && CommonUtils.isFBE()
                                    && !TextUtils.isEmpty(VersionUtils.get("ro.vivo.feature_prepare_tpoxed"))
                                    && !mIsABInstall;
                            if (mIsNeedTpoxed) {
                                // Marks the preparation as requested; the later filter waits
                                // unless the property reads "prepared" or "skipped".
                                CommonUtils.setProperty("persist.vivo.prepare_tpoxed", "todo");
                            }
                        }
                        // The delay that follows is computed once, when checkAndInstall builds the
                        // chain: 1000 ms when mIsABInstall is false at that moment and the
                        // strategy is INSTALL_SHUTDOWN, otherwise 3000 ms. By RxJava default,
                        // delay emits on the computation scheduler, so the stages after it run
                        // there.
                        return true;
                    }
                })
                .delay(mIsABInstall || !TextUtils.equals(strategy,
                        BaseFrameUtils.InstallStrategy.INSTALL_SHUTDOWN.toString()) ?
                        3000 : 1000
                        , TimeUnit.MILLISECONDS)
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        LogUtils.i(TAG, "Checking if encrypt value was right...");

                        String fotaEncryptValue = strings[0];
                        String vgcEncryptValue = strings[4];
                        CheckValueUtils calculatorSha256;

                        // Type 1 selects SHA-256, and any other value selects MD5. The default
                        // value of mEncryptType and mVgcEncryptType is 1.
                        if (mEncryptType == 1) {
                            calculatorSha256 = new Sha256Utils();
                        } else {
                            calculatorSha256 = new MD5Utils();
                        }
                        // The vgc digest algorithm is picked on its own, so the two packages can
                        // use different algorithms.
                        CheckValueUtils vgcCalculator = mVgcEncryptType == 1 ? new Sha256Utils() : new MD5Utils();

                        // A package without a path gets an empty calculated digest, which can
                        // never match a non-empty provided digest.
                        String fotaCalculateValue = TextUtils.isEmpty(strings[2]) ? "" :
                                calculatorSha256.calculateValue(strings[2]);
                        String vgcCalculateValue = TextUtils.isEmpty(strings[6]) ? "" :
                                vgcCalculator.calculateValue(strings[6]);
                        LogUtils.d(TAG, "encrypt value  Calculated digest fota: " + fotaCalculateValue + ", vgc: " + vgcCalculateValue);
                        LogUtils.d(TAG, "encrypt value  Provided digest: " + fotaEncryptValue + ", vgc: " + vgcEncryptValue);
                        // When both provided digests are non-empty, both must match, ignoring
                        // case. When only the fota digest is given, only fota is compared.
                        // Otherwise the vgc digest must be non-empty and match. For example, fota
                        // "ab12" with vgc "" compares only fota, and two empty digests give false.
                        boolean isValueRight =
                                (!TextUtils.isEmpty(fotaEncryptValue) && !TextUtils.isEmpty(vgcEncryptValue)) ?
                                        (fotaCalculateValue != null
                                                && fotaEncryptValue != null
                                                && fotaCalculateValue.equalsIgnoreCase(fotaEncryptValue)
                                                && vgcCalculateValue != null
                                                && vgcEncryptValue != null
                                                && vgcCalculateValue.equalsIgnoreCase(vgcEncryptValue)) :
                                        !TextUtils.isEmpty(fotaEncryptValue) ?
                                                (fotaCalculateValue != null
                                                        && fotaEncryptValue != null
                                                        && fotaCalculateValue.equalsIgnoreCase(fotaEncryptValue))
                                                : (!TextUtils.isEmpty(vgcEncryptValue) && (vgcCalculateValue != null
                                                && vgcEncryptValue != null
                                                && vgcCalculateValue.equalsIgnoreCase(vgcEncryptValue)));

                        LogUtils.i(TAG, "Is encrypt value right? " + isValueRight);
                        if (!isValueRight) {
                            UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(mContext).getAvailableUpdate();
                            VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(mContext).getAvailableVgcUpdate();
                            // The mismatch is reported as a download failure with code 1000, the
                            // stored download URL and both calculated digests joined by "-".
                            StrategyFactory.getInstance(getApplicationContext()).onDownloadFailed(fotaUpdateInfo, vgcUpdateInfo,
                                    PrefsUtils.getString(getApplicationContext(), "current_download_real_url", ""),
                                    1000, -1, fotaCalculateValue + "-" + vgcCalculateValue);
                            // strings[2] may be null when only a vgc package is ready, so an
                            // empty path is used in that case.
                            File file = new File(strings[2] == null ? "" : strings[2]);
                            // Integrity failure is reported when no fota digest was given or the
                            // fota file exists as a regular file; a given digest with a missing
                            // file is reported as CHECK_FILE_NOT_EXIST.
                            if (TextUtils.isEmpty(fotaEncryptValue)
                                    || (file.exists() && file.isFile())) {
                                RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_INTEGRITY_FAILED));
                            } else {
                                RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_FILE_NOT_EXIST));
                            }
                            // Recovery runs post CHECK_FAILED, which shows a toast and clears the
                            // updating flag; A/B runs post AB_CHECK_FAILED with both versions and
                            // stop the helper.
                            if (!mIsABInstall) {
                                RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_FAILED));
                            } else {
                                InstallEvent event = new InstallEvent(InstallEvent.AB_CHECK_FAILED);
                                event.setPackageType(BaseFrameUtils.PackageType.OTA_FOTA.toString());
                                event.setFotaVersion(strings[3]);
                                event.setVgcVersion(strings[7]);
                                event.setInstallStrategy(strategy);
                                event.setCode(1000);
                                RxBus.getInstance().post(event);
                                mFakeInstallHelper.stop(true, true);
                            }
                            // Reports go out only for a fota package with a digest and a path:
                            // type 3 with sub-code 2 for a digest mismatch on an existing file,
                            // and sub-code 1 when the file is missing, each with a listing of the
                            // parent directory.
                            if (!TextUtils.isEmpty(fotaEncryptValue) && !TextUtils.isEmpty(strings[2])) {
                                if (file.exists() && file.isFile()) {
                                    if (!fotaEncryptValue.equalsIgnoreCase(fotaCalculateValue)) {
                                        ReportDispatcher.getInstance().report(mContext, 3, 2,
                                                "cal=" + fotaCalculateValue,
                                                "provide=" + fotaEncryptValue,
                                                "lsmsg=" + CommonUtils.getLsShellReslut(file.getParent()));
                                    }
                                } else {
                                    ReportDispatcher.getInstance().report(mContext, 3, 1,
                                            "lsmsg=" + CommonUtils.getLsShellReslut(file.getParent()));
                                }
                            }
                            // The downloaded files and their records are deleted only when
                            // CommonUtils.isUpdating reports false, so a download that is still in
                            // use is kept.
                            if (!CommonUtils.isUpdating(getApplicationContext())) {
                                if (!TextUtils.isEmpty(strings[1])) {
                                    DownloadInfoManager.getInstance(mContext).deleteRecordAndFile("ota_pacakge", strings[1]);
                                }
                                if (!TextUtils.isEmpty(strings[5])) {
                                    DownloadInfoManager.getInstance(mContext).deleteRecordAndFile("vgc_package", strings[5]);
                                }
                            }
                        }
                        return isValueRight;
                    }
                })
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        // While CommonUtils.isMonkeyTestRunning is true the install is stopped,
                        // and for A/B runs the helper is stopped too.
                        boolean isMonkeyTest = CommonUtils.isMonkeyTestRunning();
                        LogUtils.i(TAG, "isMonkeyTest: " + isMonkeyTest);
                        if (isMonkeyTest) {
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_IS_MONKEY_NOW));
                            mFakeInstallHelper.stop(true, true);
                        }
                        return !isMonkeyTest;
                    }
                })
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        if (!RegionUtils.isDisabled()) {
                            if (mIsNeedTpoxed) {
                                String tpoxedValue = VersionUtils.get("persist.vivo.prepare_tpoxed", "").trim();
                                // setTpoxedAndWaitCopyDownForFBE runs only while the property is
                                // neither "prepared" nor "skipped"; the preparing dialog is shown
                                // before it.
                                if (!"prepared".equals(tpoxedValue) && !"skipped".equals(tpoxedValue)) {
                                    RxBus.getInstance().post(new InstallEvent(InstallEvent.INSTALL_PREPARING));
                                    CommonUtils.setTpoxedAndWaitCopyDownForFBE();
                                }
                            }
                        }
                        // A/B runs report INSTALL_CHECK_SUCCEED; recovery runs open the shutdown
                        // activity first and then post CHECK_SUCCEED, which closes the dialog.
                        if (mIsABInstall) {
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.INSTALL_CHECK_SUCCEED));
                        } else {
                            startShutdownActiviy();
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_SUCCEED));
                        }
                        return true;
                    }
                })
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        // The intent carries the package paths and install flags for the recovery
                        // path; A/B runs build it but do not send it.
                        Intent intent = new Intent("bbk.receiver.action.SYSTEM_UPDATE");
                        String cotaStatus = "";
                        if (CotaUtils.isCotaEnabled()) {
                            cotaStatus = CotaUtils.getCotaStatus();
                        }
                        // With both packages, the fota path is the main package unless the cota
                        // status is "1", in which case the vgc path becomes the main package, fota
                        // becomes the extra package and the cota flag is set.
                        if (!TextUtils.isEmpty(strings[2]) && !TextUtils.isEmpty(strings[6])) {
                            if ("1".equals(cotaStatus)) {
                                intent.putExtra("bbk.system.update.PACKAGE_NAME", strings[6]);
                                intent.putExtra("bbk.system.update.EXTRA_PACKAGE", strings[2]);
                                intent.putExtra("bbk.system.update.HAS_COTA_PACKAGE", true);
                            } else {
                                intent.putExtra("bbk.system.update.PACKAGE_NAME", strings[2]);
                                intent.putExtra("bbk.system.update.EXTRA_PACKAGE", strings[6]);
                            }
                        } else if (!TextUtils.isEmpty(strings[2])) {
                            intent.putExtra("bbk.system.update.PACKAGE_NAME", strings[2]);
                        } else if (!TextUtils.isEmpty(strings[6])) {
                            intent.putExtra("bbk.system.update.PACKAGE_NAME", strings[6]);
                            if ("1".equals(cotaStatus)) {
                                intent.putExtra("bbk.system.update.HAS_COTA_PACKAGE", true);
                            }
                        }

                        // The assistant and intelligent strategies request a silent install, and
                        // the shutdown strategy requests install followed by shutdown; other
                        // strategies add no flag.
                        if (BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT.toString().equals(strategy)) {
                            intent.putExtra("InstallSilently", true);
                        } else if (BaseFrameUtils.InstallStrategy.INSTALL_SHUTDOWN.toString().toString().equals(strategy)) {
                            intent.putExtra("InstallAndShutdown", true);
                        } else if (BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString().equals(strategy)) {
                            intent.putExtra("InstallSilently", true);
                        }

                        // The A/B install starts only when at least one package path is present.
                        if (mIsABInstall && (!TextUtils.isEmpty(strings[2]) || !TextUtils.isEmpty(strings[6]))) {
                            long requiredSpace = AbUpdateManager.getInstance(mContext)
                                    .getFreeSpaceNeeded(BaseFrameUtils.PackageType.OTA_FOTA, strategy,
                                            strings[3], strings[7], strings[2], strings[6]);
                            // Any nonzero result counts as missing space. The reported amount is
                            // capped at 10000000000, so 12000000000 is reported as 10000000000.
                            if (0 != requiredSpace) {
                                InstallEvent event = new InstallEvent(InstallEvent.AB_SPACE_VERIFY_FAILED, 0,
                                        0, BaseFrameUtils.PackageType.OTA_FOTA.toString());
                                event.setInstallStrategy(strategy);
                                event.setFotaVersion(strings[3]);
                                event.setAbSpaceRequired(Math.min(requiredSpace, 10000000000L));
                                RxBus.getInstance().post(event);
                                mFakeInstallHelper.stop(true, true);
                            } else {
                                try {
                                    // Starts the A/B install with both versions, both paths, the
                                    // full-upgrade flag and the three temperature limits found by
                                    // the temperature filter.
                                    AbUpdateManager.getInstance(mContext).startAbInstall(BaseFrameUtils.PackageType.OTA_FOTA,
                                            strategy, strings[3], strings[7], strings[2],
                                            strings[6], true, mTemperatureLimit, mIsFullAbInstall, mAutoResumeTempLimit, mManualResumeTempLimit);
                                    InstallUtils.saveOnInstallState(mContext, VersionUtils.getVersionSplice(strings[3], strings[7], strings[8]),
                                            BaseFrameUtils.InstallStrategy.valueOf(strategy));
                                    StrategyFactory.getInstance(mContext).onInStallPackageStart(BaseFrameUtils.PackageType.OTA_FOTA.toString(), strings[3], strings[7],
                                            BaseFrameUtils.InstallStrategy.valueOf(strategy));
                                    // Tells onCompleted to hold the release for 30 seconds so that
                                    // progress events can arrive and release earlier.
                                    mIsNeedDelayRelease = true;
                                } catch (Exception e) {
                                    // On failure the helper is stopped, failure code 2001 is
                                    // reported and progress is posted with status 1, which clears
                                    // the on-install flag.
                                    LogUtils.e(TAG, "abinstall exception " + e.getMessage());
                                    mFakeInstallHelper.stop(true, true);
                                    StrategyFactory.getInstance(getApplicationContext()).onInstallPackageFailed(BaseFrameUtils.PackageType.OTA_FOTA.toString(),
                                            strings[3], strings[7], 2001, BaseFrameUtils.InstallStrategy.valueOf(strategy));
                                    RxBus.getInstance().post(new InstallEvent(InstallEvent.AB_INTALL_PROGRESS, 0,
                                            1, BaseFrameUtils.PackageType.OTA_FOTA.toString()));
                                }
                            }
                        } else {
                            // Recovery runs notify the strategy factory and then call
                            // UpdateReceiver.onReceive directly with the intent instead of sending
                            // a broadcast.
                            LogUtils.i(TAG, "Send sendBroadcast file path is " + strings[2]);
                            StrategyFactory.getInstance(getApplicationContext()).onSystemUpdateStart(BaseFrameUtils.PackageType.OTA_FOTA.toString(), strings[3], strings[7],
                                    InstallUtils.parseUpdateMethod(strategy));
                            new UpdateReceiver().onReceive(mContext, intent);
                        }
                        if (!mIsABInstall) {
                            try {
                                // The 20-second sleep holds the chain, and with it the wake lock
                                // and dialog, before onCompleted stops the service.
                                Thread.sleep(20 * 1000);
                            } catch (InterruptedException e) {
                                LogUtils.e(TAG, "sleep InterruptedException " + e);
                            }
                        }
                        return true;
                    }
                })
                .observeOn(Schedulers.immediate())
                .subscribe(new Subscriber<String[]>() {
                    // Runs after success and after any filter drops the item. Recovery runs clean
                    // up at once; A/B runs schedule the release on the main handler.
                    @Override
                    public void onCompleted() {
                        LogUtils.i(TAG, "onCompleted: mIsNeedDelayRelease = " + mIsNeedDelayRelease);
                        if (!mIsABInstall) {
                            dimissInstallCheckingDialog();
                            releaseWakeLock();
                            stopSelf();
                        } else {
                            // The delay is 30 seconds only after a successful startAbInstall,
                            // otherwise 0; AB_INTALL_PROGRESS above 0 or AB_INSTALL_DELETED_ZIP
                            // can cancel it and release sooner.
                            mMainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    abInstallRelease(false, false);
                                }
                            }, mIsNeedDelayRelease ? 30 * 1000 : 0);
                        }
                    }

                    // Any exception thrown inside a stage ends the run as a check failure, with
                    // the same cleanup for recovery and A/B runs.
                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(TAG, "onError", e);
                        dimissInstallCheckingDialog();
                        RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_FAILED));
                        releaseWakeLock();
                        stopSelf();
                        mFakeInstallHelper.stop(true, true);
                    }

                    // The single item carries no result; all outcomes are signalled by events and
                    // by onCompleted.
                    @Override
                    public void onNext(String[] values) {
                    }
                });
    }

    /**
     * Nulls the reference only when a dialog is showing; a dialog that exists but is hidden stays
     * referenced and is replaced by the next show.
     */
    private void dimissInstallCheckingDialog() {
        if (mInstallCheckingDialog != null && mInstallCheckingDialog.isShowing()) {
            mInstallCheckingDialog.dismiss();
            mInstallCheckingDialog = null;
        }
    }

    private void startShutdownActiviy() {
        try {
            // The activity starts only while the updater's main activity is in front and the
            // stored "is_split_screen" flag is true; any exception is logged and ignored.
            if (CommonUtils.isUpdaterMainActivity(this) && PrefsUtils.getBoolean(this, "is_split_screen", false)) {
                LogUtils.i(TAG, "start ShutdownActivity");
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), "com.evmerel.updater.ui.ShutdownActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception ex) {
            LogUtils.i(TAG, "start ShutdownActivity err: " + ex.getMessage());
        }
    }

    /**
     * Order matters: the helper is stopped and the wake lock released before stopSelf leads to
     * onDestroy.
     */
    private void abInstallRelease(boolean cps, boolean real) {
        mFakeInstallHelper.stop(cps, real);
        releaseWakeLock();
        stopSelf();
    }

    /**
     * Adds this process to the SP protect list, or clears all protection.
     */
    private void setProcessLevel(Context context, boolean needProtect) {
        LogUtils.d(TAG, "setProcessLevel: needProtect = " + needProtect);
        if (needProtect) {
            // A null record is logged, and the list already held is still passed to
            // addProtectList.
            SpProtectRecord mSpProtectRecord = AppFeature2.createProtectRecord(context, false);
            if (mSpProtectRecord != null) {
                mSpProtectRecords.add(mSpProtectRecord);
            } else {
                LogUtils.e(TAG, "setProcessLevel: mSpProtectRecord null!");
            }
            // The whole list is passed each time, so records from earlier protecting calls are
            // passed again.
            boolean ret = mSpProtectManager.addProtectList(mSpProtectRecords);
            LogUtils.d(TAG, "setProcessLevel: addProtectList ret = " + ret);
        } else {
            // Clears the local list and removes every protection from the manager, not only this
            // service's records.
            mSpProtectRecords.clear();
            mSpProtectManager.removeAllProtect();
        }
    }
}
