package com.vivo.upgradelibrary.common.upgrade;

import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

/**
 * Gives the update info of the upgrade in progress.
 */
public interface UpgradeObserver {
    /**
     * What is returned when no upgrade is running is up to the implementation.
     */
    AppUpdateInfo getAppupdateInfo();
}
