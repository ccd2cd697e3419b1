/*
 * Receives install events from the app store over the binder and turns them into state changes on
 * the owner and log messages. onRegisterJoin marks the store usable and starts the install when a
 * path is set and installOnReady is on. Status changes are only logged, with three known source
 * codes mapped to labels. Errors are looked up through the remote interface when it is connected,
 * logged, and then followed by unbinding the store.
 */
package com.vivo.upgradelibrary.normal.upgrademode.install.appstore;

import android.os.RemoteException;
import android.text.TextUtils;

import com.vivo.appstore.installserver.IApkInstallStatusCallback;
import com.vivo.upgradelibrary.common.log.LogUtil;

final class InstallStatusCallback extends IApkInstallStatusCallback.Stub {

    final AppStoreImpl owner;

    InstallStatusCallback(AppStoreImpl appStoreImpl) {
        owner = appStoreImpl;
    }

    public final void onRegisterJoin() {
        owner.setAppStoreUsable(true);
        // The install-on-ready check below is reached only with a non-empty path; an empty path
        // ends here after marking the store usable.
        if (TextUtils.isEmpty(owner.apkPath)) {
            LogUtil.debug("AppStoreImpl", "apkPath is null ");
            return;
        }
        LogUtil.debug("AppStoreImpl", "接收到已经注册成功的回调，可以启动安装 :" + owner.installOnReady);
        if (owner.installOnReady) {
            owner.onStartInstall(owner.apkPath);
        }
    }

    public final void onInstallStatusChanged(String apkPath, int source, int statusCode) {
        String statusStr;
        switch (source) {
            case 1000:
                statusStr = "安装前校验";
                break;
            case 1001:
                statusStr = "安装中";
                break;
            case 1002:
                statusStr = "安装成功";
                break;
            default:
                statusStr = null;
        }
        String message = "apkpath: " + apkPath + " source: " + statusCode + "\n安装状态: " + statusStr;
        LogUtil.debug("AppStoreImpl", message);
    }

    public final void onInstallError(String apkPath, int source, int errorCode) {
        boolean hasError;
        boolean checkError = false;
        boolean installError = false;
        String errorString;
        // With no interface, all remote lookups are skipped and both failure flags stay false.
        if (owner.installInterface == null) {
            hasError = false;
            errorString = "远程服务可能已经断开连接";
        } else {
            // Each remote call has its own try block, so one failing call still lets the others
            // run and the message be logged.
            try {
                errorString = owner.installInterface.transformError(source);
            } catch (RemoteException e) {
                LogUtil.error("AppStoreImpl", "onInstallError Exception:" + e);
                errorString = "调用远程服务异常";
            }

            try {
                checkError = owner.installInterface.isVerifyFailed(source);
            } catch (RemoteException e) {
                LogUtil.error("AppStoreImpl", "onInstallError Exception:" + e);
            }

            try {
                installError = owner.installInterface.isInstallFailed(source);
            } catch (RemoteException e) {
                LogUtil.error("AppStoreImpl", "onInstallError Exception:" + e);
            }
            hasError = installError;
        }
        String message = "apkpath: " + apkPath + "\nsource: " + errorCode + "\n错误码: "
                + errorString + "\n校验阶段失败: " + checkError +
                "\n安装阶段失败: " + hasError;
        LogUtil.debug("AppStoreImpl", message);
        // Every reported error ends the binding, whatever the lookups returned.
        owner.unbindAppStore();
    }
}
