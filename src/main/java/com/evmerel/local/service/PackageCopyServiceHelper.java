/*
 * Copies a local upgrade package into the local upgrade data directory, verifies it, and starts
 * its installation, reporting each stage as CopyEvent and InstallEvent posts on the RxBus.
 * copyLocalPackage runs the copy on an IO thread. On success, onCopyFinished on the main thread
 * does one of three things: it starts verification at once, shows a countdown dialog that starts
 * it later, or, during a phone call, saves flags so the dialog can be shown afterwards.
 * verifyPackage runs a local check and, when versions differ, a second check. It then posts
 * installLocalPackage to a worker, which starts an A/B install or sends an install broadcast.
 * Every failure path clears the saved flags and path and deletes the data directory. The shared
 * fields progress, status, destPackagePath, abPackage and nonAbVerify carry state between these
 * steps, and the getters expose it.
 */
package com.evmerel.local.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.WindowManager;

import com.evmerel.local.model.ServiceCheckTask;
import com.evmerel.local.model.callback.ResultCallback;
import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.codemanagement.ComponentManagerUtils;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.worker.HeavyWorker;
import com.evmerel.updater.rx.event.CopyEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PhoneCallWatch;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterdsassistant.collect.FFPMRecorder;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.NumberFormat;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PackageCopyServiceHelper {
    /**
     * Name of an optional signature file that copySigFile looks for in the same folder as the
     * source package and copies next to the relocated package.
     */
    private static final String TDOTA_SIG_FILE_NAME = "dota_sig.txt";
    private static final String TAG = "Updater/PackageCopyServiceHelper";

    private Context context;
    /**
     * Percent of the copy, from 0 to 100, set by updateProgress; it is -100 after a copy error and
     * 100 once the copy finishes.
     */
    private float progress;
    /**
     * Wall-clock milliseconds of the last posted progress event, used to throttle progress posts
     * to at most one every 500 ms.
     */
    private long lastProgressTime;
    /**
     * Starts as the saved path from preferences and is replaced by copyFileToUpgradeDir before
     * bytes are written. Verification, install and the dialog read it, and onCopyFinished saves it
     * so resumeVerify can recover it.
     */
    private String destPackagePath;
    /**
     * Written by the local-check filter: true when the check returned 0, false when it returned 7.
     * Only the true case goes on to the second version check.
     */
    private boolean verifyPassed;
    /**
     * Recomputed in resumeVerify from destPackagePath; it is carried on the checking and success
     * events and selects the install path.
     */
    private boolean abPackage = false;

    /**
     * -1 before any run; then 1 copying, 2 copied, 3 copy failed, 4 checking, 6 cancelled, 7
     * verification failed, 8 verification succeeded.
     */
    private int status = -1;
    /**
     * Non-null from creation until dismissal, when the dismiss listener clears it. It stops a
     * second dialog and tells the timer whether to keep ticking.
     */
    private AlertDialog countDownDialog;

    private static PackageCopyServiceHelper instance;
    /**
     * Busy guard that makes copyLocalPackage return at once. The copy sets it, the copy subscriber
     * clears it, and verifyPackage sets it to the inverse of abPackage until its own pipeline
     * ends.
     */
    private boolean nonAbVerify;

    private PackageCopyServiceHelper(Context context) {
        this.context = context;
        // Reads the saved package path so an instance built after a process restart can still
        // resume verification of an already copied package.
        destPackagePath = PopDialogUtils.getFbeLocalUpgradePackagePath(context);
    }

    /**
     * The first call builds the instance with the application context, so no Activity is retained;
     * later calls ignore their context argument.
     */
    public static PackageCopyServiceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PackageCopyServiceHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 文件拷贝
     *
     * @param srcPath 文件路径
     */
    public void copyLocalPackage(String srcPath) {
        LogUtils.d(TAG, "mIsNonAbVerify:" + nonAbVerify);
        if (nonAbVerify) return;

        // Each filter below reports its own error code and drops the item, so the subscriber's
        // onNext runs only after a full, successful copy.
        Observable.just(srcPath)
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String src) {
                        nonAbVerify = true;
                        status = 1;
                        RxBus.getInstance().post(new CopyEvent(CopyEvent.ON_COPY, 0));
                        // The A/B update state is reset and the data directory with any earlier
                        // package is deleted before the new copy starts.
                        AbUpdateManager.getInstance(context).resetUpdate();
                        // 清理掉localUpgradeData目录下的所有文件
                        IOUtils.deleteFile(CommonUtils.getLocalUpgradeDataDirectory(context));
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String src) {
                        // File.length() returns 0 for a missing file as well as an empty one, so
                        // both cases report error 101.
                        boolean isNotEmpty = new File(src).length() > 0;
                        if (!isNotEmpty) {
                            reportCopyError(101);
                        }
                        return isNotEmpty;
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String src) {
                        boolean isAbPackage = InstallUtils.isAbOtaPackage(src);
                        File file = new File(src);
                        //此处需要预估解压的空间，先粗估 10G
                        long spaceNeeded = isAbPackage ? (file.length() + 10000L * 1000 * 1000) : file.length();
                        boolean storageEnough = CommonUtils.checkStorageEnough(context, spaceNeeded,
                                context.getResources().getString(R.string.unzip));
                        if (!storageEnough) {
                            reportCopyError(102);
                        }
                        return storageEnough;
                    }
                })
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String src) {
                        File file = new File(src);
                        // The package keeps its original file name inside the data directory.
                        return copyFileToUpgradeDir(src, file.getName());
                    }
                })
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean success) {
                        // A copy that returned false reports 103; an exception thrown in an
                        // earlier step instead reaches onError, which also reports 103.
                        if (!success) {
                            reportCopyError(103);
                        }
                        return success;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    // Lets onCompleted tell a successful copy from one dropped by a filter.
                    private boolean delivered;

                    @Override
                    public void onCompleted() {
                        // Runs after success or after any filter drops the item. On success the
                        // busy flag was already released in onNext, before verification started.
                        if (!delivered) {
                            nonAbVerify = false;
                        }
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.i(TAG, "copyError:" + e.toString());
                        reportCopyError(103);
                        nonAbVerify = false;
                        unsubscribe();
                    }

                    @Override
                    public void onNext(Boolean success) {
                        delivered = true;
                        // The flag is cleared before onCopyFinished so that verification, if it
                        // starts now, sets the flag itself.
                        nonAbVerify = false;
                        onCopyFinished();
                    }
                });
    }

    /**
     * 继续升级
     *
     */
    public void resumeVerify() {
        // TextUtils.isEmpty is also true for null, so a missing field falls back to the path saved
        // in preferences.
        if (TextUtils.isEmpty(destPackagePath)) {
            destPackagePath = PopDialogUtils.getFbeLocalUpgradePackagePath(context);
        }
        // The A/B decision is made on the copied file, not the source path.
        abPackage = InstallUtils.isAbOtaPackage(destPackagePath);
        verifyPackage();
    }

    /**
     * 取消升级
     *
     */
    public void cancelUpgrade() {
        // The preference and directory cleanup is fire-and-forget on an IO thread. status and the
        // cancel event are set on the calling thread, so listeners may see the cancel before the
        // files are gone.
        Observable.just(0)
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(context);
                        PopDialogUtils.clearFbeLocalUpgradePackagePath(context);
                        PopDialogUtils.clearNeedPopCountDownDialogFlag(context,
                                ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                        IOUtils.deleteFile(CommonUtils.getLocalUpgradeDataDirectory(context));
                    }
                })
                .subscribe();
        status = 6;
        RxBus.getInstance().post(new CopyEvent(CopyEvent.INSTLL_CANCEL));//取消升级
    }

    /**
     * Posts only when the percent changed and more than 500 ms passed since the last post.
     * Intermediate values, including a final 100, can be skipped; onCopyFinished then sets 100 and
     * posts COPY_DOWN.
     */
    private void updateProgress(int progress) {
        if (this.progress != progress
                && System.currentTimeMillis() - lastProgressTime > 500) {
            LogUtils.i(TAG, "updateProgress: " + progress);
            lastProgressTime = System.currentTimeMillis();
            this.progress = progress;
            RxBus.getInstance().post(new CopyEvent(CopyEvent.ON_COPY, progress));
        }
    }

    /**
     * Sets progress to -100 and status to 3, runs the shared cleanup in the background, then posts
     * COPY_FAILED. Codes are 101 for an empty source, 102 for low storage and 103 for a failed
     * copy.
     */
    private void reportCopyError(int copyError) {
        LogUtils.i(TAG, "copyError:" + copyError);
        //清理掉localUpgradeData目录下的所有文件
        progress = -100f;
        status = 3;
        Observable.just(copyError)
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(context);
                        PopDialogUtils.clearFbeLocalUpgradePackagePath(context);
                        PopDialogUtils.clearNeedPopCountDownDialogFlag(context,
                                ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                        IOUtils.deleteFile(CommonUtils.getLocalUpgradeDataDirectory(context));
                    }
                })
                .subscribe();
        RxBus.getInstance().post(new CopyEvent(CopyEvent.COPY_FAILED));
    }

    /**
     * If the copy screen is in front, verification starts at once. Outside a call, the countdown
     * dialog appears. During a call, the pending flag and copy-done time are saved so the dialog
     * can be shown later.
     */
    private void onCopyFinished() {
        progress = 100;
        status = 2;
        RxBus.getInstance().post(new CopyEvent(CopyEvent.COPY_DOWN));

        if (CommonUtils.isPackageCopyActivityForeground()) {
            resumeVerify();
        } else {
            if (!CommonUtils.isCalling(context)) {
                showCountDownDialog();
            } else {
                PopDialogUtils.setNeedPopCountDownDialogFlag(context, ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                PopDialogUtils.setFbeLocalUpgradePackageCopyDownTime(context);
                ComponentManagerUtils.updateScreenRecorderState(context);
            }
        }
        // Saved after the branch, so the copied path is stored in every case and resumeVerify can
        // reload it.
        PopDialogUtils.setFbeLocalUpgradePackagePath(context, destPackagePath);
    }

    /**
     * Skipped for an empty path, or when the signature file is missing or at least 1024 * 1024 =
     * 1,048,576 bytes.
     */
    private void copySigFile(String path, String targetDir) {
        if (!TextUtils.isEmpty(path)) {
            File srcFile = new File(path);
            String parent = srcFile.getParent();
            String srcSigFilePath = parent + File.separator + TDOTA_SIG_FILE_NAME;
            File srcSigFile = new File(srcSigFilePath);
            if (!IOUtils.isFileExist(srcSigFilePath) || srcSigFile.length() >= 1024 * 1024) {
                LogUtils.d(TAG, "no sig file");
                return;
            }
            String targetSigFilePath = targetDir + File.separator + TDOTA_SIG_FILE_NAME;

            IOUtils.fileCopy(srcSigFilePath, targetSigFilePath);
        }
    }

    /**
     * Returns true once the source has been read to its end, and false on any exception after
     * recording a failure statistic. The streams are closed in finally either way.
     */
    private boolean copyFileToUpgradeDir(String path, String fileName) {
        LogUtils.d(TAG, "localUpdaterPackageCopy");
        FileOutputStream out = null;
        BufferedOutputStream bos = null;
        FileInputStream fi = null;
        BufferedInputStream bis = null;
        File mPackage;
        long fileSize;
        long hadCopySize = 0;
        String relocatePackagePath;
        mPackage = new File(path);
        fileSize = mPackage.length();
        //将升级包拷贝到本地升级数据目录中
        relocatePackagePath = CommonUtils.getLocalUpgradeDataDirectory(context);
        try {
            File file = new File(relocatePackagePath);
            if (!file.exists()) {
                // The result of mkdirs is not checked; if the directory still does not exist,
                // opening the FileOutputStream throws and the method returns false.
                file.mkdirs();
            }
            // The signature file is copied before the package itself.
            copySigFile(path, relocatePackagePath);
            // Assigned before copying, so the field names the target file even if the copy later
            // fails.
            destPackagePath = relocatePackagePath + File.separator + fileName;
            fi = new FileInputStream(path);
            out = new FileOutputStream(destPackagePath);
            bis = new BufferedInputStream(fi);
            bos = new BufferedOutputStream(out);
            byte[] buffer = new byte[100 * 1024];
            int readLength = -1;
            while ((readLength = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, readLength);

                hadCopySize += readLength;
                // The percent is computed in float; for example, 512,000 of 1,024,000 bytes gives
                // 50. fileSize is above zero because the first filter drops empty files.
                updateProgress((int) (hadCopySize * 1.0f * 100 / fileSize));
            }
            // The last buffered bytes reach the file when bos is closed in the finally block,
            // which runs after this return value is chosen.
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "copy exception: " + e);
            FFPMRecorder.recordFFPM(context, 10, 2, 2, 1, e.getMessage());
        } finally {
            CommonUtils.closeStream(bis);
            CommonUtils.closeStream(bos);
            CommonUtils.closeStream(fi);
            CommonUtils.closeStream(out);
        }
        return false;
    }

    //验证升级包是否可用
    private void verifyPackage() {
        // Runs on an IO thread; the single item carries the path read when the method is called.
        Observable.just(destPackagePath)
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String src) {
                        // Only non-A/B verification holds the busy guard, so an A/B package can be
                        // replaced by a new copy while it is being checked.
                        nonAbVerify = !abPackage;
                        notifyReady(false);
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String src) {
                        // An empty path reports 101 and ends the pipeline without the local check.
                        if (TextUtils.isEmpty(src)) {
                            reportVerifyError(101);
                        }
                        return !TextUtils.isEmpty(src);
                    }
                })
                .map(new Func1<String, File>() {
                    @Override
                    public File call(String path) {
                        return new File(path);
                    }
                })
                .filter(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        // Results 0 and 7 pass and post success. 3 maps to 104 (battery event),
                        // and 4, 5 and 6 map to 105 (version event). Any other value maps to 106
                        // (generic failure).
                        int localCheckStatus = LocalUpgradeUtils.checkLocalPackage(context, file);
                        LogUtils.d(TAG, "localCheckStatus = " + localCheckStatus);

                        if (localCheckStatus == 7 || localCheckStatus == 0) {
                            notifyVerifySuccess();
                        } else {
                            //不同的验证出错所对应的状态不一致
                            if (localCheckStatus == 3) {
                                reportVerifyError(104);
                            } else if (localCheckStatus == 5
                                    || localCheckStatus == 6
                                    || localCheckStatus == 4) {
                                reportVerifyError(105);
                            } else {
                                reportVerifyError(106);
                            }
                        }
                        verifyPassed = (localCheckStatus != 7);
                        return localCheckStatus == 7 || localCheckStatus == 0;
                    }
                })
                .doOnNext(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        // The second check runs only when verifyPassed is true, the build is not
                        // an export build, and the package's target version differs from the
                        // current software version. Otherwise installation is posted straight
                        // away.
                        String mTwiceCheckVersionPath = LocalUpgradeUtils.getPostVersion(file.getAbsolutePath());
                        if (verifyPassed && !ConstantsUtils.ISEXPORT && VersionUtils.compare(LocalUpgradeUtils.parseVersionFromProduct(mTwiceCheckVersionPath), VersionUtils.getSoftVersion()) != 0) {
                            //升级包和当前手机系统版本不一致的时候，才进行二次验证
                            int mCheckRom = LocalUpgradeUtils.checkVersion(file.getAbsolutePath(), mTwiceCheckVersionPath, true);
                            if (!handleConvertCode(mCheckRom)) {
                                ServiceCheckTask mCheckTask = new ServiceCheckTask(context, mTwiceCheckVersionPath);
                                mCheckTask.setCallback(new ResultCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            //二次验证成功
                                            if (!RegionUtils.isDisabled() && !abPackage && CommonUtils.isFBE()
                                                    && !TextUtils.isEmpty(VersionUtils.get("ro.vivo.feature_prepare_tpoxed"))) {
                                                CommonUtils.setProperty("persist.vivo.prepare_tpoxed", "todo");
                                                CommonUtils.setTpoxedAndWaitCopyDownForFBE();
                                            }
                                            // Installation runs on the heavy worker rather than
                                            // the Rx IO thread, because installLocalPackage can
                                            // sleep for 3 seconds.
                                            HeavyWorker.postHeavy(new Runnable() {
                                                @Override
                                                public void run() {
                                                    installLocalPackage();
                                                }
                                            });
                                        } else {
                                            //二次验证出错
                                            reportVerifyError(108);
                                        }
                                    }
                                });
                                mCheckTask.execute();
                            }
                        } else {
                            if (!RegionUtils.isDisabled() && !abPackage && CommonUtils.isFBE()
                                    && !TextUtils.isEmpty(VersionUtils.get("ro.vivo.feature_prepare_tpoxed"))) {
                                CommonUtils.setProperty("persist.vivo.prepare_tpoxed", "todo");
                                CommonUtils.setTpoxedAndWaitCopyDownForFBE();
                            }
                            HeavyWorker.postHeavy(new Runnable() {
                                @Override
                                public void run() {
                                    installLocalPackage();
                                }
                            });
                        }
                    }
                })
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                        // Also runs when a filter dropped the item. Install work is only posted,
                        // so the guard clears before installation actually runs.
                        nonAbVerify = false;
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception in any step is reported as the generic verification
                        // failure, 106.
                        nonAbVerify = false;
                        reportVerifyError(106);
                        unsubscribe();
                    }

                    @Override
                    public void onNext(File file) {
                    }
                });
    }

    // the posted event always carries the current abPackage field; the flag is not used
    private void notifyReady(boolean flag) {
        status = 4;
        RxBus.getInstance().post(new CopyEvent(CopyEvent.INSTALL_CHECKING, 0, abPackage));
    }

    /**
     * Returns true when it dealt with the code itself and false only for 0, which tells the caller
     * to run the server check. Code 1 restarts verifyPackage, 2 reports 105, 6 reports 107
     * (network event), and any other code reports 106. The parameter shadows the status field,
     * which stays unchanged here.
     */
    private boolean handleConvertCode(int status) {
        LogUtils.i(TAG, "convertCode:" + status);
        boolean posted = true;
        switch (status) {
            case 0:
                posted = false;
                break;
            case 1:
                verifyPackage();
                break;
            case 2:
                reportVerifyError(105);
                break;
            case 6:
                reportVerifyError(107);
                break;
            default:
                reportVerifyError(106);
                break;
        }
        return posted;
    }

    /**
     * Sets status 8 and posts the success event with 100 and the A/B flag.
     */
    private void notifyVerifySuccess() {
        status = 8;
        RxBus.getInstance().post(new CopyEvent(CopyEvent.INSTALL_CHECK_SUCCEED, 100, abPackage));
    }

    /**
     * Sets status 7, runs the same background cleanup as a copy error, and then posts the failure
     * event that matches the code.
     */
    private void reportVerifyError(int checkError) {
        LogUtils.i(TAG, "verifyError:" + checkError);
        status = 7;
        Observable.just(checkError)
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(context);
                        PopDialogUtils.clearFbeLocalUpgradePackagePath(context);
                        PopDialogUtils.clearNeedPopCountDownDialogFlag(context,
                                ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                        IOUtils.deleteFile(CommonUtils.getLocalUpgradeDataDirectory(context));
                    }
                })
                .subscribe();

        switch (checkError) {
            //不同的验证出错所对应的状态不一致
            case 104:
                RxBus.getInstance().post(new CopyEvent(CopyEvent.INSTALL_CHECKING_FAILED_BATTERY));
                break;
            case 105:
                RxBus.getInstance().post(new CopyEvent(CopyEvent.INSTALL_CHECKING_FAILED_VERSION));
                break;
            case 107:
                RxBus.getInstance().post(new CopyEvent(CopyEvent.INSTALL_CHECKING_FAILED_NET));
                break;
            default:
                RxBus.getInstance().post(new CopyEvent(CopyEvent.INSTALL_CHECKING_FAILED));
                break;
        }
    }

    private void installLocalPackage() {
        // On Android 12 and later, or for A/B packages, the file permissions are changed and the
        // thread waits 3 seconds before installing. An interruption is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || InstallUtils.isAbOtaPackage(destPackagePath)) {
            CommonUtils.chmodForDownloadDirectory(destPackagePath);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "sleep InterruptedException " + e);
            }
        }

        if (InstallUtils.isAbOtaPackage(destPackagePath)) {
            File file = new File(destPackagePath);
            long spaceNeeded = AbUpdateManager.getInstance(context).getFreeSpaceNeeded(BaseFrameUtils.PackageType.LOCAL,
                    BaseFrameUtils.InstallStrategy.INSTALL_LOCAL.toString(), file.getName(), null, destPackagePath, null);
            // Any nonzero space requirement fails the A/B install with code 2002 and posts a
            // progress event for the local package.
            if (0 != spaceNeeded) {
                RxBus.getInstance().post(new InstallEvent(InstallEvent.AB_INTALL_PROGRESS, 0f, 1, BaseFrameUtils.PackageType.LOCAL.toString()));
                StrategyFactory.getInstance(context).onInstallPackageFailed(BaseFrameUtils.PackageType.LOCAL.toString(), file.getName(), null,
                        2002, BaseFrameUtils.InstallStrategy.INSTALL_LOCAL);
            } else {
                try {
                    AbUpdateManager.getInstance(context).startAbInstall(BaseFrameUtils.PackageType.LOCAL, BaseFrameUtils.InstallStrategy.INSTALL_LOCAL.toString(), file.getName(), null,
                            destPackagePath, null, true, 46,
                            true, 46, 46);
                    InstallUtils.saveOnInstallState(context, VersionUtils.getVersionSplice(file.getName(), null),
                            BaseFrameUtils.InstallStrategy.INSTALL_LOCAL);
                    StrategyFactory.getInstance(context).onInStallPackageStart(BaseFrameUtils.InstallStrategy.INSTALL_LOCAL.toString(),
                            file.getName(), null, BaseFrameUtils.InstallStrategy.INSTALL_LOCAL);
                } catch (Exception e) {
                    LogUtils.e(TAG, "abinstall exception " + e.getMessage());
                    RxBus.getInstance().post(new InstallEvent(InstallEvent.AB_INTALL_PROGRESS, 0f, 1, BaseFrameUtils.PackageType.LOCAL.toString()));
                    StrategyFactory.getInstance(context).onInstallPackageFailed(BaseFrameUtils.PackageType.LOCAL.toString(),
                            file.getName(), null, 2001, BaseFrameUtils.InstallStrategy.INSTALL_LOCAL);
                }
            }
        } else {
            // Non-A/B packages are handed over through an explicit broadcast to this app's own
            // package, carrying the path and a local-install flag. The saved flags are then
            // cleared, but the package file is left in place.
            Intent intent = new Intent("bbk.receiver.action.SYSTEM_UPDATE");
            intent.putExtra("bbk.system.update.PACKAGE_NAME", destPackagePath);
            intent.putExtra("bbk.system.update.fbe.IS_LOCAL", true);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(context);
            PopDialogUtils.clearFbeLocalUpgradePackagePath(context);
            PopDialogUtils.clearNeedPopCountDownDialogFlag(context, ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
        }
    }

    /**
     * Returns early if a dialog is already showing. If the copied file is missing, it reports 101
     * instead of showing anything. The dialog cannot be cancelled by back or outside taps, so only
     * its buttons, the countdown or a phone call end it.
     */
    public void showCountDownDialog() {
        if (countDownDialog != null && countDownDialog.isShowing()) {
            LogUtils.i(TAG, "countdown dialog showing.");
            return;
        }
        File file = new File(destPackagePath);
        if (TextUtils.isEmpty(destPackagePath) || !file.exists()) {
            LogUtils.i(TAG, "mDestPackagePath:" + destPackagePath + "  error.");
            reportVerifyError(101);
            return;
        }
        final ConstantsUtils.DialogType dialogType = ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE;
        LogUtils.i(TAG, "show count download dialog :" + dialogType + "  file:" + destPackagePath);
        String fileName = new File(destPackagePath).getName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, CommonUtils.getDialogThemeId());
        // Material You styling is applied only on Android 13 and later when
        // APIVersionUtils.isTier() holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && APIVersionUtils.isTier()) {
            UiUtils.setMaterialYou(builder.getContext());
        }
        builder.setTitle(this.context.getResources().getString(R.string.app_name));
        boolean isTbOpen = CommonUtils.isTalkBackServiceOn(this.context);
        String message;
        // With TalkBack on, the message leaves out the seconds, and no countdown runs.
        if (isTbOpen) {
            message = StringUtils.getResFormatString(context, R.string.tb_local_upgrade_fbe_count_down_message, fileName);
        } else {
            message = StringUtils.getResFormatString(context, R.string.local_upgrade_fbe_count_down_message,
                    fileName, NumberFormat.getInstance().format(10));
        }
        builder.setMessage(message);
        builder.setPositiveButton(this.context.getResources().getString(R.string.updater_install_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.i(TAG, dialogType + " positive button is clicked");
                        //继续升级
                        resumeVerify();
                    }
                });
        builder.setNegativeButton(this.context.getResources().getString(R.string.cancel_update),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.i(TAG, dialogType + " negative button is clicked");
                        cancelUpgrade();
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownDialog = null;
            }
        });
        builder.setCancelable(false);
        countDownDialog = builder.create();
        if (countDownDialog.getWindow() != null) {
            // A system alert window type is set because the dialog is built from the application
            // context rather than an Activity.
            countDownDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            countDownDialog.getWindow().setTitle(this.context.getString(R.string.tb_dialog_on_show));
        }
        // The dialog's display is recorded through PopDialogUtils.recordPoppedCountDownDialog,
        // with false as its last argument.
        PopDialogUtils.recordPoppedCountDownDialog(this.context, dialogType, false);
        if (!isTbOpen) {
            // 考虑无障碍播报的消息只播报一次，不刷新dialog的内容
            startCountDown(fileName);
        }

        // The pending flag and copy-done time are cleared once the dialog is shown, so it is not
        // popped again. The saved path is kept for resumeVerify.
        PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(context);
        PopDialogUtils.clearNeedPopCountDownDialogFlag(context, ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
        countDownDialog.setOnShowListener(new DialogButtonStyleRom13(context));
        countDownDialog.show();
        UiUtils.setDialogActionMaterialYouMode(context, countDownDialog);
    }

    /**
     * Runs for 11000 ms with 1000 ms ticks. Integer division of the time left shows whole seconds,
     * so 10,980 ms displays as 10.
     */
    private void startCountDown(final String fileName) {
        new CountDownTimer(11000, 1000) {
            private PhoneCallWatch phoneCallWatch;

            @Override
            public void onTick(long millisUntilFinished) {
                LogUtils.i(TAG, "onTick");
                // The call watcher is created on the first tick only. A ringing or answered call
                // dismisses the dialog, cancels the upgrade and stops this timer.
                if (phoneCallWatch == null) {
                    phoneCallWatch = new PhoneCallWatch(context);
                    phoneCallWatch.addListener(new PhoneCallWatch.Listener() {
                        @Override
                        public void onCallRing() {
                            if (countDownDialog != null && countDownDialog.isShowing()) {
                                countDownDialog.dismiss();
                                cancelUpgrade();
                            }
                            cancel();
                        }

                        @Override
                        public void onAnswerCall() {
                            if (countDownDialog != null && countDownDialog.isShowing()) {
                                countDownDialog.dismiss();
                                cancelUpgrade();
                            }
                            cancel();
                        }

                        @Override
                        public void onPhoneIdle() {

                        }
                    });
                    phoneCallWatch.startWatch();
                }
                // Once a button has dismissed the dialog, the next tick stops the timer, so
                // onFinish does not install.
                if (countDownDialog != null && countDownDialog.isShowing()) {
                    String message = StringUtils.getResFormatString(context, R.string.local_upgrade_fbe_count_down_message,
                            fileName, CommonUtils.getStringOfNumber(millisUntilFinished / 1000));
                    countDownDialog.setMessage(message);
                } else {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                LogUtils.i(TAG, "onFinish");
                // If nobody has pressed a button by the end of the countdown, the dialog closes
                // and verification starts as if install-now were pressed.
                if (countDownDialog != null && countDownDialog.isShowing()) {
                    countDownDialog.dismiss();
                    if (phoneCallWatch != null) {
                        phoneCallWatch.stopWatch();
                    }
                    resumeVerify();
                }
            }
        }.start();
    }

    /**
     * Returns the last copy percent, which is -100 after a copy error.
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Returns one of the status codes listed on the status field.
     */
    public int getStatus() {
        return status;
    }

    public boolean isAbPackage() {
        return abPackage;
    }

}
