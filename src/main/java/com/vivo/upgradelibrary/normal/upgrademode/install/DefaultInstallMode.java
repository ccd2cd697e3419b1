/*
 * Default install mode that adds nothing to InstallManagerInstaller; it only passes the context
 * and update info through.
 */
package com.vivo.upgradelibrary.normal.upgrademode.install;

import android.content.Context;

import com.vivo.upgradelibrary.common.install.InstallManagerInstaller;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

public final class DefaultInstallMode extends InstallManagerInstaller {

    public DefaultInstallMode(Context context, AppUpdateInfo updateInfo) {
        super(context, updateInfo);
    }


}
