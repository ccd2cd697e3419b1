package com.torviria.core.utils;

import android.app.Activity;

/**
 * View相关工具类
 */
public class VViewUtils {
    /**
     * @param activity Activity
     * @return true: Activity尚存活，false: Activity为空、正在结束或已经销毁
     */
    public static boolean isActivityValid(Activity activity) {
        // isDestroyed is checked as well because isFinishing alone misses an activity that is
        // already torn down.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
