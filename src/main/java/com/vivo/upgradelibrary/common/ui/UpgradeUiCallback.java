/*
 * Declares the UI operations the upgrade flow needs from the host: update, download, progress,
 * install and custom dialogs, an installing notice, toasts and messages, dismissal of the current
 * dialog, and posting work to the UI thread. Most calls receive the package name and
 * AppUpdateInfo, and sizes and texts arrive as preformatted strings.
 */
package com.vivo.upgradelibrary.common.ui;

import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

public interface UpgradeUiCallback {
    /**
     * 更新弹窗
     */
    void showUpdateDialog(String pkgName, AppUpdateInfo updateInfo);
    void showUpdateDialogWithTip(String dialogVersion, AppUpdateInfo updateInfo, String message);
    /**
     * fileSize and totalSize are strings, so any unit formatting happens before the call.
     */
    void showDownloadDialog(String pkgName, AppUpdateInfo appUpdateInfo, String fileSize, String totalSize);

    /**
     * 静默下载完成通知安装
     *
     * @param appUpdateInfo 更新信息
     * @param isWifi        是否是WIFI网络
     * @param contentText   文本内容
     * @param title         标题
     */
    void showInstallDialog(String pkgName, AppUpdateInfo appUpdateInfo, boolean isWifi, String contentText, String title);

    /**
     * 通知正在安装
     */
    void notifyInstalling(String pkgName, AppUpdateInfo appUpdateInfo);

    /**
     * 在UI线程执行
     */
    void runOnUiThread(Runnable runnable);

    /**
     * 展示进度弹框
     */
    void showProgressDialog(String pkgName, AppUpdateInfo appUpdateInfo, String dialogVersion, String value);

    /**
     * 主动回收更新弹框
     */
    void dismissDialog();

    /**
     * 弹出toast
     */
    void showToast(String content, String context);

    /**
     * 弹出message弹框
     */
    void showMessage(String title, String content, String documentationUpdate);

    /**
     * 弹出custom弹框
     */
    void showCustomDialog(String key, String title, String content, String buttonName, String tip, String upButton);
}
