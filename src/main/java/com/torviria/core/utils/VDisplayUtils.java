/*
 * Reports the layout direction and whether the screen is at an upright rotation. The two direction
 * checks read different sources, one the context's configuration and the other the default locale,
 * so they can disagree when a context carries its own locale.
 */
package com.torviria.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class VDisplayUtils {
    /**
     * @param context 上下文
     * @return 是否是从右到左的RTL布局
     */
    public static boolean isRtl(Context context) {
        if (context == null) {
            return false;
        }
        Configuration configuration = context.getResources().getConfiguration();
        int direction = configuration.getLayoutDirection();
        return direction == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * 是否从右到左
     *
     * @return true 是从右到左，false: 从左至右，UI控件镜像倒转
     */
    public static boolean isRtl() {
        Locale locale = Locale.getDefault();
        int directionality = TextUtils.getLayoutDirectionFromLocale(locale);
        boolean isRtl = (directionality == View.LAYOUT_DIRECTION_RTL);
        return isRtl;
    }

    /**
     * 判断屏幕是否竖屏，竖屏为0者2，横屏为1和3
     *
     * @param context context
     * @return true 屏幕是竖屏, false: 屏幕不是竖屏
     */
    public static boolean isScreenOrientationPortrait(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        // Decided by rotation alone, not by width and height: ROTATION_0 and ROTATION_180 count as
        // portrait, while 90 and 270 do not.
        return (Surface.ROTATION_0 == rotation || Surface.ROTATION_180 == rotation);
    }
}
