/*
 * Receives the app store service's connect and disconnect events for one AppStoreImpl and keeps
 * its installInterface current. On connect it wraps the binder, checks the store's permission and
 * registers the owner's status callback. A failure at any of these steps marks the store unusable
 * and stops the sequence. Disconnect clears the interface, so onStartInstall and onInstallError
 * then treat the service as gone.
 */
package com.vivo.upgradelibrary.normal.upgrademode.install.appstore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.vivo.appstore.installserver.IApkInstallInterface;
import com.vivo.upgradelibrary.common.log.LogUtil;

final class AppStoreServiceConnection implements ServiceConnection {
    final AppStoreImpl owner;

    AppStoreServiceConnection(AppStoreImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        LogUtil.debug("AppStoreImpl", "onServiceConnected-----" + owner.installOnReady);
        // The generated asInterface returns null for a null binder, and that case is treated as an
        // unusable store.
        owner.installInterface = IApkInstallInterface.Stub.asInterface(service);
        if (owner.installInterface == null) {
            LogUtil.debug("AppStoreImpl", "mApkInstallInterface is null!!");
            owner.setAppStoreUsable(false);
            return;
        }

        try {
            // A false answer means the store refuses this caller; a SecurityException from the
            // call falls into the generic catch below.
            boolean hasRight = owner.installInterface.checkPermission();
            LogUtil.debug("AppStoreImpl", "mApkInstallInterface.checkPermission:" + hasRight);
            if (!hasRight) {
                owner.setAppStoreUsable(false);
                return;
            }
        } catch (RemoteException e) {
            owner.setAppStoreUsable(false);
            LogUtil.debug("AppStoreImpl", "调用权限检查时异常" + e);
            return;
        } catch (Exception e) {
            owner.setAppStoreUsable(false);
            if ((e instanceof SecurityException)) {
                LogUtil.debug("AppStoreImpl", "不是系统应用或没有加入白名单, SecurityException:" + e);
            }
            return;
        }

        try {
            // Registration is confirmed later through the callback's onRegisterJoin, which sets
            // the usable flag back to true.
            owner.installInterface.registerInstallStatusCallBack(owner.installStatusCallback);
            LogUtil.debug("AppStoreImpl", " 安装状态回调: 注册成功");
        } catch (RemoteException e) {
            owner.setAppStoreUsable(false);
            LogUtil.debug("AppStoreImpl", "安装状态回调: 注册异常" + e);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        LogUtil.debug("ServiceConnection ", "onServiceDisconnected----------------------------");
        owner.installInterface = null;
    }
}
