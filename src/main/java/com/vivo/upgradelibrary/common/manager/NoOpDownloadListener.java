/*
 * Fallback UpgradeUiCallback that getDownloadListener creates when no listener is set or the set
 * one was cleared. Every method has an empty body, so dialogs, toasts, messages and install
 * notices are dropped without error, and the upgrade flow continues with no visible UI.
 */
package com.vivo.upgradelibrary.common.manager;

import com.vivo.upgradelibrary.common.ui.UpgradeUiCallback;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

final class NoOpDownloadListener implements UpgradeUiCallback {
    final ModuleBridgeManager owner;

    NoOpDownloadListener(ModuleBridgeManager owner) {
        this.owner = owner;
    }

    @Override
    public void dismissDialog() {
    }

    @Override
    public void showUpdateDialog(String pkgName, AppUpdateInfo info) {
    }

    @Override
    public void showUpdateDialogWithTip(String path, AppUpdateInfo info, String apkHash) {
    }

    @Override
    public void showDownloadDialog(String pkgName, AppUpdateInfo info, String title, String content) {
    }

    @Override
    public void showInstallDialog(String pkgName, AppUpdateInfo info, boolean upgrade, String title, String content) {
    }

    @Override
    public void showToast(String text, String type) {
    }

    @Override
    public void showMessage(String text, String type, String count) {
    }

    @Override
    public void notifyInstalling(String pkgName, AppUpdateInfo info) {
    }

    /**
     * The task is discarded rather than run, so work posted through this listener never executes
     * while no real listener is set.
     */
    @Override
    public void runOnUiThread(Runnable task) {
    }

    @Override
    public void showCustomDialog(String dialogName, String dialogID, String positiveText,
                                 String negativeText, String cancelText, String cancelable) {
    }

    @Override
    public void showProgressDialog(String pkgName, AppUpdateInfo info, String title, String content) {
    }

}
