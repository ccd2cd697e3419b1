package com.vivo.tipssdk.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vivo.tipssdk.TipsSdk;

/**
 * Window setup of the SDK's pages: the content is laid out under a transparent status bar (the web
 * page learns the bar height through the JS bridge).
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    public static void initWindow(Activity activity) {
        Window window = activity.getWindow();
        // The status bar color set below only shows without the translucent flag and with the flag
        // that lets the window draw bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        // OR keeps flags set earlier; content is laid out under the bar.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    /**
     * @param lightBar true for dark status bar icons on a light page
     */
    public static void setSystemBarStyle(Activity activity, boolean lightBar) {
        View decorView = activity.getWindow().getDecorView();
        // Only the light-status-bar bit changes; other visibility flags are kept.
        int flags = decorView.getSystemUiVisibility();
        if (lightBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    public static int getStatusBarHeight() {
        // Uses the SDK's app context, so TipsSdk must be set up first.
        return TipsUtil2.getStatusBarHeight(TipsSdk.getInstance().getAppContext());
    }
}
