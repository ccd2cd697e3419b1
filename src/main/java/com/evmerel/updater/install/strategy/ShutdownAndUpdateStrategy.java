/*
 * Powers the device off after a system update ends, on success or failure, when global setting
 * shutdown_after_optimization is 1 and the screen is still locked. The setting acts as a one-shot
 * request: each update result resets it to 0 after reading it, and boot complete and user present
 * reset it too.
 */
package com.evmerel.updater.install.strategy;

import android.provider.Settings;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public class ShutdownAndUpdateStrategy extends BaseStrategy {

    private static final String TAG = "Updater/strategy/ShutdownAndUpdateStrategy";

    private static final String SHUTDOWN_PHONE_AFTER_OPTIMIZE = "shutdown_after_optimization";

    private static final int OPTION_SHUTDOWN = 1;

    @Override
    public boolean onSystemUpdateSucceed(String targetVersion, BaseFrameUtils.UpdateMethod method) {
        // A missing setting reads as 0, meaning no shutdown.
        int shutdownAfterOptimize = Settings.Global.getInt(getContext()
                .getContentResolver(), SHUTDOWN_PHONE_AFTER_OPTIMIZE, 0);
        LogUtils.i(TAG, "Value of shutdown after optimization : " + shutdownAfterOptimize);
        // Reset before any shutdown, so a request is used at most once.
        Settings.Global.putInt(getContext()
                .getContentResolver(), SHUTDOWN_PHONE_AFTER_OPTIMIZE, 0);
        // Both conditions are needed; an unlocked screen skips the shutdown even when requested.
        if (OPTION_SHUTDOWN == shutdownAfterOptimize && CommonUtils.isScreenLocked(getContext())) {
            // 升级成功，设置了升级后关机且屏幕保持锁屏，执行关机操作
            LogUtils.i(TAG, "Install succeed! Shutdown!");
            CommonUtils.shutdown(getContext());
        }
        return super.onSystemUpdateSucceed(targetVersion, method);
    }

    @Override
    public boolean onSystemUpdateFailed(String targetVersion, String stackTrace, String result, String method, BaseFrameUtils.UpdateMethod method1) {
        int shutdownAfterOptimize = Settings.Global.getInt(getContext()
                .getContentResolver(), SHUTDOWN_PHONE_AFTER_OPTIMIZE, 0);
        LogUtils.i(TAG, "Value of shutdown after optimization : " + shutdownAfterOptimize);
        Settings.Global.putInt(getContext()
                .getContentResolver(), SHUTDOWN_PHONE_AFTER_OPTIMIZE, 0);
        // Failure follows the same rule as success.
        if (OPTION_SHUTDOWN == shutdownAfterOptimize && CommonUtils.isScreenLocked(getContext())) {
            LogUtils.i(TAG, "Install failed! Shutdown!");
            CommonUtils.shutdown(getContext());
        }
        return super.onSystemUpdateFailed(targetVersion, stackTrace, result, method, method1);
    }

    @Override
    public boolean onBootComplete() {
        // A fresh boot drops any leftover shutdown request.
        Settings.Global.putInt(getContext().
                getContentResolver(), SHUTDOWN_PHONE_AFTER_OPTIMIZE, 0);
        return super.onBootComplete();
    }

    @Override
    public boolean onUserPresent(boolean isDeviceOversea) {
        // Once the user is present, a pending shutdown request is dropped.
        Settings.Global.putInt(getContext().
                getContentResolver(), SHUTDOWN_PHONE_AFTER_OPTIMIZE, 0);
        return super.onUserPresent(isDeviceOversea);
    }
}
