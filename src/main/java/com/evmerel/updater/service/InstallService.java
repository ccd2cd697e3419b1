/*
 * Runs one install attempt for downloaded update packages as a foreground service: it checks the
 * battery level and storage mount, confirms that a fota or vgc package (or both) finished
 * downloading, verifies each package digest, and then hands the package paths to UpdateReceiver in
 * an intent. onStartCommand starts the pipeline once and holds a partial wake lock while
 * checkAndInstall chains the checks as an RxJava stream off the main thread. Each stage reports
 * progress or failure by posting InstallEvent ids on RxBus. onInstallEvent, registered in
 * onCreate, receives them, updates the shared updating flag through setUpdating, and shows toasts
 * or dialogs or shuts down in handleInstallEvent. Whether the stream ends normally or with an
 * error, the subscriber dismisses the dialog, releases the wake lock and stops the service.
 */
package com.evmerel.updater.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.evmerel.updater.R;
import com.evmerel.updater.b_2;
import com.evmerel.updater.bean.BaseUpdateInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.cota.d;
import com.evmerel.updater.receiver.UpdateReceiver;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.strategy.StrategyFactory;
import com.evmerel.updater.ui.widget.VerticalProgressDialog;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CheckValueUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.MD5Utils;
import com.evmerel.updater.utils.NotificationUtils;
import com.evmerel.updater.utils.Sha256Utils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class InstallService extends Service {

    private final static String TAG = "Updater/InstallService";
    /**
     * Action of the broadcast PendingIntent attached to the foreground notification built in
     * adaptForForeGroundServiceStart.
     */
    private static final String INSTALL_FORE_NOTI_CLICK = "com.evmerel.updater.INSTALL_FORE_NOTI_CLICK";
    private Context mContext;
    /**
     * Partial wake lock taken in onStartCommand with a 600000 ms (10 minute) timeout and released
     * by releaseWakeLock when the stream ends.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * The one progress dialog shared by showDialog, showInstallPrepareDialog and
     * dimissInstallCheckingDialog.
     */
    private AlertDialog mInstallCheckingDialog;
    /**
     * Assigned in the stage after the second map, and only when b_2.b() returns false. A later
     * filter reads it to decide whether to wait for tpoxed preparation.
     */
    private boolean mIsNeedTpoxed = false;
    /**
     * Checked type of the fota package, copied from its update info in the second map. The default
     * 1 stays in effect when no fota package is present.
     */
    private int mEncryptType = 1;
    private int mVgcEncryptType = 1;
    /**
     * Null until the first start intent arrives. onInstallEvent ignores every event while it is
     * null.
     */
    private ConstantsUtils.InstallStrategy mInstallMethod = null;
    /**
     * -1 means no install has been started. The first accepted startId is stored here, so later
     * start commands do nothing until onDestroy resets it.
     */
    private int mStartId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.i(TAG, "InstallService onCreate!");
        mContext = getApplicationContext();
        // Called first, so the service runs in the foreground with the checking notification while
        // the install is prepared. The same 1005 is passed to createNotificationBuilder and to
        // startForeground.
        adaptForForeGroundServiceStart();
        // Registers this instance so RxBus delivers InstallEvent posts to onInstallEvent.
        // onDestroy unregisters it.
        RxBus.getInstance().register(this);
    }

    private void adaptForForeGroundServiceStart() {
        Notification notify = NotificationUtils.createNotificationBuilder(this,
                NotificationUtils.PendingIntentType.BROADCAST, INSTALL_FORE_NOTI_CLICK, 1005,
                getString(R.string.install_on_checking), "", false, false).build();
        startForeground(1005, notify);
    }

    private void adaptForForeGroundServiceDestroy() {
        // stopForeground(true) also removes the notification. Where isOverAndroidP is false, it is
        // not called here.
        if (APIVersionUtils.isOverAndroidP()) {
            stopForeground(true);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.i(TAG, "InstallService onUnbind!");
        // Stops the service when a client unbinds, in addition to the stopSelf calls at the end of
        // the install stream.
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.i(TAG, "InstallService onStartCommand!");
        // A null intent, or any start after the first one, does nothing beyond the super call.
        if (intent != null && mStartId == -1) {
            mStartId = startId;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, InstallService.class.getName());
            // The 600000 ms timeout ends the hold even if releaseWakeLock is never reached.
            mWakeLock.acquire(600000L);
            mInstallMethod = (ConstantsUtils.InstallStrategy) intent.getSerializableExtra("method");
            LogUtils.i(TAG, "installMethod: " + mInstallMethod);
            // Called directly rather than posted, so the updating flag is already true before the
            // pipeline starts. Event 512 has no branch in handleInstallEvent.
            setUpdating(new InstallEvent(512));
            // Returns at once; the checks run on RxJava scheduler threads.
            checkAndInstall(mInstallMethod);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().unregister(this);
        mStartId = -1;
        adaptForForeGroundServiceDestroy();
        // Dismisses a dialog that is still showing if the service is destroyed before the stream's
        // subscriber runs.
        dimissInstallCheckingDialog();
        LogUtils.i(TAG, "InstallService onDestroy!");
    }

    /**
     * The annotation makes RxBus call this on the main thread, while the pipeline posts from
     * worker threads. This means the dialog and toast calls in handleInstallEvent run on the main
     * thread.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onInstallEvent(InstallEvent event) {
        if (mInstallMethod == null || event == null) {
            return;
        }
        LogUtils.i(TAG, "Get install event : " + event.getEventId());
        setUpdating(event);
        handleInstallEvent(mInstallMethod, event);
    }

    /**
     * Maps an event id to the shared updating flag. Ids 1, 2, 16, 64, 128, 256 and 1024 clear it,
     * 32 and 512 set it, and any other id, such as 4, 8 or 32768, leaves it unchanged.
     */
    private void setUpdating(InstallEvent event) {
        LogUtils.i(TAG, "setUpdater:" + event.getEventId());
        int eventId = event.getEventId();
        if (eventId == 1 || eventId == 2 || eventId == 16) {
            CommonUtils.setUpdating(false);
        } else if (eventId == 64 || eventId == 128 || eventId == 256) {
            CommonUtils.setUpdating(false);
        } else if (eventId == 32) {
            CommonUtils.setUpdating(true);
        } else if (eventId == 1024) {
            CommonUtils.setUpdating(false);
        } else if (eventId == 512) {
            CommonUtils.setUpdating(true);
        }
    }

    private void handleInstallEvent(ConstantsUtils.InstallStrategy installMethod, InstallEvent installEvent) {
        // True only for INSTALL_SHUTDOWN; the double negation equals installMethod ==
        // INSTALL_SHUTDOWN.
        boolean isShutdown = !(installMethod != ConstantsUtils.InstallStrategy.INSTALL_SHUTDOWN);
        int eventId = installEvent.getEventId();
        // Ids 1 (battery below the limit), 2 (storage not mounted) and 16 (digest mismatch or
        // stream error) each show a toast. For a shutdown install, they also power the device off.
        if (eventId == 1) {
            // The flag is true for INSTALL_AUTO and INSTALL_INTELLIGENT, the same test
            // checkAndInstall uses when choosing the battery limit, so the toast text and the
            // threshold follow the same mode.
            Toast.makeText(mContext, CommonUtils.getLowBatteryToastStr(mContext, mInstallMethod == ConstantsUtils.InstallStrategy.INSTALL_AUTO || mInstallMethod == ConstantsUtils.InstallStrategy.INSTALL_INTELLIGENT), Toast.LENGTH_SHORT).show();
            if (isShutdown) {
                CommonUtils.shutdown(mContext);
            }
        } else if (eventId == 2) {
            Toast.makeText(mContext, R.string.error_sdcard_mounted, Toast.LENGTH_SHORT).show();
            if (isShutdown) {
                CommonUtils.shutdown(mContext);
            }
        } else if (eventId == 16) {
            Toast.makeText(mContext, R.string.verify_error, Toast.LENGTH_SHORT).show();
            if (isShutdown) {
                CommonUtils.shutdown(mContext);
            }
        } else if (eventId == 8) {
            showDialog(DialogType.CHECKING);
        } else if (eventId == 32) {
            dimissInstallCheckingDialog();
            if (isShutdown) {
                Settings.Global.putInt(getContentResolver(), "shutdown_after_optimization", 1);
            }
        } else if (eventId == 32768) {
            showInstallPrepareDialog();
        }
    }

    /**
     * Synchronized and guarded by isHeld, because the timed acquire may already have expired, and
     * releasing a wake lock that is not held throws.
     */
    private synchronized void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients get no interface by binding.
        return null;
    }

    /**
     * Only CHECKING gets a message in showDialog; the other values produce a dialog with no
     * message.
     */
    private enum DialogType {
        CHECKING, CHECK_FAILED, CHECK_SUCCEED, BATTERY_NOT_ENOUGH, SDCARD_UNMOUNTED
    }

    private void showDialog(DialogType dialogID) {
        LogUtils.i(TAG, "Dialog type : " + dialogID);
        // Dismisses a dialog still on screen so checking dialogs never stack, and then replaces
        // the reference with a new dialog.
        if (mInstallCheckingDialog != null && mInstallCheckingDialog.isShowing()) {
            mInstallCheckingDialog.dismiss();
        }
        // isTier selects VerticalProgressDialog; otherwise a plain ProgressDialog is built with
        // the same theme.
        if (APIVersionUtils.isTier()) {
            mInstallCheckingDialog = new VerticalProgressDialog(this, CommonUtils.getProgressDialogThemeId());
        } else {
            mInstallCheckingDialog = new ProgressDialog(this, CommonUtils.getProgressDialogThemeId());
        }
        switch (dialogID) {
            case CHECKING:
                mInstallCheckingDialog.setMessage(
                        StringUtils.getProgressString(getResources().getString(R.string.install_on_checking)));
                break;
            default:
                break;
        }
        mInstallCheckingDialog.setCancelable(false);
        // A service has no activity window, so the dialog is shown as a system alert window.
        mInstallCheckingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mInstallCheckingDialog.show();
        // When isOcean is false, the window width is set to two thirds of the display in integer
        // math. For example, a 1080 pixel display gives 1080 * 2 / 3 = 720.
        if (!APIVersionUtils.isOcean()) {
            WindowManager.LayoutParams lp = mInstallCheckingDialog.getWindow().getAttributes();
            lp.width = UiUtils.getDisplayWidth(mContext) * 2 / 3;
            mInstallCheckingDialog.getWindow().setAttributes(lp);
        }
    }

    private void showInstallPrepareDialog() {
        // If the dialog is already up, only its message changes to the preparing text. Otherwise a
        // new ProgressDialog is built, always the plain kind, even where showDialog would pick the
        // vertical one.
        if (mInstallCheckingDialog != null && mInstallCheckingDialog.isShowing()) {
            mInstallCheckingDialog.setMessage(StringUtils.getProgressString(getResources().getString(R.string.install_on_prepareing)));
            return;
        }
        mInstallCheckingDialog = new ProgressDialog(this, CommonUtils.getProgressDialogThemeId());
        mInstallCheckingDialog.setCancelable(false);
        mInstallCheckingDialog.setMessage(StringUtils.getProgressString(getResources().getString(R.string.install_on_prepareing)));
        mInstallCheckingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mInstallCheckingDialog.show();
        if (!APIVersionUtils.isOcean()) {
            WindowManager.LayoutParams lp = mInstallCheckingDialog.getWindow().getAttributes();
            lp.width = UiUtils.getDisplayWidth(mContext) * 2 / 3;
            mInstallCheckingDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Emits one dummy value through a chain of filters and maps. A filter returning false drops
     * the value, and because Observable.just then completes, onCompleted still runs and stops the
     * service. Stages before the delay run on an io thread. RxJava's timed delay re-emits on the
     * computation scheduler, where the later stages run.
     */
    public void checkAndInstall(final ConstantsUtils.InstallStrategy installStrategy) {
        Observable.just(0)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .filter(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object object) {
                        LogUtils.i(TAG, "Checking if battery was enough...  ");
                        // A level equal to the limit passes. On failure, event 1 is posted, which
                        // shows the low-battery toast and ends the chain.
                        boolean ret = CommonUtils.getElectricQuantity(mContext) >= CommonUtils.getUpdateBatteryLimit(mContext,
                                mInstallMethod == ConstantsUtils.InstallStrategy.INSTALL_AUTO || mInstallMethod == ConstantsUtils.InstallStrategy.INSTALL_INTELLIGENT);
                        if (!ret) {
                            RxBus.getInstance().post(new InstallEvent(1));
                        }
                        LogUtils.i(TAG, "Is battery enough? " + ret);
                        return ret;
                    }
                }).filter(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object o) {
                        LogUtils.i(TAG, "Checking if sdcard was mounted...");
                        // Posts 4 when storage is mounted and 2 when it is not. Event 2 shows the
                        // storage toast, and the false result ends the chain.
                        boolean ret = CommonUtils.isSdcardMounted(mContext);
                        if (ret) {
                            RxBus.getInstance().post(new InstallEvent(4));
                        } else {
                            RxBus.getInstance().post(new InstallEvent(2));
                        }
                        return ret;
                    }
                }).map(new Func1<Object, BaseUpdateInfo[]>() {
            @Override
            public BaseUpdateInfo[] call(Object o) {
                LogUtils.i(TAG, "Mapping update info...");
                UpdateInfo fotaUpdateInof = DownloadInfoManager.getInstance(mContext).getDownloadUpdateInfo();
                VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(mContext).getVgcDownloadUpdateInfo();
                LogUtils.i(TAG, "fotaUpdateInof: " + fotaUpdateInof + ", vgcinfo: " + vgcUpdateInfo);
                // Slot 0 holds the fota info and slot 1 the vgc info, each only when its download
                // is recorded as succeeded. Otherwise the slot stays null, even if the info object
                // exists.
                BaseUpdateInfo[] baseUpdateInfos = new BaseUpdateInfo[2];
                if (DownloadInfoManager.getInstance(mContext).isFotaDownloadSucceed()) {
                    baseUpdateInfos[0] = fotaUpdateInof;
                }
                if (DownloadInfoManager.getInstance(mContext).isDownloadSucceed("vgc_package")) {
                    baseUpdateInfos[1] = vgcUpdateInfo;
                }
                return baseUpdateInfos;
            }
        }).filter(new Func1<BaseUpdateInfo[], Boolean>() {
            @Override
            public Boolean call(BaseUpdateInfo[] baseUpdateInfos) {
                LogUtils.i(TAG, "Checking if update info was not null...");
                LogUtils.i(TAG, "baseUpdateInfos: " + baseUpdateInfos[0] + ",, :" + baseUpdateInfos[1]);
                // Ends the chain with event 64 only when both slots are null. One package alone is
                // enough to continue.
                boolean ret = baseUpdateInfos[0] == null && baseUpdateInfos[1] == null;
                if (ret) {
                    RxBus.getInstance().post(new InstallEvent(64));
                }
                LogUtils.i(TAG, "Is update info not null? " + !ret);
                return !ret;
            }
        }).map(new Func1<BaseUpdateInfo[], String[]>() {
            @Override
            public String[] call(BaseUpdateInfo[] baseUpdateInfos) {
                LogUtils.i(TAG, "Mapping encrypt,file name and file path...");
                // Event 8 opens the checking dialog on the main thread while the later stages
                // compute digests.
                RxBus.getInstance().post(new InstallEvent(8));
                // Shutdown logs are unzipped only for INSTALL_DIRECT and INSTALL_NORMAL.
                if (ConstantsUtils.InstallStrategy.INSTALL_DIRECT == installStrategy || ConstantsUtils.InstallStrategy.INSTALL_NORMAL == installStrategy) {
                    CommonUtils.unZipShutdownLog(mContext);
                }

                DownloadInfo fotaInfo = DownloadInfoManager.getInstance(mContext).getOTADownloadInfo();
                DownloadInfo vgcDownloadUpdateInfo = DownloadInfoManager.getInstance(mContext).getDownloadInfo("vgc_package");

                // 0-3: fota digest, file name, path, version; 4-7: the same for vgc
                String[] dataInfo = new String[8];
                // Slots 0 to 3 are filled only when both the download record and the succeeded
                // update info exist. Otherwise they stay null, and later stages treat the fota
                // package as absent.
                if (fotaInfo != null && baseUpdateInfos[0] != null) {
                    String fotaDdownloadFileFullPath = fotaInfo.getFullFilePath();
                    // When the record has no full path, DownloadInfoManager builds one from the
                    // package type and the stored file name.
                    if (TextUtils.isEmpty(fotaDdownloadFileFullPath)) {
                        fotaDdownloadFileFullPath = DownloadInfoManager.getInstance(mContext).getDownloadFullPath("ota_pacakge", fotaInfo.getFileName());
                    }
                    LogUtils.i(TAG, "fotaDdownloadFileFullPath:" + fotaDdownloadFileFullPath);
                    dataInfo[0] = baseUpdateInfos[0].getCheckedValue();
                    dataInfo[1] = baseUpdateInfos[0].getFileName();
                    dataInfo[2] = fotaDdownloadFileFullPath;
                    dataInfo[3] = baseUpdateInfos[0].getVersion();
                    // Stored in a field so the digest stage can read it later on another thread.
                    mEncryptType = baseUpdateInfos[0].getCheckedType();
                    // On API level 31 and above, the package permissions are changed to 755 before
                    // hand-off. The call repeats when a vgc package is also present.
                    if (Build.VERSION.SDK_INT >= 31) {
                        CommonUtils.chmod755ForUpdatePackage();
                    }
                }
                if (vgcDownloadUpdateInfo != null && baseUpdateInfos[1] != null) {
                    String vgcDownloadFileFullPath = vgcDownloadUpdateInfo.getFullFilePath();
                    if (TextUtils.isEmpty(vgcDownloadFileFullPath)) {
                        vgcDownloadFileFullPath = DownloadInfoManager.getInstance(mContext).getDownloadFullPath("vgc_package", vgcDownloadUpdateInfo.getFileName());
                    }
                    dataInfo[4] = baseUpdateInfos[1].getCheckedValue();
                    dataInfo[5] = baseUpdateInfos[1].getFileName();
                    dataInfo[6] = vgcDownloadFileFullPath;
                    dataInfo[7] = baseUpdateInfos[1].getVersion();
                    mVgcEncryptType = baseUpdateInfos[1].getCheckedType();
                    if (Build.VERSION.SDK_INT >= 31) {
                        CommonUtils.chmod755ForUpdatePackage();
                    }
                }
                return dataInfo;
            }
        }).filter(new Func1<String[], Boolean>() {
            @Override
            public Boolean call(String[] strings) {
                if (!b_2.b()) {
                    mIsNeedTpoxed = !TextUtils.isEmpty(strings[2])
                            && CommonUtils.isFBE()
                            && !TextUtils.isEmpty(VersionUtils.get("ro.vivo.feature_prepare_tpoxed"));
                    if (mIsNeedTpoxed) {
                        CommonUtils.setProperty("persist.vivo.prepare_tpoxed", "todo");
                    }
                }
                return true;
            }
        }).delay(1000, TimeUnit.MILLISECONDS)
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        // Runs after the 1000 ms delay that follows the tpoxed request.
                        LogUtils.i(TAG, "Checking if encrypt value was right...");
                        String fotaProvidedDigest = strings[0];
                        String vgcProvidedDigest = strings[4];

                        CheckValueUtils checkValueUtils;
                        // mEncryptType holds the checked type of the fota package and
                        // mVgcEncryptType that of the vgc package, so each file is hashed with its
                        // own algorithm. Type 1 selects SHA-256 and every other value selects MD5.
                        if (mEncryptType == 1) {
                            checkValueUtils = new Sha256Utils();
                        } else {
                            checkValueUtils = new MD5Utils();
                        }
                        CheckValueUtils vgcCheckValueUtils;
                        if (mVgcEncryptType == 1) {
                            vgcCheckValueUtils = new Sha256Utils();
                        } else {
                            vgcCheckValueUtils = new MD5Utils();
                        }
                        // A missing path gives an empty calculated digest instead of hashing a
                        // file.
                        String fotaCalculatedDigest = TextUtils.isEmpty(strings[2]) ? "" : checkValueUtils.calculateValue(strings[2]);
                        String vgcCalculatedDigest = TextUtils.isEmpty(strings[6]) ? "" : vgcCheckValueUtils.calculateValue(strings[6]);
                        LogUtils.d(TAG, "encrypt value  Calculated digest fota: " + fotaCalculatedDigest + ", vgc: " + vgcCalculatedDigest);
                        LogUtils.d(TAG, "encrypt value  Provided digest: " + fotaProvidedDigest + ", vgc: " + vgcProvidedDigest);
                        boolean ret;
                        // When one provided digest is empty, only the other package is checked.
                        // For example, a fota digest abc with an empty vgc digest passes if the
                        // fota file hashes to ABC in any letter case. Both digests empty fails,
                        // and both present requires both to match.
                        if (TextUtils.isEmpty(fotaProvidedDigest) || TextUtils.isEmpty(vgcProvidedDigest)) {
                            if (!TextUtils.isEmpty(fotaProvidedDigest)) {
                                ret = fotaCalculatedDigest != null
                                        && fotaProvidedDigest != null
                                        && fotaCalculatedDigest.equalsIgnoreCase(fotaProvidedDigest);
                            } else if (!TextUtils.isEmpty(vgcProvidedDigest)) {
                                ret = vgcCalculatedDigest != null
                                        && vgcProvidedDigest != null
                                        && vgcCalculatedDigest.equalsIgnoreCase(vgcProvidedDigest);
                            } else {
                                ret = false;
                            }
                        } else {
                            ret = fotaCalculatedDigest != null
                                    && fotaProvidedDigest != null
                                    && fotaCalculatedDigest.equalsIgnoreCase(fotaProvidedDigest)
                                    && vgcCalculatedDigest != null
                                    && vgcProvidedDigest != null
                                    && vgcCalculatedDigest.equalsIgnoreCase(vgcProvidedDigest);
                        }
                        LogUtils.i(TAG, "Is encrypt value right? " + ret);

                        // On mismatch, the failure goes to StrategyFactory with code 1000 and both
                        // calculated digests joined by a dash, such as x- when no vgc file was
                        // hashed.
                        if (!ret) {
                            UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(mContext).getDownloadUpdateInfo();
                            VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(mContext).getVgcDownloadUpdateInfo();
                            StrategyFactory.getInstance(getApplicationContext()).onDownloadFailed(fotaUpdateInfo, vgcUpdateInfo, "", 1000, -1, fotaCalculatedDigest + "-" + vgcCalculatedDigest);
                            File file = new File(strings[2] != null ? strings[2] : "");
                            // Event 256 is posted when a fota digest was provided but the fota
                            // path is not an existing regular file; otherwise event 128 is posted.
                            // Either one clears the updating flag, and then 16 shows the
                            // verification toast.
                            if (!TextUtils.isEmpty(fotaProvidedDigest) && (!file.exists() || !file.isFile())) {
                                RxBus.getInstance().post(new InstallEvent(256));
                            } else {
                                RxBus.getInstance().post(new InstallEvent(128));
                            }
                            RxBus.getInstance().post(new InstallEvent(16));
                            // Deletes the downloaded files by name only when
                            // CommonUtils.isUpdating reports false for the application context.
                            if (!CommonUtils.isUpdating(getApplicationContext())) {
                                if (!TextUtils.isEmpty(strings[1])) {
                                    DownloadInfoManager.getInstance(mContext).deleteDownload("ota_pacakge", strings[1]);
                                }
                                if (!TextUtils.isEmpty(strings[5])) {
                                    DownloadInfoManager.getInstance(mContext).deleteDownload("vgc_package", strings[5]);
                                }

                            }
                        }
                        return ret;
                    }
                })
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        // A running monkey test posts 1024, which clears the updating flag, and
                        // ends the chain before any hand-off.
                        boolean monkeyTest = CommonUtils.isMonkeyTestRunning();
                        LogUtils.i(TAG, "isMonkeyTest: " + monkeyTest);
                        if (monkeyTest) {
                            RxBus.getInstance().post(new InstallEvent(1024));
                        }
                        return !monkeyTest;
                    }
                })
                .filter(new Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] strings) {
                        // setTpoxedAndWaitCopyDownForFBE runs on this worker thread, so any wait
                        // inside it holds up the stream and not the main thread.
                        if (!b_2.b()) {
                            if (mIsNeedTpoxed) {
                                // Wait for the tpoxed preparation unless it is already prepared or skipped
                                String prepareTop = VersionUtils.get("persist.vivo.prepare_tpoxed", "").trim();
                                if (!"prepared".equals(prepareTop) && !"skipped".equals(prepareTop)) {
                                    RxBus.getInstance().post(new InstallEvent(32768));
                                    CommonUtils.setTpoxedAndWaitCopyDownForFBE();
                                }
                            }

                        }
                        // Posted on every path through this stage. It marks the device as
                        // updating, dismisses the dialog and, for a shutdown install, writes the
                        // shutdown setting.
                        RxBus.getInstance().post(new InstallEvent(32));
                        return true;
                    }
                }).filter(new Func1<String[], Boolean>() {
            @Override
            public Boolean call(String[] strings) {
                LogUtils.i(TAG, "Send sendBroadcast file path is " + strings[2]);
                // The intent is not broadcast. It is passed directly to a new UpdateReceiver's
                // onReceive below, so delivery happens synchronously on this thread.
                Intent intent = new Intent("bbk.receiver.action.SYSTEM_UPDATE");

                String cotaUpdate;
                // cotaUpdate is d.b() when d.a() returns true, and empty otherwise. Only the value
                // "1" changes the extras.
                if (d.a()) {
                    cotaUpdate = d.b();
                } else {
                    cotaUpdate = "";
                }

                // With both packages and cotaUpdate "1", the vgc path becomes PACKAGE_NAME, the
                // fota path becomes EXTRA_PACKAGE, and HAS_COTA_PACKAGE is set. With both packages
                // and any other value, fota is primary and vgc is the extra. A single package
                // always goes in PACKAGE_NAME.
                if (!TextUtils.isEmpty(strings[2]) && !TextUtils.isEmpty(strings[6])) {
                    if ("1".equals(cotaUpdate)) {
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
                    if ("1".equals(cotaUpdate)) {
                        intent.putExtra("bbk.system.update.HAS_COTA_PACKAGE", true);
                    }
                }

                // TONIGHT, SILENT and INTELLIGENT add InstallSilently, and SHUTDOWN adds
                // InstallAndShutdown. DIRECT, NORMAL and any other strategy add no flag.
                switch (installStrategy) {
                    case INSTALL_DIRECT:
                        break;
                    case INSTALL_TONIGHT:
                    case INSTALL_SILENT:
                        intent.putExtra("InstallSilently", true);
                        break;
                    case INSTALL_SHUTDOWN:
                        intent.putExtra("InstallAndShutdown", true);
                        break;
                    case INSTALL_INTELLIGENT:
                        intent.putExtra("InstallSilently", true);
                        break;
                    case INSTALL_NORMAL:
                        break;
                    default:
                        break;
                }

                // Reports the start with the fota and vgc versions from slots 3 and 7; either one
                // is null when that package is absent.
                StrategyFactory.getInstance(getApplicationContext()).onUpdateStart(strings[3], strings[7], installStrategy);
                UpdateReceiver receiver = new UpdateReceiver();
                receiver.onReceive(mContext, intent);
                // Download records for both package types are removed after the hand-off.
                DownloadInfoManager.getInstance(mContext).deleteDownloadsOnly("ota_pacakge", "vgc_package");
                try {
                    // Holds this thread for 20 seconds, so onCompleted, with its wake lock release
                    // and stopSelf, comes 20 seconds after the hand-off. An interrupt only logs
                    // and ends the wait early.
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                  LogUtils.e(TAG, "sleep InterruptedException " + e);
                }
                return true;
            }
        })
                .observeOn(Schedulers.immediate())
                .subscribe(new Subscriber<String[]>() {
                    // Schedulers.immediate() does not switch threads, so these callbacks run on
                    // whichever thread emitted.
                    @Override
                    public void onCompleted() {
                        LogUtils.i(TAG, "onCompleted");
                        dimissInstallCheckingDialog();
                        releaseWakeLock();
                        stopSelf();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any exception thrown in a stage ends here. Event 16 shows the
                        // verification toast and, for a shutdown install, powers off; then the
                        // wake lock is released and the service stops.
                        LogUtils.e(TAG, "onError", e);
                        dimissInstallCheckingDialog();
                        RxBus.getInstance().post(new InstallEvent(16));
                        releaseWakeLock();
                        stopSelf();
                    }

                    @Override
                    public void onNext(String[] strings) {
                    }
                });
    }

    /**
     * Clears the reference only when the dialog was showing; a dialog that was never shown keeps
     * its reference.
     */
    private void dimissInstallCheckingDialog() {
        if (mInstallCheckingDialog != null && mInstallCheckingDialog.isShowing()) {
            mInstallCheckingDialog.dismiss();
            mInstallCheckingDialog = null;
        }
    }

}
