/*
 * Answers device and screen questions: form factor, brand, split-screen state, a reflective
 * feature check, view positions, and screen size in pixels. The form factor checks share one
 * lazily filled static device type string, fetched by reflection on first use and then compared
 * for exact equality. When the lookup yields nothing, "unknown" is stored so that later checks
 * return false at once. The feature check caches both the reflected method and its result in
 * static fields. The screen size helpers query the default display through the window manager of
 * the given context.
 */
package com.torviria.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Size;

import java.lang.reflect.Method;

public class VDeviceUtils {
    // 设备类型
    private static String devicesType;

    //分屏关键字
    private static final String MULTI_LANDSCAPE = "multi-landscape";
    /**
     * The cached result is reused only after a successful call sets this to true; a failed call
     * leaves it false, so the next call tries again.
     */
    private static boolean isRamLessFeatureSupportInit = false;
    private static boolean isRamLessScreen = false;
    private static Method isRamLessFeatureSupportMethod = null;

    /**
     * 判断是否是平板(指pad)
     *
     * @return true 平板，false: 非平板
     */
    public static boolean isPad() {
        return checkDevices("tablet");
    }

    /**
     * 判断是否是折叠屏
     *
     * @return true 折叠屏，false: 非折叠屏
     */
    public static boolean isFold() {
        boolean isFold = checkDevices("foldable");
        if (isFold) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是flip手机
     *
     * @return true flip，false: 非flip
     */
    public static boolean isFlip() {
        return checkDevices("flip");
    }

    /**
     * @param context 上下文
     * @return true: 是flip折叠屏，false: 不是flip折叠屏
     */
    public static boolean isFlipFold(Context context) {
        if (!isFlip()) {
            return false;
        }
        // True only on a flip device whose default display id equals 1. The context must be
        // non-null.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getDisplayId() == 1;
    }

    /**
     * 判断是否是vivo手机
     *
     * @return true: vivo或iqoo手机，false: 非vivo
     */
    public static boolean isVivoPhone() {
        // The brand is lowercased with the default locale and matched against two fixed names.
        String brand = getBrand().toLowerCase();
        return "vivo".equals(brand) || "iqoo".equals(brand);
    }

    /**
     * 获取手机品牌
     *
     * @return 品牌名
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 是否是普通屏，非折叠或非平板机
     *
     * @return true 普通屏，false：折叠屏或平板机
     */
    public static boolean isCommonPhone() {
        // A device counts as common only when none of the three exact type strings match, so an
        // unknown type counts as common.
        return !isPad() && !isFold() && !isFlip();
    }

    /**
     * check信息中是否含有对应的feature判断
     */
    private static boolean checkDevices(String deviceType) {
        // "unknown" means an earlier lookup returned null, so the reflective call is not repeated.
        if (VStringUtils.equalNoNull(devicesType, "unknown")) {
            return false;
        }
        if (VStringUtils.isEmpty(devicesType)) {
            Object obj = VReflectionUtils.invokeStaticMethod("android.util.FtDeviceInfo", "getDeviceType", new Class[]{}, new Object[]{});
            // String.valueOf turns whatever the method returns into text for the equality checks.
            devicesType = obj == null ? "unknown" : String.valueOf(obj);
        }
        return VStringUtils.equalNoNull(deviceType, devicesType);
    }

    /**
     * @param activity activity对象
     * @return true: 是分屏模式，false: 非分屏模式
     * @deprecated
     * Determine whether it is a split-screen
     */
    @Deprecated
    public static boolean isInMultiWindowMode(Activity activity) {
        if (!isActivityValid(activity)) {
            return false;
        }
        return activity.isInMultiWindowMode();
    }

    /**
     * @param activity activity对象
     * @return true: 是分屏模式，false: 非分屏模式
     * @deprecated
     * Determine whether it is a split-screen
     */
    @Deprecated
    public static boolean isActivityInMultiWindowMode(Activity activity) {
        if (!isActivityValid(activity)) {
            return false;
        }
        // Concatenating with an empty string calls the configuration's toString, and the check is
        // a plain substring search on that text.
        String config = "" + activity.getResources().getConfiguration();
        return config.contains(MULTI_LANDSCAPE);
    }

    /**
     * 判断Activity是否有效
     *
     * @param activity Activity
     * @return true: Activity尚存活，false: Activity已经销毁
     */
    public static boolean isActivityValid(Activity activity) {
        return VViewUtils.isActivityValid(activity);
    }

    /**
     * 判断是否是无内存配置
     *
     * @return true: 无内存配置的手机，false: 非无内存配置的手机
     */
    public static boolean isRamLessScreen() {
        if (isRamLessFeatureSupportInit) {
            return isRamLessScreen;
        }
        try {
            Class systemClass = Class.forName("android.util.FtFeature");
            // The method handle is cached separately from the result, so a retry after a failed
            // invoke skips the lookup.
            if (isRamLessFeatureSupportMethod == null) {
                isRamLessFeatureSupportMethod = systemClass.getDeclaredMethod("isFeatureSupport", String.class);
                isRamLessFeatureSupportMethod.setAccessible(true);
            }

            // The result is unboxed from Boolean; a null result throws, and the catch below turns
            // that into false.
            isRamLessScreen = (Boolean) isRamLessFeatureSupportMethod.invoke(null, "vivo.software.ramless.char");
            isRamLessFeatureSupportInit = true;
        } catch (Exception e) {
            // Nothing is cached on failure, so this call returns false and the next call retries.
            VLogUtils.e("isFeatureSupport failed: " + e.toString());
            return false;
        }

        return isRamLessScreen;
    }

    /**
     * 获得位置信息[x, y]，左上角对应,相对于windows
     *
     * @param view     容器
     * @param location @return [x, y]
     */
    public static void getLocationInWindow(View view, @Size(2) final int[] location) {
        if (view == null) {
            return;
        }
        // The location array must hold at least two ints; with a null view it is left unchanged.
        view.getLocationInWindow(location);
    }

    /**
     * 获得位置信息[x, y]，左上角对应
     *
     * @param view     容器
     * @param location @return [x, y]
     */
    public static void getLocationOnScreen(View view, @Size(2) final int[] location) {
        if (view == null) {
            return;
        }
        view.getLocationOnScreen(location);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * 获取屏幕可用高度,不包含底部handler
     *
     * @param context 上下文
     * @return 当前手机的屏幕高度
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // getMetrics reports the app's usable area, which can leave out system decoration such as
        // a navigation bar, while getRealMetrics below reports the full display.
        return dm.heightPixels;
    }

    /**
     * 获取屏幕物理高度,包含底部handler
     *
     * @param context 上下文
     * @return 当前手机的物理屏幕高度
     */
    public static int getScreenHeightReal(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }
}
