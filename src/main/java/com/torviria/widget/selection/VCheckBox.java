/*
 * Draws a checkbox from color-filled vector drawables rather than the platform default, and can
 * optionally step through a three-way status cycle. Construction resolves default colors from
 * attributes or the theme, picks a style helper by ROM version or compat type, and loads the
 * background and frame vectors for the current typeId. It fills them with colors and wraps them in
 * an AnimatedStateListDrawable, which becomes the button drawable. Check and uncheck animations
 * load lazily, on the first enabled and focused setChecked, and are attached as transitions. Color
 * changes are handed to VThemeIconUtils.setSystemColorOS4 with this view as its ISystemColorRom14
 * callback, whose methods copy colors into the current fields and rebuild the drawables.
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
import android.widget.CheckBox;

import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VPixelUtils;
import com.torviria.core.utils.VReflectionUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.core.utils.VSvgColorUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.torviria.core.utils.VViewUtils;

import selectionhelper.OnCheckMultiStatusListener;
import selectionhelper.DrawableComparator;
import selectionhelper.VosRadioStyleHelper;
import selectionhelper.RadioStyleHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two color sets are kept: default colors resolved from attributes, resources or setters, and
 * current colors that actually paint the drawables. The overridden ISystemColorRom14 methods are
 * the only places after init that assign the current colors.
 */
public class VCheckBox extends CheckBox implements VThemeIconUtils.ISystemColorRom14 {
    private static final boolean DEBUG = VLogUtils.sIsDebugOn;

    private static final String TAG = "VCheckBox_ex";


    /**
     * Compat type selectors compared in chooseStyleHelper; only COMPAT_TYPE_VOS changes the helper
     * choice there, the other two both fall through to the ROM check.
     */
    public static int DEFAULT_COMPAT_TYPE = -1;
    public static int COMPAT_TYPE_VOS = 10;
    public static int COMPAT_TYPE_ALT = 20;

    /**
     * 当前typeId的采用Drawable绘制还是系统checkBox绘制
     */
    private boolean useSystemCheckBox = false;
    /**
     * Set before init and replaced there when the style carries checkbox_compat_type; its value
     * must be final before chooseStyleHelper runs.
     */
    private int compatType;
    /**
     * Style resource from which every vector and animated vector is resolved; while it is zero,
     * setChecked does not load animations.
     */
    private int styleRes;
    /**
     * Last drawable this class handed to setButtonDrawable; onMeasure clamps against its intrinsic
     * height and prepareButtonDrawable returns it.
     */
    private Drawable currentButtonDrawable;
    private boolean animLoaded = false;

    private boolean keepTransitions = false;
    /**
     * Row index into every style-id and flag array of styleHelper, so it has to stay within their
     * length or the lookups throw ArrayIndexOutOfBoundsException.
     */
    private int typeId;
    /**
     * Starts from the global setting; the checkbox_follow_sys_color attribute or
     * setFollowSystemColor may override it.
     */
    private boolean followSystemColor = VThemeIconUtils.getFollowSystemColor();
    private Context context;

    private Drawable backgroundDrawable = null;

    /**
     * The disabled variants are alpha copies of the enabled ones. The animation pair stays null
     * until loadAnimRes runs and is cleared again by setTypeId.
     */
    private Drawable frameDrawable = null;
    private Drawable disabledBackgroundDrawable = null;
    private Drawable disabledFrameDrawable = null;
    private Drawable checkAnimDrawable = null;
    private Drawable uncheckAnimDrawable = null;
    /**
     * Default colors are what setViewDefaultColor restores; current colors are what the fill
     * methods write into the drawables.
     */
    private int defaultBackgroundColor;
    private int defaultFrameColor;
    private int defaultTickColor;
    private int currentBackgroundColor;
    private int currentFrameColor;
    private int currentTickColor;
    /**
     * Nonzero only when an attribute supplied a color that differs from the library default,
     * letting resetDefaultColor re-read that resource after a configuration change.
     */
    private int backgroundColorResId;
    private int frameColorResId;
    private int tickColorResId;
    /**
     * Record whether a caller supplied its own background or button drawable; vButtonDrawableSet
     * stops onVisibilityChanged from reapplying system colors.
     */
    private boolean vBackgroundSet;
    private boolean vButtonDrawableSet;

    /**
     * 为true时即使没有窗口焦点也按有焦点处理
     */
    private boolean allowLoadAnimWithoutFocus = false;
    /**
     * 当前CheckBox的状态
     */
    private int currentCheckMultiStatus = -1;
    /**
     * Once a listener is set or a multi-status value is applied, multiStatusMode blocks toggle();
     * nothing in this class clears it again.
     */
    private OnCheckMultiStatusListener checkMultiStatusListener;
    private boolean multiStatusMode;
    /**
     * Text layout cache for the vertically centered draw path, rebuilt only when it is missing or
     * the text no longer equals lastText.
     */
    private StaticLayout layout;
    private CharSequence lastText;
    /**
     * Chosen once in init; supplies the per-type style ids and the boolean masks that say which
     * named paths of each drawable get recolored.
     */
    private RadioStyleHelper styleHelper;

    public VCheckBox(Context context) {
        this(context, null);
    }

    public VCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.VCheckBox_Default);
    }

    /**
     * All shorter constructors land here with the default style. The type id comes from the
     * type_id attribute and falls back to 0.
     */
    public VCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        compatType = DEFAULT_COMPAT_TYPE;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VCheckBox_Style, defStyleAttr, defStyleRes);
        init(context, array.getInt(R.styleable.VCheckBox_Style_type_id, 0), defStyleRes, array);
    }

    /**
     * Programmatic constructor without attributes. The default style is still read, and if it
     * defines checkbox_compat_type, that value replaces the compatType argument.
     */
    public VCheckBox(Context context, int typeId, int compatType) {
        super(context, null, 0, R.style.VCheckBox_Default);
        this.compatType = compatType;
        TypedArray array = context.obtainStyledAttributes(null, R.styleable.VCheckBox_Style, 0, R.style.VCheckBox_Default);
        init(context, typeId, R.style.VCheckBox_Default, array);
    }


    /**
     * Returns false, so init always takes the custom-drawable branch.
     */
    private boolean shouldUseSystemCheckBox() {
        return false;
    }


    /**
     * Order matters here. styleHelper must exist before any drawable load, and all three colors
     * must be resolved before updateDrawables fills them. The TypedArray is recycled before the
     * drawable work, which reads only styleRes.
     */
    private void init(Context context, int typeId, int styleResId, TypedArray array) {
        this.context = context;
        styleRes = styleResId;
        this.typeId = typeId;
        if (array.hasValue(R.styleable.VCheckBox_Style_checkbox_compat_type)) {
            compatType = array.getInt(R.styleable.VCheckBox_Style_checkbox_compat_type, DEFAULT_COMPAT_TYPE);
        }
        useSystemCheckBox = shouldUseSystemCheckBox();
        if (!useSystemCheckBox) {
            VLogUtils.d(TAG, "show VCheckBox_vcheckbox_ex_5.1.0.1" );
            chooseStyleHelper();
            if (array.hasValue(R.styleable.VCheckBox_Style_checkbox_follow_sys_color)) {
                //先获取是否跟随系统色的标志
                followSystemColor = array.getBoolean(R.styleable.VCheckBox_Style_checkbox_follow_sys_color, followSystemColor);
            }
            {
                //为checkBox的背景设置值
                int backgroundColor = VResUtils.getColor(context, R.color.torviria_selection_checkbox_background_color_vos5_0);
                // The theme lookup runs only when the resolved color equals the library default.
                // Any other color counts as caller-chosen, and its resource id is kept for
                // resetDefaultColor.
                if (array.hasValue(R.styleable.VCheckBox_Style_VCheckBox_Background)) {
                    defaultBackgroundColor = array.getColor(R.styleable.VCheckBox_Style_VCheckBox_Background, backgroundColor);
                }

                if (defaultBackgroundColor == backgroundColor) {
                    defaultBackgroundColor = VThemeIconUtils.getThemeColor(context, "torviria.checkbox.background_color", VThemeIconUtils.getThemeMainColor(context));
                } else {
                    backgroundColorResId = array.getResourceId(R.styleable.VCheckBox_Style_VCheckBox_Background, 0);
                }
                currentBackgroundColor = defaultBackgroundColor;

                //为checkBox的框设置值
                int frameColor = VResUtils.getColor(context, R.color.torviria_selection_checkbox_frame_color_vos5_0);
                if (array.hasValue(R.styleable.VCheckBox_Style_VCheckBox_Frame)) {
                    defaultFrameColor = array.getColor(R.styleable.VCheckBox_Style_VCheckBox_Frame, frameColor);
                }
                // Same rule as the background, except that the theme fallback for the frame is the
                // library frame color rather than the theme main color.
                if (defaultFrameColor == frameColor) {
                    defaultFrameColor = VThemeIconUtils.getThemeColor(this.context, "torviria.checkbox.frame_color", frameColor);
                } else {
                    frameColorResId = array.getResourceId(R.styleable.VCheckBox_Style_VCheckBox_Frame, 0);
                }
                currentFrameColor = defaultFrameColor;

                //为checkBox的勾设置值
                int tickColor = VResUtils.getColor(context, R.color.torviria_selection_checkbox_tick_color_vos5_0);
                if (array.hasValue(R.styleable.VCheckBox_Style_VCheckBox_Tick)) {
                    defaultTickColor = array.getColor(R.styleable.VCheckBox_Style_VCheckBox_Tick, tickColor);
                }
                // Tick follows the frame's rule, falling back to the library tick color.
                if (defaultTickColor == tickColor) {
                    defaultTickColor = VThemeIconUtils.getThemeColor(this.context, "torviria.checkbox.tick_color", tickColor);
                } else {
                    tickColorResId = array.getResourceId(R.styleable.VCheckBox_Style_VCheckBox_Tick, 0);
                }
                this.currentTickColor = defaultTickColor;
            }

			// Default start padding applies only when the layout gave no paddingStart, and
			// applyDefaultPadding further requires non-empty text.
			if (!array.hasValue(R.styleable.VCheckBox_Style_android_paddingStart)) {
				applyDefaultPadding();
			}
            array.recycle();

            // Loads background and frame for typeId, then fills colors and installs the state-list
            // drawable; animations are not loaded at this point.
            initVectorDrawables();
            updateDrawables();
            // Passes this view as the callback so a system or default color scheme can be applied
            // right after construction.
            VThemeIconUtils.setSystemColorOS4(this.context, followSystemColor, this);
            // Seeds the text comparison; the first onDraw still builds the layout because the
            // layout field is null.
            lastText = getText();
            logState("after initOrFillCheckBoxDrawable");
        } else {
            VLogUtils.d(VCheckBox.TAG, "ShowSysCheckBox_vcheckbox_ex_5.1.0.1");
            array.recycle();
            //设置系统的CheckBox的checkDrawable
            Drawable checkDrawable = getSysCheckDrawable();
            if (checkDrawable != null) {
                setButtonDrawable(checkDrawable);
            }
            setButtonTintList(null);
            currentButtonDrawable = checkDrawable;
        }
        // Called with 0 through VReflectionUtils in both branches; onDraw applies the same value
        // to its canvas.
        VReflectionUtils.setNightMode(this, 0);
    }

    /**
     * Reads the text the superclass constructor already applied, so a box without text keeps its
     * padding unchanged.
     */
    private void applyDefaultPadding() {
        if(!(TextUtils.isEmpty(getText()))){
            //默认Padding
            setPaddingRelative(VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vcheckbox_text_padding_start_vos5_0), getPaddingTop(), getPaddingEnd(), getPaddingBottom());
        }
    }

    /**
     * Example: merged version 5.0 on an OS named vos fails the strict comparison and gets
     * DrawableComparator, unless compatType is COMPAT_TYPE_VOS, which forces VosRadioStyleHelper
     * regardless of version.
     */
    private void chooseStyleHelper() {
        float mergerVer = VRomVersionUtils.getMergedRomVersion(context);
        String origin = VRomVersionUtils.getCurrentOsName();
        if ((mergerVer > 5.0f && "vos".equalsIgnoreCase(origin)) || compatType == COMPAT_TYPE_VOS) {
            styleHelper = new VosRadioStyleHelper();
        } else {
            styleHelper = new DrawableComparator();
        }
    }

    /**
     * The null check on checkAnimDrawable loads the pair once per type until setTypeId clears it.
     * Transitions are added only when the button drawable is an AnimatedStateListDrawable. State
     * id 2 is enabled-unchecked and id 1 is enabled-checked, so the check animation runs on 2 to
     * 1.
     */
    private void loadAnimRes() {
        if (!useSystemCheckBox) {
            if (getButtonDrawable() instanceof AnimatedStateListDrawable) {
                AnimatedStateListDrawable animatedStateListDrawable = (AnimatedStateListDrawable) getButtonDrawable();
                if (checkAnimDrawable == null) {
                    //加载动画并填色后作为状态切换动画加入
                    loadAnimDrawables(styleHelper.getDrawableStyleIds()[typeId]);
                    // Colors are filled right after loading so the new animations match the
                    // current colors rather than the resource defaults.
                    applyAnimStateColors(styleHelper.getCheckAnimPathFlags()[typeId],
                            styleHelper.getCheckAnimTargetFlags()[typeId],
                            styleHelper.getUncheckAnimPathFlags()[typeId],
                            styleHelper.getUncheckAnimTargetFlags()[typeId]);
                    // The casts require the style ids to resolve to AnimatedVectorDrawable
                    // instances; any other drawable type throws ClassCastException.
                    animatedStateListDrawable.addTransition(2, 1, (AnimatedVectorDrawable) checkAnimDrawable, false);
                    animatedStateListDrawable.addTransition(1, 2, (AnimatedVectorDrawable) uncheckAnimDrawable, false);
                }
            }
            if (DEBUG) {
                VLogUtils.i(TAG, "loadAnimRes end type id:" + typeId);
            }
        }
    }


    /**
     * Indices 2 and 3 of a per-type style-id row hold the check and uncheck animations;
     * loadVectorDrawables reads indices 0 and 1 of the same row.
     */
    private void loadAnimDrawables(int[] states) {
        checkAnimDrawable = VSvgColorUtils.getAnimVectorDrawableByStyle(context, styleRes, states[2]);
        uncheckAnimDrawable = VSvgColorUtils.getAnimVectorDrawableByStyle(context, styleRes, states[3]);
    }

    /**
     * Debug-only dump of default versus current colors in hex, tagged with the caller's name.
     */
    private void logState(String methodName) {
        if (DEBUG) {
            VLogUtils.i(TAG, methodName
                    + " mCurrentCheckBackgroundColor:" + Integer.toHexString(currentBackgroundColor)
                    + " mDefaultCheckBackgroundColor:" + Integer.toHexString(defaultBackgroundColor)
                    + " mCurrentCheckFrameColor:" + Integer.toHexString(currentFrameColor)
                    + " mDefaultCheckFrameColor:" + Integer.toHexString(defaultFrameColor)
                    + " mCurrentCheckTickColor:" + Integer.toHexString(currentTickColor)
                    + " mDefaultCheckTickColor:" + Integer.toHexString(defaultTickColor)
                    + " mFollowSystemColor:" + followSystemColor
                    + " text:" + getText()
                    + " hash:" + hashCode()
                    + " typeId:" + typeId);
        }
    }

    /**
     * Reloads background and frame for the current typeId; it must run after typeId changes and
     * before updateDrawables.
     */
    private void initVectorDrawables() {
        loadVectorDrawables(styleHelper.getDrawableStyleIds()[typeId]);
    }

    /**
     * The disabled drawables are copies of the enabled ones with alpha 0x4D, so recoloring must
     * reach both pairs, as fillVectorStateColors does.
     */
    private void loadVectorDrawables(int[] states) {
        backgroundDrawable = VSvgColorUtils.getVectorDrawableByStyle(context, styleRes, states[0]);
        disabledBackgroundDrawable = VSvgColorUtils.copyDrawableAndSetAlpha(backgroundDrawable, 0x4D);
        frameDrawable = VSvgColorUtils.getVectorDrawableByStyle(context, styleRes, states[1]);
        disabledFrameDrawable = VSvgColorUtils.copyDrawableAndSetAlpha(frameDrawable, 0x4D);
    }


    /**
     * Each mask is optional; a null mask or a null animation leaves that drawable as loaded. The
     * first two masks recolor the check animation and the last two the uncheck animation, by path
     * name and by target name respectively.
     */
    private void applyAnimStateColors(boolean[] backgroundsArray,
                                      boolean[] frameArray,
                                      boolean[] tickArray,
                                      boolean[] tickStroke) {
       if(backgroundsArray!=null){
           Drawable checkAnim=checkAnimDrawable;
           if(checkAnim!=null){
               fillAnimPathColors(checkAnim, backgroundsArray);
           }
       }
        if(frameArray!=null){
            Drawable checkAnim=checkAnimDrawable;
            if(checkAnim!=null){
                fillAnimTargetColors(checkAnim, frameArray);
            }
        }
        if(tickArray!=null){
            Drawable uncheckAnim=uncheckAnimDrawable;
            if(uncheckAnim!=null){
                fillAnimPathColors(uncheckAnim, tickArray);
            }
        }
        if(tickStroke!=null){
            Drawable uncheckAnim=uncheckAnimDrawable;
            if(uncheckAnim!=null){
                fillAnimTargetColors(uncheckAnim, tickStroke);
            }
        }
    }




   /**
    * Mask positions 0 to 3 select background, frame, tick and tick stroke paths, and the tick
    * stroke reuses the tick color. Example: mask {true,false,true,false} fills only
    * CHECK_BOX_BACKGROUND and CHECK_BOX_TICK. The mask needs at least four entries.
    */
   private void fillAnimPathColors(Drawable animVectorDrawable, boolean[] pathArray) {
        if(pathArray==null){
            return;
        }
        HashMap<String, Integer> pathColors = new HashMap<>();
        if (pathArray[0]) {
            pathColors.put("CHECK_BOX_BACKGROUND", currentBackgroundColor);
        }
        if (pathArray[1]) {
            pathColors.put("CHECK_BOX_FRAME", currentFrameColor);
        }
        if (pathArray[2]) {
            pathColors.put("CHECK_BOX_TICK", currentTickColor);
        }
        if (pathArray[3]) {
            pathColors.put("CHECK_BOX_TICK_STROKE", currentTickColor);
        }
        VSvgColorUtils.getAnimVectorDrawableAfterFillColorByPathName(animVectorDrawable, pathColors);
        pathColors.clear();
    }

    /**
     * Each target gets a pair of colors, with background and frame swapped between the two slots
     * for the first two names. Only three mask positions are read, and the mask must be non-null;
     * applyAnimStateColors filters out null masks first.
     */
    private void fillAnimTargetColors(Drawable animVectorDrawable, boolean[] targetArray) {
        HashMap<String, Pair<Integer, Integer>> targetColors = new HashMap<>();
        if (targetArray[0]) {
            targetColors.put("CHECK_BOX_BACKGROUND", new Pair<>(currentBackgroundColor, currentFrameColor));
        }
        if (targetArray[1]) {
            targetColors.put("CHECK_BOX_FRAME", new Pair<>(currentFrameColor, currentBackgroundColor));
        }
        if (targetArray[2]) {
            targetColors.put("CHECK_BOX_TICK", new Pair<>(currentTickColor, currentTickColor));
        }
        VSvgColorUtils.getAnimVectorDrawableAfterFillColorByTargetName(animVectorDrawable, targetColors);
        targetColors.clear();
    }

    /**
     * Uses the same four-position mask as the path variant, but position 3 names the frame stroke
     * and takes the frame color. The map goes to VSvgColorUtils, which writes the colors into the
     * drawable.
     */
    private void fillVectorColors(Drawable vectorDrawable,boolean[] colorArray) {
        HashMap<String, Integer> colors = new HashMap<>();
        if (colorArray[0]) {
            colors.put("CHECK_BOX_BACKGROUND", currentBackgroundColor);
        }
        if (colorArray[1]) {
            colors.put("CHECK_BOX_FRAME", currentFrameColor);
        }
        if (colorArray[2]) {
            colors.put("CHECK_BOX_TICK", currentTickColor);
        }
        if (colorArray[3]) {
            colors.put("CHECK_BOX_FRAME_STROKE", currentFrameColor);
        }
        VSvgColorUtils.getVectorDrawableAfterFillColor(vectorDrawable, colors);
        colors.clear();
    }


    /**
     * Refills static and animated drawables with the current colors and rebuilds the button
     * drawable; each color callback ends here after changing a current color.
     */
    private void updateDrawables() {
        if (!useSystemCheckBox) {
            fillVectorStateColors(styleHelper.getBackgroundFillFlags()[typeId], styleHelper.getFrameFillFlags()[typeId]);
            applyAnimStateColors(styleHelper.getCheckAnimPathFlags()[typeId],
                    styleHelper.getCheckAnimTargetFlags()[typeId],
                    styleHelper.getUncheckAnimPathFlags()[typeId],
                    styleHelper.getUncheckAnimTargetFlags()[typeId]);
            // Rebuilding creates a fresh AnimatedStateListDrawable, so the transitions earlier
            // added by loadAnimRes survive only because the animation fields are passed in again.
            applyDefaultStateDrawables(typeId);
        }

    }

    /**
     * Each flag set recolors the enabled drawable and its disabled copy together, keeping both in
     * the same color.
     */
    private void fillVectorStateColors(boolean[] backgroundArray, boolean[] frameArray) {
        if(backgroundArray!=null){
            Drawable background=this.backgroundDrawable;
            if(background!=null){
                fillVectorColors(background, backgroundArray);
                fillVectorColors(disabledBackgroundDrawable, backgroundArray);
            }
        }
        if(frameArray!=null){
            Drawable frame=this.frameDrawable;
            if(frame!=null){
                fillVectorColors(frame, frameArray);
                fillVectorColors(disabledFrameDrawable, frameArray);
            }
        }
    }

    /**
     * Expects at least four drawables in the order checked, unchecked, disabled checked, disabled
     * unchecked; a shorter non-empty list throws IndexOutOfBoundsException. Only the enabled
     * states get ids 1 and 2, which the transitions refer to. The first matching entry wins, and
     * every disabled entry reuses drawable 2 or 3.
     */
    public static AnimatedStateListDrawable createAnimatedStateDrawable(ArrayList<Drawable> array, ArrayList<Drawable> animArray) {
        AnimatedStateListDrawable stateListDrawable = new AnimatedStateListDrawable();
        if (array != null && !array.isEmpty()) {
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, array.get(0), 1);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, array.get(1), 2);
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked, -android.R.attr.state_window_focused}, array.get(2));
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked, -android.R.attr.state_window_focused}, array.get(3));
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_focused}, array.get(2));
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked, android.R.attr.state_focused}, array.get(3));
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, array.get(3));
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, array.get(2));
        }
        // animArray index 0 runs from checked (1) to unchecked (2) and index 1 the reverse, so
        // callers put the uncheck animation first.
        if (animArray != null && !animArray.isEmpty()) {
            stateListDrawable.addTransition(1, 2, (AnimatedVectorDrawable) animArray.get(0), false);
            stateListDrawable.addTransition(2, 1, (AnimatedVectorDrawable) animArray.get(1), false);
        }
        return stateListDrawable;
    }

    /**
     * Builds the button drawable from the loaded fields; the animation pair is included only when
     * both are loaded.
     */
    private void applyDefaultStateDrawables(int typeId) {
        applyStateDrawables(backgroundDrawable,
                frameDrawable,
                disabledBackgroundDrawable,
                disabledFrameDrawable,
                checkAnimDrawable,
                uncheckAnimDrawable);
    }

    /**
     * Public entry that installs any four static drawables plus optional animations. Nothing
     * changes unless all four static drawables are non-null. Clearing the tint list keeps the
     * button tint from overriding the filled colors.
     */
    public void applyStateDrawables(Drawable background,
                                    Drawable frame,
                                    Drawable disabledBackground,
                                    Drawable disabledFrame,
                                    Drawable checkAnim,
                                    Drawable unCheckAnim) {
        ArrayList<Drawable> stateList = new ArrayList<>();
        ArrayList<Drawable> animList = new ArrayList<>();
        boolean hasAnim = unCheckAnim != null && checkAnim != null;
        if (hasAnim) {
            animList.add(unCheckAnim);
            animList.add(checkAnim);
        }
        AnimatedStateListDrawable stateListDrawable = null;
        boolean stateReadyToSet = background != null && frame != null && disabledBackground != null && disabledFrame != null;
        if (stateReadyToSet) {
            stateList.add(background);
            stateList.add(frame);
            stateList.add(disabledBackground);
            stateList.add(disabledFrame);
            if (animList.isEmpty()) {
                stateListDrawable = createAnimatedStateDrawable(stateList, null);
            } else {
                stateListDrawable = createAnimatedStateDrawable(stateList, animList);
            }
        }
        if (stateListDrawable != null) {
            setButtonDrawable(stateListDrawable);
            setButtonTintList(null);
            currentButtonDrawable = stateListDrawable;
        }
        stateList.clear();
        animList.clear();
    }

    /**
     * The same id returns early. Otherwise new static drawables are loaded and the animation pair
     * is cleared. The rebuilt button drawable has no transitions until the next qualifying
     * setChecked or prepareButtonDrawable reloads them for the new type.
     */
    public void setTypeId(int typeId) {
        if (!useSystemCheckBox) {
            if (this.typeId == typeId) {
                return;
            }
            this.typeId = typeId;
            initVectorDrawables();
            checkAnimDrawable = null;
            uncheckAnimDrawable = null;
            updateDrawables();
        }
    }


    /**
     * Lets a caller fetch the finished drawable outside the check flow. It applies the color mode
     * and loads animations when missing, without the enabled and focus test that setChecked uses.
     */
    public Drawable prepareButtonDrawable(boolean followSystemColor) {
        if (!useSystemCheckBox) {
            setFollowSystemColor(followSystemColor);
            if (checkAnimDrawable == null) {
                loadAnimRes();
            }
        }
        return currentButtonDrawable;
    }

    public int getCurrentCheckMultiStatus() {
        return currentCheckMultiStatus;
    }

    /**
     * -1 marks the system-checkbox mode, which has no type index.
     */
    public int getCurrentTypeId() {
        if (useSystemCheckBox) {
            return -1;
        } else {
            return typeId;
        }
    }


    /**
     * setChecked consults this to decide whether to load animations; allowLoadAnimWithoutFocus
     * makes the view report focus even when the window has none.
     */
    @Override
    public boolean hasWindowFocus() {
        boolean shouldLoadAnim = super.hasWindowFocus() || allowLoadAnimWithoutFocus;
        return shouldLoadAnim;
    }

    /**
     * In multi-status mode a click does not flip the box; the checked state then changes only
     * through setCheckMultiStatus or a direct setChecked.
     */
    @Override
    public void toggle() {
        if (!multiStatusMode) {
            super.toggle();
        }
    }

    /**
     * 重新获取默认颜色，例如夜间模式切换后
     */
    public void resetDefaultColor(Context context, boolean recoverBackground, boolean recoverFrame, boolean recoverTick, boolean recoverText) {
        if (DEBUG) {
            // isNightModeActive exists only from API 30, hence the version guard around the log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                VLogUtils.i(TAG, "resetDefaultColor uiMode:" + context.getResources().getConfiguration().uiMode + " night: " + context.getResources().getConfiguration().isNightModeActive());
            }
        }
        if (recoverBackground) {
            if (backgroundColorResId != 0) {
                defaultBackgroundColor = VResUtils.getColor(context, backgroundColorResId);
            } else {
                defaultBackgroundColor = VThemeIconUtils.getThemeColor(context, "torviria.checkbox.background_color", VThemeIconUtils.getThemeMainColor(context));
            }
        }
        if (recoverFrame) {
            if (frameColorResId != 0) {
                defaultFrameColor = VResUtils.getColor(context, frameColorResId);
            } else {
                defaultFrameColor = VThemeIconUtils.getThemeColor(context, "torviria.checkbox.frame_color",
                        VResUtils.getColor(context, R.color.torviria_selection_checkbox_frame_color_vos5_0));
            }
        }
        if (recoverTick) {
            if (tickColorResId != 0) {
                defaultTickColor = VResUtils.getColor(context, tickColorResId);
            } else {
                defaultTickColor = VThemeIconUtils.getThemeColor(context, "torviria.checkbox.tick_color",
                        VResUtils.getColor(context, R.color.torviria_selection_checkbox_tick_color_vos5_0));
            }
        }
        if (recoverText) {
            setTextColor(VResUtils.getColor(context, R.color.torviria_selection_text_color_vos5_0));
        }
        VThemeIconUtils.setSystemColorOS4(this.context, followSystemColor, this);
    }

    /**
     * Logs before the mode check; the flag is stored and reapplied only in the custom-drawable
     * mode.
     */
    public void setFollowSystemColor(boolean followSystemColor) {
        logState("setFollowSystemColor");
        if (!useSystemCheckBox) {
            this.followSystemColor = followSystemColor;
            VThemeIconUtils.setSystemColorOS4(context, followSystemColor, this);
        }
    }

    @Override
    public void setMyDynamicColor() {
        logState("setMyDynamicColor");
        int myDynamicPrimaryIndex40Color = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_40);
        int myDynamicPrimaryIndex100Color = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_100);
        int myDynamicNeutralIndex70Color = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL_VARIANT, VThemeIconUtils.MY_INDEX_70);
        myDynamicNeutralIndex70Color = VViewUtils.colorReplaceAlpha(myDynamicNeutralIndex70Color, 0.4f);
        if (currentBackgroundColor != myDynamicPrimaryIndex40Color || currentFrameColor != myDynamicNeutralIndex70Color || myDynamicPrimaryIndex100Color != defaultTickColor) {
            currentBackgroundColor = myDynamicPrimaryIndex40Color;
            currentFrameColor = adjustFrameColor(myDynamicNeutralIndex70Color);
            currentTickColor = myDynamicPrimaryIndex100Color;
            updateDrawables();
        }
    }

    /**
     * 子类可重写以调整框的颜色
     */
    protected int adjustFrameColor(int frameColor) {
        // Identity by default; each of the three color callbacks passes the frame color through
        // here before storing it in currentFrameColor.
        return frameColor;
    }

    /**
     * The color setters change only the default color; setViewDefaultColor is what copies defaults
     * into the current fields and repaints.
     */
    public void setCheckBackgroundColor(int color) {
        logState("setCheckBackgroundColor");
        if (!useSystemCheckBox) {
            defaultBackgroundColor = color;
            VThemeIconUtils.setSystemColorOS4(context, followSystemColor, this);
        }
    }

    public void setCheckFrameColor(int color) {
        if (!useSystemCheckBox) {
            defaultFrameColor = color;
            VThemeIconUtils.setSystemColorOS4(context, followSystemColor, this);
        }
    }

    public void setCheckTickColor(int color) {
        if (!useSystemCheckBox) {
            defaultTickColor = color;
            VThemeIconUtils.setSystemColorOS4(context, followSystemColor, this);
        }
    }

    @Override
    public void setMyDynamicColorNightMode() {
        logState("setMyDynamicColorNightMode");
        int myDynamicPrimaryIndex80Color = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_80);
        int myDynamicPrimaryIndex20Color = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_20);
        int myDynamicNeutralIndex60Color = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL_VARIANT, VThemeIconUtils.MY_INDEX_60);
        myDynamicNeutralIndex60Color = VViewUtils.colorReplaceAlpha(myDynamicNeutralIndex60Color, 0.4f);
        if (currentBackgroundColor != myDynamicPrimaryIndex80Color || currentFrameColor != myDynamicNeutralIndex60Color || myDynamicPrimaryIndex20Color != defaultTickColor) {
            currentBackgroundColor = myDynamicPrimaryIndex80Color;
            currentFrameColor = adjustFrameColor(myDynamicNeutralIndex60Color);
            currentTickColor = myDynamicPrimaryIndex20Color;
            updateDrawables();
        }
    }

    @Override
    public void setViewDefaultColor() {
        logState("setViewDefaultColor");
        if (currentBackgroundColor != defaultBackgroundColor || currentFrameColor != defaultFrameColor || currentTickColor != defaultTickColor) {
            currentBackgroundColor = defaultBackgroundColor;
            currentFrameColor = adjustFrameColor(defaultFrameColor);
            currentTickColor = defaultTickColor;
            updateDrawables();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (context != null && styleRes != 0) {
            if (isEnabled() && hasWindowFocus()) {
                loadAnimRes();
            }
        }
        if (DEBUG) {
            VLogUtils.i(TAG, "setChecked:" + checked
                    + " type:" + typeId
                            + " text:" + getText()
                            + " hasWindowFocus():" + hasWindowFocus()
                            + " hash: " + hashCode()
                            + " windowVisible:" + getWindowVisibility()
                            + " visbile:" + getVisibility()
                            + " mAllowLoadAnimWithoutFocus:" + allowLoadAnimWithoutFocus
                            + " mCurrentCheckFrameColor:" + Integer.toHexString(currentFrameColor)
                            + "  mDefaultCheckFrameColor:" + Integer.toHexString(defaultFrameColor)
            );
        }
        super.setChecked(checked);
    }

    /**
     * Looks up a checkbox drawable by name in a fixed resource package and tries a second name
     * when the first is missing. getIdentifier returns 0 for a missing name, which leaves the
     * result null.
     */
    private Drawable getSysCheckDrawable() {
        int checkDrawableId = context.getResources().getIdentifier("minelin_btn_check_light", "drawable", "vivo");
        if (checkDrawableId == 0) {
            checkDrawableId = context.getResources().getIdentifier("btn_check", "drawable", "vivo");
        }
        Drawable checkDrawable = null;
        if (checkDrawableId > 0) {
            checkDrawable = context.getDrawable(checkDrawableId);
        }
        return checkDrawable;
    }

    /**
     * Registering a listener also switches on multi-status mode, even when the listener is null.
     */
    public void setCheckMultiStatusChangeListener(OnCheckMultiStatusListener listener) {
        multiStatusMode = true;
        checkMultiStatusListener = listener;
    }

    /**
     * Runs a state machine over three type pairs (0/3, 1/4, 2/5) and the status values 10, 20 and
     * 30. The stored status and mode update even when nothing changes. Returns true and notifies
     * the listener only when a branch acts; type ids outside 0 to 5 change nothing.
     */
    public boolean setCheckMultiStatus(int checkStatus) {
        boolean isStatusChanged = false;
        currentCheckMultiStatus = checkStatus;
        multiStatusMode = true;
        if (DEBUG) {
            VLogUtils.i(TAG, "setCheckMultiStatus mCurrentTypeId:" + typeId + " ischeck:" + isChecked() + " checkStatus:" + checkStatus);
        }
        switch (typeId) {
            case 0:
            case 3:
                if (isChecked()) {
                    // Example: type 0 checked with status 20 switches to type 1 and then unchecks,
                    // and type 3 goes to 4 the same way. Status 10 while checked does nothing.
                    if (checkStatus == 10) {

                    } else if (checkStatus == 20) {
                        isStatusChanged = true;
                        int realTypeId = typeId == 0 ? 1 : 4;
                        setTypeId(realTypeId);
                        setChecked(false);
                    } else if (checkStatus == 30) {
                        isStatusChanged = true;
                        setChecked(false);
                    }
                } else {
                    if (checkStatus == 10) {
                        isStatusChanged = true;
                        setChecked(true);
                    } else if (checkStatus == 20) {
                        isStatusChanged = true;
                        int realTypeId = typeId == 0 ? 2 : 5;
                        setTypeId(realTypeId);
                        setChecked(true);
                    }
                }
                break;

            case 1:
            case 4:
                if (isChecked()) {
                    if (checkStatus == 10) {

                    } else if (checkStatus == 20) {
                        isStatusChanged = true;
                        setChecked(false);
                    } else if (checkStatus == 30) {
                        isStatusChanged = true;
                        int realTypeId = typeId == 1 ? 0 : 3;
                        setTypeId(realTypeId);
                        setChecked(false);
                    }
                } else {
                    if (checkStatus == 10) {
                        isStatusChanged = true;
                        setChecked(true);
                    } else if (checkStatus == 20) {

                    } else if (checkStatus == 30) {
                        // Type 1 or 4 unchecked with status 30 moves to type 2 or 5, then checks
                        // and unchecks, so the box ends unchecked in the new type after passing
                        // through checked.
                        isStatusChanged = true;
                        int realTypeId = typeId == 1 ? 2 : 5;
                        setTypeId(realTypeId);
                        setChecked(true);
                        setChecked(false);
                    }
                }
                break;
            case 2:
            case 5:
                if (isChecked()) {
                    if (checkStatus == 10) {
                        isStatusChanged = true;
                        // Type 2 or 5 checked with status 10 moves to type 1 or 4, passes through
                        // unchecked and ends checked again.
                        int realTypeId = typeId == 2 ? 1 : 4;
                        setTypeId(realTypeId);
                        setChecked(false);
                        setChecked(true);
                    } else if (checkStatus == 20) {

                    } else if (checkStatus == 30) {
                        isStatusChanged = true;
                        setChecked(false);
                    }
                } else {
                    if (checkStatus == 10) {
                        isStatusChanged = true;
                        int realTypeId = typeId == 2 ? 0 : 3;
                        setTypeId(realTypeId);
                        setChecked(true);
                    } else if (checkStatus == 20) {
                        isStatusChanged = true;
                        setChecked(true);
                    } else if (checkStatus == 30) {

                    }
                }
                break;
        }
        // The listener receives the status passed in, and only when a branch actually acted.
        if (checkMultiStatusListener != null && isStatusChanged) {
            checkMultiStatusListener.onStatusChanged(this, currentCheckMultiStatus);
        }
        return isStatusChanged;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // When the view becomes visible and follows system color, colors are reapplied; a button
        // drawable set through setVButtonDrawable suppresses this.
        super.onVisibilityChanged(changedView, visibility);
        logState("onVisibilityChanged visibility:" + visibility);
        if (!useSystemCheckBox) {
            if (visibility == VISIBLE && followSystemColor && !vButtonDrawableSet) {
                VThemeIconUtils.setSystemColorOS4(context, followSystemColor, this);
            }
        }
    }


    public void setVBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        if (background != null) {
            vBackgroundSet = true;
        } else {
            vBackgroundSet = false;
        }
    }

    /**
     * Unlike applyStateDrawables, this does not update currentButtonDrawable, so onMeasure keeps
     * clamping against the last drawable this class built.
     */
    public void setVButtonDrawable(Drawable drawable) {
        super.setButtonDrawable(drawable);
        if (drawable != null) {
            vButtonDrawableSet = true;
        } else {
            vButtonDrawableSet = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (currentButtonDrawable != null) {
            int drawableHeight = currentButtonDrawable.getIntrinsicHeight();
            if (TextUtils.isEmpty(getText()) && getBackground() == null) {
                /**
                 * 无文本且无背景时，高度不超过Drawable的高度
                 */
                if (getMeasuredHeight() > drawableHeight) {
                    setMeasuredDimension(getMeasuredWidth(), currentButtonDrawable.getIntrinsicHeight());
                }
            }
        }
    }




    /**
     * Places the drawable horizontally and gives the view background the same bounds. With exact
     * CENTER gravity, box and text are centered together: width 200, drawable 24 and text 76 give
     * left (200-24-76)/2 = 50 and right 74. Otherwise layout direction 1 (RTL) pins the box right,
     * e.g. 176 to 200.
     */
    private void drawCheckBox(Canvas canvas, Drawable drawable, int intrinsicHeight, int intrinsicWidth, int checkBoxDrawTop) {

        //避免异常顶部值小于0使动画部分区域画不到
        checkBoxDrawTop = Math.max(checkBoxDrawTop, 0);
        int bottom = checkBoxDrawTop + intrinsicHeight;
        int checkDrawRight;

        int checkDrawLeft;
        if (getGravity() == Gravity.CENTER) {
            //当居中时，Drawable大小不变基于文本大小居中
            checkDrawLeft = (int) (getWidth() - drawable.getIntrinsicWidth() - this.getPaint().measureText(getText().toString())) / 2;
            checkDrawRight = drawable.getIntrinsicWidth() + checkDrawLeft;
        } else {
            int layoutDirection = getLayoutDirection();
            checkDrawLeft = layoutDirection == 1 ? getWidth() - intrinsicWidth : 0;
            checkDrawRight = layoutDirection == 1 ? getWidth() : intrinsicWidth;
        }
        drawable.setBounds(checkDrawLeft, checkBoxDrawTop, checkDrawRight, bottom);
        Drawable background = getBackground();
        if (background != null) {
            background.setBounds(checkDrawLeft, checkBoxDrawTop, checkDrawRight, bottom);
        }
        drawable.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        VReflectionUtils.setCanvasNightMode(canvas, 0);
        Drawable drawable = getButtonDrawable();
        if (drawable != null) {
            int majorGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int drawableH = drawable.getIntrinsicHeight();
            int drawableW = drawable.getIntrinsicWidth();
            int drawTop = 0;
            switch (majorGravity) {
                case Gravity.CENTER_VERTICAL:
                    if (!TextUtils.isEmpty(getText())) {
                        TextPaint textPaint = getPaint();
                        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
                        /**以文本Ascent线为基准对齐*/
                        int baseLine = fontMetricsInt.ascent;
                        int verticalOffset = 0;
                        // Multi-line text in a view taller than the box aligns the box with the
                        // first line: ascent minus top plus top padding. Otherwise the box is
                        // centered, e.g. height 48 and drawable 24 give top 12, and the text is
                        // offset to the vertical middle plus one dp.
                        if (getHeight() > drawableH && getLineCount() > 1) {
                            drawTop = (int) (baseLine - fontMetricsInt.top + getPaddingTop());
                        } else {
                            /**默认垂直居中*/
                            drawTop = (getHeight() - drawableH) / 2;
                            int textHeight = (fontMetricsInt.bottom - fontMetricsInt.top);
                            verticalOffset = (getHeight() - textHeight) / 2 + VPixelUtils.dp2Px(1.0f);
                        }

                        drawCheckBox(canvas, drawable, drawableH, drawableW, drawTop);

                        // The layout width excludes both paddings and the box, and is clamped at
                        // zero for very narrow views.
                        int availableTextWidth = getWidth() - getPaddingStart() - getPaddingEnd() - drawableW;
                        if (layout == null || !getText().equals(lastText)) {
                            // Built with the view's own spacing, break strategy, hyphenation,
                            // justification and max-lines settings so the wrapping follows the
                            // TextView configuration.
                            layout = StaticLayout.Builder.obtain(getText(), 0, getText().length(), textPaint, Math.max(availableTextWidth, 0))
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
                            // Color and size are set on the shared text paint right before each
                            // layout draw.
                            textPaint.setColor(getCurrentTextColor());
                            textPaint.setTextSize(getTextSize());
                            // Example, left to right: drawable 24 and paddingStart 8 start the
                            // text at 32. In RTL the text starts at paddingEnd.
                            int textStart = (getLayoutDirection() == LAYOUT_DIRECTION_RTL) ? getPaddingEnd() : drawableW + getPaddingStart();
                            if (getGravity() == Gravity.CENTER) {
                                // With exact centre gravity the text follows the centred drawable.
                                textStart = (int) (getWidth() - drawableW - textPaint.measureText(getText().toString())) / 2 + drawableW;
                            }
                            canvas.save();
                            canvas.translate(textStart, verticalOffset);
                            layout.draw(canvas);
                            canvas.restore();
                        }
                    } else {
                        drawCheckBox(canvas, drawable, drawableH, drawableW, (getHeight() - drawableH) / 2);
                    }
                    break;
                // BOTTOM falls through to the default case. drawTop is used only for empty text,
                // since with text the superclass draws both the button and the text.
                case Gravity.BOTTOM:
                    drawTop = getHeight() - drawableH;
                    //继续按默认方式绘制
                case Gravity.TOP:
                default:
                    if (!TextUtils.isEmpty(getText())) {
                        super.onDraw(canvas);
                    } else {
                        drawCheckBox(canvas, drawable, drawableH, drawableW, drawTop);
                    }
                    break;
            }
        }
    }
}
