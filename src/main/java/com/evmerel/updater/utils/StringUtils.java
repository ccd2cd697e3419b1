/*
 * Stateless string helpers for the updater: slicing and splitting text, comparing version numbers,
 * comparing numeric strings with a tolerance, detecting Chinese characters, adding progress-label
 * suffixes by ROM type, and building resource-based titles. Methods are independent of one
 * another. Several return "", null or -1 for missing input, while lastOfByNumsTag,
 * findMiddleString, containsChars and replaceUrlAddr call methods on their string argument
 * directly and need it non-null.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.R;

import java.util.Locale;

public class StringUtils {
    private final static String TAG = "Updater/StringUtils";

    /**
     * tag is treated as a regex by split, but pieces are always rejoined with '/'. With
     * dropingFront, all but the last num pieces are kept; otherwise only the last num. For
     * example, "a/b/c/d" with "/" and 2 gives "a/b" or "c/d". Returns "" when there are fewer than
     * num+1 pieces.
     */
    public static String lastOfByNumsTag(String str, String tag, int num, boolean dropingFront) {
        String tmpStr = "";
        String[] strs = str.split(tag);
        if (strs.length - 1 < num)
            return "";

        if (dropingFront) {
            for (int i = 0; i < strs.length - num; i++) {
                tmpStr += '/' + strs[i];
            }
        } else {
            for (int i = strs.length - num; i < strs.length; i++) {
                tmpStr += '/' + strs[i];
            }
        }
        // Removes the '/' placed before the first kept piece.
        return tmpStr.substring(1, tmpStr.length());
    }

    /**
     * Uses the first occurrence of each marker, and the result includes both markers: "x[ab]y"
     * with "[" and "]" gives "[ab]". Returns null if either marker is missing or the end marker
     * comes first.
     */
    public static String findMiddleString(String total, String start, String end) {
        String result = null;
        int startPos = total.indexOf(start);
        int endPos = total.indexOf(end);
        if (startPos != -1 && endPos != -1 && startPos <= endPos) {
            result = total.substring(startPos, endPos + end.length());
        }
        return result;
    }

    public static char[] getAllNumberChar(char... pointType) {
        return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    }

    public static boolean containsChars(String total, char... pointType) {
        for (char c : pointType) {
            if (total.contains(String.valueOf(c))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text from the first ASCII digit onward, so "V1.2" gives "1.2"; text with no
     * digit gives "".
     */
    public static String deleteFrontNonNumericCharacters(String oldString) {
        for (int offset = 0; offset < oldString.length(); offset++) {
            //获取字符
            int codePoint = oldString.charAt(offset);
            //判断是否为数字字符
            if (codePoint >= 48 && codePoint <= 57) {
                return oldString.substring(offset, oldString.length());
            }
        }
        return "";
    }

    public static String replaceUrlAddr(String oldString, String tag, String newString) {
        int posIndex = oldString.indexOf(tag);
        if (posIndex <= 0) {
            return null;
        }
        String oldContent = oldString.substring(0, posIndex);
        return oldString.replace(oldContent, newString);
    }

    public static String toBinaryString(byte data) {
        // Adding 256 to the unsigned value forces a nine-digit binary string, and the leading 1 is
        // then cut off to leave eight zero-padded bits: byte 5 becomes 261, "100000101", then
        // "00000101"; byte -1 becomes "11111111".
        int i = (data & 0x000000FF) + 256;
        String bitStr = Integer.toBinaryString(i);
        return bitStr.substring(1);
    }

    /**
     * 填充xml格式化字符串
     */
    public static String getResFormatString(Context context, int resId, String... formats) {
        try {
            // The resource text is formatted once with the given arguments.
            return String.format(context.getString(resId), (Object[]) formats);
        } catch (Exception e) {
            // A missing resource or a format/argument mismatch is logged and gives "".
            LogUtils.e(TAG, "getResFormatString exception!" + e);
        }
        return "";
    }

    /**
     * When isUpdaterInMydevice is true, the title is the shared header, a dash, and a suffix
     * chosen by UI type and display id; otherwise the app name is returned.
     */
    public static String getSettingsTitle(Context ctx) {
        if (CommonUtils.isUpdaterInMydevice()) {
            if (CommonUtils.showMonsterUIorIqooUi()) {
                if("iQOO UI".equals(VersionUtils.getIqooDisplayId())){
                    return ctx.getResources().getString(R.string.setting_title_header_9_2) + "-"
                            + ctx.getResources().getString(R.string.setting_title_iqoo_ui);
                }else{
                    return ctx.getResources().getString(R.string.setting_title_header_9_2) + "-"
                            + ctx.getResources().getString(R.string.setting_title_monster);
                }
            } else {
                return ctx.getResources().getString(R.string.setting_title_header_9_2) + "-"
                        + ctx.getResources().getString(R.string.setting_title_funtouch);
            }
        }else {
            return ctx.getResources().getString(R.string.app_name);
        }
    }

    public static String getProgressString(String string) {
        return getProgressString(string, false);
    }

    /**
     * On Ocean, three U+22C5 dots are appended. Elsewhere the text is left bare only when
     * shouldAddTip is false and the ROM is above 11.0 or isTier is true; every other case appends
     * "...".
     */
    public static String getProgressString(String string, boolean shouldAddTip) {
        if (APIVersionUtils.isOcean()) {
            return string + "\u22c5\u22c5\u22c5";
        } else {
            if (!shouldAddTip && (APIVersionUtils.isOverRom(11.0F) || APIVersionUtils.isTier())) {
                return string;
            } else {
                return string + "...";
            }
        }
    }

    /**
     * Tests one UTF-16 unit against 0x4E00–0x9FA5, so characters outside that range, including
     * surrogate pairs, count as not Chinese.
     */
    public static boolean isChineseChar(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    public static int getIndexOfStrings(String[] strings, String substring) {
        if (strings == null || strings.length == 0) {
            return -1;
        }
        for (int i = 0; i < strings.length; i++) {
            // A null substring never matches, so the result is -1 even if the array holds null.
            if (substring != null && substring.equals(strings[i])) {
                return i;
            }
        }
        return -1;
    }

    public static int getStartIndexOfChinese(String content) {
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        char[] chars = content.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (isChineseChar(chars[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasChinese(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        char[] chars = content.toCharArray();
        for (char c : chars) {
            if (isChineseChar(c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMathEquals(String targetStr, String dstStr) {
        if (TextUtils.isEmpty(targetStr) || TextUtils.isEmpty(dstStr)) {
            return false;
        }
        // Identical strings match before parsing, so non-numeric equal text is true. Otherwise,
        // for example, "1.0" and "1" parse to equal floats within 1e-6; unparsable text gives
        // false.
        if (TextUtils.equals(targetStr, dstStr)) {
            return true;
        }
        try {
            float target = Float.parseFloat(targetStr);
            float dst = Float.parseFloat(dstStr);
            double space = 1e-6d;
            return (Math.abs(target - dst) < space);
        } catch (Exception e) {
            LogUtils.d(TAG, "MathEquals exception " + e.getMessage());
            return false;
        }
    }

    /**
     * 判断字符串是否包含子字符串
     *
     * @param targetStr 目标字符串
     * @param dstStr    子字符串
     */
    public static boolean stringContains(String targetStr, String dstStr) {
        if (TextUtils.isEmpty(targetStr) || TextUtils.isEmpty(dstStr)) {
            return false;
        }
        return targetStr.contains(dstStr);
    }

    /**
     * 字符串比较，主要用于比较版本号
     *
     * @param targetVersion 目标版本号
     * @param dstVersion    比较版本号
     * @return 0：相同，<0：目标版本号小，>0：目标版本号大
     */
    public static int digitCompare(String targetVersion, String dstVersion) {
        if (targetVersion != null && targetVersion.equals(dstVersion)) {
            return 0;
        }
        LogUtils.d(TAG, "v1: " + targetVersion + ", v2: " + dstVersion);
        if (TextUtils.isEmpty(targetVersion) && TextUtils.isEmpty(dstVersion)) {
            return 0;
        }
        if (TextUtils.isEmpty(targetVersion)) {
            return -1;
        }
        if (TextUtils.isEmpty(dstVersion)) {
            return 1;
        }
        if (targetVersion != null && targetVersion.equals(dstVersion)) {
            return 0;
        }
        String v1 = targetVersion.trim();
        String v2 = dstVersion.trim();
        // Splits on literal dots and returns at the first unequal segment: "1.10.2" vs "1.9"
        // compares 10 and 9 numerically and returns 1. If all shared segments match, the
        // segment-count difference decides, so "1.2.0" vs "1.2" returns 1.
        String[] lArr = v1.split("\\.");
        String[] rArr = v2.split("\\.");
        int sub;
        int minLength = Math.min(lArr.length, rArr.length);
        for (int i = 0; i < minLength; i++) {
            if (lArr[i].equals(rArr[i])) {
                continue;
            }
            try {
                int l = Integer.parseInt(lArr[i]);
                int r = Integer.parseInt(rArr[i]);
                sub = l - r;
                return sub;
            } catch (NumberFormatException e) {
                LogUtils.i(TAG, "Parse version error!", e);
            }
            // A non-numeric unequal segment is compared as text.
            return lArr[i].compareTo(rArr[i]);
        }

        sub = lArr.length - rArr.length;
        return sub;
    }

    public static String getSubString(String string, int startIndex, int endIndex) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        String temp = string;
        // The end index is clamped to the length. A negative start or start beyond end returns the
        // whole string, not an empty one.
        if (endIndex > string.length()) {
            endIndex = string.length();
        }
        if (startIndex >= 0 && startIndex <= endIndex) {
            try {
                temp = string.substring(startIndex, endIndex);
            } catch (Exception e) {
                LogUtils.e(TAG, "getSubStringException = " + e.getMessage());
            }
        }
        return temp;
    }

    public static String getTTSNum(Context context, String str) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // The "[n2]" prefix is added only when the locale language is Chinese; other languages get
        // the text unchanged.
        if ("zh".equals(language)) {
            return "[n2]" + str;
        } else {
            return str;
        }
    }
}
