/*
 * Resolves standard-named theme resources by name through a process-wide id cache, and decides
 * whether the global theme should be applied. isApplyGlobalTheme requires three things together:
 * isOverSeas and isNightMode both return false, the app has opted in, and the system theme_style
 * setting reads "whole". The opt-in is read once from the app's manifest meta-data, or set
 * directly through setAdaptedGlobalTheme. The GLOBAL_THEME_* constants are resource names for the
 * getGlobalIdentifier overloads.
 */
package com.torviria.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * 基础库：全局主题工具类，用于处理全局主题适配中的主机和组件的相关问题
*/
public class VGlobalThemeUtils {

    private static final String TAG = "VGlobalThemeUtils";
    /**
     * Cache of looked-up resource ids, keyed by name, type and package joined without a separator.
     * Only ids above 0 are stored, so a lookup that finds nothing is repeated on every call.
     */
    private static final HashMap<String, Integer> vivoIdMaps = new HashMap<>();

    /**
     * The opt-in result; it has meaning only once isGlobalThemeInit is true.
     */
    private static boolean isAdaptedGlobalTheme = false;

    /**
     * Set before the meta-data is read, so a failed read is not retried, and a value given to
     * setAdaptedGlobalTheme is never replaced by the manifest's.
     */
    private static boolean isGlobalThemeInit = false;

    /**
     * These names are resolved at run time by name through getIdentifier rather than through
     * compiled R ids.
     */
    public static final String GLOBAL_THEME_SECONDARY_1 = "text_menu_color";

    @Deprecated
    public static final String GLOBAL_THEME_SECONDARY_2 = "minelin_fast_scroll_thumb_light";
    /**
     * 普通弹窗次按钮颜色
     */
    @Deprecated
    public static final String GLOBAL_THEME_SECONDARY_3 = "minelin_alert_dialog_btn_del";

    @Deprecated
    public static final String GLOBAL_THEME_SECONDARY_4 = "minelin_tmbsel_text_color_dark";

    public static final String GLOBAL_THEME_SECONDARY_5 = "minelin_title_horizontal_line_color_light"; // 标题下横线
    public static final String GLOBAL_THEME_SECONDARY_6 = "minelin_tmbsel_text_color_light";
    public static final String GLOBAL_THEME_SECONDARY_7 = "minelin_searchview_search_line";

    /**
     * 分割线和描边颜色
     */
    @Deprecated
    public static final String GLOBAL_THEME_SECONDARY_8 = "minelin_divider_horizontal_light";
    public static final String GLOBAL_THEME_SECONDARY_9 = "vivo_window_statusbar_bg_color";  // 状态栏的颜色

    public static final String GLOBAL_THEME_PRIMARY_3 = "title_btn_text_defualt_normal_light";

    /**
     * Key in Settings.System whose value isApplyGlobalTheme compares with THEME_STYLE_WHOLE.
     */
    public static final String THEME_STYLE = "theme_style";
    public static final String THEME_STYLE_WHOLE = "whole";

    /**
     * 获取颜色标准命名和文件packageName；也支持获取其它资源标准命名和packageName的；
     *
     * @param resColorName  标准命名的颜色资源名称,如GLOBAL_THEME_SECONDARY_8
     * @param resColorType 资源类型，如color,drawable
     * @param resPackageName 资源文件的packageName，如"vivo"
     * @return int
     */
    public static int getGlobalIdentifier(Context context, String resColorName, String resColorType, String resPackageName) {
        int identifier = 0;
        // The result is 0 for a null context or an empty name, and also when getIdentifier finds
        // nothing.
        if (context != null && !TextUtils.isEmpty(resColorName)) {
            StringBuilder key = new StringBuilder(resColorName);
            key.append(resColorType);
            key.append(resPackageName);
            if (vivoIdMaps.containsKey(key.toString())) {
                identifier = vivoIdMaps.get(key.toString());
            } else {
                identifier = context.getResources().getIdentifier(resColorName, resColorType, resPackageName);
                if (identifier > 0) {
                    vivoIdMaps.put(key.toString(), identifier);
                }
            }
            key.setLength(0);
        }
        return identifier;
    }

    /**
     * 获取颜色标准命名和文件packageName；也支持获取其它资源标准命名和packageName的；
     *
     * @param defaultResId     默认值
     * @param resValueName 是否启用标准颜色
     * @param resColorName     标准命名的颜色资源名称,如GLOBAL_THEME_SECONDARY_8
     * @param resColorType     资源类型，如color,drawable
     * @param resPackageName   资源文件的packageName，如"vivo"
     * @return 获取颜色的值
     */
    public static int getGlobalIdentifier(Context context, int defaultResId, boolean resValueName, String resColorName, String resColorType, String resPackageName) {
        // The flag decides whether the named lookup is tried at all; with the flag off, or when
        // the lookup returns 0, the caller's default id comes back unchanged.
        if (resValueName) {
            int identifier = getGlobalIdentifier(context, resColorName, resColorType, resPackageName);
            if (identifier > 0) {
                defaultResId = identifier;
            }
        }
        return defaultResId;
    }


    /**
     * 获取颜色标准命名和文件packageName；也支持获取其它资源标准命名和packageName的；
     *
     * @param defaultResId 默认值
     * @param resValueName 是否启用标准颜色
     * @param resColorName 标准命名的颜色资源名称,如GLOBAL_THEME_SECONDARY_8
     * @return 获取颜色的值
     */
    public static int getGlobalIdentifier(Context context, int defaultResId, boolean resValueName, String resColorName) {
        // Fixes the type to color and the package to a fixed standard resource package, so callers
        // pass only the name.
        return getGlobalIdentifier(context, defaultResId, resValueName, resColorName, "color", "vivo");
    }

    /**
     * 是否适配全局主题开关的标准，只初始化一次
     *
     * @return 是否适配全局主题
     */
    public static boolean isAdaptedGlobalTheme(Context context) {
        if (!isGlobalThemeInit) {
            isGlobalThemeInit = true;
            try {
                PackageManager packageManger = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManger.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = applicationInfo.metaData;
                if (metaData != null) {
                    Object value = metaData.get("torviria.version.globaltheme");
                    if (value != null) {
                        // A Boolean value is unboxed. A value of another type throws here and is
                        // logged, which leaves the opt-in false; a false value also leaves the
                        // initial false in place.
                        boolean temp = (Boolean) value;
                        if (temp) {
                            isAdaptedGlobalTheme = temp;
                        }
                    }
                }
            } catch (Exception e) {
                VLogUtils.e(TAG, "isAdaptedGlobalTheme error = ", e);
            }
            VLogUtils.i("init isAdaptedGlobalTheme : " + isAdaptedGlobalTheme + " , : vcore_ex_5.0.2.15");
        }
        return isAdaptedGlobalTheme;
    }

    /**
     * 是否应用全局主题开关标准，会在运行时动态判断
     *
     * @return 是否应用全局主题
     */
    public static boolean isApplyGlobalTheme(Context context) {
        // The opt-in check comes last, so its one-time manifest read happens only after the
        // overseas and night-mode checks pass.
        if (!VReflectionUtils.isOverSeas() && !VThemeIconUtils.isNightMode(context) && isAdaptedGlobalTheme(context)) {
            String defaultStyle = THEME_STYLE_WHOLE;
            String currentStyle = defaultStyle;
            // For the privacy file manager, the setting is read for the main user rather than the
            // calling user. A missing setting gives null, which does not equal "whole", so the
            // result is false.
            if (VXSpaceUtils.isPrivacyFileManager(context)) {
                currentStyle = Settings.System.getStringForUser(context.getContentResolver(), THEME_STYLE, VXSpaceUtils.MAIN_USER_ID);
            } else {
                currentStyle = Settings.System.getString(context.getContentResolver(), THEME_STYLE);
            }
            return THEME_STYLE_WHOLE.equals(currentStyle);
        }
        return false;
    }

    /**
     * 设置是否适配全局主题开关的标准
     *
     * @param isAdapted 是否适配全局主题
     */
    public static void setAdaptedGlobalTheme(boolean isAdapted) {
        isAdaptedGlobalTheme = isAdapted;
        isGlobalThemeInit = true;
    }
}
