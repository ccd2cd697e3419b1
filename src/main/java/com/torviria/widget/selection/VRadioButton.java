/*
 * Draws a radio button whose mark is built from vector drawables recoloured at runtime and
 * installed as an AnimatedStateListDrawable in place of the platform graphic. Construction reads
 * style attributes, picks a RadioStyleHelper, loads the four static vectors, tints them through
 * refreshColors and installs them via buildStateDrawable. The animated vectors come later from
 * loadAnimRes, when the view is checked while enabled and focused or when getRadioDrawable is
 * called. Colors live in two pairs: backgroundColor and frameColor are the defaults,
 * currentBackgroundColor and currentFrameColor are what is painted, and the color callbacks
 * replace the painted pair and redraw only on change.
 */
package com.torviria.widget.selection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;

import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VPixelUtils;
import com.torviria.core.utils.VReflectionUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.core.utils.VSvgColorUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.torviria.core.utils.VViewUtils;

import style.DefaultRadioStyle;
import style.RadioStyleHelper;
import style.VosRadioStyle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ISystemColorRom14 so VThemeIconUtils.setSystemColorOS4 can be handed this view as the
 * receiver of the day, night and dynamic color callbacks.
 */
public class VRadioButton extends RadioButton implements VThemeIconUtils.ISystemColorRom14 {
    private static final String TAG = "VRadioButton_ex";
    private static final boolean DEBUG = VLogUtils.sIsDebugOn;
    /**
     * Starts from the global setting; the radio_follow_sys_color attribute can override it during
     * init, and setFollowSystemColor can change it later.
     */
    private boolean followSystemColor = VThemeIconUtils.getFollowSystemColor();
    /**
     * 背景色
     */
    private int backgroundColor;
    /**
     * Values for radioCompatType; TYPE_VOS forces VosRadioStyle in initRadioStyle whatever the ROM
     * version, while any other value leaves the choice to the ROM check.
     */
    public static int TYPE_UNSET = -1;
    public static int TYPE_VOS = 10;
    public static int TYPE_OTHER = 20;
    /**
     * Supplies the resource id and color-type tables, always read at index [0]; a
     * DefaultRadioStyle instance also enables the stroke path names in the fill helpers.
     */
    private RadioStyleHelper radioStyle;
    // 记录用户自定义背景属性
    private boolean hasBackgroundOverride;
    /**
     * On the custom path this holds the AnimatedStateListDrawable built by buildStateDrawable;
     * onMeasure and getRadioDrawable read it.
     */
    private Drawable systemRadioDrawable;
    /**
     * Default frame color resolved at init or reset; currentFrameColor is the value actually used
     * when filling the vectors.
     */
    private int frameColor;
    private int currentFrameColor;
    private Context context;

    /**
     * Text layout cached by onDraw for vertically centred text, rebuilt only when the text differs
     * from lastText.
     */
    private StaticLayout layout;

    /**
     * Static vectors for enabled checked and unchecked, their disabled copies, and the lazily
     * loaded animations; buildStateDrawable uses the static four only if all are non-null.
     */
    Drawable checkedDrawable = null;
    Drawable uncheckedDrawable = null;
    Drawable checkedDisabledDrawable = null;
    Drawable uncheckedDisabledDrawable = null;
    Drawable checkedAnimDrawable = null;
    Drawable uncheckedAnimDrawable = null;
    private int styleResId = 0;
    private int currentBackgroundColor;
    private boolean useSystemRadio = false;
    private CharSequence lastText;
    private boolean initFlag = false;
    /**
     * When true, hasWindowFocus reports focus, so setChecked loads the animations even in an
     * unfocused window.
     */
    private boolean allowLoadAnimWithoutFocus = false;
    private int radioCompatType = TYPE_UNSET;
    // 记录用户自定义的背景色
    private int backgroundResId;
    /**
     * Same rule as backgroundResId, for the frame color: non-zero means resetDefaultColor re-reads
     * this resource, zero means the theme color is fetched again.
     */
    private int frameResId;

    public VRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.VRadioButton_Default);
    }

    /**
     * Obtains the VRadioButton_Style attributes with the given defaults and hands the array to
     * initFromAttributes, which recycles it on both of its branches.
     */
    public VRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.VRadioButton_Style, defStyleAttr, defStyleRes);
        initFromAttributes(context, array);
    }

    /**
     * radioCompatType is stored before init so initRadioStyle sees it, though a radio_compat_type
     * value present in the default style replaces it.
     */
    public VRadioButton(Context context, int radioCompatType) {
        super(context, null, 0, R.style.VRadioButton_Default);
        this.radioCompatType = radioCompatType;
        TypedArray array = context.obtainStyledAttributes(null, R.styleable.VRadioButton_Style,
                0, R.style.VRadioButton_Default);
        initFromAttributes(context, array);
    }

    /**
     * Builds the button drawable from list, which must hold at least four entries in the order
     * checked, unchecked, checked-disabled, unchecked-disabled, and from an optional
     * transitionList of two AnimatedVectorDrawables, the animation to unchecked first; any other
     * drawable type fails the cast. Only the two enabled states get ids 1 and 2, so animations
     * play only between enabled checked and enabled unchecked.
     */
    public static AnimatedStateListDrawable createStateDrawable(ArrayList<Drawable> list,
                                                                ArrayList<Drawable> transitionList) {
        AnimatedStateListDrawable stateDrawable = new AnimatedStateListDrawable();
        if (list != null && !list.isEmpty()) {
            // 选中状态
            stateDrawable.addState(new int[]{android.R.attr.state_enabled,
                    android.R.attr.state_checked}, list.get(0), 1);

            // 非选中状态
            stateDrawable.addState(new int[]{android.R.attr.state_enabled,-android.R.attr.state_checked}, list.get(1), 2);

            // 不可用选中状态
            stateDrawable.addState(new int[]{-android.R.attr.state_enabled,
                    android.R.attr.state_checked,-android.R.attr.state_window_focused}, list.get(2));

            // 不可用状态
            stateDrawable.addState(new int[]{-android.R.attr.state_enabled,-android.R.attr.state_checked,-android.R.attr.state_window_focused}, list.get(3));

            // Entries match in insertion order, so the window-focus and focus variants are tried
            // first and the two plain disabled entries at the end catch the rest; for example
            // disabled, checked, window focused but not view focused fails every earlier disabled
            // entry and lands on the last one, list.get(2).
            stateDrawable.addState(new int[]{-android.R.attr.state_enabled,
                    android.R.attr.state_checked,android.R.attr.state_focused}, list.get(2));

            // 不可用状态focus
            stateDrawable.addState(new int[]{-android.R.attr.state_enabled,-android.R.attr.state_checked,android.R.attr.state_focused}, list.get(3));

            // 不可用非选中状态兜底
            stateDrawable.addState(new int[]{-android.R.attr.state_enabled,-android.R.attr.state_checked}, list.get(3));
            // 不可用选中状态兜底
            stateDrawable.addState(new int[]{-android.R.attr.state_enabled,android.R.attr.state_checked}, list.get(2));
        }

        if (transitionList != null && !transitionList.isEmpty()) {
            // Transition ids match the state ids above: 1→2 plays the first animation (to
            // unchecked), 2→1 the second.
            stateDrawable.addTransition(1, 2, (AnimatedVectorDrawable) transitionList.get(0), false);//选中->非选中
            stateDrawable.addTransition(2, 1, (AnimatedVectorDrawable) transitionList.get(1), false);//非选中->选中
        }

        return stateDrawable;
    }

    /**
     * Places the button at the start edge, or at the end edge when layout direction is 1
     * (right-to-left), from top, clamped to 0, down buttonHeight pixels, and gives any background
     * exactly the same bounds.
     */
    private void drawButtonDrawable(Canvas canvas, Drawable buttonDrawable, int buttonHeight, int buttonWidth, int top) {
        int left, right, bottom;
        top = Math.max(top, 0);
        bottom = top + buttonHeight;
        left = 0;
        right = buttonWidth;
        // Exact CENTER only: drawable and text are centred as one block; with width 300, drawable
        // 40 and text 100 wide, left = (300-40-100)/2 = 80 and right = 120, while the height still
        // comes from buttonHeight.
        if (getGravity() == Gravity.CENTER) {
            // 如果 gravity 为 center
            left = (int) (getWidth() - buttonDrawable.getIntrinsicWidth() - getPaint().measureText(getText().toString())) / 2;
            right = left + buttonDrawable.getIntrinsicWidth();
        } else if (getLayoutDirection() == 1) {
            left = getWidth() - buttonWidth;
            right = getWidth();
        }
        buttonDrawable.setBounds(left, top, right, bottom);
        Drawable background = getBackground();
        if (background != null) {
            background.setBounds(left, top, right, bottom);
        }
        buttonDrawable.draw(canvas);
    }

    /**
     * Because && binds tighter than ||, VosRadioStyle is chosen when the merged ROM version is
     * above 5.0 on the named OS, or whenever radioCompatType is TYPE_VOS; every other case gets
     * DefaultRadioStyle.
     */
    private void initRadioStyle() {
        float currentRomVersion = VRomVersionUtils.getMergedRomVersion(context);
        String currentOsValue = VRomVersionUtils.getCurrentOsName();
        if ((currentRomVersion > 5.0f) && ("vos".equalsIgnoreCase(currentOsValue)) || radioCompatType == TYPE_VOS) {
            radioStyle = new VosRadioStyle();
        } else {
            radioStyle = new DefaultRadioStyle();
        }
    }

    /**
     * Runs once from a constructor: it fixes the style, reads every attribute before recycling the
     * array, then loads, tints and installs the drawables and registers for system colors.
     */
    private void initFromAttributes(Context context, TypedArray array) {
        this.context = context;
        styleResId = R.style.VRadioButton_Default;
        // Read first because initRadioStyle depends on it.
        if (array.hasValue(R.styleable.VRadioButton_Style_radio_compat_type)) {
            radioCompatType = array.getInt(R.styleable.VRadioButton_Style_radio_compat_type, TYPE_UNSET);
        }
        useSystemRadio = useSysRadio();
        if (!useSystemRadio) {
            VLogUtils.d(TAG, "show VRadioButton_vcheckbox_ex_5.1.0.1");
            initRadioStyle();
            if (array.hasValue(R.styleable.VRadioButton_Style_radio_follow_sys_color)) {
                followSystemColor = array.getBoolean(R.styleable.VRadioButton_Style_radio_follow_sys_color, followSystemColor);
            }
            // 默认的vos5背景色
            int vos5_background_color = VResUtils.getColor(this.context, R.color.torviria_selection_radio_background_color_vos5_0);
            if (array.hasValue(R.styleable.VRadioButton_Style_VRadioButton_Background)) {
                backgroundColor = array.getColor(R.styleable.VRadioButton_Style_VRadioButton_Background, vos5_background_color);
            }
            // When the color is custom, its resource id is kept so resetDefaultColor can resolve
            // it again in a new context; the theme case leaves backgroundResId at 0 and is
            // re-fetched from the theme, with the theme main color as fallback.
            if (backgroundColor == vos5_background_color) {
                // 与默认色相同时，才走系统颜色
                backgroundColor = VThemeIconUtils.getThemeColor(this.context, "torviria.radiobutton.background_color", VThemeIconUtils.getThemeMainColor(this.context));
            } else {
                // 反之，则走用户自定义的逻辑
                backgroundResId = array.getResourceId(R.styleable.VRadioButton_Style_VRadioButton_Background, 0);
            }

            // The painted color starts equal to the default; the color callbacks later make them
            // diverge.
            currentBackgroundColor = backgroundColor;
            // 默认的vos5边框色
            int vos5_frame_color = VResUtils.getColor(context, R.color.torviria_selection_radio_frame_color_vos5_0);
            if (array.hasValue(R.styleable.VRadioButton_Style_VRadioButton_Frame)) {
                frameColor = array.getColor(R.styleable.VRadioButton_Style_VRadioButton_Frame, vos5_frame_color);
            }
            // Unlike the background, the theme lookup here falls back to the stock frame color
            // itself.
            if (frameColor == vos5_frame_color) {
                // 与默认色相同时，才走系统颜色
                frameColor = VThemeIconUtils.getThemeColor(this.context, "torviria.radiobutton.frame_color", vos5_frame_color);
            } else {
                // 反之，则走用户自定义的逻辑
                frameResId = array.getResourceId(R.styleable.VRadioButton_Style_VRadioButton_Frame, 0);
            }
            // paddingStart
            if (!array.hasValue(R.styleable.VCheckBox_Style_android_paddingStart)) {
                applyTextPaddingStart();
            }

            // Set before refreshColors, which fills the vectors from the painted pair.
            currentFrameColor = frameColor;
            // All attribute reads are finished; the array must not be used after this.
            array.recycle();
            // 加载svg资源并进行取色
            loadVectorDrawables(radioStyle.getDrawableResIds()[0]);
            refreshColors();
            // Registers this view for system color callbacks; which callback fires is decided
            // inside VThemeIconUtils.
            VThemeIconUtils.setSystemColorOS4(this.context, followSystemColor, this);
            // Seeds lastText so the layout cache in onDraw compares against the initial text.
            lastText = getText();
            logState("initOrFillRadioBtnDrawable");
        } else {
            VLogUtils.d(TAG, "show SysRadioButton_vcheckbox_ex_5.1.0.1");
            array.recycle();
            // A platform radio drawable looked up by name; if none is found the button drawable
            // stays as it was, yet tint and background are still cleared.
            Drawable systemRadio = getSysRadioDrawable();
            if (systemRadio != null) {
                setButtonDrawable(systemRadio);
            }
            setButtonTintList(null);
            setBackground(null);
            systemRadioDrawable = systemRadio;
        }
        VReflectionUtils.setNightMode(this, 0);
    }

    /**
     * Adds the check and uncheck animations to the installed AnimatedStateListDrawable; the
     * checkedAnimDrawable null check skips the work once they are loaded, and nothing happens if
     * the button drawable is of another type.
     */
    private void loadAnimRes() {
        if (!useSystemRadio) {
            if (getButtonDrawable() instanceof AnimatedStateListDrawable) {
                AnimatedStateListDrawable stateListDrawable = (AnimatedStateListDrawable) getButtonDrawable();
                if (checkedAnimDrawable == null) {
                    loadAnimVectors(radioStyle.getDrawableResIds()[0]);
                    // The animations are tinted before being attached, with the same painted
                    // colors as the static vectors.
                    applyAnimFillColors(radioStyle.getCheckedAnimPathColorTypes()[0],
                            radioStyle.getCheckedAnimTargetColorTypes()[0],
                            radioStyle.getUncheckedAnimPathColorTypes()[0],
                            radioStyle.getUncheckedAnimTargetColorTypes()[0]);
                    // 2→1 (unchecked to checked) plays checkedAnimDrawable and the reverse plays
                    // uncheckedAnimDrawable, the same pairing that buildStateDrawable feeds to
                    // createStateDrawable.
                    stateListDrawable.addTransition(2, 1, (AnimatedVectorDrawable)checkedAnimDrawable, false);
                    stateListDrawable.addTransition(1, 2, (AnimatedVectorDrawable)uncheckedAnimDrawable, false);
                }
            }
            if (DEBUG) {
                VLogUtils.i(TAG, "loadAnimRes radio end");
            }
        }
    }

    /**
     * Debug-only dump of both color pairs, in hex, and the follow flag, prefixed with the caller's
     * tag.
     */
    private void logState(String tag) {
        if (DEBUG) {
            VLogUtils.i(TAG, tag + " mCurrentRadioBackgroundColor:" + Integer.toHexString(currentBackgroundColor)
                    + " mDefaultRadioBackgroundColor:" + Integer.toHexString(backgroundColor)
                    + " mCurrentRadioFrameColor:" + Integer.toHexString(currentFrameColor)
                    + " mDefaultRadioFrameColor:" + Integer.toHexString(frameColor)
                    + " mFollowSystemColor:" + followSystemColor
                    + " text:" + getText()
                    + " hash:" + hashCode());
        }
    }

    /**
     * Tries one drawable name, then a second; getIdentifier returns 0 when a name is absent, so
     * null comes back when neither exists.
     */
    private Drawable getSysRadioDrawable() {
        int resId = context.getResources().getIdentifier("minelin_btn_radio_light", "drawable", "vivo");
        if (resId == 0) {
            resId = context.getResources().getIdentifier("btn_radio", "drawable", "vivo");
        }
        if (resId > 0) {
            return context.getDrawable(resId);
        }
        return null;
    }

    /**
     * Returns false, so initFromAttributes takes the custom-drawable branch.
     */
    private boolean useSysRadio() {
        return false;
    }

    /**
     * Entries 2 and 3 of the style's id array are the checked and unchecked animations.
     */
    private void loadAnimVectors(int[] paths) {
        checkedAnimDrawable = VSvgColorUtils.getAnimVectorDrawableByStyle(context, styleResId, paths[2]);
        uncheckedAnimDrawable = VSvgColorUtils.getAnimVectorDrawableByStyle(context, styleResId, paths[3]);
    }

    /**
     * Disabled variants are copies of the enabled vectors passed through copyDrawableAndSetAlpha
     * with 77, so they keep the shape but are tinted separately in applyVectorColors.
     */
    private void loadVectorDrawables(int[] paths) {
        checkedDrawable = VSvgColorUtils.getVectorDrawableByStyle(this.context, styleResId, paths[0]);
        checkedDisabledDrawable = VSvgColorUtils.copyDrawableAndSetAlpha(checkedDrawable, 77);
        uncheckedDrawable = VSvgColorUtils.getVectorDrawableByStyle(context, styleResId, paths[1]);
        uncheckedDisabledDrawable = VSvgColorUtils.copyDrawableAndSetAlpha(uncheckedDrawable, 77);
    }

    /**
     * Applied only when there is text, so a bare button keeps its own start padding; top, end and
     * bottom paddings are preserved.
     */
    private void applyTextPaddingStart() {
        if (!TextUtils.isEmpty(getText())) {
            setPaddingRelative(VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vcheckbox_text_padding_start_vos5_0), getPaddingTop(), getPaddingEnd(), getPaddingBottom());
        }
    }

    /**
     * Fills the lists for createStateDrawable only when all four static drawables exist; the
     * animations are added only as a pair, unchecked first to match transition 1→2. A built result
     * replaces the button drawable, has its tint dropped so the filled colors show as set, and
     * becomes systemRadioDrawable.
     */
    private void buildStateDrawable() {
        ArrayList<Drawable> resDrawable = new ArrayList<>();
        ArrayList<Drawable> animDrawable = new ArrayList<>();
        AnimatedStateListDrawable buildDrawable = null;
        if (this.uncheckedAnimDrawable != null && this.checkedAnimDrawable != null) {
            animDrawable.add(this.uncheckedAnimDrawable);
            animDrawable.add(this.checkedAnimDrawable);
        }
        if (this.checkedDrawable != null && this.uncheckedDrawable != null &&
                this.checkedDisabledDrawable != null && this.uncheckedDisabledDrawable != null) {
            resDrawable.add(this.checkedDrawable);
            resDrawable.add(this.uncheckedDrawable);
            resDrawable.add(this.checkedDisabledDrawable);
            resDrawable.add(this.uncheckedDisabledDrawable);
            if (!animDrawable.isEmpty()) {
                buildDrawable = createStateDrawable(resDrawable, animDrawable);
            } else {
                buildDrawable = createStateDrawable(resDrawable, null);
            }
        }

        if (buildDrawable != null) {
            setButtonDrawable(buildDrawable);
            setButtonTintList(null);
            systemRadioDrawable = buildDrawable;
        }

        // The state drawable keeps its own references to the entries, so emptying the lists leaves
        // it intact.
        resDrawable.clear();
        animDrawable.clear();
    }

    /**
     * The first and third arguments are path-color tables and the second and fourth target-color
     * tables, as the call sites pass them; each fill runs only when its table and the matching
     * animation both exist, so before loadAnimRes nothing happens.
     */
    private void applyAnimFillColors(boolean[] checkedAnimColorType, boolean[] checkedPathColorType, boolean[] uncheckedAnimColorType, boolean[] uncheckedPathColorType) {
        if (checkedAnimColorType != null && checkedAnimDrawable != null) {
            applyPathFillColor(checkedAnimDrawable, checkedAnimColorType);
        }
        if (checkedPathColorType != null && checkedAnimDrawable != null) {
            applyTargetFillColor(checkedAnimDrawable, checkedPathColorType);
        }
        if (uncheckedAnimColorType != null && uncheckedAnimDrawable != null) {
            applyPathFillColor(uncheckedAnimDrawable, uncheckedAnimColorType);
        }
        if (uncheckedPathColorType != null && uncheckedAnimDrawable != null) {
            applyTargetFillColor(uncheckedAnimDrawable, uncheckedPathColorType);
        }
    }

    /**
     * Maps path names in the animated vector to colors chosen by the table: [0] background, [1]
     * frame and, for DefaultRadioStyle only, [3] frame stroke; for example
     * {true,false,false,false} fills only RADIO_BOX_BACKGROUND with currentBackgroundColor.
     */
    private void applyPathFillColor(Drawable drawable, boolean[] type) {
        if (type == null) {
            return;
        }
        HashMap<String, Integer> colorPathMap = new HashMap<>();
        if (type[0]) {
            colorPathMap.put("RADIO_BOX_BACKGROUND", currentBackgroundColor);
        }
        if (type[1]) {
            colorPathMap.put("RADIO_BOX_FRAME", currentFrameColor);
        }
        if (radioStyle instanceof DefaultRadioStyle) {
            if (type[3]) {
                colorPathMap.put("RADIO_BOX_FRAME_STROKE", currentFrameColor);
            }
        }
        VSvgColorUtils.getAnimVectorDrawableAfterFillColorByPathName(drawable, colorPathMap);
        colorPathMap.clear();
    }

    /**
     * Each target name maps to a color pair: background-type names get (background, frame),
     * frame-type names get (frame, background). Indices [2], [3] and [4] are read only under
     * DefaultRadioStyle, so its tables need five entries.
     */
    private void applyTargetFillColor(Drawable drawable, boolean[] type) {
        HashMap<String, Pair<Integer, Integer>> colorTargetMap = new HashMap<>();
        if (type[0]) {
            colorTargetMap.put("RADIO_BOX_BACKGROUND", new Pair<>(currentBackgroundColor, currentFrameColor));
        }
        if (radioStyle instanceof DefaultRadioStyle) {
            if (type[2]) {
                colorTargetMap.put("RADIO_BOX_BACKGROUND_STROKE", new Pair<>(currentBackgroundColor, currentFrameColor));
            }
        }
        if (type[1]) {
            colorTargetMap.put("RADIO_BOX_FRAME", new Pair<>(currentFrameColor, currentBackgroundColor));
        }
        if (radioStyle instanceof DefaultRadioStyle) {
            if (type[3]) {
                colorTargetMap.put("RADIO_BOX_FRAME_STROKE", new Pair<>(currentFrameColor, currentBackgroundColor));
            }
        }
        if (radioStyle instanceof DefaultRadioStyle) {
            if (type[4]) {
                colorTargetMap.put("RADIO_BOX_FRAME_1", new Pair<>(currentFrameColor, currentBackgroundColor));
            }
        }
        VSvgColorUtils.getAnimVectorDrawableAfterFillColorByTargetName(drawable, colorTargetMap);
        colorTargetMap.clear();
    }

    /**
     * Static-vector fill from the painted colors: [0] background, [1] frame and, under
     * DefaultRadioStyle, [2] background stroke.
     */
    private void applyVectorFillColor(Drawable drawable, boolean[] type) {
        HashMap<String, Integer> vectorMaps = new HashMap<>();
        if (type[0]) {
            vectorMaps.put("RADIO_BOX_BACKGROUND", currentBackgroundColor);
        }
        if (type[1]) {
            vectorMaps.put("RADIO_BOX_FRAME", currentFrameColor);
        }
        if (radioStyle instanceof DefaultRadioStyle) {
            if (type[2]) {
                vectorMaps.put("RADIO_BOX_BACKGROUND_STROKE", currentBackgroundColor);
            }
        }
        VSvgColorUtils.getVectorDrawableAfterFillColor(drawable, vectorMaps);
        vectorMaps.clear();
    }

    /**
     * Central repaint: tints the static vectors, tints the animations if loaded, then rebuilds and
     * reinstalls the state drawable, so each color change ends in a fresh button drawable.
     */
    private void refreshColors() {
        if (!useSystemRadio) {
            applyVectorColors(radioStyle.getCheckedVectorColorTypes()[0], radioStyle.getUncheckedVectorColorTypes()[0]);
            applyAnimFillColors(radioStyle.getCheckedAnimPathColorTypes()[0],
                    radioStyle.getCheckedAnimTargetColorTypes()[0],
                    radioStyle.getUncheckedAnimPathColorTypes()[0],
                    radioStyle.getUncheckedAnimTargetColorTypes()[0]);
            buildStateDrawable();
        }
    }

    /**
     * Each disabled copy gets the same table as its enabled source, gated on the enabled drawable
     * being non-null.
     */
    private void applyVectorColors(boolean[] checkedVectorColorType, boolean[] uncheckedVectorColorType) {
        if (checkedVectorColorType != null && checkedDrawable != null) {
            applyVectorFillColor(checkedDrawable, checkedVectorColorType);
            applyVectorFillColor(checkedDisabledDrawable, checkedVectorColorType);
        }
        if (uncheckedVectorColorType != null && uncheckedDrawable != null) {
            applyVectorFillColor(uncheckedDrawable, uncheckedVectorColorType);
            applyVectorFillColor(uncheckedDisabledDrawable, uncheckedVectorColorType);
        }
    }

    /**
     * Applies isSystemEnable as the follow-system flag, makes sure the animations are loaded and
     * returns systemRadioDrawable, which stays null until buildStateDrawable has built one.
     */
    public Drawable getRadioDrawable(boolean isSystemEnable) {
        if (!useSystemRadio) {
            setFollowSystemColor(isSystemEnable);
            if (checkedAnimDrawable == null) {
                loadAnimRes();
            }
        }
        return systemRadioDrawable;
    }

    /**
     * setChecked checks this before loading animations; allowLoadAnimWithoutFocus makes it report
     * true regardless of the window.
     */
    @Override
    public boolean hasWindowFocus() {
        return super.hasWindowFocus() || allowLoadAnimWithoutFocus;
    }

    /**
     * Re-resolves the default colors from the given context where flagged: a recorded resource id
     * wins, otherwise the theme color with the same fallbacks as init. Only the default pair
     * changes here; the painted pair follows only when setViewDefaultColor copies it.
     */
    public void resetDefaultColor(Context context, boolean isBgColorSet, boolean isPathColorSet, boolean isTextColorSet) {
        if (DEBUG) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                VLogUtils.i(TAG, "resetDefaultColor " + "uiMode:" + context.getResources().getConfiguration().uiMode + " night: " + context.getResources().getConfiguration().isNightModeActive());
            }
        }
        if (isBgColorSet) {
            if (this.backgroundResId != 0) {
                this.backgroundColor = VResUtils.getColor(context, backgroundResId);
            } else {
                this.backgroundColor = VThemeIconUtils.getThemeColor(context, "torviria.radiobutton.background_color", VThemeIconUtils.getThemeMainColor(context));
            }
        }

        if (isPathColorSet) {
            if (this.frameResId != 0) {
                this.frameColor = VResUtils.getColor(context, frameResId);
            } else {
                this.frameColor = VThemeIconUtils.getThemeColor(context, "torviria.radiobutton.frame_color", VResUtils.getColor(context, R.color.torviria_selection_radio_frame_color_vos5_0));
            }
        }

        // Resets to the stock selection text color, not to any value from attributes.
        if (isTextColorSet) {
            setTextColor(VResUtils.getColor(context, R.color.torviria_selection_text_color_vos5_0));
        }

        VThemeIconUtils.setSystemColorOS4(this.context, followSystemColor, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        VReflectionUtils.setCanvasNightMode(canvas, 0);
        Drawable buttonDrawable = getButtonDrawable();
        // Without a button drawable nothing is drawn, not even the text.
        if (buttonDrawable == null) {
            return;
        }
        // Only vertical gravity picks the button's top here. BOTTOM aligns its bottom with the
        // view, so height 30 with a 40-pixel drawable gives -10, clamped to 0 in
        // drawButtonDrawable; gravities not listed keep top 0.
        final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        final int drawableHeight = buttonDrawable.getIntrinsicHeight();
        final int drawableWidth = buttonDrawable.getIntrinsicWidth();
        int top = 0;
        switch (verticalGravity) {
            case Gravity.BOTTOM:
                top = getHeight() - drawableHeight;
                break;
            case Gravity.CENTER_VERTICAL:
                // With text under CENTER_VERTICAL this branch draws both button and text itself
                // and returns, so super.onDraw is never called.
                if (!TextUtils.isEmpty(getText())) {
                    TextPaint textPaint = getPaint();
                    Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
                    int ascent = fontMetricsInt.ascent;
                    int fontTop = fontMetricsInt.top;
                    int buttonTop = 0;
                    int textTop = 0;
                    // Multi-line text in a view taller than the drawable aligns the button with
                    // the first line (ascent minus top, plus top padding) and leaves textTop at 0.
                    // Otherwise both are centred: height 100 and drawable 40 give buttonTop 30,
                    // and text height 50 gives textTop 25 plus 1dp.
                    if (getHeight() > drawableHeight && getLineCount() > 1) {
                        buttonTop = ascent - fontTop + getPaddingTop();
                    } else {
                        buttonTop = (getHeight() - drawableHeight) / 2;
                        int textHeight = fontMetricsInt.bottom - fontMetricsInt.top;
                        textTop = (getHeight() - textHeight) / 2 + VPixelUtils.dp2Px(1.0f);
                    }

                    drawButtonDrawable(canvas, buttonDrawable, drawableHeight, drawableWidth, buttonTop);
                    // Width left for the text after both paddings and the button; it is clamped to
                    // 0 when building so a narrow view never passes a negative width.
                    int desiredWidth = getWidth() - getPaddingStart() - getPaddingEnd() - drawableWidth;
                    // Rebuilt only when no layout exists or the text changed, so a width change
                    // alone keeps the old layout; the builder copies spacing, padding, break,
                    // hyphenation, justification and max-lines settings from this view.
                    if (layout == null || !getText().equals(lastText)) {
                        layout = StaticLayout.Builder.obtain(getText(), 0, getText().length(), textPaint, Math.max(desiredWidth, 0))
                                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                                .setIncludePad(getIncludeFontPadding())
                                .setUseLineSpacingFromFallbacks(isFallbackLineSpacing())
                                .setBreakStrategy(getBreakStrategy())
                                .setHyphenationFrequency(getHyphenationFrequency())
                                .setJustificationMode(getJustificationMode())
                                .setMaxLines(getMaxLines())
                                .build();
                        lastText = getText();
                    }
                    if (layout != null) {
                        // Color and size are set on the paint every frame because the layout keeps
                        // this same paint object, so state color changes show without a rebuild.
                        textPaint.setColor(getCurrentTextColor());
                        textPaint.setTextSize(getTextSize());
                        int textLeft = 0;
                        // In right-to-left layout the text starts at the end padding from the left
                        // edge; in left-to-right it begins after the start padding and the button
                        // width.
                        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            textLeft = getPaddingEnd();
                        } else {
                            textLeft = getPaddingStart() + drawableWidth;
                        }

                        canvas.save();
                        canvas.translate(textLeft, textTop);
                        layout.draw(canvas);
                        canvas.restore();
                    }
                    return;
                }
                // Empty text under CENTER_VERTICAL centres the button alone.
                top = (getHeight() - drawableHeight) / 2;
                break;
        }
        // With text the platform draws button and label; without text only the button is drawn,
        // through drawButtonDrawable.
        if (!TextUtils.isEmpty(getText())) {
            super.onDraw(canvas);
        } else {
            drawButtonDrawable(canvas, buttonDrawable, drawableHeight, drawableWidth, top);
        }
    }

    /**
     * After normal measuring, shrinks the height to the button drawable's intrinsic height when
     * there is no text and no background; a measured 60 with a 48-pixel drawable becomes 48, while
     * a smaller measured height is left alone.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (systemRadioDrawable != null) {
            int minelinCheckboxHeight = systemRadioDrawable.getIntrinsicHeight();
            if (TextUtils.isEmpty(getText()) && getBackground() == null) {
                int measuredHeight = getMeasuredHeight();
                if (measuredHeight > minelinCheckboxHeight) {
                    setMeasuredDimension(getMeasuredWidth(), systemRadioDrawable.getIntrinsicHeight());
                }
            }
        }
    }

    /**
     * Re-registers for system colors each time the view becomes visible, as long as it follows
     * system color and no drawable was set through setVButtonDrawable.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        logState("onVisibilityChanged");
        if (!useSystemRadio && visibility == VISIBLE && followSystemColor && !hasButtonDrawableOverride) {
            VThemeIconUtils.setSystemColorOS4(context, true, this);
        }
    }

    /**
     * Animations are loaded before the state flips so the first change already has a transition.
     * The context check matters because the platform constructor can call setChecked before
     * initFromAttributes has assigned any field.
     */
    @Override
    public void setChecked(boolean checked) {
        if (context != null && styleResId != 0 && isEnabled() && hasWindowFocus()) {
            loadAnimRes();
        }
        if (DEBUG) {
            VLogUtils.i(TAG, "setChecked:" + checked + " text:" + getText()
                    + " hasWindowFocus():" + hasWindowFocus()
                    + " hash: " + hashCode()
                    + " windowVisible:" + getWindowVisibility()
                    + " visbile:" + getVisibility()
                    + " mAllowLoadAnimWithoutFocus:" + allowLoadAnimWithoutFocus);
        }
        super.setChecked(checked);
    }

    /**
     * Stores the flag and re-runs the system color registration with it.
     */
    public void setFollowSystemColor(boolean enable) {
        if (!useSystemRadio) {
            this.followSystemColor = enable;
            VThemeIconUtils.setSystemColorOS4(context, enable, this);
        }
    }

    /**
     * 设置mycolor日间色
     */
    @Override
    public void setMyDynamicColor() {
        // Day dynamic colors: MY_PRIMARY at index 40 for the background, MY_NEUTRAL_VARIANT at
        // index 70 with alpha replaced by 0.4 for the frame; the vectors are refilled only when
        // either differs from what is painted.
        logState("setMyDynamicColor");
        int backgroundColor = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_40);
        int frameColor = VViewUtils.colorReplaceAlpha(VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL_VARIANT, VThemeIconUtils.MY_INDEX_70), 0.4f);
        if (currentBackgroundColor != backgroundColor || currentFrameColor != frameColor) {
            currentBackgroundColor = backgroundColor;
            currentFrameColor = frameColor;
            refreshColors();
        }
    }

    /**
     * 设置mycolor夜间色
     */
    @Override
    public void setMyDynamicColorNightMode() {
        // Night counterpart: index 80 for the background, neutral-variant index 60 at 0.4 alpha
        // for the frame, with the same change check.
        logState("setMyDynamicColorNightMode");
        int backgroundColor = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_80);
        int frameColor = VViewUtils.colorReplaceAlpha(VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL_VARIANT, VThemeIconUtils.MY_INDEX_60), 0.4f);
        if (currentBackgroundColor != backgroundColor || currentFrameColor != frameColor) {
            currentBackgroundColor = backgroundColor;
            currentFrameColor = frameColor;
            refreshColors();
        }
    }

    /**
     * Changes only the default background; it is painted once setViewDefaultColor copies it into
     * currentBackgroundColor.
     */
    public void setRadioBackgroundColor(int color) {
        logState("setRadioBackgroundColor");
        if (!useSystemRadio) {
            this.backgroundColor = color;
            VThemeIconUtils.setSystemColorOS4(context, followSystemColor, this);
        }
    }

    /**
     * Changes only the default frame; setViewDefaultColor copies it into currentFrameColor for
     * painting.
     */
    public void setRadioFrameColor(int color) {
        if (!useSystemRadio) {
            this.frameColor = color;
            VThemeIconUtils.setSystemColorOS4(context, followSystemColor, this);
        }
    }

    /**
     * 设置系统日间色
     */
    @Override
    public void setSystemColorByDayModeRom14(int[] color) {
        // Only logs; this and the two system-color callbacks below leave the painted colors
        // unchanged.
        logState("setSystemColorByDayModeRom14");
    }

    /**
     * 设置系统夜间色
     */
    @Override
    public void setSystemColorNightModeRom14(int[] color) {
        logState("setSystemColorNightModeRom14");
    }

    /**
     * 设置系统颜色
     */
    @Override
    public void setSystemColorRom13AndLess(float color) {
        logState("setSystemColorRom13AndLess");
    }

    /**
     * Sets the background through the older setter and records whether a non-null one was
     * supplied.
     */
    public void setVBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        hasBackgroundOverride = background != null;
    }

    private boolean hasButtonDrawableOverride;

    /**
     * Records an explicit button drawable so onVisibilityChanged stops re-registering for system
     * colors; a later refreshColors still replaces it through buildStateDrawable.
     */
    public void setVButtonDrawable(Drawable drawable) {
        super.setButtonDrawable(drawable);
        hasButtonDrawableOverride = drawable != null;
    }

    /**
     * Restores the painted pair to the defaults and refills only if either differs, which is how
     * colors from setRadioBackgroundColor, setRadioFrameColor and resetDefaultColor reach the
     * screen.
     */
    @Override
    public void setViewDefaultColor() {
        logState("setViewDefaultColor");
        if (currentBackgroundColor != backgroundColor || currentFrameColor != frameColor) {
            currentBackgroundColor = backgroundColor;
            currentFrameColor = frameColor;
            refreshColors();
        }
    }
}
