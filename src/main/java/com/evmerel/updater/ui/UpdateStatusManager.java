/*
 * Process-wide singleton that holds update state in memory: the download and A/B install flags and
 * an integer progress. The A/B fake install progress works differently. setAbFakeProgress also
 * stores it in preferences and publishes it in Settings.Global under FAKE_PROGRESS_SETTING, and
 * getAbFakeProgress reloads it from preferences whenever the field is still 0.
 */
package com.evmerel.updater.ui;

import android.content.Context;
import android.provider.Settings;

import com.evmerel.updater.utils.PrefsUtils;

/**
 * 提供各个模块间分立的状态，独立于UI状态，解耦
 */
public class UpdateStatusManager {

    private Context mContext;
    private boolean onDownload;
    public static final String FAKE_PROGRESS_SETTING = "com_evmerel_updater_fake_progress";

    private float mAbFakeProgress; // ab升级假数据显示进度
    private boolean onInstallorPreInstall;  //正在安装中 (AB状态)
    private static UpdateStatusManager sInstance;
    private int progress;

    /**
     * The instance is created lazily on the first call, without locking. It keeps the first
     * caller's application context; a null context leaves mContext null for the instance's
     * lifetime.
     */
    public static UpdateStatusManager getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new UpdateStatusManager(context);
        }
        return sInstance;
    }

    private UpdateStatusManager(Context context) {
        if (null == context) {
            return;
        }
        this.mContext = context.getApplicationContext();
    }

    public boolean isOnInstallorPreInstall() {
        return onInstallorPreInstall;
    }

    public float getAbFakeProgress() {
        // A value of 0 means not loaded yet, so a stored 0 is read again from preferences on every
        // call.
        if (mAbFakeProgress == 0.f) {
            mAbFakeProgress = PrefsUtils.getFloat(mContext, "ab_fake_install_progress", 0.f);// 假进度默认为0
        }
        return mAbFakeProgress;
    }

    public void setAbFakeProgress(float progress) {
        this.mAbFakeProgress = progress;
        PrefsUtils.putFloat(mContext, "ab_fake_install_progress", progress); // 记录进度
        Settings.Global.putFloat(mContext.getContentResolver(), FAKE_PROGRESS_SETTING, progress);
    }

    public void setOnInstallorPreInstall(boolean onInstallorPreInstall) {
        this.onInstallorPreInstall = onInstallorPreInstall;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isOnDownload() {
        return onDownload;
    }

    public void setOnDownload(boolean onDownload) {
        this.onDownload = onDownload;
    }
}
