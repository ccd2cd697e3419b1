package com.vivo.tipssdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * des:ui util
 */
public class UIUtil {

    /**
     * read raw resource file and return content
     * @param context context
     * @param resId id
     * @return String file content, empty on read failure
     */
    public static String readRawResource(Context context, int resId) {
        Resources res = context.getResources();
        if (null != res) {
            // Throws Resources.NotFoundException for an unknown id; only IOException during
            // reading is caught.
            InputStream in = res.openRawResource(resId);
            String line;
            StringBuilder sb = new StringBuilder();
            // Uses the default charset. Every line, including the last, gets a trailing newline,
            // so "a" becomes "a\n".
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            } catch (IOException e) {
                LogUtil.error("UIUtil", "e = " + e);
            } finally {
                try {
                    // Closing only the underlying stream is enough because the reader holds no
                    // other resources.
                    in.close();
                } catch (IOException e) {
                    LogUtil.error("UIUtil", "e = " + e.getMessage());
                }
            }
        }
        // Also returned after a read failure, so an empty string does not distinguish an empty
        // file from an error.
        return "";
    }

    /**
     * set view visibility
     *
     * @param view    view
     * @param visibly visible or gone
     */
    public static void setViewVisibility(View view, int visibly) {
        if (view != null) {
            view.setVisibility(visibly);
        }
    }

    /**
     * set day/night mode for the view
     * @param view view
     * @param isNightMode true for night mode
     */
    public static void setViewNightMode(View view, boolean isNightMode) {
        if (view == null) {
            return;
        }
        try {
            Class<?> vivoBaseViewClass;
            String baseViewName;
            if (Build.VERSION.SDK_INT >= 29) {
                baseViewName = "android.view.View";
            } else {
                baseViewName = "android.view.VivoBaseView";
            }

            vivoBaseViewClass = Class.forName(baseViewName);
            Method setSmartColorModeMethod = vivoBaseViewClass.getDeclaredMethod("setNightMode",
                    int.class);
            setSmartColorModeMethod.setAccessible(true);
            // Maps true to 1 and false to 0 for the int setNightMode parameter; the lookup follows
            // the same API-29 split as ReflectUtil.
            setSmartColorModeMethod.invoke(view, isNightMode ? 1 : 0);
        } catch (Exception e) {
            LogUtil.error("UIUtil", "e = " + e.getMessage());
        }
    }


    /**
     * check system night mode
     *
     * @param context context
     * @return boolean
     */
    public static boolean isNightMode(Context context) {
        try {
            int flags = context.getResources().getConfiguration().uiMode;
            // Only UI_MODE_NIGHT_YES counts as night; UNDEFINED is treated as day.
            return (flags & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) {
            LogUtil.errorWithDetails("UIUtil", "getNightMode: ex", e);
        }
        return false;
    }

    /**
     * inject js to webview
     *
     * @param js script to load
     * @param webView target webview
     * @param isNightMode true for night mode
     * @param setNightfuncName js function called for night mode
     * @param setDayfuncName js function called for day mode
     * @return whether the script was applied
     */
    public static boolean applyWebViewNightMode(String js, WebView webView, boolean isNightMode,
                                                String setNightfuncName, String
                                                        setDayfuncName) {
        if (null != webView && null != js) {
            try {
                // The script is loaded first so that the day or night function it defines exists
                // before it is called below.
                webView.loadUrl("javascript:" + js);
                if (isNightMode) {
                    // Function names are concatenated unchecked; a null name yields a call to
                    // "null()".
                    webView.evaluateJavascript("javascript:"
                            + setNightfuncName + "()", null);
                } else {
                    webView.evaluateJavascript("javascript:"
                            + setDayfuncName + "()", null);
                }
                return true;
            } catch (Exception ex) {
                LogUtil.errorWithDetails("UIUtil", "applyWebViewNightMode: ", ex);
            }
        }
        return false;
    }
}
