/*
 * Answers yes/no questions about the running device by reading the OS name, OS version and device
 * type from VersionUtils and the SDK level from Build. isTier splits devices into two families by
 * OS name. Each ROM check combines that split with isOverRom, which parses the version string as a
 * float and compares it to a threshold, and the composite checks chain these results.
 * isSupportMaterialYou instead reads a secure system setting and also records its answer through
 * UiUtils.setSupportMaterialYou.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class APIVersionUtils {

    /**
     * 是否是通用ROM
     *
     * @return true/false
     */
    public static boolean isTier() {
        return "vos".equals(VersionUtils.getOsName());
    }

    /**
     * 系统版本是否高于某个版本
     *
     * @param tier
     * @return
     */
    public static boolean isOverRom(float tier) {
        String versionStr = VersionUtils.getOsVersion();
        boolean isOverRom = false;
        // A null or empty version string yields false without parsing.
        if (TextUtils.isEmpty(versionStr)) {
            return isOverRom;
        }
        try {
            float version = Float.parseFloat(versionStr);
            // The 0.01 margin lets a version equal to the threshold pass despite float rounding:
            // "13.0" against 13.0f gives 13.0 > 12.99, which is true, while "12.9" gives false. An
            // unparsable string leaves the result false.
            isOverRom = (version > tier - 0.01);
        } catch (NumberFormatException e) {

        }
        return isOverRom;
    }

    /**
     * 是否是OriginOS系统并且高于某个版本
     *
     * @return
     */
    public static boolean isOriginOs() {
        // The ROM-level checks down to isOS4 apply only outside the isTier family, while isVos6_0
        // below requires isTier.
        return !isTier() && APIVersionUtils.isOverRom(12F);
    }


    /**
     * 是否是ocean系统并且高于某个版本
     *
     * @return
     */

    public static boolean isOcean() {
        return !isTier() && isOverRom(13.0f);
    }

    /**
     * 是否是forest系统并且高于某个版本
     *
     * @return
     */

    public static boolean isForest() {
        return !isTier() && isOverRom(13.5f);
    }

    /**
     * 是否是OS4系统(ROM 14)及以上
     */
    public static boolean isOS4() {
        return !isTier() && isOverRom(14.0f);
    }

    /**
     * 是否是vos 6.0及以上
     */
    public static boolean isVos6_0() {
        return isTier() && isOverRom(6.0f);
    }

    /**
     * 是否在8.0之上
     *
     * @return
     */
    public static boolean isOverAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * 是否在9.0之上
     *
     * @return
     */
    public static boolean isOverAndroidP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * 是否在10.0之上
     *
     * @return
     */
    public static boolean isOverAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * 是否在11.0之上
     *
     * @return
     */
    public static boolean isOverAndroidR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * 是否在12.0之上
     *
     * @return
     */
    public static boolean isOverAndroidS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * 是否在13.0之上
     *
     * @return
     */
    public static boolean isOverAndroidT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * 是否是pad
     *
     * @return
     */
    public static boolean isPad() {
        return "tablet".equals(VersionUtils.getDeviceType());
    }

    /**
     * 是否是折叠屏
     *
     * @return
     */
    public static boolean isFoldable() {
        return "foldable".equals(VersionUtils.getDeviceType());
    }

    /**
     * 是否是pad且ocean rom以上
     *
     * @return
     */
    public static boolean isPadOcean() {
        return isPad() && isOcean();
    }

    /**
     * 是否支持两步升级法(12.0之上Ocean以上ROM)
     * @return
     */
    public static boolean isSupportSuperProcess() {
        // Requires SDK level S or newer, plus either the isOcean level or, on isTier devices, an
        // OS version of at least 3.0 by the isOverRom rule.
        return APIVersionUtils.isOverAndroidS() &&
                (APIVersionUtils.isOcean() || (APIVersionUtils.isTier() && APIVersionUtils.isOverRom(3.0f)));
    }

    /**
     * 是否支持MaterialYou，需要先开启该开关
     * @return
     */
    public static boolean isSupportMaterialYou(Context context) {
        try {
            String str = Settings.Secure.getString(context.getContentResolver(),
                    "theme_customization_overlay_packages");
            // A missing setting is treated as an empty JSON object, so optString returns an empty
            // string and the result is false.
            JSONObject object = str == null ? new JSONObject() : new JSONObject(str);
            boolean isSupport = "1".equals(object.optString("material_you_overlay_enable"));
            if (isSupport) {
                UiUtils.setSupportMaterialYou(true);
                return true;
            }
        } catch (JSONException e) {

        }
        // Reached both when the flag is not "1" and when the setting is not valid JSON, so in both
        // cases the recorded flag is reset to false.
        UiUtils.setSupportMaterialYou(false);
        return false;
    }

    /**
     * 是否支持返回设置
     * @return
     */
    public static boolean isSupportBackToSetting() {
        return isForest() && isOverAndroidT();
    }
}
