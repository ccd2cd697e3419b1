/*
 * Finds the name of the running process and reaches the process's Application objects through the
 * framework's ActivityThread. getCurrentProcessName tries three sources in turn and stores the
 * first non-empty answer in a static field, so later calls skip the lookups. The sources are
 * Application.getProcessName, a reflective call to ActivityThread.currentProcessName, and a scan
 * of ActivityManager's running processes by pid. getSuperApplication builds on getAllApplications
 * and picks, from the reflected application list, the one whose package name equals a fixed value.
 */
package com.sp.sdk.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.sp.sdk.log.SdkLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtil {
    private static final String TAG = "ProcessUtil";

    /**
     * Cached result shared by all callers. While it is null or empty, no source has answered yet,
     * so the next call runs the lookups again.
     */
    private static String currentProcessName;


    public static String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        // Each step overwrites the cache. A source that yields null or an empty string therefore
        // leaves it empty, and the chain moves on to the next source.
        currentProcessName = getCurrentProcessNameByApplication();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        currentProcessName = getCurrentProcessNameByActivityThread();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        // Last resort, and the only one that needs a Context. If it finds nothing, the null stays
        // in the field and the next call retries every source.
        currentProcessName = getCurrentProcessNameByActivityManager(context);
        return currentProcessName;
    }


    /**
     * 获得当前进程的名字
     * <p>
     * 这里通过ActivityManager 的getRunningAppProcesses方法
     *
     * @return 进程名称
     */
    private static String getCurrentProcessNameByActivityManager(Context context) {
        if (context == null) {
            return null;
        }
        // The process's own pid is the key matched against each RunningAppProcessInfo entry below;
        // with no match the method returns null.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (mActivityManager == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = mActivityManager.getRunningAppProcesses();
        if (runningProcesses == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : runningProcesses) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }


    /**
     * 第二种获取进程名称的方法，通过ActivityThread来获取：
     * ActivityThread的currentProcessName函数是隐藏的，需要反射获取
     *
     * @return 进程名称 or NULL
     */
    public static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        try {
            // Loads ActivityThread without initializing it, through the class loader of
            // Application, and calls its static no-argument currentProcessName. Any failure,
            // including a missing method, is logged and gives null.
            @SuppressLint("PrivateApi") Method declaredMethod = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader()).getDeclaredMethod("currentProcessName", (Class<?>[]) new Class[0]);
            declaredMethod.setAccessible(true);
            Object result = declaredMethod.invoke(null, new Object[0]);
            if (result instanceof String) {
                processName = (String) result;
            }
        } catch (Throwable e) {
            SdkLog.e(TAG, e);
        }
        return processName;
    }

    /**
     * Android P 可以直接获取进程名
     *
     * @return current process name
     */
    private static String getCurrentProcessNameByApplication() {
        // Application.getProcessName exists from API 28. On older releases, the empty string makes
        // getCurrentProcessName fall through to the reflective source.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        return "";
    }

    public static ArrayList<Application> getAllApplications() {
        try {
            // Gets the current ActivityThread instance through its static currentActivityThread,
            // then reads the private mAllApplications field from that instance.
            @SuppressLint("PrivateApi") Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentActivityThread");
            method.setAccessible(true);
            Object currentActivityThread = method.invoke(null);
            Field mAllApplications = Class.forName("android.app.ActivityThread").getDeclaredField("mAllApplications");
            mAllApplications.setAccessible(true);
            // The field value is cast unchecked. Any reflection error is logged and the method
            // returns null.
            return (ArrayList<Application>) mAllApplications.get(currentActivityThread);
        } catch (Throwable e) {
            SdkLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Returns the first application in that list whose package name equals a fixed name, or null
     * when the list is null or none matches.
     */
    public static Application getSuperApplication() {
        ArrayList<Application> allApplications = getAllApplications();
        if (allApplications != null) {
            for (Application application:allApplications) {
                if (application.getPackageName().equals("com.vivo.sps")) {
                    return application;
                }
            }
        }
        return null;
    }
}
