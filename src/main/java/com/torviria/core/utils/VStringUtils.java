package com.torviria.core.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 **/
public class VStringUtils {
    public static final String UNKNOWN = "unknown";
    public static final String EMPTY = "";

    private static Pattern patternHasNumber;

    /**
     * 同parseFloat(String, float)，默认值为0，异常不外抛
     *
     * @param floatStr     传入的字符串
     * @return 成功则返回解析结果，失败返回0
     */
    public static float parseFloat(String floatStr) {
        return parseFloat(floatStr, 0f);
    }

    /**
     * 同parseInt(String, int)，默认值为0，异常不外抛
     *
     * @param intStr 传入的字符串
     * @return 成功则返回解析结果，失败返回0
     */
    public static int parseInt(String intStr) {
        return parseInt(intStr, 0);
    }

    /**
     * 将字符串安全的转换Float，解析失败将返回默认值，异常不外抛
     *
     * @param floatStr     传入的字符串
     * @param defaultValue 解析处理时，出错了，需要的默认值
     * @return 成功则返回解析结果，失败返回传入的默认值
     */
    public static float parseFloat(String floatStr, float defaultValue) {
        // Catching Exception turns both a null input and a malformed number into the default
        // value.
        try {
            return Float.parseFloat(floatStr);
        } catch (Exception error) {
            return defaultValue;
        }
    }

    /**
     * 将字符串安全的转换Int，解析失败将返回默认值，异常不外抛
     *
     * @param intStr       传入的字符串
     * @param defaultValue 解析处理时，出错了，需要的默认值
     * @return 成功则返回解析结果，失败返回传入的默认值
     */
    public static int parseInt(String intStr, int defaultValue) {
        // Covers null, empty and out-of-range text. Example: "2147483648" returns defaultValue.
        try {
            return Integer.parseInt(intStr);
        } catch (Exception error) {
            return defaultValue;
        }
    }

    /**
     * 增加FLAG
     *
     * @param flagList
     * @param flag
     * @return
     */
    public static int addFlag(final int flagList, final int flag) {
        return flagList | flag;
    }

    /**
     * 对比两个字符串是否相等，两者都为空时返回false
     *
     * @param str1
     * @param str2
     * @return
     */
    public static boolean equalNoNull(String str1, String str2) {
        // Because of isEmpty, two blank strings or two "null" strings compare as not equal.
        boolean bRet = false;
        if (isEmpty(str1) && isEmpty(str2)) {
            return false;
        }
        bRet = str1 != null && str1.equals(str2);
        return bRet;
    }

    /**
     * 对比两个字符串是否相等
     *
     * @param str1
     * @param str2
     * @return
     */
    public static boolean equals(final String str1, final String str2) {
        // Null-safe, unlike equalNoNull: two nulls count as equal, and one null against a value
        // does not.
        if (str1 == null && str2 == null) {
            return true;
        }
        return str1 == null ? false : str1.equals(str2);
    }

    /**
     * 根据格式化文本产生字符串，当format为空时 返回format
     *
     * @param format
     * @param args
     * @return
     */
    public static String format(final String format, final Object... args) {
        // An empty format, including null, whitespace or "null", comes back unchanged instead of
        // throwing.
        if (isEmpty(format)) return format;
        return String.format(format, args);
    }

    /**
     * 返回对象的简单类名
     *
     * @param object
     * @return 获取对象的简单类名
     */
    public static String getObjectSimpleName(Object object) {
        return object == null ? null : object.getClass().getSimpleName();
    }

    /**
     * 判定flagList是否带有需要的的flag
     *
     * @param flagList
     * @param flag
     * @return
     */
    public static boolean hasFlag(final int flagList, final int flag) {
        // Every bit of flag must be present. Example: hasFlag(11, 3) is true and hasFlag(11, 4) is
        // false; a flag of 0 always gives true.
        return (flagList & flag) == flag;
    }

    /**
     * 是否有数字
     *
     * @param input
     * @return
     */
    public static boolean hasNumber(final CharSequence input) {
        // The pattern is compiled on the first call and reused after that.
        if (patternHasNumber == null) {
            patternHasNumber = Pattern.compile("\\d");
        }

        return patternHasNumber.matcher(input).find();
    }

    /**
     * 判定一个字符串是否为空，null、空白字符串及"null"都视为空
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(final String str) {
        // Trimming makes whitespace-only text count as empty, and the literal text "null" counts
        // as empty too.
        return str == null || str.trim().isEmpty() || "null".equals(str);
    }

    /**
     * 判断Textview是否是从右往左读的控件
     * @param label Textview
     * @return
     */
    public static boolean isTextRtl(TextView label) {
        byte direction;

        // A locale that is not right-to-left returns false, whatever the text says.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())!=View.LAYOUT_DIRECTION_RTL){
            return false;
        }

        CharSequence content = label.getText();

        // Only the first character decides the result. Empty text falls back to a space, which is
        // not right-to-left, so it gives false.
        if(content!=null && content.length() > 0){
            direction = Character.getDirectionality(content.charAt(0));
        }else{
            direction = Character.getDirectionality(' ');
        }

        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE;
    }

    /**
     * 判定一个字符串的长度
     *
     * @param str
     * @return
     */
    public static int length(final String str) {
        return str == null ? 0 : str.length();
    }

    /**
     * 去除FLAG
     *
     * @param flagList
     * @param flag
     * @return
     */
    public static int removeFlag(final int flagList, final int flag) {
        // Example: removeFlag(15, 4) gives 11.
        return flagList & (~flag);
    }

    /**
     * 替换 某个FLAG为另外一个Flag,可用于FLAG互斥的情况吧。
     *
     * @param flagList
     * @param flag
     * @param newFlag
     * @return
     */
    public static int replaceFlag(final int flagList, final int flag, final int newFlag) {
        // The old flag is removed first, so bits shared with newFlag still end up set.
        return addFlag(removeFlag(flagList, flag), newFlag);
    }

    /**
     * 安全拆箱==》如果传入的参数为boolean 类型 null,则返回false，参数类型为Boolean
     *
     * @param value
     * @return
     */
    public static boolean safeUnbox(Boolean value) {
        boolean ret = false;
        if(value == null){
            return ret;
        }
        ret = value;
        return ret;
    }

    /**
     * 安全拆箱==》如果传入的参数不是Boolean类型,则返回defaultRet,参数为Object类型，返回为boolean
     *
     * @param value  过程根据类型转换为Boolean 若转换值异常就返回defaultRet
     * @param defaultRet 默认值
     * @return
     */
    public static boolean safeUnboxBoolean(Object value, boolean defaultRet) {
        // Only a real Boolean is read; strings such as "true" return defaultRet.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return defaultRet;
    }

    /**
     * 安全拆箱==》如果传入的参数不是Float类型,则返回defaultRet,参数为Object类型，返回为float
     *
     * @param value  过程根据类型转换为float 若转换值异常就返回defaultRet
     * @param defaultRet 默认值
     * @return
     */
    public static float safeUnboxFloat(Object value, float defaultRet) {
        // The type must be exactly Float, so an Integer or a Double returns defaultRet.
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        }
        return defaultRet;
    }

    /**
     * 安全拆箱==》如果传入的参数不是Integer类型,则返回defaultRet,参数为Object类型，返回为int
     *
     * @param value  过程根据类型转换为int 若转换值异常就返回defaultRet
     * @param defaultRet 默认值
     * @return
     */
    public static int safeUnboxInteger(Object value, int defaultRet) {
        if (value instanceof Integer)
            return ((Integer) value).intValue();

        return defaultRet;
    }

    /**
     * 获取对象的字符串表示形式
     *
     * @param object
     * @return 传入的对象为null时 返回""
     */
    public static String toString(final Object object) {
        // A null object gives "" instead of the text "null".
        return Objects.toString(object, "");
    }
}
