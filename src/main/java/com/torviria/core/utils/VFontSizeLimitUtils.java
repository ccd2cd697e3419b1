/*
 * Caps text sizes when the system font scale goes past a chosen level, using a table of per-level
 * font scales that getSysLevel reads once from a system property or fills from a built-in default.
 * getCurFontLevel maps the current Configuration fontScale to a 1-based index in that table. The
 * resize methods compare that level with the caller's limit and rescale pixel sizes from the
 * current scale to the limit's scale. The list variant records the original size, the limit and
 * the result as view tags, so repeated calls neither shrink text twice nor miss later size
 * changes. Separate helpers read the display density index and the device type through secure
 * settings and reflection for isMaxDisplay.
 */
package com.torviria.core.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.TextView;

import com.torviria.core.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于处理特大字体屏幕异常处理；
*/
public class VFontSizeLimitUtils {
    /**
     * Tag for every log line written by this class, under the shared TorviRia prefix added by
     * VLogUtils.
     */
    private static final String TAG = "VFontSizeLimitUtils";

    /**
     * Process-wide cache of font scales, one per font level; null until getSysLevel first runs,
     * after which the same array is returned for the life of the process. getCurFontLevel takes
     * the first entry the current scale fits under, so it expects the entries to rise with the
     * level.
     */
    private static float[] sSysFontLevel = null;
    /**
     * Tolerance added to each level's scale when matching, so a fontScale equal to a table entry
     * but carrying float rounding (for example 1.1200001 against 1.12) still maps to that level
     * rather than the next.
     */
    private static final float FONT_SCALE_THRESHLOD = 0.001f;

    /**
     * 判断当前字体等级是否满足限制
     * @param context 上下文，不可为空
     * @param textView  待处理view，可为空
     * @param fontlimit  限制等级
     * @return true，表示已处理
     */
    public static boolean resetFontsizeIfneeded(Context context, TextView textView, int fontlimit) {
        // A null view means there is nothing to resize, so false is returned without reading the
        // font level; otherwise the view is wrapped in a one-element list so the tagging logic of
        // the list overload applies unchanged.
        if (textView != null) {
            List<TextView> textViewList = new ArrayList<>();
            textViewList.add(textView);
            return resetFontsizeIfneeded(context, textViewList, fontlimit);
        }
        return false;
    }


    /**
     * 用于处理特大字体，获取适配后最终的字体size大小；支持设置字体大小的同时手动适配特大字体的特殊情况;
     * @param context  上下文
     * @param size  当前字体大小
     * @param fontlimit  限制等级
     * @return 限制后的字体大小；无需限制时返回原大小
     */
    public static float resetFontsizeIfneeded(Context context,float size,int fontlimit) {
        int curFontLevel = getCurFontLevel(context);
        float[] sysFontLevel = getSysLevel();
        float limitSize = size;
        // Only levels strictly above the limit change the size. Example with the default table:
        // fontScale 1.88 gives level 7, and with limit 5 the entry at index 4 is 1.25, so a 30px
        // size becomes 30 / 1.88 * 1.25 ≈ 19.95px.
        if (fontlimit > 0 && curFontLevel > fontlimit && curFontLevel > 0) {
            try {
                // This check keeps curFontLevel within the table, and since fontlimit is below
                // curFontLevel here, fontlimit-1 is then a valid index.
                if (curFontLevel <= sysFontLevel.length) {
                    float fontScale = context.getResources().getConfiguration().fontScale;
                    float sysScale = sysFontLevel[fontlimit-1];
                    // Dividing by the live fontScale removes the user's scaling, and multiplying
                    // by the limit level's scale applies the capped one; any exception leaves the
                    // input size as the result.
                    limitSize = (size / fontScale) * sysScale;
                    VLogUtils.d(TAG, "resetFontsizeIfneeded-getTextSize：curFontLevel = " + curFontLevel + "; fontLimit=" + fontlimit + ", current size=" + size + ";limitSize = "+ limitSize);
                }
            } catch (Exception e) {
                VLogUtils.e(TAG, "resetFontsizeIfneeded error=" + e.getMessage());
            }
        }
        return limitSize;
    }

    /**
     * 判断当前字体等级是否满足限制
     * @param context 上下文，不可为空
     * @param textViewList  待处理viewlist，不可为空
     * @param fontlimit  限制等级
     * @return true，表示已处理
     */
    public static boolean resetFontsizeIfneeded(Context context, List<TextView> textViewList, int fontlimit) {
        int curFontLevel = getCurFontLevel(context);
        float[] sysFontLevel = getSysLevel();
        try {
            float fontScale = context.getResources().getConfiguration().fontScale;
            StringBuffer sb = new StringBuffer();
            // Views are resized only when the current level is at or above the limit and inside
            // the table; otherwise false is returned, and an exception while reading the
            // configuration also gives false. A true result means the list was walked, even if
            // every view was skipped.
            if(fontlimit > 0 && curFontLevel >= fontlimit && curFontLevel > 0 && curFontLevel <= sysFontLevel.length
                && !VCollectionUtils.isEmpty(textViewList)){
                sb.append("【");
                for(TextView textView : textViewList){
                    try {
                        // Each view has its own try, so a failure on one view is logged and the
                        // loop moves on to the next.
                        sb.append("textView = " + VResUtils.getIdResNameByValue(textView) + ";");
                        float curTextSize = textView.getTextSize();
                        float sysScale = sysFontLevel[fontlimit-1];
                        float curToTextSize = (curTextSize / fontScale) * sysScale;
                        // Three tags remember the previous call on this view: the size before
                        // capping, the limit used and the capped size that was written. A missing
                        // or non-numeric tag unboxes to -1, which the positive checks below treat
                        // as never set.
                        int tagCurTextSizeFlag = R.id.tag_last_set_fontlevel_curtextsize;
                        float tagCurTextSize = VStringUtils.safeUnboxFloat(VViewUtils.getTag(textView,tagCurTextSizeFlag),-1);
                        int tagCurFontLimitFlag = R.id.tag_last_set_fontlevel_curfontlimit;
                        int tagCurFontLimit = VStringUtils.safeUnboxInteger(VViewUtils.getTag(textView, tagCurFontLimitFlag),-1);
                        int tagCurToTextSizeFlag = R.id.tag_last_set_fontlevel_curtotextsize;
                        float tagCurToTextSize = VStringUtils.safeUnboxFloat(VViewUtils.getTag(textView,tagCurToTextSizeFlag),-1);

                        sb.append("curTextSize  = " + curTextSize + ";");
                        sb.append("curFontLimit  =【" + fontlimit + "__" + sysScale + "】;");
                        sb.append("curTotextSize  = " + curToTextSize + ";");
                        sb.append("tagCurTextSize  = " + tagCurTextSize + ";");
                        sb.append("tagCurFontLimit  = " + tagCurFontLimit + ";");
                        sb.append("tagCurToTextSize  = " + tagCurToTextSize + ";");
                        String doStr = "===>do[0];";
                        // With all tags set, the current size is compared with the size this
                        // method last wrote. Equal size and same limit: already capped, so the
                        // view is skipped. Equal size but a new limit: the view is rescaled from
                        // the stored original, so moving from limit 5 to 6 does not compound on
                        // the already reduced size. Different size and same limit: the text was
                        // resized elsewhere, so the new size becomes the base. Different size and
                        // a different limit: the value computed from the current size is kept.
                        if(tagCurTextSize > 0 && tagCurToTextSize>0 && tagCurFontLimit > 0){
                            //而且未改变,仅设置过；
                            if (curTextSize  == tagCurToTextSize && tagCurFontLimit == fontlimit) {
                                sb.append("===>do[continue];");
                                continue;
                            }else if(tagCurToTextSize == curTextSize && tagCurFontLimit != fontlimit){//限制等级变化，按记录的原始大小重新计算；
                                curToTextSize = (tagCurTextSize / fontScale) * sysScale;
                                curTextSize = tagCurTextSize;
                                doStr = "===>do[1];";
                            }
                            if(tagCurToTextSize != curTextSize && tagCurFontLimit == fontlimit) {//文字大小已在别处被修改，按当前大小重新计算；
                                curToTextSize = (curTextSize / fontScale) * sysScale;
                                doStr = "===>do[2];";
                            }
                        }else if(curFontLevel == fontlimit){//当前字体等级等于限制等级，无需调整；
                            sb.append("===>do[curFontLevel == curFontLimit];");
                            continue;
                        }

                        sb.append(doStr);
                        // The tags are written before setTextSize so the next call can recognise
                        // the size it set. The size is applied in raw pixels because curToTextSize
                        // is already scaled, and an sp unit would scale it again.
                        VViewUtils.setTag(textView, tagCurTextSizeFlag,curTextSize);
                        VViewUtils.setTag(textView, tagCurFontLimitFlag,fontlimit);
                        VViewUtils.setTag(textView, tagCurToTextSizeFlag,curToTextSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,curToTextSize);
                    } catch (Exception e) {
                        VLogUtils.e(TAG, "resetFontsizeIfneeded error=" + e.getMessage());
                    }
                }

                sb.append("】");
                VLogUtils.d(TAG, "resetFontsizeIfneeded-s1: sb = "+sb);
                return true;
            }else{
                // On this path the buffer is still empty, so only the bare prefix is logged.
                VLogUtils.e(TAG, "resetFontsizeIfneeded-s2: sb = " + sb);
            }
        } catch (Exception e) {
            VLogUtils.e(TAG, "resetFontsizeIfneeded error=" + e.getMessage());
        }
        return false;
    }

    /**
     * 获取当前字体等级
     * @param context  上下文
     * @return 当前字体等级，从1开始；未匹配到任何等级时为3
     */
    public static int getCurFontLevel(Context context) {
        // Levels are 1-based: the first table entry whose scale plus the tolerance exceeds
        // fontScale gives the level. With the default table, fontScale 1.0 matches index 2 (level
        // 3), and 1.3 passes 1.25 to match 1.54 (level 6).
        int curlevel = 3;
        float fontScale = context.getResources().getConfiguration().fontScale;
        float[] sysFontLevel = getSysLevel();
        for (int i = 0; i < sysFontLevel.length; i++) {
            if (fontScale < (sysFontLevel[i]+FONT_SCALE_THRESHLOD)) {
                curlevel = i + 1;
                break;
            }
        }
        return curlevel;
    }

    @SuppressLint("PrivateApi")
    private static float getDefaultDisplayDensity() {
        // Calls the settings library's DisplayDensityUtils through reflection with argument 0. The
        // result is 0 when the class or method can't be found or the call fails, and
        // getDisplayDensityFactor treats 0 as unknown.
        float defaultDensity = 0;
        try {
            Class<?> threadClazz = Class.forName("com.android.settingslib.display.DisplayDensityUtils");
            Method method = threadClazz.getDeclaredMethod("getDefaultDisplayDensity", Integer.class);
            method.setAccessible(true);
            defaultDensity = (float) method.invoke(null, 0);
        } catch (Exception e) {
            VLogUtils.e( e.getMessage());
        }
        return defaultDensity;
    }

    @SuppressLint("PrivateApi")
    public static float getDisplayDensityFactor() {
        float displayIndexFactor = 1;
        float defaultDensity = getDefaultDisplayDensity();
        if (defaultDensity != 0) {
            // The factor is the ratio of the current system densityDpi to the default density,
            // rounded to a whole number: 880 over 440 gives 2, while 480 over 440 rounds to 1. It
            // stays 1 when the default density is unknown.
            displayIndexFactor = Math.round(Resources.getSystem().getConfiguration().densityDpi / defaultDensity);
        }
        return displayIndexFactor;
    }

    public static int getDisplayLevel(Context context) {
        int currentDpiLevel;
        try {
            // The density index is read from secure settings. When the key is absent, the hidden
            // getIntForUser is tried for user 0 through reflection, and the result is -1 if that
            // also yields nothing usable.
            currentDpiLevel = Settings.Secure.getInt(context.getContentResolver(),
                    "vivo_settings_density_index");
        }catch (Settings.SettingNotFoundException e) {
            currentDpiLevel = VStringUtils.safeUnboxInteger(VReflectionUtils.invokeStaticMethod(Settings.Secure.class.getName()
                    , "getIntForUser"
                    , new Class[]{ContentResolver.class, String.class, int.class}
                    , new Object[]{context.getContentResolver(), "vivo_settings_density_index", 0})
                    ,-1);
        }
        return currentDpiLevel;
    }

    /**
      * 判断当前是否为最大显示等级且字体等级不低于限制等级
      * @param context 上下文
      * @param fontlimit 需要判断是显示等级
     * @return true：表示已经是最大的等级了。
    */
    public static boolean isMaxDisplay(Context context,int fontlimit) {
        // Both checks must hold, and the font level is compared with >=, so a font level equal to
        // the limit counts.
        boolean flag = isDisplayMaxLevel(context);
        int fontLevel = getCurFontLevel(context);
        return flag && fontLevel >= fontlimit;
    }

    /**
     * 判断是否为最大分辨率等级：折叠屏按等级3判断，其它设备按等级4判断
     * @param context 上下文
     */
    public static boolean isDisplayMaxLevel(Context context) {
        int index = getDisplayLevel(context);
        // Foldable devices reach their top display index one step earlier than other devices; a -1
        // from getDisplayLevel is below both thresholds and gives false.
        return isFold() ? index >= 3 : index >= 4;
    }

    @SuppressLint("PrivateApi")
    private static boolean isFold() {
        boolean isFold = false;
        try {
            // The device type comes from a hidden platform class through reflection; any failure,
            // including the class being absent, leaves isFold false, so the non-foldable threshold
            // is used.
            Class<?> clazz = Class.forName("android.util.FtDeviceInfo");
            Method method = clazz.getDeclaredMethod("getDeviceType");
            method.setAccessible(true);
            String deviceType = (String) method.invoke(null);
            isFold = "foldable".equals(deviceType);
        } catch (Exception e) {
            VLogUtils.e(TAG, "isFold exception, e = " + e.getMessage());
        }
        return isFold;
    }

    /**
     * 获取最大文本大小限制
     * @param context 上下文
     * @param fontlimit 最大文字大小限制
     * @param textView view
     * @return 返回限制后的最大文字大小，单位px
     */
    public static float getLimitSize(Context context,int fontlimit,TextView textView) {
        try {
            int curlevel = getCurFontLevel(context);
            float[] sysFontLevel = getSysLevel();
            // Unlike the size overload, this divides by the current level's table scale rather
            // than the live fontScale. Example: at level 7 (1.88) with limit 5 (1.25), a 30px text
            // size becomes 30 / 1.88 * 1.25 ≈ 19.95px.
            if (fontlimit > 0 && curlevel > fontlimit && curlevel > 0 && curlevel <= sysFontLevel.length && textView != null) {
                float textSize = textView.getTextSize();
                float sysScale = sysFontLevel[curlevel-1];
                float sysLimitScale = sysFontLevel[fontlimit-1];
                float limitSize = (textSize/sysScale) * sysLimitScale;
                VLogUtils.d(TAG, "need limt font size222, current sys level=" + curlevel + ", limit level=" + fontlimit + ", current size=" + textSize + ", limit size=" + limitSize);
                return limitSize;
            }
        } catch (Exception e) {
            VLogUtils.e(TAG, "getLimitSize error=" + e.getMessage());
        }
        // When no capping applies or an error occurs, the view's own size is returned unchanged,
        // or 1px when there is no view.
        return textView != null ? textView.getTextSize() : 1f;
    }

    /**
     * 获取系统字体等级大小
     */
    public static float[] getSysLevel() {
        if(sSysFontLevel != null) {
            return sSysFontLevel;
        }
        try {
            // The property holds semicolon-separated floats, one per level. A parse error on any
            // entry jumps to the catch, and the default table below then replaces the partly
            // filled array.
            String str = getSystemProperties("persist.vivo.font_size_level");
            VLogUtils.d(TAG, "getSysLevel: "+str);
            if(str != null){
                String[] arr = str.split(";");
                sSysFontLevel = new float[arr.length];
                for(int i = 0; i<arr.length; i++) {
                    sSysFontLevel[i] = Float.parseFloat(arr[i]);
                }
                return sSysFontLevel;
            }
        }catch (Exception e){
            VLogUtils.e(TAG, "getSysLevel error="+e.getMessage());
        }
        // Default scales for seven levels, used when the property can't be read. They are cached
        // like a parsed table, so the property is not read again later in the process.
        sSysFontLevel = new float[] {0.8f, 0.9f, 1f, 1.12f, 1.25f, 1.54f, 1.88f};
        return sSysFontLevel;
    }

    @SuppressLint("PrivateApi")
    public static String getSystemProperties(String key) {
        String value = null;
        // get SystemProperties
        try {
            // SystemProperties is a hidden class, so its get(String) is reached through
            // reflection; a failed lookup returns null, which getSysLevel treats as no property.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            value = (String) (get.invoke(null, key));
        } catch (Exception e) {
            VLogUtils.e(TAG, "getSystemProperties exception, e = " + e.getMessage());
        }

        return value;
    }

}
