/*
 * Wraps the platform logger under a shared "TorviRia" tag with two switches. sIsDebugOn, read once
 * from a system property, gates d and v; sVivoLogOn, set through init, gates e, i, w and wtf. The
 * message-only methods prefix each line with the calling class and method, taken from the current
 * stack. The first call that passes its switch while debug is on also logs the LOG_TAG of each
 * library BuildConfig class, once per process.
 */
package com.torviria.core.utils;

import vivo.util.VLog;

/**
 * 调试打印日志工具类
*/
public class VLogUtils {
    private static final String TAG = "TorviRia";
    /**
     * Starts on and is changed only by init; turning it off leaves d and v under sIsDebugOn.
     */
    private static boolean sVivoLogOn = true;

    /**
     * Evaluated once when the class loads, and debug output is on only when the property reads 1.
     * The field is public and not final, so other code may change it later.
     */
    public static boolean sIsDebugOn = VSystemPropertiesUtils.get("com.torviria.debug", 0) == 1;

    public static void d(String msg) {
        if (sIsDebugOn) {
            logAllAarVersion();
            // On Android the first stack frames belong to the stack capture and to this method, so
            // index 3 names the direct caller. Calling through another wrapper method shifts the
            // frames, and the prefix would then show the wrapper instead of the real caller.
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            String tempTag = stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName() + "--> ";
            VLog.d(TAG, tempTag + msg);
        }
    }

    public static void e(String msg) {
        if (sVivoLogOn) {
            logAllAarVersion();
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            String tempTag = stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName() + "--> ";
            VLog.e(TAG, tempTag + msg);
        }
    }

    public static void i(String msg) {
        if (sVivoLogOn) {
            logAllAarVersion();
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            String tempTag = stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName() + "--> ";
            VLog.i(TAG, tempTag + msg);
        }
    }

    public static void v(String msg) {
        if (sIsDebugOn) {
            logAllAarVersion();
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            String tempTag = stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName() + "--> ";
            VLog.v(TAG, tempTag + msg);
        }
    }

    public static void w(String msg) {
        if (sVivoLogOn) {
            logAllAarVersion();
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            String tempTag = stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName() + "--> ";
            VLog.w(TAG, tempTag + msg);
        }
    }

    /**
     * Discards both arguments, so nothing is written whatever the switches are set to.
     */
    public static void s(String tag, String msg) {
    }

    public static void wtf(String tag, String msg) {
        if (sVivoLogOn) {
            logAllAarVersion();
            // The tag variants put the caller's tag under the TorviRia prefix instead of using
            // stack-frame lookup.
            VLog.wtf(TAG + "/" + tag, msg);
        }
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (sVivoLogOn) {
            logAllAarVersion();
            VLog.wtf(TAG + "/" + tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (sIsDebugOn) {
            logAllAarVersion();
            VLog.d(TAG + "/" + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sVivoLogOn) {
            logAllAarVersion();
            VLog.e(TAG + "/" + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sVivoLogOn) {
            logAllAarVersion();
            VLog.i(TAG + "/" + tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sIsDebugOn) {
            logAllAarVersion();
            VLog.v(TAG + "/" + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sVivoLogOn) {
            logAllAarVersion();
            VLog.w(TAG + "/" + tag, msg);
        }
    }

    /**
     * Both an Exception and a Throwable overload exist; a caller passing an Exception binds to
     * this one, and both log the same way.
     */
    public static void e(String tag, String msg, Exception e) {
        if (sVivoLogOn) {
            logAllAarVersion();
            VLog.e(TAG + "/" + tag, msg, e);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sVivoLogOn) {
            logAllAarVersion();
            VLog.i(TAG + "/" + tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sVivoLogOn) {
            logAllAarVersion();
            VLog.e(TAG + "/" + tag, msg, tr);
        }
    }

    /**
     * Takes effect on the next log call, because each method reads its switch on entry.
     */
    public static void init(boolean open) {
        sVivoLogOn = open;
    }

    /**
     * Set true before the dump starts, so the dump runs at most once per process even if a lookup
     * fails partway through.
     */
    private static boolean isAarVersionLogged = false;

    private static void logAarVersion(String className) {
        try {
            // Each library's BuildConfig is found by class name and its static LOG_TAG field is
            // read. If the lookup throws, an error line is written and the caller moves on to the
            // next name.
            Object version = VReflectionUtils.getStaticFieldValue(className, "LOG_TAG");
            VLog.d("TorviRiaWidget", "aar version: " + version);
        } catch (Exception e) {
            VLog.e("TorviRiaWidget", "error = " + e);
        }
    }

    private static void logAllAarVersion() {
        // Runs only under the debug switch, so with debug off the e, i, w and wtf calls cost
        // nothing here beyond the flag checks.
        if (!isAarVersionLogged && sIsDebugOn) {
            isAarVersionLogged = true;
            logAarVersion("com.torviria.core.BuildConfig");
            logAarVersion("com.torviria.widget.responsive.BuildConfig");
            logAarVersion("com.torviria.widget.button.BuildConfig");
            logAarVersion("com.torviria.widget.selection.BuildConfig");
            logAarVersion("com.torviria.widget.vclickdrawable.BuildConfig");
            logAarVersion("com.torviria.widget.components.BuildConfig");
            logAarVersion("com.torviria.widget.edittext.BuildConfig");
            logAarVersion("com.torviria.widget.edittextlayout.BuildConfig");
            logAarVersion("com.torviria.widget.drawable.BuildConfig");
            logAarVersion("com.torviria.widget.navigation.BuildConfig");
            logAarVersion("com.torviria.widget.sidenavigation.BuildConfig");
            logAarVersion("com.torviria.widget.vlinearmenu.BuildConfig");
            logAarVersion("androidx.preference.BuildConfig");
            logAarVersion("com.torviria.widget.vbadgedrawable.BuildConfig");
            logAarVersion("com.torviria.widget.components.indexbar.BuildConfig");
            logAarVersion("com.torviria.widget.listitem.BuildConfig");
            logAarVersion("com.torviria.widget.pageindicator.BuildConfig");
            logAarVersion("com.torviria.widget.recyclerview.BuildConfig");
            logAarVersion("com.torviria.widget.scrollbar.BuildConfig");
            logAarVersion("com.torviria.widget.vgearseekbar.BuildConfig");
            logAarVersion("com.torviria.widget.recommend.BuildConfig");
            logAarVersion("com.torviria.widget.sideslip.BuildConfig");
            logAarVersion("com.torviria.widget.timepicker.BuildConfig");
            logAarVersion("com.torviria.widget.tipscard.BuildConfig");
            logAarVersion("com.torviria.widget.launchersplash.BuildConfig");
            logAarVersion("com.torviria.widget.about.BuildConfig");
            logAarVersion("com.torviria.widget.blank.BuildConfig");
            logAarVersion("com.vivo.privacycompliance.BuildConfig");
            logAarVersion("com.torviria.widget.address.BuildConfig");
            logAarVersion("com.torviria.widget.dialog.BuildConfig");
            logAarVersion("com.torviria.widget.popup.BuildConfig");
            logAarVersion("com.torviria.widget.sheet.BuildConfig");
            logAarVersion("com.torviria.widget.snackbar.BuildConfig");
            logAarVersion("com.torviria.widget.spinner.BuildConfig");
            logAarVersion("com.torviria.widget.tipspopupwindow.BuildConfig");
            logAarVersion("com.vivo.widget.hover.BuildConfig");
            logAarVersion("com.torviria.widget.guide.BuildConfig");
            logAarVersion("com.torviria.widget.vcoordinatorlayout.BuildConfig");
            logAarVersion("com.torviria.widget.vholdinglayout.BuildConfig");
            logAarVersion("com.torviria.widget.search.BuildConfig");
            logAarVersion("com.torviria.widget.tabs.BuildConfig");
            logAarVersion("com.torviria.widget.toolbar.BuildConfig");
        }
    }

}
