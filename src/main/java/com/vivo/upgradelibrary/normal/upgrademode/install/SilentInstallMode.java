/*
 * Install mode that installs the update without user interaction. isEnabled reports whether the
 * device allows silent installs for this context. installSilently2 checks the parameters,
 * installability and update info, then signals the install start. It then runs the base class's
 * silent install and afterwards sets the package's high limit in ThresholdManager, whether or not
 * the install succeeded.
 */
package com.vivo.upgradelibrary.normal.upgrademode.install;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.install.BaseInstaller;
import com.vivo.upgradelibrary.common.install.InstallParams;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

/**
 * 静默安装方式
 */

public final class SilentInstallMode extends BaseInstaller {

    public SilentInstallMode(Context context, AppUpdateInfo updateInfo) {
        super(context, updateInfo);
    }

    @Override
    public final boolean isEnabled() {
        return DeviceInfoUtils.canInstallSilently(context);
    }

    /**
     * 静默安装
     */
    public final boolean installSilently2(final InstallParams params) {
        // Unlike the app store mode, only the file path is required here; an empty package name is
        // accepted.
        if (params == null || TextUtils.isEmpty(params.getFilePath())) {
            return false;
        }
        if (!isInstallable()) {
            LogUtil.debug("SlientInstall", "can not use this mode!");
            return false;
        }
        if (updateInfo == null) {
            return false;
        }
        notifyInstallStart("1", params);
        boolean success = installSilently(params);
        ThresholdManager.getInstance().setHighLimit(packageName, 90);
        return success;
    }
}
