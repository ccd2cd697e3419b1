/*
 * Describes one notification button: its label, the Intent fired on click, a status code, a
 * progress value and how the Intent is wrapped into a pending intent. All constructors funnel into
 * the five-argument one, filling missing values with STATUS_IDLE, progress -1 and BROADCAST.
 */
package com.evmerel.updater.bean;

import android.content.Intent;

import com.evmerel.updater.induce.NotificationUtils;

/**
 * 通知栏按钮的数据 Bean
 *
 */
public class NotificationButtonBean {

    // 按钮状态为初始状态
    public static final int STATUS_IDLE = 0;
    // 按钮状态为下载中
    public static final int STATUS_RUNNING = 1;
    // 按钮状态为暂停中
    public static final int STATUS_PAUSED = 2;
    // 按钮状态为失败状态
    public static final int STATUS_FAILED = 3;
    // 按钮状态为成功状态
    public static final int STATUS_SUCCEED = 4;

    // 按钮的文本
    private String btnString;

    // 点击按钮的意图
    private Intent clickIntent;

    /**
     * Expected to hold one of the STATUS_ constants; neither the constructors nor the setter check
     * the value.
     */
    private int status;

    /**
     * -1 stands for no progress; every constructor overwrites this initializer.
     */
    private int progress = -1;

    private NotificationUtils.PendingIntentType pendingIntentType;

    public NotificationButtonBean(String btnString, Intent clickIntent) {
        // A plain label-and-intent button starts idle, shows no progress and is sent as a
        // broadcast.
        this(btnString, clickIntent, STATUS_IDLE, -1, NotificationUtils.PendingIntentType.BROADCAST);
    }

    public NotificationButtonBean(String btnString, Intent clickIntent, NotificationUtils.PendingIntentType pendingIntentType) {
        this(btnString, clickIntent, STATUS_IDLE, -1, pendingIntentType);
    }

    /**
     * Still idle even with a progress value; use the four-argument form to set a status alongside
     * it.
     */
    public NotificationButtonBean(String btnString, Intent clickIntent, int progress) {
        this(btnString, clickIntent, STATUS_IDLE, progress, NotificationUtils.PendingIntentType.BROADCAST);
    }

    public NotificationButtonBean(String btnString, Intent clickIntent, int status, int progress) {
        this(btnString, clickIntent, status, progress, NotificationUtils.PendingIntentType.BROADCAST);
    }

    public NotificationButtonBean(String btnString, Intent clickIntent, int status, int progress, NotificationUtils.PendingIntentType pendingIntentType) {
        super();
        this.btnString = btnString;
        this.clickIntent = clickIntent;
        this.status = status;
        this.progress = progress;
        // Values are stored as given; a null label, intent or type is not rejected here.
        this.pendingIntentType = pendingIntentType;
    }

    /**
     * @return 按钮上的文字
     */
    public String getBtnString() {
        return btnString;
    }

    public void setBtnString(String btnString) {
        this.btnString = btnString;
    }

    /**
     * @return button 的点击事件
     */
    public Intent getClickIntent() {
        return clickIntent;
    }

    public void setClickIntent(Intent clickIntent) {
        this.clickIntent = clickIntent;
    }

    /**
     * @return 按钮的状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status 按钮的状态
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @param progress 按钮的进度
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Returns -1 when the button was built without a progress value.
     */
    public int getProgress() {
        return progress;
    }

    public NotificationUtils.PendingIntentType getPendingIntentType() {
        return pendingIntentType;
    }

    public void setPendingIntentType(NotificationUtils.PendingIntentType pendingIntentType) {
        this.pendingIntentType = pendingIntentType;
    }
}
