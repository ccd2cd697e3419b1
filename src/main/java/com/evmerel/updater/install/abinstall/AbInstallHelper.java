/*
 * Keeps the AB update status as an int under key ab_update_status in the remote preferences via
 * PrefsUtils, and returns the on-install version from InstallUtils.
 */
package com.evmerel.updater.install.abinstall;

import android.content.Context;

import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.utils.PrefsUtils;

public class AbInstallHelper {
    public static String TAG = "Updater/AbInstallUtils";

    public static void setUpdateStatus(Context context, int i) {
        PrefsUtils.putInt(context, "ab_update_status", i, "remote");
    }

    public static int getUpdateStatus(Context context, int i) {
        return PrefsUtils.getInt(context, "ab_update_status", i, "remote");
    }

    public static String getAbInstallInfo(Context context) {
        return InstallUtils.getOnInstallVersion(context);
    }

}
