/*
 * Static helpers for an app's views, windows and themes, all on one class with no instances. The
 * animation helpers fade groups of views in or out with one ValueAnimator, changing visibility and
 * enabled state at the edges of the animation. Other helpers read display, density and settings
 * values, or reach hidden and optional platform and library APIs by reflection; most of those
 * catch every exception and fall back to a default. The remaining helpers build drawables, colour
 * state lists and cached typefaces, or convert between px, dp and sp. The only shared mutable
 * state is the typeface cache and the Material You flag, both static.
 */
package com.evmerel.updater.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.evmerel.updater.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UiUtils {

    /**
     * Fade length in milliseconds, the unit that ValueAnimator.setDuration expects.
     */
    public static final int DEFAULT_DURATION = 300;
    /**
     * Font file used by getHanYiTypeface when font variation settings are supplied.
     */
    private static final String HAN_YI_TTF = "system/fonts/DroidSansFallbackMonster.ttf";
    /**
     * Font file used by getHanYiTypeface when no variation settings are supplied.
     */
    private static final String HAN_YI_Hei_TTF = "system/fonts/HYLiLiangHeiJ.ttf";
    /**
     * Cache of built typefaces, keyed by path followed by the variation string, so each path and
     * setting pair is built only once per process.
     */
    private static HashMap<String, Typeface> mTypefaces = new HashMap<>();
    /**
     * Key of a Settings.Secure integer that getNavigationBarHeight reads, with the three mode
     * values below.
     */
    public static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    public static final int NAVIGATION_GESTURE_OFF = 0;
    public static final int NAVIGATION_GESTURE_ON = 1;
    public static final int NAVIGATION_GESTURE_ON_WITH_INDICATOR_VOS = 2;

    private static final String TAG = "Updater/UiUtils";


    /**
     * Same fade-in with no listener to notify.
     */
    public static void appearView(final int duration, final View... views) {
        appearView(null,duration,views);
    }

    /**
     * Fades in only the given views that are non-null and not already VISIBLE, taking alpha from 0
     * to 1 over duration ms. When no view qualifies, no animator runs, but the adapter still gets
     * onAnimationStart then onAnimationEnd at once, so callers' completion logic runs either way.
     */
    public static void appearView(AnimatorListenerAdapter adapter, final int duration, final View... views) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(duration);
        final List<View> list = new ArrayList<>();
        for (View view : views) {
            if (null != view && view.getVisibility() != View.VISIBLE) {
                list.add(view);
            }
        }
        if (list.size() > 0) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    for (View view : list) {
                        view.setAlpha(alpha);
                    }
                }
            });
            // The views are set to alpha 0 and then made VISIBLE at start, so a view that was GONE
            // or INVISIBLE does not flash at full opacity before the first update.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    for (View view : list) {
                        view.setAlpha(0.0f);
                        view.setVisibility(View.VISIBLE);
                        view.setEnabled(true);
                    }
                }
            });

            // Added after the internal listener, so the caller's onAnimationStart runs after the
            // views are already visible and enabled.
            if(adapter != null){
                animator.addListener(adapter);
            }

            animator.start();
        }else{
            if(adapter != null){
                adapter.onAnimationStart(animator);
                adapter.onAnimationEnd(animator);
            }
        }
    }


    public static void disappearView(final int duration, final View... views) {
        disappearView(duration,0,views);
    }

    /**
     * Delay is in milliseconds and is applied as the animator's start delay.
     */
    public static void disappearView(final int duration, final int delay , final View... views) {
        disappearView(null,duration,delay,views);
    }


    public static void disappearView(AnimatorListenerAdapter adapter,final int duration, final View... views) {
        disappearView(adapter,duration,0,views);
    }


    /**
     * Mirror of appearView: it animates alpha from 1 to 0 for each non-null view that is not GONE,
     * so INVISIBLE views are included. At the end it forces alpha 0, GONE and disabled. With
     * nothing to animate, the adapter gets start and end right away.
     */
    public static void disappearView(AnimatorListenerAdapter adapter,final int duration, final int delay, final View... views) {
        final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f).setDuration(duration);
        animator.setStartDelay(delay);
        final List<View> list = new ArrayList<>();

        for (View view : views) {
            if (null != view && view.getVisibility() != View.GONE) {
                list.add(view);
            }
        }

        if(list.size() > 0 ){
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    for (View view : list) {
                        view.setAlpha(alpha);
                    }
                }
            });

            // Visibility and the enabled state change only when the fade ends, so the views stay
            // laid out and clickable while they fade.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    for (View view : list) {
                        view.setAlpha(0.0f);
                        view.setVisibility(View.GONE);
                        view.setEnabled(false);
                    }
                }
            });

            if(adapter != null){
                animator.addListener(adapter);
            }

            animator.start();
        }else{
            if(adapter != null){
                adapter.onAnimationStart(animator);
                adapter.onAnimationEnd(animator);
            }
        }

    }

    /**
     * Calls setHoldingModeEnabled(false) on the given list view by reflection. If the lookup or
     * the call throws, the exception is swallowed and nothing changes.
     */
    public static void disableListViewHolding(Object object) {
        try {
            Method method = AbsListView.class.getDeclaredMethod(
                    "setHoldingModeEnabled", new Class[]{boolean.class});
            method.setAccessible(true);
            method.invoke(object, new Object[]{false});
        } catch (Exception e) {

        }
    }

    /**
     * Writes max into AbsListView's mOriginalOverscrollDistance field by reflection. Any failure
     * is swallowed.
     */
    public static void setListViewOverScrollMax(Object object, int max) {
        try {
            Field overScroll = AbsListView.class.getDeclaredField("mOriginalOverscrollDistance");
            overScroll.setAccessible(true);
            overScroll.set(object, max);
        } catch (Exception e) {

        }
    }

    /**
     * Sets the status bar colour to 0, which is fully transparent in ARGB, through a reflective
     * call to Window.setStatusBarColor. Errors are ignored.
     */
    public static void setStatusBar(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.getClass().getMethod("setStatusBarColor", new Class[]{int.class})
                    .invoke(window, new Object[]{Integer.valueOf(0)});

        } catch (Exception e) {

        }
    }


    /**
     * Adds or clears FLAG_FULLSCREEN on the window's layout params. setAttributes must be called
     * for the change to reach the window.
     */
    public static void setFullScreen(Activity activity, boolean fullscreen) {
        Window window = activity.getWindow();
        if (window != null) {
            if (fullscreen) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(lp);
            } else {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().setAttributes(attrs);
            }
        }
    }


    /**
     * Size in pixels of the default display, as reported by Display.getSize for this context.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    public static int getDisplayWidth(Context context) {
        return getDisplaySize(context).x;
    }

    public static int getDisplayHeight(Context context) {
        return getDisplaySize(context).y;
    }


    /**
     * The API level decides which class name is used to look up setNightMode on the view. Above Q
     * it is the standard View class.
     */
    public static void setNightMode(View view, int mode) {
        if (APIVersionUtils.isOverAndroidQ()) {
            ReflectUtils.invokeDeclaredMethod("android.view.View", view, "setNightMode", mode);
        } else {
            ReflectUtils.invokeDeclaredMethod("android.view.VivoBaseView", view, "setNightMode", mode);
        }
    }

    // 当前导航模式
    // 0为虚拟按键
    // 1为单手势
    // 2为单手势带指示条模式
    public static int getNavigationBarHeight(Context context) {
        // Falls back to mode 1 (gesture) when the setting has never been written.
        int mode = Settings.Secure.getInt(context.getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_ON);
        Resources rs = context.getResources();
        int navigationBarHeight = 0;
        try {
            // Only mode 0 uses the regular navigation bar height. Gesture modes get a height only
            // when isTier() is true, and otherwise stay 0. If getIdentifier finds no such dimen,
            // it returns 0, getDimensionPixelSize throws, and the result stays 0.
            if (mode == 0) {
                navigationBarHeight = rs.getDimensionPixelSize(rs.getIdentifier("navigation_bar_height", "dimen", "android"));
            } else {
                if (APIVersionUtils.isTier()) {
                    navigationBarHeight = rs.getDimensionPixelSize(rs.getIdentifier("navigation_bar_gesture_height", "dimen", "android"));
                }
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "getNavigationBarHeight error:" + e.toString());
        }

        LogUtils.i(TAG, "navigationBarHeight:" + navigationBarHeight + "  mode:" + mode);
        return navigationBarHeight;
    }


    /**
     * Returns whether the activity is shown in a split layout. From API 33 it defers to
     * isActivityEmbedded. Below that it asks a platform splitter class loaded by name. Any
     * exception leaves the result false.
     */
    public static boolean isBreakMode(Activity activity) {
        boolean isBreak = false;
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                isBreak = isActivityEmbedded(activity);
            } else {
                Class clazz = Class.forName("android.app.VivoActivitySplitterImpl");
                Method getOrCreateInstance = clazz.getMethod("getOrCreateInstance", Activity.class, boolean.class);
                Method isBreakMode = clazz.getMethod("isBreakMode");
                // The splitter instance is fetched per activity, with true passed as the second
                // argument, before isBreakMode is queried.
                Object obj = getOrCreateInstance.invoke(null, activity, true);
                isBreak = (boolean) isBreakMode.invoke(obj);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "isBreakMode exception " + e.getMessage());
        }
        return isBreak;
    }

    /**
     * Asks the window extensions SplitController, loaded by reflection, whether the activity is
     * embedded. It returns false below API 33 or if the class or method cannot be reached.
     */
    public static boolean isActivityEmbedded(Activity activity) {
        if (Build.VERSION.SDK_INT < 33) { // VERSION_CODES.TIRAMISU
            return false;
        }
        boolean isActivityEmbedded = false;
        try {
            Class clazz = Class.forName("androidx.window.extensions.embedding.SplitController");
            Method getInstance = clazz.getDeclaredMethod("getInstance");
            Method isActivityEmbeddedMethod = clazz.getDeclaredMethod("isActivityEmbedded", Activity.class);
            Object instance = getInstance.invoke(null);
            isActivityEmbedded = (boolean) isActivityEmbeddedMethod.invoke(instance, activity);
        } catch (Exception e) {
            LogUtils.d(TAG, "<isActivityEmbedded> err: " + e.getMessage());
        }
        LogUtils.d(TAG, "<isActivityEmbedded> isActivityEmbedded: " + isActivityEmbedded);
        return isActivityEmbedded;
    }

    /**
     * Uses the same per-activity splitter instance as isBreakMode to call cancelBreak with the
     * intent. Failures are logged as errors.
     */
    public static void cancelBreak(Intent intent, Activity activity) {
        try {
            Class clazz = Class.forName("android.app.VivoActivitySplitterImpl");
            Method getOrCreateInstance = clazz.getMethod("getOrCreateInstance", Activity.class, boolean.class);
            Method cancelBreakMode = clazz.getMethod("cancelBreak", Intent.class);
            Object obj = getOrCreateInstance.invoke(null, activity, true);
            cancelBreakMode.invoke(obj, intent);
        } catch (Exception e) {
            LogUtils.e(TAG, "cancelBreak error", e);
        }
    }


    /**
     * Builds a font variation string from the two arguments. Level is scaled by 10 into wght and
     * width by 100 into wdth, and a zero argument is left out. For example, level 50 with width 0
     * gives "'wght' 500", and level 50 with width 1 gives "'wght' 500,'wdth' 100". Both zero
     * yields an empty string, which selects the other font file.
     */
    public static Typeface getHanYiTypeface(int level, int width) {
        if (level == 0 && width == 0) {
            return getHanYiTypeface("");
        } else if (width == 0) {
            return getHanYiTypeface("'wght' " + (level * 10));
        } else if (level == 0) {
            return getHanYiTypeface("'wdth' " + (width * 100));
        } else {
            return getHanYiTypeface("'wght' " + (level * 10) + ",'wdth' " + (width * 100));
        }
    }

    public static Typeface getHanYiTypeface(String param) {
        final String path;
        // An empty parameter picks HAN_YI_Hei_TTF with no variation. Any other parameter picks
        // HAN_YI_TTF with the variation applied.
        if (param.isEmpty()) {
            path = HAN_YI_Hei_TTF;
            param = "";
        } else {
            path = HAN_YI_TTF;
        }
        return getTypeface(path, param);
    }

    /**
     * Returns the cached typeface for path plus param, or builds one. On Android O and later,
     * Typeface.Builder applies param as font variation settings when it is non-empty; older
     * versions load the file without variations. On an exception it logs and returns null without
     * caching, so a later call tries again.
     */
    public static Typeface getTypeface(String path, String param) {
        Typeface typeface;
        final String key = path + param;
        if (mTypefaces.containsKey(key)) {
            return mTypefaces.get(key);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!param.isEmpty()) {
                    typeface = new Typeface.Builder(path).setFontVariationSettings(param).build();
                } else {
                    typeface = new Typeface.Builder(path).build();
                }
            } else {
                typeface = Typeface.createFromFile(path);
            }
            mTypefaces.put(key, typeface);
            return typeface;
        } catch (Exception e) {
            LogUtils.d(TAG, "getTypeface exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Does nothing unless isOcean() is true. It resets the typeface to Typeface.DEFAULT first and
     * then applies a wght variation of weight times 10 to the paint, so 70 becomes "'wght' 700".
     */
    public static void setFontWeight(View view, int weight) {
        if (!APIVersionUtils.isOcean()) {
            return;
        }

        if (view instanceof TextView) {
            TextView textview = (TextView) view;
            textview.setTypeface(Typeface.DEFAULT);
            textview.getPaint().setFontVariationSettings("'wght' " + (weight * 10));
        } else if (view instanceof Button) {
            Button button = (Button) view;
            button.setTypeface(Typeface.DEFAULT);
            button.getPaint().setFontVariationSettings("'wght' " + (weight * 10));
        }
    }


    /**
     * True when the screenLayout long bits equal SCREENLAYOUT_LONG_YES.
     */
    public static boolean isScreenLong(Configuration configuration) {
        return (Configuration.SCREENLAYOUT_LONG_MASK & configuration.screenLayout)
                == Configuration.SCREENLAYOUT_LONG_YES;
    }


    /**
     * True only for the LARGE size class; XLARGE does not match.
     */
    public static boolean isScreenSizeLarge(Configuration configuration) {
        return (Configuration.SCREENLAYOUT_SIZE_MASK & configuration.screenLayout)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Animations count as off only when the global window animation scale is exactly 0. An unset
     * value reads as 1.0, so it returns false.
     */
    public static boolean isAnimationClosed(Context context) {
        float animationClosed = Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.WINDOW_ANIMATION_SCALE, 1.0f);
        if (animationClosed == 0.0f) {
            return true;
        }
        return false;
    }

    /**
     * Initial density of the given display, read through the hidden WindowManagerGlobal service.
     * It returns -1 when the remote call fails.
     */
    public static int getDefaultDisplayDensity(int displayId) {
        try {
            return WindowManagerGlobal.getWindowManagerService().getInitialDisplayDensity(displayId);
        } catch (RemoteException e) {
            // Just use the displays current density.
        }
        return -1;
    }

    /**
     * Returns how much to shrink content when the current density is above the initial one. For
     * example, an initial 440 with a current 560 gives 440 / 560 ≈ 0.786. If the current density
     * is equal or lower, or the initial density is unknown (-1), the result is 1.0.
     */
    public static double getScaleForDensityChanged(double displayDensity) {
        double scale = 1.0;
        double defDensity = getDefaultDisplayDensity(Display.DEFAULT_DISPLAY);
        LogUtils.d(TAG, "defDensity:" + defDensity + ", displayDensity:" + displayDensity);
        if (defDensity != -1 && defDensity < displayDensity) {
            scale = defDensity / displayDensity;
        }
        LogUtils.d(TAG, "scale:" + scale);
        return scale;
    }


    /**
     * Pins the wrapper's density to the initial display density. applyOverrideConfiguration throws
     * if the wrapper's resources were already used, so it must be called before that, for example
     * early in attachBaseContext; a failure is only logged.
     */
    public static void disabledDisplayDpiChange(ContextThemeWrapper view) {
        if (view == null) {
            return;
        }
        try {
            view.applyOverrideConfiguration(createDisabledDisplayDpiChangeCfg());
        } catch (Exception e) {
            LogUtils.e(TAG, "applyOverrideConfiguration for context " + view + "with exception " + e.getMessage());
        }
    }

    /**
     * A new Configuration leaves its fields undefined, so as an override it changes only
     * densityDpi, and only when the initial density is known. Otherwise the configuration stays
     * empty.
     */
    public static Configuration createDisabledDisplayDpiChangeCfg() {
        Configuration configuration = new Configuration();
        int defDensity = UiUtils.getDefaultDisplayDensity(Display.DEFAULT_DISPLAY);
        if (defDensity != -1) {
            if (configuration.densityDpi != defDensity) {
                configuration.densityDpi = defDensity;
            }
        }
        return configuration;
    }


    /**
     * Tints the drawable with color through DrawableCompat. With isMutate set, the drawable is
     * mutated first, so other drawables sharing its constant state keep their look. An ImageView
     * receives it as its image, and any other view as its background.
     */
    public static void tintView(View view, Drawable drawable, int color, boolean isMutate) {
        if (view == null) {
            return;
        }
        Drawable wrappedDrawable = isMutate ? DrawableCompat.wrap(drawable.mutate()) : DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(wrappedDrawable);
        } else {
            view.setBackground(wrappedDrawable);
        }
    }


    /**
     * The pressed entry is added before the empty state set. The empty set matches every state,
     * and a StateListDrawable uses the first match, so reversing the order would hide the pressed
     * drawable.
     */
    public static StateListDrawable getSelector(Drawable drawable, Drawable d) {
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, d);
        listDrawable.addState(new int[]{}, drawable);
        return listDrawable;
    }


    /**
     * Filled rounded rectangle. The stroke is drawn only when strokeWidth is above 0, so passing 0
     * for both stroke arguments gives a plain fill.
     */
    public static GradientDrawable getDrawable(float radius, int color, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }


    /**
     * Replaces the alpha byte of baseColor. Alpha is scaled to 0..255 and clamped. For example,
     * 0.2 gives 51 (0x33), and with 0xFF2196F3 the result is 0x332196F3. The sum equals a bitwise
     * OR because the alpha bits and the RGB bits do not overlap.
     */
    public static int getColorWithAlpha(float alpha, int baseColor) {
        int alphaBits = Math.min(255, Math.max(0, (int) (alpha * 255))) << 24;
        int rgb = 0x00ffffff & baseColor;
        return alphaBits + rgb;
    }


    /**
     * Applies only while the static Material You flag is on. AlertDialog.getButton returns its
     * buttons only after the dialog is created, so call this after show().
     */
    public static void setDialogActionMaterialYouMode(Context context, AlertDialog alertDialog) {
        if (alertDialog == null) {
            return;
        }
        if (UiUtils.isSupportMaterialYou()) {
            int colorPrimary = context.getColor(R.color.dialog_colorPrimary);
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(colorPrimary);
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(colorPrimary);
            Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setTextColor(colorPrimary);
        }

    }

    /**
     * Reads a system integer where 1 means dark, 0 light and -1 unknown or unset; only 1 returns
     * true.
     */
    public static boolean isDarkMode(Context context) {
        int darkMode = Settings.System.getInt(context.getApplicationContext().getContentResolver(),
                "vivo_nightmode_used", -1);
        if (darkMode == 1) {
            return true;
        } else {
            // 1：深色模式 0：浅色模式 -1表示未知
            return false;
        }
    }


    /**
     * A ColorStateList takes the first state set that matches. Pressed, focused and hovered use
     * the ripple colour at 20% alpha, and the empty set catches everything else with the full
     * colour. One RippleDrawable instance is set as the background of every button passed. Null or
     * empty input is skipped.
     */
    public static void setBtnRipple(int rippleColor, Button... buttons) {
        if (buttons != null && buttons.length >= 1) {
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_focused},
                    new int[]{android.R.attr.state_focused, android.R.attr.state_hovered},
                    new int[]{android.R.attr.state_hovered},
                    new int[]{}
            };
            int colorLight20 = UiUtils.getColorWithAlpha(0.2f, rippleColor);
            int[] colors = new int[]{colorLight20, colorLight20, colorLight20, colorLight20, rippleColor};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, null, null);
            for (Button btn : buttons) {
                btn.setBackground(rippleDrawable);
            }

        }
    }


    /**
     * Text uses the primary dialog colour, and 20% of it while pressed. The empty state set is
     * last so it acts as the default.
     */
    public static void setTextBtnSelectorMaterialYouMode(TextView textView) {
        if (textView == null) {
            return;
        }
        int colorPrimary = textView.getContext().getColor(R.color.dialog_colorPrimary);
        int colorPrimary20 = UiUtils.getColorWithAlpha(0.2f, colorPrimary);
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{},
                },
                new int[]{
                        colorPrimary20,
                        colorPrimary,
                });
        textView.setTextColor(colorStateList);
    }


    /**
     * typedValue is scratch space that each resolveAttribute call overwrites, so each value is
     * read right after it is resolved. Reading data as a colour assumes each attribute resolves to
     * a plain colour. The text takes colorOnPrimary, the normal background takes colorPrimary, and
     * the pressed background takes colorOnSurface at 30% alpha, all with the given corner radius.
     */
    public static void setBtnSelectorMaterialYouMode(TextView btn, TypedValue typedValue, float radius) {
        if (btn == null || typedValue == null) {
            return;
        }
        Resources.Theme theme = btn.getContext().getTheme();
        theme.resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
        btn.setTextColor(typedValue.data);
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int primary = typedValue.data;
        int defaultColor = primary;
        Drawable defaultDrawable = UiUtils.getDrawable(radius, defaultColor, 0, 0);

        theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        int nightger = typedValue.data;
        int pressedColor = UiUtils.getColorWithAlpha(0.3f, nightger);
        Drawable pressedDrawable = UiUtils.getDrawable(radius, pressedColor, 0, 0);
        btn.setBackground(UiUtils.getSelector(defaultDrawable, pressedDrawable));
    }


    /**
     * The layer order is background first, then progress. The bottom layer is colorOnSurface at
     * 30% alpha. On top, a primary-coloured shape is wrapped in a ClipDrawable anchored at START,
     * which shows a part sized by the progress level. orientation goes straight to ClipDrawable,
     * so it should be ClipDrawable.HORIZONTAL or VERTICAL.
     */
    public static void setProgressBgMaterialYouMode(ProgressBar progressBar, TypedValue typedValue, int orientation) {
        if(progressBar == null){
            return;
        }
        Context context = progressBar.getContext();
        float radius = context.getResources().getDimension(R.dimen.view_progress_radius);
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int primary = typedValue.data;
        int primaryColor = primary;
        context.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        int ninety = typedValue.data;
        GradientDrawable progressDrawable = UiUtils.getDrawable(radius, primaryColor, 0, 0);
        ClipDrawable effectDrawable = new ClipDrawable(progressDrawable,
                Gravity.START, orientation);

        GradientDrawable bgDrawable = UiUtils.getDrawable(radius, UiUtils.getColorWithAlpha(0.3f, ninety), 0, 0);

        LayerDrawable progressLayerDrawable = new LayerDrawable(new Drawable[]{bgDrawable, effectDrawable});

        progressBar.setProgressDrawable(progressLayerDrawable);
    }





    /**
     * Process-wide switch read by isSupportMaterialYou(). It is false until setSupportMaterialYou
     * changes it.
     */
    private static boolean isSupportMaterialYou = false;

    /**
     * This and the next two helpers call the Material Components DynamicColors class by
     * reflection. If the class or method is absent, the exception is caught and logged, and
     * nothing else happens.
     */
    private static void applyToActivitiesIfAvailable(Application application, int themeOverlayResId) {
        try {
            Class clazz = Class.forName("com.google.android.material.color.DynamicColors");
            Method applyMethod = clazz.getMethod("applyToActivitiesIfAvailable", Application.class, int.class);
            applyMethod.invoke(null, application, themeOverlayResId);
        } catch (Exception e) {
            LogUtils.e(TAG, "applyToActivitiesIfAvailable exception:" + e);
        }
    }

    private static void applyIfAvailable(Activity activity, int themeOverlayResId) {
        try {
            Class clazz = Class.forName("com.google.android.material.color.DynamicColors");
            Method applyMethod = clazz.getMethod("applyIfAvailable", Activity.class, int.class);
            applyMethod.invoke(null, activity, themeOverlayResId);
        } catch (Exception e) {
            LogUtils.e(TAG, "wrapContextIfAvailable  exception:" + e);
        }
    }


    private static void wrapContextIfAvailable(Context context, int themeOverlayResId) {
        try {
            Class clazz = Class.forName("com.google.android.material.color.DynamicColors");
            Method applyMethod = clazz.getMethod("wrapContextIfAvailable", Context.class, int.class);
            applyMethod.invoke(null, context, themeOverlayResId);
        } catch (Exception e) {
            LogUtils.e(TAG, "wrapContextIfAvailable  exception:" + e);
        }
    }

    public static boolean isSupportMaterialYou() {
        return isSupportMaterialYou;
    }

    public static void setSupportMaterialYou(boolean supportMaterialYou) {
        isSupportMaterialYou = supportMaterialYou;
    }

    /**
     * The overlay resource stays 0 when Material You is supported; otherwise the app style without
     * Material You is passed. The context type picks the call: per activity, for all activities of
     * an application, or a context wrap.
     */
    public static void setMaterialYou(Context context) {
        int resId = 0;
        if (!APIVersionUtils.isSupportMaterialYou(context)) {
            resId = R.style.main_style_without_material_you;
        }

        if (context instanceof Activity) {
            applyIfAvailable((Activity) context, resId);
        } else if (context instanceof Application) {
            applyToActivitiesIfAvailable((Application) context, resId);
        } else {
            wrapContextIfAvailable(context, resId);
        }
    }

    /**
     * Divides by the display density and rounds half up. For example, 100 px at density 3.0 gives
     * 33.33 + 0.5, which truncates to 33.
     */
    public static int px2dp(Context context, float pxVal) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxVal / scale + 0.5f);
    }

    /**
     * Multiplies by density and rounds half up. For example, 16 dp at density 2.75 gives 44 + 0.5,
     * which truncates to 44.
     */
    public static int dp2px(Context context, float dpVal) {
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, so the result changes with text
     * size settings.
     */
    public static int px2sp(Context context, float pxVal) {
        return (int) (pxVal / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * sp转px
     */
    public static int sp2px(Context context, float spVal) {
        // Same rounding as dp2px but with scaledDensity. For example, 14 sp at a scaledDensity of
        // 3.0 gives 42.
        return (int) (spVal * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

}
