package com.evmerel.updater.utils;

/**
 * 数学运算帮助类
 */
public class MathUtils {

    /**
     * 浮点数值截取
     *
     * @param value 需要截取的浮点值
     * @param min 最小值
     * @param max 最大值
     */
    public static float clamp(float value, float min, float max) {
        // Max is applied last, so when min > max the result is always max, never min. Example:
        // clamp(5, 10, 3) returns 3.
        return Math.min(max, Math.max(value, min));
    }

    /**
     * 整数值截取
     *
     * @param value 需要截取的整数值
     * @param min 最小值
     * @param max 最大值
     */
    public static int clamp(int value, int min, int max) {
        // Same order as the float version: with min > max the upper bound wins. Example: clamp(0,
        // 8, 2) returns 2.
        return Math.min(max, Math.max(value, min));
    }

    /**
     * 长整数值截取
     *
     * @param value 需要截取的长整数值
     * @param min 最小值
     * @param max 最大值
     */
    public static long clamp(long value, long min, long max) {
        return Math.min(max, Math.max(value, min));
    }

    /**
     * 将两个整数进行比较
     *
     * @param lhs 被比较的第一个整数
     * @param rhs 被比较的第二个整数
     * @return 如果第一个整数小于第二个整数，则返回 -1。<!-- if lhs < rhs -->
     * 如果第一个整数大于第二个整数，则返回  1。<!-- lhs > rhs -->
     * 如果第一个整数等于第二个整数，则返回  0。<!-- lhs == rhs -->
     */
    public static int compare(int lhs, int rhs) {
        // Returns exactly -1, 0 or 1 rather than lhs - rhs, so it cannot overflow. Example:
        // compare(Integer.MIN_VALUE, 1) gives -1.
        return lhs == rhs ? 0 : (lhs > rhs ? 1 : -1);
    }

    /**
     * 将两个长整数进行比较
     *
     * @param lhs 被比较的第一个长整数
     * @param rhs 被比较的第二个长整数
     * @return 如果第一个长整数小于第二个长整数，则返回 -1。<!-- if lhs < rhs -->
     * 如果第一个长整数大于第二个长整数，则返回  1。<!-- lhs > rhs -->
     * 如果第一个长整数等于第二个长整数，则返回  0。<!-- lhs == rhs -->
     */
    public static int compare(long lhs, long rhs) {
        // Same as the int version. Comparing directly means extreme longs never wrap.
        return lhs == rhs ? 0 : (lhs > rhs ? 1 : -1);
    }
}
