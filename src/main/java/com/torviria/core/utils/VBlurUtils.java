/*
 * Applies the platform's blur material to Android views by calling hidden View and Configuration
 * methods through reflection, caching each Method in a static field after its first successful
 * lookup. Every setBlurEffect overload ends in the full Context variant, which checks global
 * switches, system support and per-view flags, resolves a material number from the scene type and
 * day/night mode, applies it with setMaterial, then forwards optional BlurParams settings to small
 * setter helpers. Customized params go instead to setBlurEffectCustomized, which applies base
 * material 0 and then a full parameter set. Switches, mode and lazily built lookup tables are
 * static state shared by every call, and results reach callers through
 * DrawableComparator.onBlurResult.
 */
package com.torviria.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.IntRange;

import com.torviria.core.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import v1.DrawableComparator;
import v1.BlurParams;

/**
 * 毛玻璃（材质）工具类
 *
 * @hide
 */
public class VBlurUtils {

    /**
     * 全局默认透明度，范围0-255，0表示全透明，255表示不透明
     */
    public static final int DEFAULT_ALPHA = 255;

    /**
     * 默认：沉浸式Menu菜单
     */
    public static final int TYPE_IMMERSION_MENU_VIEW = 0;
    /**
     * 默认：浮窗菜单
     */
    public static final int TYPE_FLOAT_MENU = 1;
    /**
     * 默认：Toolbar
     */
    public static final int TYPE_TOOLBAR = 2;
    /**
     * 默认：PopupWindow
     */
    public static final int TYPE_POPUP_WINDOW = 3;
    /**
     * 默认：SheetDialog
     */
    public static final int TYPE_SHEET_DIALOG = 4;
    /**
     * 默认：SheetDialog+AppbarLayout+Toolbar
     */
    public static final int TYPE_SHEET_DIALOG_TOOLBAR = 5;
    /**
     * 默认：Window
     */
    public static final int TYPE_WINDOW = 6;
    /**
     * 默认：Toast
     */
    public static final int TYPE_TOAST = 7;
    /**
     * 默认：浮窗通知
     */
    public static final int TYPE_FLOAT_NOTIFICATION = 9;
    /**
     * 默认：Snackbar
     */
    public static final int TYPE_SNACKBAR = 10;
    /**
     * 默认：Prompt提示框
     */
    public static final int TYPE_PROMPT = 11;
    /**
     * 默认：BannerTip
     */
    public static final int TYPE_BANNERTIP = 12;
    /**
     * 默认：SheetDialog 2
     */
    public static final int TYPE_SHEET_DIALOG_2 = 13;
    /**
     * 默认：M1 毛玻璃
     */
    public static final int TYPE_M1 = 14;
    /**
     * 默认：M2 毛玻璃
     */
    public static final int TYPE_M2 = 15;
    /**
     * 默认：M3 毛玻璃
     */
    public static final int TYPE_M3 = 16;
    /**
     * 默认：M4 毛玻璃
     */
    public static final int TYPE_M4 = 17;
    /**
     * 默认：BannerTip 2
     */
    public static final int TYPE_BANNERTIP_2 = 18;
    /**
     * 默认：Toolbar 2
     */
    public static final int TYPE_TOOLBAR_2 = 19;
    /**
     * 类型未知
     */
    public static final int TYPE_NONE = -1;


    /**
     * 毛玻璃状态
     */
    public static final int MATERIAL_DAY_NIGHT_AUTO_INVERSE = -1;
    /**
     * These four values serve both the global mMaterialMode and the per-call materialNightMode;
     * with AUTO on both sides the material follows VThemeIconUtils.isNightMode, while INVERSE on
     * either side flips that result unless a force applies first.
     */
    public static final int MATERIAL_DAY_NIGHT_AUTO = 0;//毛玻璃根据系统主题自适应
    public static final int MATERIAL_NIGHT_FORCE = 1; //毛玻璃强制应用夜间材质
    public static final int MATERIAL_DAY_FORCE = 2; //毛玻璃强制应用日间材质

    /**
     * Source retention means this only guides lint on annotated int parameters; nothing checks the
     * value at run time, and setMaterialMode itself takes a plain int.
     */
    @IntDef({MATERIAL_DAY_NIGHT_AUTO_INVERSE, MATERIAL_DAY_NIGHT_AUTO, MATERIAL_NIGHT_FORCE, MATERIAL_DAY_FORCE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MaterialMode {
    }

    /**
     * Lists TYPE_NONE plus the nineteen scene types; value 8 has no constant, and TYPE_NONE has no
     * entry in the material tables, so getMaterial returns 0 for it.
     */
    @IntDef({TYPE_NONE, TYPE_IMMERSION_MENU_VIEW, TYPE_FLOAT_MENU, TYPE_TOOLBAR, TYPE_POPUP_WINDOW, TYPE_SHEET_DIALOG, TYPE_SHEET_DIALOG_TOOLBAR,
            TYPE_WINDOW, TYPE_TOAST, TYPE_FLOAT_NOTIFICATION, TYPE_SNACKBAR, TYPE_PROMPT, TYPE_BANNERTIP, TYPE_SHEET_DIALOG_2, TYPE_BANNERTIP_2,
            TYPE_M1, TYPE_M2, TYPE_M3, TYPE_M4, TYPE_TOOLBAR_2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BlurType {
    }

    /**
     * 空间主题对应的FtFeature名称
     */
    private static final String SPACE_FEATURE = "vivo.software.spacesystem";
    /**
     * Only written by setsCustomWallpaper and read by getsCustomWallpaper; no other shown method
     * uses it.
     */
    private static String sCustomWallpaper = "";
    /**
     * Reflective handle to isFeatureSupport, looked up once inside isSystemSupportBlur and reused
     * by that probe.
     */
    private static Method isFeatureSupportMethod;
    /**
     * Window blur starts enabled while view blur below starts disabled, so setBlurEffect with
     * isWindow false only clears the material until setGlobalViewBlurEnabled(true) is called.
     */
    private static boolean sGlobalWindowBlurEnabled = true;
    private static boolean sGlobalViewBlurEnabled;
    /**
     * Master switch read by both getGlobalBlurEnabled variants; turning it off sends every
     * setBlurEffect call into the clear-and-report-false branch.
     */
    private static boolean sGlobalBlurEnabled = true;
    /**
     * When set, dark material and dark clear types are used unless the call passes
     * MATERIAL_DAY_FORCE; it outranks the global mMaterialMode.
     */
    private static boolean sGlobalForceDarkMode;
    /**
     * Global day/night policy holding one of the MaterialMode values; starts at AUTO and is read
     * by both mode resolvers.
     */
    private static int mMaterialMode = MATERIAL_DAY_NIGHT_AUTO;
    private static final String TAG = "VBlurUtils";
    /**
     * Threshold in pixels, computed once when the class loads; the one-argument getScrollBlurAlpha
     * divides by it, and setCriticalValue replaces it.
     */
    private static float mCriticalValue = VPixelUtils.dp2Px(16);  //滚动完全不透明临界值(16dp)
    /**
     * Each Method field here is filled on first use and then reused for every later view, so the
     * lookup is made against the class of the first view passed in.
     */
    private static Method sMethodSetBlurEffect;
    private static Method sMethodSetBlurEffectCustomized;
    private static Method sMethodSetBlurCornerOne;
    private static Method sMethodSetBlurCornerRadius;
    private static Method sMethodClearMaterial;
    private static Method sMethodSetMaterialAlpha;
    private static Method sMethodGetSpaceSystemMode;
    private static Method sMethodGetFeatureAttribute;
    private static Method sMethodEnableMaterialG2Style;
    private static Method sMethodGrayClear;

    /**
     * 是否开启G2风格模糊
     */
    private static boolean mBlurG2StyleEnable = true;

    /**
     * Together these memoize isSystemSupportBlur: the first call sets the flag and stores the
     * answer, including false after any failure, and later calls return the stored answer without
     * probing again.
     */
    private static boolean mHasInitSystemSupportBlur;
    private static boolean mSystemSupportBlur;

    /**
     * Scene type to material number tables for day and night, plus clear-type tables that hold
     * only TYPE_TOOLBAR_2; each is built lazily by its init method right before its first lookup.
     */
    private static Map<Integer, Integer> sMaterialMap;
    private static Map<Integer, Integer> sDarkMaterialMap;
    private static Map<Integer, Integer> sClearTypeMap;
    private static Map<Integer, Integer> sDarkClearTypeMap;

    /**
     * 获取全局模糊开关
     *
     * @return
     */
    @Deprecated
    public static boolean getGlobalBlurEnabled() {
        // Unlike getGlobalBlurEnabled(Context), this ignores the system blur switch read from
        // Configuration and checks only cached feature support and the master flag.
        return isSystemSupportBlur() && sGlobalBlurEnabled;
    }

    /**
     * 获取材质库 固定场景类型 的材质
     *
     * @param context
     * @param type
     * @return
     */
    public static int getMaterial(Context context, int type) {
        // Uses the system night state directly, so neither mMaterialMode nor sGlobalForceDarkMode
        // affects this overload, unlike the mode-aware resolution used by setBlurEffect.
        initMaterialMap();
        initDarkMaterialMap();
        return getMaterial(context, VThemeIconUtils.isNightMode(context), type);
    }

    /**
     * Chooses day or night material by testing five cases in order: per-call night force or global
     * dark flag, global night mode, day force from either side, normal theme following, inverted
     * theme following. Example: materialNightMode AUTO with mMaterialMode INVERSE while the system
     * is in day mode skips the first four branches and uses night material, so TYPE_TOOLBAR gives
     * 252.
     */
    private static int getMaterialByMode(Context context, View view, int type, @IntRange(from = -1, to = 2) int materialNightMode) {
        // When context is null the view's own context decides the theme, so the view must then be
        // non-null.
        if (null == context) {
            context = view.getContext();
        }
        int material;
        // A per-call day force beats sGlobalForceDarkMode, while a per-call night force wins over
        // every other setting.
        if (materialNightMode == MATERIAL_NIGHT_FORCE || (sGlobalForceDarkMode && materialNightMode != MATERIAL_DAY_FORCE)) {//单个view或global强制暗黑材质
            material = getMaterial(context, true, type);
        } else if (mMaterialMode == MATERIAL_NIGHT_FORCE && materialNightMode != MATERIAL_DAY_FORCE) {//global强制暗黑材质
            material = getMaterial(context, true, type);
        } else if (materialNightMode == MATERIAL_DAY_FORCE || mMaterialMode == MATERIAL_DAY_FORCE) {//单个view或global强制日间材质
            material = getMaterial(context, false, type);
        } else if (materialNightMode != MATERIAL_DAY_NIGHT_AUTO_INVERSE && mMaterialMode != MATERIAL_DAY_NIGHT_AUTO_INVERSE) {//不反转
            material = getMaterial(context, VThemeIconUtils.isNightMode(context), type);
        } else {//反转系统效果
            material = getMaterial(context, !VThemeIconUtils.isNightMode(context), type);
        }
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "getMaterialByMode-view:" + view + ",type:" + type + ",materialNightMode:" + materialNightMode);
        }
        return material;
    }

    /**
     * 获取滚动透明度
     *
     * @param offset 偏移量
     * @return
     */
    public static float getScrollBlurAlpha(float offset) {
        // Linear ramp from 0 to 1 across offsets below mCriticalValue. Example: if dp2Px(16) gave
        // 48, an offset of 24 yields 0.5 and any offset of 48 or more yields 1.0; nothing clamps,
        // so a negative offset gives a negative alpha.
        float alpha = 1.0f;
        if (offset < mCriticalValue) {
            alpha = offset / (float) mCriticalValue;
        }
        return alpha;
    }

    /**
     * 获取滚动透明度
     *
     * @param offset        偏移量
     * @param criticalValue 临界值
     * @return
     */
    public static float getScrollBlurAlpha(float offset, float criticalValue) {
        // Same ramp with an explicit threshold: offset 30 with criticalValue 60 gives 0.5, and
        // offset 60 or more gives 1.0.
        float alpha = 1.0f;
        if (offset < criticalValue) {
            alpha = offset / criticalValue;
        }
        return alpha;
    }

    public static int getMaterialMode() {
        return mMaterialMode;
    }

    /**
     * 默认MATERIAL_DAY_NIGHT_AUTO，插件跟随系统主题自适应
     * MATERIAL_DAY_NIGHT_AUTO_INVERSE，反转插件系统主题材质表现
     * MATERIAL_NIGHT_FORCE 强制开启夜间材质
     * MATERIAL_DAY_FORCE 强制开启日间材质
     *
     * @param materialMode
     */
    public static void setMaterialMode(int materialMode) {
        // Only stores the value; views pick it up the next time setBlurEffect resolves a material
        // for them.
        mMaterialMode = materialMode;
    }

    /**
     * 是否支持空间主题
     *
     * @param context
     * @hide
     */
    public static boolean isSystemSupportBlur(Context context) {
        // Both the cached feature probe and the Configuration switch must pass; a null context
        // still passes the switch test because getSystemBlurSwitchByConfig returns 2 for it.
        return isSystemSupportBlur() && isSystemBlurSwitchOpened(context);
    }

    /**
     * 是否开启G2模糊风格
     */
    public static boolean isBlurG2Enable() {
        return mBlurG2StyleEnable;
    }

    /**
     * 开启G2模糊风格
     */
    public static void setBlurG2Enable(boolean enable) {
        // Read in setBlurEffect: when true and params are present, setMaterialG2Style is called
        // with params.getG2Style() != -1.
        mBlurG2StyleEnable = enable;
    }

    /**
     * 是否支持空间主题
     *
     * @hide
     */
    @Deprecated
    public static boolean isSystemSupportBlur() {
        // The probe runs once per process. The feature must report support, and its version
        // attribute, which defaults to the string 1, must parse to exactly 2; a non-numeric
        // version throws, is caught, and leaves false.
        if (mHasInitSystemSupportBlur) {
            return mSystemSupportBlur;
        }
        // Set before probing so a failing probe is not retried on later calls.
        mHasInitSystemSupportBlur = true;
        try {
            Class<?> clazz = Class.forName("android.util.FtFeature");
            if (isFeatureSupportMethod == null) {
                isFeatureSupportMethod = clazz.getDeclaredMethod("isFeatureSupport", String.class);
                isFeatureSupportMethod.setAccessible(true);
            }
            // A null result counts as unsupported, the same as false.
            Boolean isSupport = (Boolean) isFeatureSupportMethod.invoke(null, SPACE_FEATURE);
            if (isSupport != null && isSupport) {
                if (sMethodGetFeatureAttribute == null) {
                    sMethodGetFeatureAttribute = clazz.getDeclaredMethod("getFeatureAttribute", String.class, String.class, String.class);
                    sMethodGetFeatureAttribute.setAccessible(true);
                }
                String version = (String) sMethodGetFeatureAttribute.invoke(clazz, SPACE_FEATURE, "version", "1");
                mSystemSupportBlur = Integer.parseInt(version) == 2;
            } else {
                mSystemSupportBlur = false;
            }
        } catch (Exception e) {
            VLogUtils.e(TAG, "isFeatureSupport failed: " + e.toString());
            mSystemSupportBlur = false;
        }
        return mSystemSupportBlur;
    }

    /**
     * 设置圆角
     *
     * @param radius
     */
    public static void setBlurCornerRadius(View view, float radius) {
        // No-op for a null view. If the lookup finds no single-radius setter the call does
        // nothing, and since the field stays null the lookup is tried again on the next call.
        if (view == null) {
            return;
        }
        if (sMethodSetBlurCornerOne == null) {
            Class clazz = view.getClass();
            sMethodSetBlurCornerOne = VReflectionUtils.getDeclaredMethodByClass(clazz, "setMaterialCornerRadius", float.class);
        }
        if (sMethodSetBlurCornerOne != null) {
            try {
                sMethodSetBlurCornerOne.setAccessible(true);
                sMethodSetBlurCornerOne.invoke(view, radius);
            } catch (Exception e) {
                VLogUtils.e(TAG, "invoke setBlurCornerRadius error " + e.getMessage());
            }
        }
    }

    /**
     * 设置毛玻璃效果
     *
     * @param view
     * @param type              蒙层类型
     * @param params            蒙层自定义参数
     * @param isWindow
     * @param isViewBlurEnabled 当前View下是否关闭模糊的参数
     * @param isApplyGlobalTheme
     * @param hasCustomBackground
     * @param callback
     */
    public static void setBlurEffect(Context context, View view, int type, BlurParams params, boolean isWindow, boolean isViewBlurEnabled, boolean isApplyGlobalTheme, boolean hasCustomBackground, @IntRange(from = -1, to = 2) int materialNightMode, DrawableComparator callback) {
        // A null view reports failure to the callback and returns before any state is read.
        if (view == null) {
            VLogUtils.d(TAG, "view == null");
            tryCallback(callback, false);
            return;
        }
        // Customized params bypass the whole type-based path, including the window/view switches
        // and the clear-material tag check, and are handled by setBlurEffectCustomized.
        if (params != null && params.isUseCustomized()) {
            setBlurEffectCustomized(view, params, isViewBlurEnabled, isApplyGlobalTheme, hasCustomBackground, callback);
            return;
        }
        if (null == context) {
            context = view.getContext();
        }
        boolean result;
        // Combines the master flag, cached feature support and the Configuration switch; a false
        // here forces the clearing branch below.
        boolean globalBlurEnabled = getGlobalBlurEnabled(context);
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "view:" + view
                    + ",globalBlurEnabled:" + globalBlurEnabled
                    + ",sGlobalWindowBlurEnabled:" + sGlobalWindowBlurEnabled
                    + ",sGlobalViewBlurEnabled:" + sGlobalViewBlurEnabled
                    + ",isVivoPhone:" + VDeviceUtils.isVivoPhone()
                    + ",isViewBlurEnabled:" + isViewBlurEnabled
                    + ",isApplyGlobalTheme:" + isApplyGlobalTheme
                    + ",hasCustomBackground:" + hasCustomBackground
                    + ",clearMaterialTag:" + VStringUtils.safeUnboxBoolean(VViewUtils.getTag(view, R.id.tag_child_view_clear_material), false)
                    + ",materialTag:" + VViewUtils.getTag(view, R.id.tag_child_view_clear_material)
                    + ",materialNightMode:" + materialNightMode);
        }
        // Blur is applied only if every gate holds: global blur enabled, the window or view switch
        // chosen by isWindow, the per-view flag, no global theme, no custom background, the device
        // check, and no true value in the view's tag_child_view_clear_material tag. A missing tag
        // unboxes to false and so does not block.
        if (globalBlurEnabled && (isWindow ? sGlobalWindowBlurEnabled : sGlobalViewBlurEnabled) && isViewBlurEnabled && !isApplyGlobalTheme && !hasCustomBackground && VDeviceUtils.isVivoPhone() && !VStringUtils.safeUnboxBoolean(VViewUtils.getTag(view, R.id.tag_child_view_clear_material), false)) {
            int material = getMaterialByMode(context, view, type, materialNightMode);
            // Example: a window starts with content type 0 and a plain view with 1; a
            // params.getContentType() other than -1 replaces either.
            int contentType = isWindow ? 0 : 1; // 0:代表浅色背景上的内容 ，1：代表深色背景上的内容
            // Material precedence, lowest to highest: the call's type resolved by mode, then
            // params.getBlurType(), then an explicit params.getMaterial(). The blur-type lookup
            // passes a null context, so it reads the theme from the view's context rather than the
            // one passed in.
            if (null != params && params.getBlurType() != -1) {  //param material 优先级高
                material = getMaterialByMode(view, params.getBlurType(), materialNightMode);
            }
            if (null != params && params.getContentType() != -1) {
                VLogUtils.d(TAG, "custom contentType:" + contentType);
                contentType = params.getContentType();
            }
            if ((null != params && params.getMaterial() != -1)) {
                material = params.getMaterial();
            }
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d(TAG, "final material:" + material + ",final contentType:" + contentType);
            }
            // The callback fires right after setMaterial and before the extra settings below, so
            // it reports only the material step.
            result = setMaterial(view, material, contentType);
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d(TAG, "blur result:" + result);
            }
            tryCallback(callback, result);

            // 设置模糊帧率
            if (null != params && params.getFps() != -1) {
                setMaterialFPS(view, params.getFps());
            } else {
                // 默认60帧
                setMaterialFPS(view, 60);
            }
            // Each optional setting uses -1 (or -1f for floats) to mean not set, so only values
            // the caller put into params reach the view.
            if (null != params) {
                if (params.getForceUpdateBg() != -1) {
                    setMaterialForceUpdateBg(view, params.getForceUpdateBg() != 0);
                }
                params.getBackgroundScale();
                if (params.getMaterialAlpha() != -1.0f) {
                    setMaterialAlpha(view, params.getMaterialAlpha());
                }
                if (params.getBlurRegion() != null) {
                    setBlurRegion(view, params.getBlurRegion(), params.getBlurRegionRadius());
                }
                if (params.getGroupId() != -1) {
                    setMaterialGroupId(view, params.getGroupId());
                }
                if (params.getDarkenPercent() != -1f) {
                    setMaterialDarkenPercent(view, params.getDarkenPercent());
                }
                if (params.hasMaterialClip()) {
                    setMaterialClip(view, params.isMaterialClip());
                }
                // The gray clear type is derived only for TYPE_TOOLBAR_2, the sole key in the
                // clear-type tables; day gives 1 and night gives 2, chosen by the same mode rules
                // as the material.
                if (params.getBlurType() == TYPE_TOOLBAR_2) {
                    setGrayClear(view, getClearTypeByMode(context, view, params.getBlurType(), materialNightMode));
                }
                VLogUtils.d(TAG, "mBlurG2StyleEnable:" + mBlurG2StyleEnable);
                // With G2 enabled globally, every call carrying params sets the style explicitly,
                // turning it off when params.getG2Style() is -1.
                if (mBlurG2StyleEnable) {
                    setMaterialG2Style(view, params.getG2Style() != -1);
                }
            }
            // Only windows of TYPE_WINDOW or TYPE_SHEET_DIALOG get
            // setMaterialIntersectBounds(true); other types and non-window views are left as they
            // are.
            if (isWindow && (type == TYPE_WINDOW || type == TYPE_SHEET_DIALOG)) {
                VReflectionUtils.invokeMethod(view, "setMaterialIntersectBounds", new Class[]{boolean.class}, new Object[]{true});
            }
        } else {
            VLogUtils.d(TAG, "can not setBlurEffect");
            // Clearing here removes material left by an earlier successful call, so switching a
            // gate off and calling setBlurEffect again undoes the blur.
            clearMaterial(view);
            tryCallback(callback, false);
        }
    }

    public static void setBlurEffect(Context context, View view, int type, BlurParams params, boolean isWindow, boolean isViewBlurEnabled, boolean isApplyGlobalTheme, boolean hasCustomBackground, DrawableComparator callback) {
        // Defaults the night mode to AUTO so the global mode and the system theme decide.
        setBlurEffect(context, view, type, params, isWindow, isViewBlurEnabled, isApplyGlobalTheme, hasCustomBackground, MATERIAL_DAY_NIGHT_AUTO, callback);
    }

    public static void setBlurEffect(View view, int type, BlurParams params, boolean isWindow, DrawableComparator callback) {
        // Defaults: view blur allowed, no global theme, no custom background, AUTO night mode.
        setBlurEffect(view, type, params, isWindow, true, false, false, callback);
    }

    public static void setBlurEffect(View view, int type, BlurParams params, boolean isWindow, boolean isViewBlurEnabled, boolean isApplyGlobalTheme, boolean hasCustomBackground, @IntRange(from = -1, to = 2) int materialNightMode, DrawableComparator callback) {
        // A null context makes the full variant fall back to view.getContext().
        setBlurEffect(null, view, type, params, isWindow, isViewBlurEnabled, isApplyGlobalTheme, hasCustomBackground, materialNightMode, callback);
    }

    public static void setBlurEffect(View view, int type, BlurParams params, boolean isWindow, boolean isViewBlurEnabled, boolean isApplyGlobalTheme, boolean hasCustomBackground, DrawableComparator callback) {
        setBlurEffect(view, type, params, isWindow, isViewBlurEnabled, isApplyGlobalTheme, hasCustomBackground, MATERIAL_DAY_NIGHT_AUTO, callback);
    }

    /**
     * 设置毛玻璃效果
     *
     * @param isNightMaterial true强制夜间材质，false强制日间材质
     */
    public static void setBlurEffect(View view, int type, BlurParams params, boolean isWindow, boolean isViewBlurEnabled, boolean isApplyGlobalTheme, boolean isNightMaterial, boolean hasCustomBackground, DrawableComparator callback) {
        // The boolean always forces a mode, night or day, so this overload never follows the
        // system theme; here isNightMaterial sits before hasCustomBackground in the parameter
        // list.
        setBlurEffect(view, type, params, isWindow, isViewBlurEnabled, isApplyGlobalTheme, hasCustomBackground, isNightMaterial ? MATERIAL_NIGHT_FORCE : MATERIAL_DAY_FORCE, callback);
    }

    public static void setBlurEffect(View view, int type, boolean isWindow, DrawableComparator callback) {
        // Same defaults as the params overload, but without BlurParams, so only the type and mode
        // pick the material.
        setBlurEffect(view, type, null, isWindow, true, false, false, callback);
    }

    public static void setBlurEffect(View view, int type, boolean isWindow, boolean isViewBlurEnabled, boolean isApplyGlobalTheme, boolean hasCustomBackground, DrawableComparator callback) {
        setBlurEffect(view, type, null, isWindow, isViewBlurEnabled, isApplyGlobalTheme, hasCustomBackground, callback);
    }


    /**
     * 设置毛玻璃效果（定制化）
     *
     * @param view
     * @param params
     * @param callback
     */
    public static void setBlurEffectCustomized(View view, BlurParams params, DrawableComparator callback) {
        setBlurEffectCustomized(view, params, true, false, false, callback);
    }

    /**
     * 设置毛玻璃效果（定制化）
     *
     * @param view
     * @param params
     * @param isViewBlurEnabled
     * @param isApplyGlobalTheme
     * @param hasCustomBackground
     * @param callback
     */
    public static void setBlurEffectCustomized(View view, BlurParams params, boolean isViewBlurEnabled, boolean isApplyGlobalTheme, boolean hasCustomBackground, DrawableComparator callback) {
        // This gate ignores the window/view switches and the clear-material tag, but still needs
        // the master flag, system support, the per-view flag, no global theme, no custom
        // background and the device check. clearMaterial returns at once for a null view, so a
        // null view can take this branch too.
        if (view == null || params == null ||
                !getGlobalBlurEnabled(view.getContext()) || !isViewBlurEnabled || isApplyGlobalTheme || hasCustomBackground || !VDeviceUtils.isVivoPhone()) {
            VLogUtils.d(TAG, "can not setBlurEffectCustomized");
            clearMaterial(view);
            tryCallback(callback, false);
            return;
        }

        // Base material 0 is applied first with content type 1 unless params give one; a false
        // result stops here before any customized value is sent.
        int contentType = params.getContentType() != -1 ? params.getContentType() : 1; // 0:代表浅色背景上的内容 ，1：代表深色背景上的内容
        if (!setMaterial(view, 0, contentType)) {
            tryCallback(callback, false);
            return;
        }

        // The ten-argument customized setter is cached like the others; its parameter types must
        // line up with the params getters passed in the invoke below.
        if (sMethodSetBlurEffectCustomized == null) {
            Class<?> clazz = view.getClass();
            sMethodSetBlurEffectCustomized = VReflectionUtils.getDeclaredMethodByClass(clazz, "setMaterialCustomized", float.class, float.class,
                    int.class, float.class, int.class, int.class, float.class, int.class, float.class, int.class);
            if (null != sMethodSetBlurEffectCustomized) {
                sMethodSetBlurEffectCustomized.setAccessible(true);
            }
        }
        if (sMethodSetBlurEffectCustomized == null) {
            VLogUtils.d(TAG, "Method setBlurEffectCustomized is null");
            tryCallback(callback, false);
            return;
        }
        // setMaterialForceUpdateBg(false) runs only on success, and a forceUpdateBg value in
        // params can turn it back on further down.
        try {
            sMethodSetBlurEffectCustomized.invoke(view
                    , params.getBlurRadius(), params.getSaturation(), params.getMixColor(), params.getMixColorAlpha(), params.getLightColor(), params.getDarkColor(), params.getNoiseAlpha(), params.getNoiseType(), params.getBrightness(), params.getBlendMode());
            VLogUtils.d(TAG, "setBlurEffectCustomized success");
            setMaterialForceUpdateBg(view, false);
            tryCallback(callback, true);
        } catch (Exception e) {
            VLogUtils.e(TAG, "invoke setMaterial error " + e.getMessage());
            tryCallback(callback, false);
        }

        //前景适配
        if (params.isGrayClearEnabled() && params.getGrayClearType() != -1) {
            setGrayClear(view, params.getGrayClearType());
        }
        if (params.getForceUpdateBg() != -1) {
            setMaterialForceUpdateBg(view, params.getForceUpdateBg() != 0);
        }
        params.getBackgroundScale();
        if (params.getMaterialAlpha() != -1.0f) {
            setMaterialAlpha(view, params.getMaterialAlpha());
        }
        if (params.getBlurRegion() != null) {
            setBlurRegion(view, params.getBlurRegion(), params.getBlurRegionRadius());
        }
        if (params.getGroupId() != -1) {
            setMaterialGroupId(view, params.getGroupId());
        }
        if (params.getDarkenPercent() != -1f) {
            setMaterialDarkenPercent(view, params.getDarkenPercent());
        }
        if (params.hasMaterialClip()) {
            setMaterialClip(view, params.isMaterialClip());
        }
    }

    /**
     * 获取材质
     *
     * @param isNightMode
     * @param type
     * @return
     */
    public static int getMaterial(Context context, boolean isNightMode, int type) {
        // Night mode reads the dark table, otherwise the day table. Example: TYPE_M1 gives 1 by
        // day and 51 by night.
        initMaterialMap();
        initDarkMaterialMap();
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "getMaterial-isNightMode:" + isNightMode + ",type:" + type);
        }
        int material;
        // A type missing from the map, such as TYPE_NONE or 8, falls back to material 0, the same
        // base material the customized path uses.
        Integer value;
        if (isNightMode) {
            value = sDarkMaterialMap.get(type);
        } else {
            value = sMaterialMap.get(type);
        }
        material = value != null ? value : 0;
        return material;
    }

    /**
     * 获取清理类型
     *
     * @param isNightMode
     * @param type
     * @return
     */
    private static int getClearType(Context context, boolean isNightMode, int type) {
        // The tables hold only TYPE_TOOLBAR_2 (1 by day, 2 by night), and getClearTypeByMode, the
        // only shown caller, is reached only for that type.
        initClearTypeMap();
        initDarkClearTypeMap();
        int clearType;
        if (isNightMode) {
            clearType = sDarkClearTypeMap.get(type);
        } else {
            clearType = sClearTypeMap.get(type);
        }
        return clearType;
    }

    /**
     * 获取清理类型
     *
     * @param context
     * @param view
     * @param type
     * @param materialNightMode
     * @return
     */
    private static int getClearTypeByMode(Context context, View view, int type, @IntRange(from = -1, to = 2) int materialNightMode) {
        // Mirrors getMaterialByMode case for case, so the clear type follows the same day/night
        // choice as the material for the same mode inputs.
        if (null == context) {
            context = view.getContext();
        }
        int clearType;
        if (materialNightMode == MATERIAL_NIGHT_FORCE || (sGlobalForceDarkMode && materialNightMode != MATERIAL_DAY_FORCE)) {//单个view或global强制暗黑材质
            clearType = getClearType(context, true, type);
        } else if (mMaterialMode == MATERIAL_NIGHT_FORCE && materialNightMode != MATERIAL_DAY_FORCE) {//global强制暗黑材质
            clearType = getClearType(context, true, type);
        } else if (materialNightMode == MATERIAL_DAY_FORCE || mMaterialMode == MATERIAL_DAY_FORCE) {//单个view或global强制日间材质
            clearType = getClearType(context, false, type);
        } else if (materialNightMode != MATERIAL_DAY_NIGHT_AUTO_INVERSE && mMaterialMode != MATERIAL_DAY_NIGHT_AUTO_INVERSE) {//不反转
            clearType = getClearType(context, VThemeIconUtils.isNightMode(context), type);
        } else {//反转系统效果
            clearType = getClearType(context, !VThemeIconUtils.isNightMode(context), type);
        }
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "getClearTypeByMode-view:" + view + ",type:" + type + ",materialNightMode:" + materialNightMode + ",clearType:" + clearType);
        }
        return clearType;
    }


    /**
     * 设置模糊圆角
     *
     * @param view
     * @param radius1
     * @param radius2
     * @param radius3
     * @param radius4
     */
    public static void setBlurCornerRadius(View view, float radius1, float radius2, float radius3, float radius4) {
        // Four-radius variant with its own cached handle, separate from the single-radius one; the
        // radii reach the view in the order given.
        if (view == null) {
            return;
        }
        if (sMethodSetBlurCornerRadius == null) {
            Class<?> clazz = view.getClass();
            sMethodSetBlurCornerRadius = VReflectionUtils.getDeclaredMethodByClass(clazz, "setMaterialCornerRadius", float.class, float.class, float.class, float.class);
        }
        if (sMethodSetBlurCornerRadius != null) {
            try {
                sMethodSetBlurCornerRadius.setAccessible(true);
                sMethodSetBlurCornerRadius.invoke(view, radius1, radius2, radius3, radius4);
            } catch (Exception e) {
                VLogUtils.e(TAG, "invoke setBlurCornerRadius error " + e.getMessage());
            }
        }
    }

    /**
     * 清理材质
     *
     * @param view
     */
    public static void clearMaterial(View view) {
        // Looked up through the view and cached; any failure, including a lookup that found
        // nothing, ends in the catch and is logged at debug level only.
        if (view == null) {
            return;
        }
        if (sMethodClearMaterial == null) {
            sMethodClearMaterial = VReflectionUtils.getDeclaredMethod(view, "clearMaterial");
        }
        try {
            sMethodClearMaterial.invoke(view);
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d(TAG, "clearMaterial success");
            }
        } catch (Exception e) {
            VLogUtils.d(TAG, "clearMaterial error:" + e.getMessage());
        }
    }

    /**
     * 毛玻璃材质透明度
     *
     * @param context
     * @param view
     * @param materialAlpha
     */
    public static void setMaterialAlpha(Context context, View view, float materialAlpha) {
        // Skipped when global blur is off, judged with the passed context or else the view's;
        // setGrayClear, by contrast, has no such gate.
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "setMaterialAlpha-alpha:" + materialAlpha);
        }
        if (view == null || !VBlurUtils.getGlobalBlurEnabled(null == context ? view.getContext() : context)) {
            return;
        }
        if (sMethodSetMaterialAlpha == null) {
            sMethodSetMaterialAlpha = VReflectionUtils.getDeclaredMethod(view, "setMaterialAlpha", float.class);
        }
        try {
            sMethodSetMaterialAlpha.invoke(view, materialAlpha);
        } catch (Exception e) {
            VLogUtils.d(TAG, "sMethodSetMaterialAlpha fail:" + e.getMessage());
        }
    }

    public static void setMaterialAlpha(View view, float materialAlpha) {
        setMaterialAlpha(null, view, materialAlpha);
    }

    /**
     * A null context here makes the four-argument version use view.getContext() for theme checks.
     */
    private static int getMaterialByMode(View view, int type, @IntRange(from = -1, to = 2) int materialNightMode) {
        return getMaterialByMode(null, view, type, materialNightMode);
    }

    /**
     * 设置GrayClear类型
     *
     * @param view
     */
    public static void setGrayClear(View view, int grayClear) {
        // No global-blur check; only a null view stops the call, and a failed lookup or invoke is
        // just logged.
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "setGrayClear-clearType:" + grayClear);
        }
        if (view == null) {
            return;
        }
        if (sMethodGrayClear == null) {
            sMethodGrayClear = VReflectionUtils.getDeclaredMethod(view, "setGrayClear", int.class);
        }
        try {
            sMethodGrayClear.invoke(view, grayClear);
            VLogUtils.d(TAG, "sMethodGrayClear success:" + grayClear);
        } catch (Exception e) {
            VLogUtils.d(TAG, "sMethodGrayClear fail:" + e.getMessage());
        }
    }

    /**
     * 设置G2风格
     *
     * @param view
     * @param enable
     */
    public static void setMaterialG2Style(View view, boolean enable) {
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "setMaterialG2Style-enable:" + enable);
        }
        // Gated on global blur like setMaterialAlpha, using the view's context.
        if (view == null || !VBlurUtils.getGlobalBlurEnabled(view.getContext())) {
            return;
        }
        if (sMethodEnableMaterialG2Style == null) {
            sMethodEnableMaterialG2Style = VReflectionUtils.getDeclaredMethod(view, "enableMaterialG2Style", boolean.class);
        }
        try {
            sMethodEnableMaterialG2Style.invoke(view, enable);
        } catch (Exception e) {
            VLogUtils.e(TAG, "setMaterialG2Style fail:" + e.getMessage());
        }
    }

    /**
     * 设置全局模糊开关
     *
     * @param enable
     */
    public static void setGlobalBlurEnabled(boolean enable) {
        sGlobalBlurEnabled = enable;
    }

    /**
     * 设置全局窗口开关
     *
     * @param enable
     */
    public static void setGlobalWindowBlurEnabled(boolean enable) {
        // Read by setBlurEffect only for calls with isWindow true.
        sGlobalWindowBlurEnabled = enable;
    }

    /**
     * 设置全局View模糊开关
     *
     * @param enable
     */
    public static void setGlobalViewBlurEnabled(boolean enable) {
        // Read by setBlurEffect only for calls with isWindow false; starts false.
        sGlobalViewBlurEnabled = enable;
    }


    /**
     * 设置滚动透明度临界值
     *
     * @param criticalValue
     */
    public static void setCriticalValue(float criticalValue) {
        // Affects only the one-argument getScrollBlurAlpha; the value is compared directly with
        // the offset, so it is in the same units.
        mCriticalValue = criticalValue;
    }

    /**
     * 设置全局强制暗黑材质
     *
     * @param enable
     */
    public static void setGlobalForceDarkMode(boolean enable) {
        // Consulted first by both mode resolvers, ahead of mMaterialMode.
        sGlobalForceDarkMode = enable;
    }

    /**
     * 通过Configuration获取系统空间主题模式
     *
     * @param context
     * @return 空间主题模式，获取失败时返回2
     */
    public static int getSystemBlurSwitchByConfig(Context context) {
        // Returns 2 for a null context, a null configuration or any reflection failure, and
        // otherwise whatever getSpaceSystemMode reports; isSystemBlurSwitchOpened treats only 2 as
        // open, so failures leave the switch open.
        if (context == null) {
            VLogUtils.d(TAG, "getSystemBlurSwitchByConfig-context is null");
            return 2;
        }
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration == null) {
            VLogUtils.d(TAG, "getSystemBlurSwitchByConfig-configuration is null");
            return 2;
        }
        int mode = 0;
        try {
            if (sMethodGetSpaceSystemMode == null) {
                // Looked up on the runtime Configuration class once and reused on later calls.
                sMethodGetSpaceSystemMode = configuration.getClass().getDeclaredMethod("getSpaceSystemMode");
                sMethodGetSpaceSystemMode.setAccessible(true);
            }
            mode = (int) sMethodGetSpaceSystemMode.invoke(configuration);
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d(TAG, "GetSpaceSystemMode success-value:" + mode);
            }

        } catch (Exception e) {
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.e(TAG, "GetSpaceSystemMode error");
            }
            mode = 2;
        }
        return mode;
    }

    /**
     * 是否支持空间主题和系统空间主题开关，只判断SystemBlurSwitch
     *
     * @param context
     * @return
     */
    public static boolean isSystemBlurSwitchOpened(Context context) {
        // Only the Configuration switch is read here; feature support is checked separately by
        // isSystemSupportBlur.
        return getSystemBlurSwitchByConfig(context) == 2;
    }

    /**
     * 获取全局模糊开关
     *
     * @param context
     * @return
     */
    public static boolean getGlobalBlurEnabled(Context context) {
        // Checks the master flag first, so the reflection probes are skipped when it is off.
        return sGlobalBlurEnabled && isSystemSupportBlur(context);
    }

    public static boolean getGlobalWindowBlurEnabled() {
        return sGlobalWindowBlurEnabled;
    }

    public static boolean getGlobalViewBlurEnabled() {
        return sGlobalViewBlurEnabled;
    }

    public static boolean getGlobalForceDarkMode() {
        return sGlobalForceDarkMode;
    }

    /**
     * 设置模糊效果区域
     *
     * @param region
     */
    public static void setBlurRegion(View view, RectF region, float radius) {
        // These setters call a named hidden view method through VReflectionUtils.invokeMethod
        // without caching a handle here; only a null view is filtered out.
        if (view == null) {
            return;
        }
        VReflectionUtils.invokeMethod(view, "setMaterialRegion", new Class[]{RectF.class, float.class}, new Object[]{region, radius});
    }

    /**
     * 设置模糊剪裁
     *
     * @param clip
     */
    public static void setMaterialClip(View view, boolean clip) {
        if (view == null) {
            return;
        }
        VReflectionUtils.invokeMethod(view, "setWindowBlurAutoClipToOutline", new Class[]{boolean.class}, new Object[]{clip});
    }

    /**
     * 设置是否强制刷新模糊背景
     *
     * @param forceUpdate
     */
    public static void setMaterialForceUpdateBg(View view, boolean forceUpdate) {
        if (view == null) {
            return;
        }
        VReflectionUtils.invokeMethod(view, "setMaterialForceUpdateBg", new Class[]{boolean.class}, new Object[]{forceUpdate});
    }

    /**
     * 设置模糊背景缩放
     *
     * @param view
     * @param scale
     */
    public static void setMaterialBackgroundScale(View view, float scale) {
        if (view == null) {
            return;
        }
        VReflectionUtils.invokeMethod(view, "setMaterialBackgroundScale", new Class[]{float.class}, new Object[]{scale});
    }

    /**
     * 设置模糊半径
     *
     * @param view
     * @param radius
     */
    public static void setMaterialBlurRadius(View view, float radius) {
        if (view == null) {
            return;
        }
        VReflectionUtils.invokeMethod(view, "setMaterialBlurRadius", new Class[]{float.class}, new Object[]{radius});
    }

    /**
     * 设置模糊渐变效果
     *
     * @param view
     * @param startRatio 渐变开始位置比例
     * @param endRatio   渐变结束位置比例
     * @param alpha
     * @param viewColor
     * @param pxApVec
     */
    public static void setMaterialGradient(View view, float startRatio, float endRatio, float alpha, float viewColor, int[] pxApVec) {
        if (view == null) {
            return;
        }
        VReflectionUtils.invokeMethod(view, "setMaterialGradient", new Class[]{float.class, float.class, float.class, float.class, int[].class}, new Object[]{startRatio, endRatio, alpha, viewColor, pxApVec});
    }

    /**
     * 设置模糊亮度
     *
     * @param view
     * @param percent
     */
    public static void setMaterialDarkenPercent(View view, float percent) {
        if (view == null) {
            return;
        }
        VReflectionUtils.invokeMethod(view, "setMaterialDarkenPercent", new Class[]{float.class}, new Object[]{percent});
    }

    /**
     * 设置模糊效果帧率
     *
     * @param view
     * @param fps
     */
    public static void setMaterialFPS(View view, int fps) {
        if (view == null) {
            return;
        }
        // setBlurEffect calls this on every successful type-based apply, with 60 when params give
        // no frame rate.
        VReflectionUtils.invokeMethod(view, "setMaterialFPS", new Class[]{int.class}, new Object[]{fps});
    }

    /**
     * 设置模组Id
     *
     * @param view
     * @param groupId
     */
    public static void setMaterialGroupId(View view, int groupId) {
        if (view == null) {
            return;
        }
        // The target method name ends in capital ID, unlike this wrapper's name.
        VReflectionUtils.invokeMethod(view, "setMaterialGroupID", new Class[]{int.class}, new Object[]{groupId});
    }

    /**
     * 设置自定义壁纸
     *
     * @param sCustomWallpaper 壁纸标识
     */
    public static void setsCustomWallpaper(String sCustomWallpaper) {
        VBlurUtils.sCustomWallpaper = sCustomWallpaper;
    }

    /**
     * 获取自定义壁纸
     * @return 壁纸标识
     */
    public static String getsCustomWallpaper() {
        return sCustomWallpaper;
    }

    /**
     * 尝试回调给业务
     *
     * @param callback
     * @param success
     */
    private static void tryCallback(DrawableComparator callback, boolean success) {
        // A null callback is allowed; every setBlurEffect and setBlurEffectCustomized path ends by
        // reporting its result through here.
        if (null != callback) {
            callback.onBlurResult(success);
        }
    }

    /**
     * Day table with 19 entries; scene type 8 and TYPE_NONE are absent, so getMaterial returns 0
     * for them.
     */
    private static void initMaterialMap() {
        if (null == sMaterialMap) {
            sMaterialMap = new HashMap<>();
            sMaterialMap.put(VBlurUtils.TYPE_IMMERSION_MENU_VIEW, 206);
            sMaterialMap.put(VBlurUtils.TYPE_FLOAT_MENU, 207);
            sMaterialMap.put(VBlurUtils.TYPE_TOOLBAR, 202);
            sMaterialMap.put(VBlurUtils.TYPE_POPUP_WINDOW, 208);
            sMaterialMap.put(VBlurUtils.TYPE_SHEET_DIALOG, 204);
            sMaterialMap.put(VBlurUtils.TYPE_SHEET_DIALOG_TOOLBAR, 210);
            sMaterialMap.put(VBlurUtils.TYPE_WINDOW, 201);
            sMaterialMap.put(VBlurUtils.TYPE_TOAST, 209);
            sMaterialMap.put(VBlurUtils.TYPE_FLOAT_NOTIFICATION, 205);
            sMaterialMap.put(VBlurUtils.TYPE_SNACKBAR, 211);
            sMaterialMap.put(VBlurUtils.TYPE_PROMPT, 203);
            sMaterialMap.put(VBlurUtils.TYPE_BANNERTIP, 212);
            sMaterialMap.put(VBlurUtils.TYPE_SHEET_DIALOG_2, 213);
            sMaterialMap.put(VBlurUtils.TYPE_BANNERTIP_2, 214);
            sMaterialMap.put(VBlurUtils.TYPE_TOOLBAR_2, 215);
            sMaterialMap.put(VBlurUtils.TYPE_M1, 1);
            sMaterialMap.put(VBlurUtils.TYPE_M2, 2);
            sMaterialMap.put(VBlurUtils.TYPE_M3, 3);
            sMaterialMap.put(VBlurUtils.TYPE_M4, 4);
        }
    }

    /**
     * Night table with the same keys; each value is 50 above its day counterpart, for example 206
     * becomes 256 and 1 becomes 51.
     */
    private static void initDarkMaterialMap() {
        if (null == sDarkMaterialMap) {
            sDarkMaterialMap = new HashMap<>();
            sDarkMaterialMap.put(VBlurUtils.TYPE_IMMERSION_MENU_VIEW, 256);
            sDarkMaterialMap.put(VBlurUtils.TYPE_FLOAT_MENU, 257);
            sDarkMaterialMap.put(VBlurUtils.TYPE_TOOLBAR, 252);
            sDarkMaterialMap.put(VBlurUtils.TYPE_POPUP_WINDOW, 258);
            sDarkMaterialMap.put(VBlurUtils.TYPE_SHEET_DIALOG, 254);
            sDarkMaterialMap.put(VBlurUtils.TYPE_SHEET_DIALOG_TOOLBAR, 260);
            sDarkMaterialMap.put(VBlurUtils.TYPE_WINDOW, 251);
            sDarkMaterialMap.put(VBlurUtils.TYPE_TOAST, 259);
            sDarkMaterialMap.put(VBlurUtils.TYPE_FLOAT_NOTIFICATION, 255);
            sDarkMaterialMap.put(VBlurUtils.TYPE_SNACKBAR, 261);
            sDarkMaterialMap.put(VBlurUtils.TYPE_PROMPT, 253);
            sDarkMaterialMap.put(VBlurUtils.TYPE_BANNERTIP, 262);
            sDarkMaterialMap.put(VBlurUtils.TYPE_SHEET_DIALOG_2, 263);
            sDarkMaterialMap.put(VBlurUtils.TYPE_BANNERTIP_2, 264);
            sDarkMaterialMap.put(VBlurUtils.TYPE_TOOLBAR_2, 265);
            sDarkMaterialMap.put(VBlurUtils.TYPE_M1, 51);
            sDarkMaterialMap.put(VBlurUtils.TYPE_M2, 52);
            sDarkMaterialMap.put(VBlurUtils.TYPE_M3, 53);
            sDarkMaterialMap.put(VBlurUtils.TYPE_M4, 54);
        }
    }

    /**
     * 初始化清理类型map
     */
    private static void initClearTypeMap() {
        // Day clear-type table; TYPE_TOOLBAR_2 is its only key.
        if (null == sClearTypeMap) {
            sClearTypeMap = new HashMap<>();
            sClearTypeMap.put(VBlurUtils.TYPE_TOOLBAR_2, 1);
        }
    }

    /**
     * 初始化暗黑清理类型map
     */
    private static void initDarkClearTypeMap() {
        // Night clear-type table; TYPE_TOOLBAR_2 is its only key.
        if (null == sDarkClearTypeMap) {
            sDarkClearTypeMap = new HashMap<>();
            sDarkClearTypeMap.put(VBlurUtils.TYPE_TOOLBAR_2, 2);
        }
    }

    /**
     * 设置模糊
     *
     * @param view
     * @param material
     * @param contentType
     */
    public static boolean setMaterial(View view, int material, int contentType) {
        // The view must be non-null while the handle is uncached, since its class is read. Returns
        // false when no setMaterial(int, int) is found or the invoke throws, and otherwise passes
        // on the view method's boolean.
        if (sMethodSetBlurEffect == null) {
            Class<?> clazz = view.getClass();
            sMethodSetBlurEffect = VReflectionUtils.getDeclaredMethodByClass(clazz, "setMaterial", int.class, int.class);
        }
        if (sMethodSetBlurEffect == null) {
            VLogUtils.d(TAG, "Method setBlurEffect is null");
            return false;
        }
        boolean result = false;
        try {
            sMethodSetBlurEffect.setAccessible(true);
            result = (boolean) sMethodSetBlurEffect.invoke(view, material, contentType);
            VLogUtils.d(TAG, "blur result is " + result);
        } catch (Exception e) {
            VLogUtils.e(TAG, "invoke setMaterial error " + e.getMessage());
        }
        return result;
    }

}
