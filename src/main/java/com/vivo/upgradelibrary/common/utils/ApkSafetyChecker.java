/*
 * isApkSafe reads the archive's signatures through PackageManager, looks up the installed package
 * named inside the archive and returns true only when both signature arrays are equal. Missing
 * input, a parse failure or any exception gives false.
 */
package com.vivo.upgradelibrary.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;

import java.util.Arrays;

/**
 * Checks a downloaded apk before it is installed: it must be readable as a package and be signed
 * like the installed package of the same name.
 */
public final class ApkSafetyChecker {
    private static final String TAG = "ApkSafetyChecker";

    private ApkSafetyChecker() {
    }

    /**
     * GET_SIGNATURES and PackageInfo.signatures are deprecated APIs, so the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public static boolean isApkSafe(Context context, String apkPath) {
        if (context == null || TextUtils.isEmpty(apkPath)) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null) {
                LogUtil.info(TAG, "archive can not be parsed: " + apkPath);
                return false;
            }
            // The package name comes from the archive, so an apk whose package is not installed
            // makes this throw NameNotFoundException, which ends in false.
            PackageInfo installed = pm.getPackageInfo(archive.packageName, PackageManager.GET_SIGNATURES);
            Signature[] own = installed.signatures;
            // Arrays.equals also requires the same count and order, so an installed app with two
            // signers does not match an apk with one.
            boolean same = own != null && Arrays.equals(own, archive.signatures);
            LogUtil.info(TAG, "archive " + archive.packageName + " signature match: " + same);
            return same;
        } catch (Exception e) {
            LogUtil.error(TAG, "isApkSafe error", e);
            return false;
        }
    }
}
