/*
 * Decides from the device's model property whether model-specific behaviour applies. isModels does
 * a loose test: does the device model contain any given name? isExactModel, reached through
 * isCompileAppTipsSupport, tests the reverse, then uses ConstantsUtils.ISEXPORT to keep only
 * entries for the device's region ("F_EX" marks overseas entries). isRomOrArdRight then checks the
 * part after the entry's last underscore, either as a ROM version or as Android version "13.0".
 */
package com.evmerel.updater.utils;

import android.text.TextUtils;

public class CustomFucUtils {

    private static final String TAG = "Updater/CustomFucUtils";

    /**
     * 是否属于models里随意一个
     */
    public static boolean isModels(String... models) {
        // The test runs on the device model as a substring. A device "PD2207" matches an entry
        // "PD22", an empty entry matches any non-empty model, and a null element throws
        // NullPointerException.
        String myModel = VersionUtils.getModelRo();
        if (!TextUtils.isEmpty(myModel) && models != null) {
            for (String model : models) {
                if (myModel.contains(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断 model
     * @param models
     *        require full name. e.g PD2207_13.0, PD2215F_EX_13.0.
     *        If model is applicable to overseas, it contains F_EX,
     *        otherwise it's for domestic.
     */
    private static boolean isExactModel(String... models) {
        String myModel = VersionUtils.getModelRo();
        if (!TextUtils.isEmpty(myModel) && models != null) {
            for (String model : models) {
                // Tests the reverse direction, entry contains device model, so device "PD2207"
                // matches "PD2207_13.0". Entries containing "F_EX_SC" are skipped.
                if (model.contains(myModel) && !model.contains("F_EX_SC")) {
                    // The first entry that matches both the model and the region decides the
                    // result. If isRomOrArdRight returns false, the method returns false without
                    // trying later entries.
                    if (model.contains("F_EX")) {
                        if (ConstantsUtils.ISEXPORT) {
                            return isRomOrArdRight(model, true);
                        }
                    } else if (!ConstantsUtils.ISEXPORT) {
                        return isRomOrArdRight(model, false);
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return whether the rom or android version suffix of the model matches this device
     */
    private static boolean isRomOrArdRight(String model, boolean isExport) {
        if (TextUtils.isEmpty(model)) {
            return false;
        }
        int index = model.lastIndexOf("_");
        if (isExport) {
            if (index == -1) {
                return false;
            }
            index = index + 1;
            if (index > model.length()) {
                return false;
            }
            String ver = model.substring(index);

            // For overseas entries, a bare region suffix is enough. "PD2283F_EX" ends in "EX" and
            // passes whatever the Android version; "PD2215F_EX_13.0" ends in "13.0" and goes to
            // isOverArdVer.
            if (TextUtils.equals(ver, "EX") || TextUtils.equals(ver, "SC")) {
                return true;
            } else {
                return isOverArdVer(ver);
            }
        } else {
            // A domestic entry with no underscore passes once the model and region have matched.
            if (index == -1) {
                // no version suffix
                return true;
            }

            index = index + 1;
            if (index > model.length()) {
                return false;
            }
            String ver = model.substring(index);
            // Example: "PD2231_ROM13.5" gives the suffix "ROM13.5", the ROM version "13.5" and
            // 13.5f. The result is true only when isTier() is false and isOverRom(13.5f) is true,
            // and an unparsable number is logged and gives false.
            if (ver.contains("ROM")) {
                int romIndex = ver.indexOf("ROM");
                romIndex = romIndex + 3;
                if (romIndex < 0 || romIndex > ver.length()) {
                    return false;
                }

                String romVer = ver.substring(romIndex);
                try {
                    float dRomVer = Float.parseFloat(romVer);
                    return !APIVersionUtils.isTier() && APIVersionUtils.isOverRom(dRomVer);
                } catch (Exception e) {
                    LogUtils.e(TAG, "isRomOrArdRight: Exception e = " + e.getMessage());
                    return false;
                }
            } else {
                return isOverArdVer(ver);
            }
        }
    }

    /**
     * "13.0" is the only recognised Android suffix. Any other suffix, such as "14.0", returns
     * false.
     */
    private static boolean isOverArdVer(String ver) {
        if (TextUtils.equals(ver, "13.0")) {
            return APIVersionUtils.isOverAndroidT();
        }
        return false;
    }


    /**
     * Whether the compile app tips are supported on this model.
     */
    public static boolean isCompileAppTipsSupport() {
        // Because the first matching entry decides the result, order matters. On a domestic device
        // "PD2207", "PD2207_13.0" is the decisive entry and yields isOverAndroidT().
        return isExactModel("PD2231_ROM13.5",
                "PD2207_13.0",
                "PD2215F_EX_13.0",
                "PD2171_13.0",
                "PD2172_13.0",

                "PD1955_13.0",
                "PD2229_13.0",
                "PD2133_13.0",
                "PD2135_13.0",
                "PD2219_13.0",

                "PD2163_13.0",
                "PD2046F_EX_13.0",
                "PD2183F_EX_13.0",
                "PD2204F_EX_13.0",
                "PD2283F_EX");
    }
}
