/*
 * Maps a fixed set of reason constants, each with an integer code and a name string, to and from
 * text and codes, and turns a reason name into a localized label. getEnumByName and fromCode never
 * throw to callers and fall back to OTHER. getReasonByName builds on getEnumByName and returns an
 * empty string for OTHER or for any name that matches no constant.
 */
package com.evmerel.updater.config;

import android.content.Context;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.LogUtils;

public enum Reason {
    /**
     * 闪退
     */
    FLASHBACK(0, "FLASHBACK"),

    /**
     * 偶现闪退
     */
    FLASHBACK_OCCASIONALLY(1, "FLASHBACK_OCCASIONALLY"),

    /**
     * 计步异常
     */
    ABNORMAL_STEP_COUNT(2, "ABNORMAL_STEP_COUNT"),

    /**
     * 定位异常
     */
    ABNORMAL_POSITIONING(3, "ABNORMAL_POSITIONING"),

    /**
     * 卡死卡滞
     */
    STUCK_AND_STOPPED(4, "STUCK_AND_STOPPED"),

    /**
     * 部分功能出现异常
     */
    SOME_FUNCTIONS_FAIL(5, "SOME_FUNCTIONS_FAIL"),

    /**
     * 部分界面消失
     */
    PART_OF_THE_INTERFACE_DISAPPEARS(6, "PART_OF_THE_INTERFACE_DISAPPEARS"),

    /**
     * 应用不可用
     */
    NOT_AVAILABLE(7, "NOT_AVAILABLE"),

    /**
     * 登录问题
     */
    UNABLE_TO_LOGIN(8, "UNABLE_TO_LOGIN"),

    /**
     * 拍照异常
     */
    ABNORMAL_PHOTOGRAPHY(9, "ABNORMAL_PHOTOGRAPHY"),

    /**
     * Fallback for unknown names or codes. Its code -999 lies outside the 0 to 9 range of the
     * other constants, and getReasonByName gives it no label.
     */
    OTHER(-999, "OTHER");

    private static final String TAG = "Updater/ConfigReason";

    private final int code;
    /**
     * Holds the same text as the constant's identifier, but lookup by name goes through
     * Enum.valueOf on the identifier, not through this field.
     */
    private final String name;

    Reason(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public static Reason getEnumByName(String name) {
        Reason result = OTHER;
        try {
            // Upper-casing makes the lookup case-insensitive, so "flashback" resolves to
            // FLASHBACK. A null name throws here and is caught like an unmatched name, leaving
            // OTHER.
            result = Enum.valueOf(Reason.class, name.toUpperCase());
        } catch (Exception e) {
            LogUtils.i(TAG, "getEnumByName exception");
        }
        return result;
    }

    public static Reason fromCode(int code) {
        Reason result = OTHER;
        try {
            // Scans every constant. Codes are distinct, so at most one matches, and a code such as
            // 42 leaves the OTHER default.
            for (Reason type : Reason.values()) {
                if (type.code == code) {
                    result = type;
                }
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "fromCode exception");
        }
        return result;
    }

    public static String getReasonByName(Context context, String reasonName) {
        String result = "";
        Reason reason = Reason.getEnumByName(reasonName);
        // OTHER has no case, so an unknown or null name yields the empty string. For example,
        // "abnormal_positioning" resolves to ABNORMAL_POSITIONING and reads
        // R.string.positioning_exception.
        switch (reason) {
            case FLASHBACK:
                result = context.getString(R.string.flashback);
                break;
            case FLASHBACK_OCCASIONALLY:
                result = context.getString(R.string.flashback_occasionally);
                break;
            case ABNORMAL_STEP_COUNT:
                result = context.getString(R.string.abnormal_step_count);
                break;
            case ABNORMAL_POSITIONING:
                result = context.getString(R.string.positioning_exception);
                break;
            case STUCK_AND_STOPPED:
                result = context.getString(R.string.stuck_and_stopped);
                break;
            case SOME_FUNCTIONS_FAIL:
                result = context.getString(R.string.some_functions_fail);
                break;
            case PART_OF_THE_INTERFACE_DISAPPEARS:
                result = context.getString(R.string.part_of_the_interface_disappears);
                break;
            case NOT_AVAILABLE:
                result = context.getString(R.string.not_available);
                break;
            case UNABLE_TO_LOGIN:
                result = context.getString(R.string.unable_to_login);
                break;
            case ABNORMAL_PHOTOGRAPHY:
                result = context.getString(R.string.abnormal_photography);
                break;
        }
        return result;
    }

}
