/*
 * Simulates install progress for AB patches, raising a stored fraction from 0 to 0.05 in 0.01
 * steps. start clears older notifications and queued ticks, resets fakeStep and schedules the
 * first tick. Each handler tick stores the fraction in UpdateStatusManager, posts an InstallEvent
 * on RxBus and redraws the progress notification. stop cancels queued ticks and can reset the
 * fraction and cancel notification 2000.
 */
package com.evmerel.updater.install.abinstall;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.icu.text.DecimalFormat;
import android.os.Handler;
import android.os.Message;

import com.evmerel.updater.R;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.remote.download.UpdateDownloadNotification;
import com.evmerel.updater.remote.RemoteLog;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.ui.UpdateStatusManager;
import com.evmerel.updater.utils.CommonUtils;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * AB补丁安装假进度助手类，负责处理AB补丁安装假进度逻辑
 */
public class ABInstallManager {
    // 补丁安装策略
    private String installStrategy = "";
    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance.
     */
    private static volatile ABInstallManager instance;
    private static final Object LOCK = new Object();
    private Context context;
    private UpdateStatusManager statusManager;
    private FakeProgressHandler handler;

    /**
     * Runs each tick, holding the manager only weakly and dropping messages once it is gone.
     */
    private static class FakeProgressHandler extends Handler {
        private WeakReference<ABInstallManager> helperRef;
        public FakeProgressHandler(ABInstallManager helper) {
            super();
            helperRef = new WeakReference<>(helper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            WeakReference<ABInstallManager> weakReference = helperRef;
            if (weakReference == null) {
                return;
            }
            ABInstallManager helper = weakReference.get();
            if (helper == null) {
                return;
            }
            // Only message 1000 with a step in range counts; step 0 gives 0.01 and step 4 gives
            // 0.05.
            if (1000 == msg.what && helper.fakeStep >= 0 && helper.fakeStep < 5.0f) {
                float curFakeProgress = (helper.fakeStep * 0.01f) + 0.01f;
                helper.statusManager.setAbFakeProgress(curFakeProgress);
                // The event's progress argument is 0.0f; the fake fraction is handed to
                // statusManager just above.
                RxBus.getInstance().post(new InstallEvent(InstallEvent.AB_INTALL_PROGRESS, 0.0f, 2, BaseFrameUtils.PackageType.OTA_FOTA.toString()));
                helper.refreshFakeNotification(curFakeProgress);
                // Re-arms only below step 4, so the fifth tick, about 30 s after start (3000 + 4 ×
                // 6750 ms), shows 0.05 and ends the chain.
                if (helper.fakeStep < 4.0f) {
                    sendEmptyMessageDelayed(1000, 6750);
                    helper.fakeStep++;
                }
            }
        }
    }

    private int fakeStep;

    /**
     * 构造函数
     */
    private ABInstallManager(Context context) {
        // Application context, since the singleton outlives any caller's component.
        this.context = context.getApplicationContext();
        statusManager = UpdateStatusManager.getInstance(this.context);
        // Handler() binds to the Looper of the thread making the first getInstance call, so that
        // thread must have one.
        handler = new FakeProgressHandler(this);
    }

    /**
     * Returns null for a null context; after the first build the context argument is ignored.
     */
    public static ABInstallManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ABInstallManager(context);
                }
            }
        }
        return instance;
    }

    public void start(String installStrategy) {
        this.installStrategy = installStrategy;
        cancelNotifications();
        // 先移除所有消息
        handler.removeCallbacksAndMessages(null);
        // Reset only after clearing queued ticks, so a restart runs a single chain from 0.01.
        fakeStep = 0;
        // The first tick comes 3 s after start; until then progress and notification show 0.
        handler.sendEmptyMessageDelayed(1000, 3000L);
        statusManager.setAbFakeProgress(0.0f);
        refreshFakeNotification(0.0f);
    }

    /**
     * Stops ticking but keeps the stored fraction unless isNeedClear is set; the notification is
     * cancelled only when isNeedCancelNotification is set.
     */
    public void stop(boolean isNeedClear, boolean isNeedCancelNotification) {
        RemoteLog.logDebug("Updater/AbFakeInstallHelper","endFakeHelper: isNeedClear = " + isNeedClear);
        handler.removeCallbacksAndMessages(null);
        if (isNeedClear) {
            statusManager.setAbFakeProgress(0.0f);
        }
        if (isNeedCancelNotification) {
            NotificationUtils.cancelNotification(this.context, 2000);
        }
    }

    public void refreshFakeNotification(float curFakeProgress) {
        // No progress notification for the INSTALL_INTELLIGENT or INSTALL_ASSISENT strategies;
        // statusManager and the event still update.
        if (BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString().equals(installStrategy) || BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT.toString().equals(installStrategy)) {
            return;
        }
        Notification.Builder builder = NotificationUtils.createHideNotificationBuilder(this.context);
        NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras("update_status", String.valueOf(2));
        extras.setThirdKey("start_from_notification");
        extras.setFlag(true);
        extras.setSecondKey("start_update_activity_trigger");
        extras.setSecondValue("ab_noit");
        // Fraction scaled to a 0–100 bar, with the int cast dropping any fraction of a percent.
        builder.setProgress(100, (int) (100.0f * curFakeProgress), false);
        String positiveBtnText = this.context.getResources().getString(R.string.on_install);
        // Subtext as a locale-formatted percent, e.g. 0.05 as 5%.
        builder.setSubText(DecimalFormat.getPercentInstance(Locale.getDefault()).format(curFakeProgress));
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtils.sendActivityNotificationWithManager(this.context, notificationManager, builder, "com.evmerel.updater.action.START_UPDATERACTIVITY", positiveBtnText, null, true, false, false, extras);
        RemoteLog.logDebug("Updater/AbFakeInstallHelper","refreshFakeNotification: curFakeProgress = " + curFakeProgress);
    }

    /**
     * Clears the dialog timer and download notification before the fake progress notification
     * appears.
     */
    private void cancelNotifications() {
        CommonUtils.cancelAndStopDialogTimer(context);
        UpdateDownloadNotification.cancelDownloadNotification(context);
    }
}
