/*
 * A foreground Android service that shows local upgrade package unzip and install-check progress
 * as one ongoing notification. onCreate registers the service on RxBus, fetches the shared
 * PackageCopyServiceHelper and posts the first notification through startForeground. Clients bind
 * to get a LocalBinder that starts the copy and stores a callback. Progress and outcomes arrive as
 * CopyEvent objects on the main thread, and onCopyEvent rewrites the same builder and calls
 * stopSelf on failure, cancel and check results. Start intents carrying a "reason" extra go to the
 * helper's countdown dialog or resumed verification, and onDestroy unregisters from the bus.
 */
package com.evmerel.local.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.icu.text.DecimalFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.evmerel.local.model.callback.CopyServiceCallback;
import com.evmerel.updater.R;
import com.evmerel.updater.bean.NotificationButtonBean;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.rx.event.CopyEvent;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

import java.util.Locale;

/**
 * 本地升级包拷贝前台服务，在通知中显示解压、校验进度
 */
public class PackageCopyService extends Service {
    private static final String TAG = "Updater/PackageCopyService";

    /**
     * Holds this service itself; the event handler uses it for toasts and resources.
     */
    private Context context;

    private Handler handler;
    /**
     * Set in onCreate and nulled in onDestroy, so binder calls and start commands that use it are
     * only valid between those two callbacks.
     */
    private PackageCopyServiceHelper copyManager;
    private CopyServiceCallback callback;
    private NotificationManager notificationManager;

    /**
     * One builder is reused for every update, so title, progress and sub text changes all land on
     * the same notification; if creation returned null, every later update is skipped.
     */
    private Notification.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i(TAG, "onBind");
        // Each bind gets a new LocalBinder, but every instance acts on this one service's helper
        // and callback field.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public void startCopy(String srcDirPath) {
            copyManager.copyLocalPackage(srcDirPath);
        }

        public void setCallback(CopyServiceCallback callback) {
            PackageCopyService.this.callback = callback;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration lets the annotated onCopyEvent receive CopyEvent posts; onDestroy undoes
        // it.
        RxBus.getInstance().register(this);
        context = this;
        handler = new Handler();
        copyManager = PackageCopyServiceHelper.getInstance(context);
        // The service enters the foreground as soon as it is created, before any progress event
        // arrives.
        adaptForForegroundServiceStart();
    }

    private void adaptForForegroundServiceStart() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationUtils.NotificationExtras mNotificationExtras =
                new NotificationUtils.NotificationExtras("update_status", String.valueOf(6));
        mNotificationExtras.setSecondKey("package_task");
        mNotificationExtras.setSecondValue("task_show");
        mNotificationExtras.setSecondKey("reason");
        mNotificationExtras.setSecondValue("notification");
        // The builder opens an activity when tapped, starts with the unzip title and empty text,
        // and has no buttons; it may come back null.
        notificationBuilder =
                NotificationUtils.createNotificationBuilder(
                        PackageCopyService.this, NotificationUtils.PendingIntentType.ACTIVITY,
                        1005, "com.vivo.action.ACTION_SYSTEM_UPDATER_PACKAGE_COPY",
                        getString(R.string.package_on_unzip),
                        "",
                        mNotificationExtras, false, false, new NotificationButtonBean[0]);

        if (notificationBuilder != null) {
            notificationBuilder.setShowWhen(false);
            // Id 1008 is also used by refresCopyNoti, so each update replaces this foreground
            // notification instead of adding a second one.
            startForeground(1008, notificationBuilder.build());
        } else {
            LogUtils.i(TAG, "startForeground null error.");
        }
    }

    private void refresCopyNoti(String title, int progress) {
        if (notificationBuilder != null && notificationManager != null) {
            // Max is 100, so progress is a percentage; a determinate bar is drawn.
            notificationBuilder.setProgress(100, progress, false);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setStyle(new Notification.BigTextStyle()
                    .setBigContentTitle(title));
            // The same value becomes a locale-formatted percent sub text, for example progress 45
            // gives 0.45f, shown as "45%" in an English locale.
            notificationBuilder.setSubText(
                    DecimalFormat.getPercentInstance(Locale.getDefault()).format(progress / 100.0f));
            notificationManager.notify(1008, notificationBuilder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no reason extra to route.
        if (intent == null) return Service.START_NOT_STICKY;

        String from = intent.getStringExtra("reason");
        LogUtils.i(TAG, "onStartCommand:" + from);
        // The empty check also keeps a null reason out of the String switch, which would throw a
        // NullPointerException.
        if (!TextUtils.isEmpty(from)) {
            switch (from) {
                case "dialog":
                    copyManager.showCountDownDialog();
                    break;
                case "install":
                    // Sent by PackageCopyStrategy when the install countdown is accepted or runs
                    // out.
                    copyManager.resumeVerify();
                    break;
                // Only brings the service up; the copy itself is started through
                // LocalBinder.startCopy.
                case "copy":
                    break;
            }
        }
        // The system will not recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");
        adaptForForeGroundServiceDestroy();
        copyManager = null;
        RxBus.getInstance().unregister(this);
    }

    private void adaptForForeGroundServiceDestroy() {
        // stopForeground(true) removes the notification, but only when
        // APIVersionUtils.isOverAndroidP() is true.
        if (APIVersionUtils.isOverAndroidP()) {
            stopForeground(true);
        }
    }

    /**
     * Runs on the main thread, so notification updates, toasts and stopSelf happen there.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onCopyEvent(CopyEvent event) {
        if (event == null) {
            return;
        }

        LogUtils.i(TAG, "Get copy event : " + event.getEventId());
        switch (event.getId()) {
            case CopyEvent.ON_COPY: // 解压进度
                refresCopyNoti(getResources().getString(R.string.package_on_unzip), event.getCurrentProgress());
                break;
            case CopyEvent.COPY_DOWN: // 解压完成
                // Completion fills the bar to 100 and keeps the service running for the install
                // check that follows.
                refresCopyNoti(getResources().getString(R.string.unzip_down), 100);
                break;
            case CopyEvent.COPY_FAILED: // 无法解压
                // Failure also shows a full bar with the cannot-unzip title, then toasts and stops
                // the service.
                refresCopyNoti(getResources().getString(R.string.cannot_unzip), 100);
                CommonUtils.postToast(context, context.getResources().getString(R.string.verify_error), Toast.LENGTH_LONG);
                stopSelf();
                break;
            // Cancel and a passed check stop the service without touching the notification; it is
            // then handled by onDestroy.
            case CopyEvent.INSTLL_CANCEL:
                stopSelf();
                break;
            case CopyEvent.INSTALL_CHECK_SUCCEED:
                stopSelf();
                break;
            case CopyEvent.INSTALL_CHECKING: // 开始安装
                // The bar resets to 0 under the install title, and the service keeps running until
                // one of the check outcome events arrives.
                refresCopyNoti(getResources().getString(R.string.on_install), 0);
                break;
            case CopyEvent.INSTALL_CHECKING_FAILED: // 版本错误
                CommonUtils.postToast(context, context.getResources().getString(R.string.version_error_message), Toast.LENGTH_LONG);
                stopSelf();
                break;
            case CopyEvent.INSTALL_CHECKING_FAILED_NET:
                stopSelf();
                break;
            case CopyEvent.INSTALL_CHECKING_FAILED_BATTERY: // 电量低
                CommonUtils.postToast(context, CommonUtils.getLowBatteryToastStr(context, false), Toast.LENGTH_LONG);
                stopSelf();
                break;
            case CopyEvent.INSTALL_CHECKING_FAILED_VERSION: // 升级包版本不符
                CommonUtils.postToast(context,
                        context.getResources().getString(R.string.check_update_package_tip_error_wrong_version),
                        Toast.LENGTH_LONG);
                stopSelf();
                break;
            // Unknown event ids are ignored.
            default:
                break;
        }
    }
}
