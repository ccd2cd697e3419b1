/*
 * Caches this app's PackageInfo in one process-wide instance and derives package name, apk source
 * path, version name and version code from it. loadPackageInfo must succeed first; until then the
 * string getters return empty strings and the version code is 0.
 */
package com.vivo.upgradelibrary.common.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.vivo.upgradelibrary.common.log.LogUtil;

public final class PackageInfoManager {
    private PackageInfo packageInfo;

    private PackageInfoManager() {
    }

    public static PackageInfoManager getInstance() {
        return PackageInfoHandler.instance;
    }

    static final class PackageInfoHandler {
        static PackageInfoManager instance = new PackageInfoManager();
    }

    /**
     * On a null context or a failed lookup the previous value is kept, so the result tells whether
     * any info is held, not whether this call succeeded.
     */
    public boolean loadPackageInfo(Context context) {
        if (context != null) {
            try {
                this.packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception err) {
                LogUtil.error("PackageInfoManager", "Exception:" + err, err);
            }
        }
        return this.packageInfo != null;
    }

    public PackageInfo getPackageInfo2() {
        return this.packageInfo;
    }

    public String getPackageName() {
        return this.packageInfo == null ? "" : this.packageInfo.packageName;
    }

    public String getSourceDir() {
        return this.packageInfo == null ? "" : this.packageInfo.applicationInfo.sourceDir;
    }

    public String getVersionName() {
        return this.packageInfo == null ? "" : this.packageInfo.versionName;
    }

    /**
     * From API 28 the long version code is used, which also carries the major-version bits;
     * earlier levels widen the int versionCode.
     */
    public long getVersionCodeLong() {
        if (this.packageInfo == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return this.packageInfo.getLongVersionCode();
        }
        return this.packageInfo.versionCode;
    }

}
