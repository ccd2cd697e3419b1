/*
 * Copies a local upgrade package into the app's local upgrade data directory and then checks it
 * and starts its installation, all from a foreground service. A "task_copy" start command runs the
 * copy on an RxJava io thread and reports progress in percent through the foreground notification
 * and CopyEvent posts on RxBus. The result is handled on the main thread: the service installs at
 * once, shows a countdown install dialog, or, during a call, saves the package path and a flag in
 * preferences. A later "task_install" command reads that saved path when none is held in memory
 * and runs the same install check. The static instance and the getters let other code poll
 * mProgress and mCopyEventStatus.
 */
package com.evmerel.updater.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.evmerel.updater.R;
import com.evmerel.updater.c.b;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.CopyEvent;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.NotificationUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 *  Description : Service for copying a local upgrade package and starting its installation
 */
public class PackageCopyService extends Service {
    private static final String TAG = "Updater/PackageCopyService";
    /**
     * Set to the newest service instance in onCreate and returned by getInstance; it is null until
     * the service is first created.
     */
    private static PackageCopyService sInstance;
    private NotificationManager mNotificationManager;
    private Notification.Builder mNotificationBuilder;
    /**
     * Last percent (0–100) reported during the copy; it changes only when a throttled progress
     * report fires.
     */
    private int mProgress = 0;
    /**
     * Time in milliseconds of the last progress report, used to space reports at least 500 ms
     * apart.
     */
    private long progressUpdateTime = 0;
    /**
     * -1 means no copy has been accepted yet; the first "task_copy" stores its startId here, so
     * later "task_copy" commands are ignored until onDestroy resets it.
     */
    private int mStartId = -1;
    private ProgressDialog mInstallCheckingDialog;
    private AlertDialog mCopyDownAndInstallTipsDialog;
    /**
     * Destination of the copied package, set in localUpdaterPackageCopy or restored from
     * preferences for "task_install"; it is passed to the install check and the update broadcast.
     */
    private String mDestPackagePath;
    private Context mContext;
    /**
     * Written on the io thread by the copy filter and read on the main thread in onCompleted.
     */
    private boolean mCopyResult = false;
    private String mTask;
    /**
     * Last status code posted: 1 while copying, 2 after a successful copy, 4 after a failed one,
     * then 4096 and 2048 around install preparation.
     */
    private int mCopyEventStatus = 1;

    /**
     * Returns null before any onCreate has run.
     */
    public synchronized static PackageCopyService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        LogUtils.i(TAG, "PackageCopyService onCreate");
        mContext = getApplicationContext();
        // Builds the notification and enters the foreground as soon as the service is created,
        // before any start command is handled.
        adaptForForeGroundServiceStart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.i(TAG, "PackageCopyService onStartCommand");
        if (null == intent) {
            // A null intent carries no task, so nothing is started.
            return Service.START_NOT_STICKY;
        }
        mTask = intent.getStringExtra("package_task");
        if ("task_copy".equals(mTask) && -1 == mStartId) {
            mStartId = startId;
            String srcPackagePath = intent.getStringExtra("package_path");
            LogUtils.i(TAG, "EXTRA_PACKAGE_PATH:" + srcPackagePath);
            if (srcPackagePath != null) {
                startPackageCopy(srcPackagePath);
            }
        } else if ("task_install".equals(mTask)) {
            // After a copy that finished during a call, the path is held only in preferences,
            // saved by onCompleted in the copy pipeline.
            if (null == mDestPackagePath) {
                mDestPackagePath = PopDialogUtils.getFbeLocalUpgradePackagePath(mContext);
            }
            checkAndInstall();
        }
        return Service.START_NOT_STICKY;
    }

    private void startPackageCopy(final String srcPath) {
        LogUtils.d(TAG, "startPackageCopy");
        // subscribeOn(io) puts both filters on an io thread, observeOn(immediate) keeps them
        // there, and observeOn(mainThread) moves the subscriber callbacks to the main thread.
        Observable.just(srcPath)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.immediate())
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String srcPath) {
                        // Always passes; it only deletes any earlier package in the local upgrade
                        // directory before the new copy.
                        IOUtils.deleteFile(CommonUtils.getLocalUpgradeDataDirectory(mContext));
                        return true;
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String srcPath) {
                        File file = new File(srcPath);
                        long pkgSize = file.length();
                        String pkgName = file.getName();
                        // A zero length, which also covers a missing file, or too little storage
                        // makes the result false without copying.
                        if (pkgSize > 0 && CommonUtils.checkStorageEnough(mContext, pkgSize,
                                mContext.getResources().getString(R.string.unzip))) {
                            // Cleared again in onDestroy.
                            CommonUtils.setIsLocalUpgrading(true);
                            mCopyResult = copyPackageToData(srcPath,
                                    CommonUtils.getLocalUpgradeDataDirectory(mContext),
                                    pkgName, pkgSize);
                        } else {
                            mCopyResult = false;
                        }
                        LogUtils.i(TAG, "copy result: " + mCopyResult);
                        // Returning false drops the item, so onNext gets nothing, but onCompleted
                        // still runs; that is why success is read from mCopyResult there.
                        return mCopyResult;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtils.d(TAG, "onCompleted");
                        if (mCopyResult) {
                            // Success: status 2 at 100 percent, which also sets the notification
                            // title to the finished text.
                            copyProgressUpdate(2, 100);
                            // There are three cases: install now when the copy screen is in front
                            // and no call is active, otherwise prompt, or defer while a call is
                            // active.
                            if (CommonUtils.isPackageCopyActivityForeground()
                                    && !CommonUtils.isCalling(mContext)) {
                                checkAndInstall();
                            } else if (!CommonUtils.isCalling(mContext)) {
                                // Avoids stacking a second countdown dialog on one already shown.
                                if (mCopyDownAndInstallTipsDialog != null
                                        && mCopyDownAndInstallTipsDialog.isShowing()) {
                                    LogUtils.d(TAG, "mCopyDownAndInstallTipsDialog is showing!");
                                    return;
                                } else {
                                    mCopyDownAndInstallTipsDialog = PopDialogUtils.showCountDownloadDialog(mContext,
                                            ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE,
                                            getResources().getString(R.string.updater_install_now),
                                            getResources().getString(R.string.updater_later),
                                            new File(srcPath).getName(),
                                            10L,
                                            false, false, false);
                                }
                            } else {
                                // During a call the dialog flag, the destination path and the
                                // finish time are saved so that a later "task_install" can find
                                // the package.
                                PopDialogUtils.setNeedPopCountDownDialogFlag(mContext,
                                        ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                                b.b(mContext);
                                PopDialogUtils.setFbeLocalUpgradePackagePath(mContext, mDestPackagePath);
                                PrefsUtils.putLong(mContext, "local_package_copy_down_time",
                                        System.currentTimeMillis());
                            }
                        } else {
                            // Failure: status 4, then the data directory is deleted and the
                            // service stops.
                            copyProgressUpdate(4, 100);
                            deletePacakgeAndStopSelf();
                        }
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(TAG, "onError", e);
                        // Posts the failure event directly rather than through copyProgressUpdate,
                        // then stops the service.
                        RxBus.getInstance().post(new CopyEvent(4, 100));
                        unsubscribe();
                        stopSelf();
                    }

                    @Override
                    public void onNext(String s) {
                    }
                });
    }

    /**
     * Records the status, updates the notification when it exists, and always posts a CopyEvent
     * carrying the same type and percent.
     */
    private void copyProgressUpdate(int progressType, int progress) {
        mCopyEventStatus = progressType;
        if (mNotificationBuilder != null && mNotificationManager != null) {
            mNotificationBuilder.setProgress(100, progress, false);
            if (progressType == 2) {
                mNotificationBuilder.setContentTitle(getResources().getString(R.string.unzip_down));
            }
            // Id 1005 is the id passed to startForeground, so this replaces the foreground
            // notification's content.
            mNotificationManager.notify(1005, mNotificationBuilder.build());
        }
        RxBus.getInstance().post(new CopyEvent(progressType, progress));
    }

    private void checkAndInstall() {
        // Result 100 goes on to preparation, 102 gives a low-battery toast, and any other value
        // gives a version error toast; both failures post 1024 and delete the package.
        int result = CommonUtils.checkAndInstall(mContext, mDestPackagePath, false);
        switch (result) {
            case 100:
                mCopyEventStatus = 4096;
                RxBus.getInstance().post(new CopyEvent(4096, 100));
                showInstalPrepareDialog();
                // Preparation and cleanup run on a new thread, not on the main thread that calls
                // this method.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonUtils.isFBE() && !TextUtils.isEmpty(VersionUtils.get("ro.vivo.feature_prepare_tpoxed"))) {
                            CommonUtils.setProperty("persist.vivo.prepare_tpoxed", "todo");
                            CommonUtils.setTpoxedAndWaitCopyDownForFBE();
                        }
                        mCopyEventStatus = 2048;
                        RxBus.getInstance().post(new CopyEvent(2048, 100));
                        // Clears the preferences saved during a call so that a later
                        // "task_install" will not reuse this package.
                        PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(mContext);
                        PopDialogUtils.clearFbeLocalUpgradePackagePath(mContext);
                        PopDialogUtils.clearNeedPopCountDownDialogFlag(mContext,
                                ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                        // The dialog is dismissed after status 2048 is posted, then the broadcast
                        // is sent and the service stops.
                        dimissInstallCheckingDialog();
                        sendUpdateBroast();
                        stopSelf();
                    }
                }).start();
                break;
            case 102:
                CommonUtils.postToast(mContext, CommonUtils.getLowBatteryToastStr(mContext),
                        Toast.LENGTH_LONG);
                RxBus.getInstance().post(new CopyEvent(1024, 0));
                deletePacakgeAndStopSelf();
                break;
            default:
                CommonUtils.postToast(mContext,
                        mContext.getResources().getString(R.string.version_error_message),
                        Toast.LENGTH_LONG);
                RxBus.getInstance().post(new CopyEvent(1024, 0));
                deletePacakgeAndStopSelf();
                break;
        }
    }

    private void sendUpdateBroast() {
        // setPackage limits delivery to this app; the extras carry the copied package path and
        // mark it as local.
        Intent i = new Intent("bbk.receiver.action.SYSTEM_UPDATE");
        i.putExtra("bbk.system.update.PACKAGE_NAME", mDestPackagePath);
        i.putExtra("bbk.system.update.fbe.IS_LOCAL", true);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * Synchronized on the service, so two copy calls cannot run at the same time.
     */
    private synchronized boolean copyPackageToData(String srcPath, String saveDir, String fileName, long fileSize) {
        return localUpdaterPackageCopy(srcPath, saveDir, fileName, fileSize);
    }

    private boolean localUpdaterPackageCopy(String srcPath, String saveDir, String fileName, long fileSize) {
        boolean copySuccess = true;
        LogUtils.d(TAG, "filcopy fromFile: " + srcPath + ", toFile: "
                + saveDir + "/" + fileName);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            File saveDirFile = new File(saveDir);
            if (!saveDirFile.exists()) {
                saveDirFile.mkdirs();
            }
            // Set before the streams open, so it points at the destination even if the copy then
            // fails.
            mDestPackagePath = saveDir + "/" + fileName;
            fileInputStream = new FileInputStream(srcPath);
            fileOutputStream = new FileOutputStream(saveDir + "/" + fileName);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            long allCopySize = 0;
            int byteCount;
            // 100 KB read buffer.
            byte[] buffer = new byte[1024 * 100];
            while ((byteCount = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, byteCount);
                allCopySize += byteCount;
                // Float math avoids long overflow of the multiply; for example 51,200,000 of
                // 102,400,000 bytes gives 50.
                int progress = (int) (allCopySize * 1f * 100 / fileSize);
                // report progress only when it changed and at most every 500 ms
                if (mProgress != progress
                        && System.currentTimeMillis() - progressUpdateTime > 500) {
                    // With 500 ms between reports, a fast copy can skip percents; the 100 percent
                    // mark is posted separately by onCompleted.
                    progressUpdateTime = System.currentTimeMillis();
                    mProgress = progress;
                    copyProgressUpdate(1, progress);
                    LogUtils.i(TAG, "localUpdaterPackageCopy: progress: " + progress);
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing source or a failed directory creation surfacing
            // at open, marks the copy as failed.
            copySuccess = false;
            LogUtils.e(TAG, "copy exception: " + e);
            com.evmerel.a.a.b.a(mContext, com.evmerel.a.a.b.g, 2, 2, 1, new String[]{e.getMessage()});
        } finally {
            // The buffered wrappers are passed to closeStream before the streams they wrap.
            CommonUtils.closeStream(bufferedInputStream);
            CommonUtils.closeStream(bufferedOutputStream);
            CommonUtils.closeStream(fileInputStream);
            CommonUtils.closeStream(fileOutputStream);
        }
        return copySuccess;
    }

    @Override
    public void onDestroy() {
        LogUtils.i(TAG, "PackageCopyService onDestroy");
        super.onDestroy();
        // Lets a later service instance accept "task_copy" again and clears the local-upgrading
        // flag that the copy filter set.
        mStartId = -1;
        CommonUtils.setIsLocalUpgrading(false);
        dimissInstallCheckingDialog();
        adaptForForeGroundServiceDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onBind returns null, so binding gives no binder; unbinding stops the service.
        stopSelf();
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void adaptForForeGroundServiceStart() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is shown in the foreground under id 1005, the same id that
        // copyProgressUpdate later updates.
        mNotificationBuilder = NotificationUtils.getNotificationBuild(this,
                "com.evmerel.updater.PACKAGE_COPY_FORE_NOTI_CLICK",
                getString(R.string.package_on_unzip),
                getString(R.string.app_name), true, -1, false, "com.evmerel.updater.hide");
        Notification notification = null;
        if (mNotificationBuilder != null) {
            notification = mNotificationBuilder.build();
        }
        startForeground(1005, notification);
    }

    private void adaptForForeGroundServiceDestroy() {
        stopForeground(true);
    }

    private void deletePacakgeAndStopSelf() {
        // Deletion and preference cleanup run on a new thread, and the service stops only after
        // they finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOUtils.deleteFile(CommonUtils.getLocalUpgradeDataDirectory(mContext));
                PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(mContext);
                PopDialogUtils.clearFbeLocalUpgradePackagePath(mContext);
                PopDialogUtils.clearNeedPopCountDownDialogFlag(mContext,
                        ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                stopSelf();
            }
        }).start();
    }

    /**
     * Returns -1 until a copy command has been accepted.
     */
    public int getmStartId() {
        return mStartId;
    }

    private void showInstalPrepareDialog() {
        LogUtils.i(TAG, "show install prepare dialog!");
        // Any earlier dialog is dismissed first, so only one install dialog is ever shown.
        if (mInstallCheckingDialog != null && mInstallCheckingDialog.isShowing()) {
            mInstallCheckingDialog.dismiss();
        }
        mInstallCheckingDialog = new ProgressDialog(this, CommonUtils.getDialogThemeId());
        CharSequence sequence = StringUtils.getProgressString(getResources().getString(
                R.string.install_on_prepareing));
        mInstallCheckingDialog.setMessage(sequence);
        // Not cancelable while the package is being prepared for installation
        mInstallCheckingDialog.setCancelable(false);
        // TYPE_SYSTEM_ALERT lets a dialog built from the service context appear above other apps.
        mInstallCheckingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mInstallCheckingDialog.show();
        WindowManager.LayoutParams dialogParams = mInstallCheckingDialog.getWindow().getAttributes();
        // The width is set after show() to two thirds of the display; for example, a 1080-pixel
        // display gives 720.
        dialogParams.width = UiUtils.getDisplayWidth(mContext) * 2 / 3;
        mInstallCheckingDialog.getWindow().setAttributes(dialogParams);
    }

    private void dimissInstallCheckingDialog() {
        if (mInstallCheckingDialog != null && mInstallCheckingDialog.isShowing()) {
            mInstallCheckingDialog.dismiss();
            // The reference is cleared only when the dialog was showing.
            mInstallCheckingDialog = null;
        }
    }

    /**
     * Polled by other code through getInstance; it stays at the last throttled value.
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * Starts at 1 and follows the status codes set by copyProgressUpdate and checkAndInstall.
     */
    public int getCopyEventStatus() {
        return mCopyEventStatus;
    }
}
