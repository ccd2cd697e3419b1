/*
 * Times the stretch between a record() call and a later check(), logging the elapsed time or
 * throwing AndroidRuntimeException when it exceeds a limit, 100 ms by default. The calling
 * method's name and start time sit in shared static fields, so a second record() before check()
 * replaces the first. Both calls do nothing while isMonitorOn is false.
 */
package com.evmerel.updater.utils;

import android.util.AndroidRuntimeException;

/**
 * @Description 耗时检测工具类，不支持多线程测试，请注意！
 */
public class TimeConsumingMonitorUtils {
    private static final String TAG = "Updater/TimeConsumingMonitorUtils";
    //超出maxTime直接抛异常
    private static String sMethodName;
    private static long sTimeBegin;
    private static boolean isMonitorOn = false;

    public static void record() {
        if (!isMonitorOn)
            return;
        sMethodName = getMethodName();
        sTimeBegin = System.currentTimeMillis();
    }

    public static void check() {
        check(100L);
    }

    public static void check(long maxTimeElapse) {
        check(maxTimeElapse, "");
    }

    //extraStr 附加到异常信息中
    public static void check(long maxTimeElapse, String extraStr) {
        if (!isMonitorOn)
            return;
        // Wall-clock time is used, so a clock change between record and check distorts the
        // measured span.
        long timeElapse = System.currentTimeMillis() - sTimeBegin;
        if (timeElapse > maxTimeElapse) {
            throw new AndroidRuntimeException("method(" + sMethodName + ") elapse: " + timeElapse + ",surpass maxTimeElapse(" + maxTimeElapse + ")" + "extraStr: " + extraStr);
        } else {
            LogUtils.i(TAG, "method(" + sMethodName + ") elapse: " + timeElapse);
        }
    }

    /**
     * Frame 4 is assumed to be record()'s caller because of the fixed call depth from
     * getStackTrace through getMethodName and record; calling this from elsewhere would name a
     * different frame.
     */
    private static String getMethodName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements.length < 5) {
            throw new AndroidRuntimeException("invoke stacktrace is less than 4");
        }
        return stackTraceElements[4].getMethodName();
    }
}
