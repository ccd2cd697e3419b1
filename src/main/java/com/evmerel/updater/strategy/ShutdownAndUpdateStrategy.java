/*
 * Reacts to install results through the global setting "shutdown_after_optimization": each success
 * or failure callback reads it, resets it to 0 and powers the device off only when it was 1 and
 * the screen is locked. Boot completion and user presence also reset the flag, so a value set
 * before those events is never acted on by a later install result.
 */
package com.evmerel.updater.strategy;

import android.provider.Settings;

import com.evmerel.updater.a.c;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;

public class ShutdownAndUpdateStrategy extends c {
    private static final String TAG = "Updater/strategy/ShutdownAndUpdateStrategy";

    @Override
    public void onInstallPackageSucceed(boolean isDual) {
        super.onInstallPackageSucceed(isDual);
        int shutdownAfterOptimize = Settings.Global.getInt(getContext().getContentResolver(), "shutdown_after_optimization", 0);
        LogUtils.i(TAG, "Value of shutdown after optimization : " + shutdownAfterOptimize);
        // The reset comes before the check, so the flag is used once. For example, a value of 1
        // while the screen is unlocked is still cleared, and the next install result will not shut
        // down.
        Settings.Global.putInt(getContext().getContentResolver(), "shutdown_after_optimization", 0);
        // Only the exact value 1 counts. The default 0, which is returned when the key is absent,
        // and any other value skip the shutdown.
        if (1 == shutdownAfterOptimize && CommonUtils.isScreenLocked(getContext())) {
            LogUtils.i(TAG, "Install succeed! Shutdown!");
            CommonUtils.shutdown(getContext());
        }
    }

    @Override
    public void onInstallPackageFailed(String filePath, int errNo, boolean isDual) {
        super.onInstallPackageFailed(filePath, errNo, isDual);
        // Same read, reset and conditional shutdown as the success path; only the log text
        // differs.
        int shutdownAfterOptimize = Settings.Global.getInt(getContext().getContentResolver(), "shutdown_after_optimization", 0);
        LogUtils.i(TAG, "Value of shutdown after optimization : " + shutdownAfterOptimize);
        Settings.Global.putInt(getContext().getContentResolver(), "shutdown_after_optimization", 0);
        if (1 == shutdownAfterOptimize && CommonUtils.isScreenLocked(getContext())) {
            LogUtils.i(TAG, "Install failed! Shutdown!");
            CommonUtils.shutdown(getContext());
        }
    }

    @Override
    public void onBootComplete() {
        super.onBootComplete();
        // No shutdown decision is made here; the flag is only cleared.
        Settings.Global.putInt(getContext().getContentResolver(), "shutdown_after_optimization", 0);
    }

    @Override
    public void onUserPresent(boolean isDual) {
        super.onUserPresent(isDual);
        Settings.Global.putInt(getContext().getContentResolver(), "shutdown_after_optimization", 0);
    }
}
