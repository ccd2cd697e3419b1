/*
 * Draws a vertical wheel of text items around a centre slot, lets the user drag and fling it,
 * snaps it to whole rows and reports the item that lands in the centre. Data enters through
 * setNumericRange, setRangeData or setData. updateItemMetrics measures the text, and onMeasure and
 * onSizeChanged derive row height and the allowed scroll range; every index is then computed from
 * the shared scrollOffsetY and selectedItemPosition. Touch moves change scrollOffsetY directly,
 * while a release, fling or programmatic scroll starts the SpringScroller and posts this Runnable,
 * whose run step copies the scroller position each frame and, once the scroller finishes, calls
 * notifySelectedItem to fire the listeners. onDraw turns the offset into visible rows, can bend
 * them with a Camera, and queues haptic and sound feedback onto a background thread created on
 * attach and released on detach.
 */
package com.torviria.widget.timepicker;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.torviria.core.utils.VGlobalThemeUtils;
import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VSystemPropertiesUtils;
import com.torviria.core.utils.VTextWeightUtils;
import com.torviria.core.utils.VThemeIconUtils;

import display.RefreshRateUtils;
import scroll.DrawableComparator;
import scroll.SpringScroller;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements Runnable so the view itself is posted to handler as the per-frame scroll step; run
 * reposts itself with frameDelay while the scroller is still moving.
 */
public class VScrollNumberPicker extends View implements Runnable {
    /**
     * Placeholder that notifySelectedItem reports for the first or last index when startEmpty or
     * endEmpty is set; onDraw rewrites it to "----" or "--" depending on whether the widest text
     * is wider than two digits.
     */
    private String emptyText = "--";
    /**
     * When set, index 0 is drawn as dashes in non-cyclic mode and reported as emptyText; endEmpty
     * does the same for the last index. Neither setter requests a redraw.
     */
    private boolean startEmpty = false;
    private boolean endEmpty = false;
    /**
     * setWholeUnitText keeps this and showUnitText opposite, so the unit appears either on every
     * row or once beside the centre row.
     */
    private boolean wholeUnitText = false; //是否在每一项文本后追加单位文本
    /**
     * Static, so setDebug switches logging and the debug overlays in onDraw for every instance at
     * once.
     */
    private static boolean debug = VLogUtils.sIsDebugOn;
    /**
     * 滚轮文本数据
     */
    private List data;

    /**
     * 滚动控制器
     */
    private final SpringScroller scroller;

    /**
     * 计算触摸滑动速度
     */
    private VelocityTracker velocityTracker;

    /**
     * Drawn text item count
     */
    private int drawnItemCount;

    /**
     * Half of drawn text count of wheel
     */
    private int halfDrawnItemCount;

    /**
     * The area to draw wheel, exclude padding
     */
    private Rect drawnRect;

    /**
     * Indicator will be drawn in this area.
     */
    private Rect indicatorTopRect;
    /**
     * updateIndicatorRects places this rect across the upper edge of the centre slot, while
     * indicatorTopRect straddles the lower edge; both are drawn only when indicator is on.
     */
    private Rect indicatorBottomRect;

    /**
     * Curtain will be drawn in this area.
     */
    private Rect curtainRect;

    /**
     * Rotate the text vertical
     */
    private Camera camera;

    /**
     * Text items need to be rotated
     */
    private Matrix rotateMatrix;

    /**
     * Text items need to be translated
     */
    private Matrix translateMatrix;

    /**
     * The width of the text which is maximum length.
     */
    private int maxItemWidth;
    /**
     * Last result of computeStepOffset, kept for the debug logs in computeFlingOffset.
     */
    private int checkStep;

    /**
     * Y coordinate of wheel view's center
     */
    private int centerY;

    /**
     * X coordinate of wheel view's center
     */
    private int centerX;

    /**
     * X coordinate of the drawn text
     */
    private int textCenterX;

    /**
     * Baseline Y coordinate of the drawn center text
     */
    private int textBaselineY;

    /**
     * 滚动偏移量
     */
    private int scrollOffsetY;

    /**
     * Scroller Y seen on the previous frame of run; reset to 0 when a touch fling starts so the
     * first frame takes the direct-copy branch, then compared frame to frame to detect a stalled
     * overscroll.
     */
    private int lastScrollY;
    /**
     * The height of text
     */
    private int textHeight;
    /**
     * Any nonzero value enables the feedback that onDraw queues when the centre text changes; zero
     * keeps the wheel silent.
     */
    private int vibrateNumber = 0;

    /**
     * Width of unitText in unitPaint, used to reserve room in maxItemWidth and to decide how far
     * the unit must shift left in onDraw.
     */
    private int unitTextWidth;
    /**
     * Set on a release fast enough to fling and cleared on the next touch down; computeFlingOffset
     * only applies its 60-item step rounding while this is true.
     */
    private boolean isSixtyItems = false;

    /**
     * 项目的高度
     */
    private int itemHeight;

    /**
     * Half of the item height
     */
    private int halfItemHeight;

    /**
     * The raw position of picker.
     * 选择器位置
     */
    private int selectedItemPosition;

    /**
     * Current position of picker.
     */
    private int currentPosition;
    /**
     * Index reported by the previous notifySelectedItem, so dispatchSelectChanged can pass the old
     * and new text; it can hold an unclamped index from setScrollItemPositionByIndex until
     * notifySelectedItem pulls it back into range.
     */
    private int lastPosition;

    /**
     * Read on touch down, where a running animation is aborted only when this is false, and in
     * playFeedback, where it drops the minimum gap between sounds from 15 ms to 0; touch up and
     * cancel clear it.
     */
    private boolean isFlinging;

    /**
     *Last frame's text
     */
    private String lastDrawnText = "";

    /**
     * Whether it is up for scrolling up
     */
    private boolean isScrollUp;
    /**
     * Texts that trigger indexBoundaryListener when they reach the centre; updateBoundaryTexts
     * derives both from boundaryIndex.
     */
    private String boundaryStartText;
    private String boundaryEndText;

    /**
     * The text size
     */
    private int itemTextSize;
    /**
     * The text color
     */
    private int itemTextColor;

    /**
     * 可见文本数
     */
    private int visibleItemCount;

    /**
     * Bound to the looper of the constructing thread, so run and its reposts execute on that
     * thread.
     */
    private final Handler handler;

    /**
     * Used to paint text
     */
    private Paint paint;
    /**
     * Enables the single unit label drawn beside the centre row and shifts every row left by
     * unitTextGap to make room for it.
     */
    private boolean showUnitText = false; //开启单位text的时候设置为true
    /**
     * Used to paint unit text
     */
    private Paint unitPaint;
    /**
     * Fraction of itemTextSize used as the smallest size when textSizeChanged scales rows toward
     * the edges; for example 36 px text gives a minimum of (int)(36 * 0.65) = 23 px.
     */
    private float minTextRatio = 0.65f;
    /**
     * Recomputed whenever itemTextSize changes, in the constructor and in setItemTextSize.
     */
    private int minItemTextSize;

    /**
     * Text color
     */
    private int selectedItemTextColor;

    /**
     * Unit text color.
     */
    private int unitTextColor;

    /**
     * Item space
     */
    private int itemSpace;

    /**
     * Read from attributes; setUnitTextSize updates it together with unitPaint but does not
     * remeasure unitTextWidth.
     */
    private int unitTextSize;

    /**
     * 滚动范围
     */
    private int minScrollY;
    /**
     * minScrollY and maxScrollY bound scrollOffsetY for snapping and spring-back;
     * updateScrollRange sets them to the full int range in cyclic mode.
     */
    private int maxScrollY;

    /**
     * lastTouchY is the Y of the last move that was applied, downTouchY the Y at touch down used
     * to set the scroll direction on release, and downTouchX the X at touch down.
     */
    private int lastTouchY;
    private int downTouchY;
    private int downTouchX;

    private int scrollMode = 1;

    /**
     * Set by setRangeData when the first item is digits or dashes; together with a local-digit
     * locale it makes dispatchSelectChanged report the stored ASCII strings instead of the
     * displayed ones.
     */
    private boolean numericList;

    /**
     * Empty by default; setPickText turns on showUnitText only for a non-empty value, and the text
     * is also appended to accessibility announcements.
     */
    private String unitText = ""; //单位文本
    /**
     * Added twice to maxItemWidth in updateItemMetrics and used as the left shift of every row
     * while showUnitText is on.
     */
    private int unitTextGap; // 单位文本与标签文本的距离
    /**
     * Recomputed in onDraw: how far the rows and the unit label move left when the space right of
     * the text cannot fit the gap plus the unit.
     */
    private int unitOffset = 0; // 单位文本偏移量

    /**
     * True after construction, which selects the flingTo and springBack paths in the touch and
     * scroll code; the other branches use a plain fling with a clamped final Y.
     */
    private boolean useOverScroller;
    /**
     * When true, run reports the centre item on every animation frame instead of only after the
     * scroller has finished.
     */
    private boolean scrollCallback = false;

    /**
     * 开关循环滚动
     */
    private boolean cyclic;

    /**
     * 开关指示符
     */
    private boolean indicator;

    /**
     * 指示颜色
     */
    private int indicatorColor;

    /**
     * Indicator size
     */
    private int indicatorSize;

    /**
     * 开启窗帘
     */
    private boolean curtain;

    /**
     * 窗帘颜色
     */
    private int curtainColor;

    /**
     * 文本呈现大气状态
     */
    private boolean atmospheric;

    /**
     * 是否弯曲绘制
     */
    private boolean curved;

    /**
     * 更改文本大小
     */
    private boolean textSizeChanged;

    /**
     * 项目对齐方式
     */
    private int itemAlign;

    /**
     * 文本宽度。
     */
    private int tempTextMaxWidth;

    /**
     * 存储原始号码列表。
     */
    private List storageNumberList = new ArrayList<>();
    /**
     * Created lazily by getCurrentNumberFormat from the system locale and replaced in
     * onConfigurationChanged; it converts ASCII numbers to local digits for the locales
     * isLocalNumberLocale accepts.
     */
    private NumberFormat numberFormat;
    private Locale locale;

    /**
     * Receives the previous and new text through dispatchSelectChanged, and is skipped when both
     * are equal.
     */
    private SelectChangedListener selectChangedListener;

    /**
     * Duration in milliseconds for startScroll in smoothScrollBy, which sets it to 300 before use.
     */
    private int scrollDuration = 200;

    /**
     * Set when a touch down stops a running animation so run does not report the mid-way item as
     * selected; cleared on release or cancel.
     */
    private boolean stoppedByTouch;
    /**
     * Final scroll offset of the current spring fling; run aborts the scroller as soon as
     * scrollOffsetY equals it exactly.
     */
    private int targetPosition;

    /**
     * Set by run when the scroller reports the same Y on two frames during a touch fling; while
     * set, run nudges scrollOffsetY one pixel per frame instead of copying the scroller position.
     */
    boolean isOverScrollStuck;

    /**
     * 铃声和震动模式
     */
    private boolean hapticEnabled = false;
    /**
     * True unless the global ringer mode setting reads 2, and playFeedback plays the scroll sound
     * only while this is false.
     */
    private boolean soundEnabled = false;

    /**
     * 记录上次震动的内容
     */
    private String lastSelectedText = "";

    /**
     * Keeps soundEnabled in step with the ringer mode setting; registered in onAttachedToWindow
     * and unregistered in onDetachedFromWindow, and its Handler binds to the constructing thread's
     * looper.
     */
    private ContentObserver ringerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfchange) {
            soundEnabled = Settings.Global.getInt(context.getContentResolver(), "mode_ringer", 0) != 2;
        }
    };

    /**
     * Read once when the class loads, from a system property; only the exact value "1" lets
     * playFeedback use the vibrator.
     */
    private final static boolean lraSupported;

    /**
     * 非线性震动
     */
    private Vibrator vibrator;

    /**
     * Found by reflection on the vibrator's class on first use and cached; a failed lookup or call
     * is caught in playFeedback and only printed.
     */
    private Method vibrateMethod;

    static {
        lraSupported = "1".equals(VSystemPropertiesUtils.get("persist.vivo.support.lra", "0"));
    }

    /**
     * Keeps hapticEnabled in step with the system haptic feedback setting, which counts as enabled
     * when missing.
     */
    private ContentObserver hapticObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfchange) {
            hapticEnabled = Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", 1) != 0;
        }
    };

    /**
     * 项目选择监听器
     */
    private ItemSelectedListener itemSelectedListener;

    /**
     * 边界监听器
     */
    private IndexBoundaryListener indexBoundaryListener;

    /**
     * 用于检查滚动的值
     */
    private int baseIndex = 0;

    /**
     * Besides the curtain, it scales rightGap in updateItemMetrics, to 0.4 times four digit widths
     * by default; setCurtainRate does not rerun updateItemMetrics, so a new value only applies
     * after the next remeasure.
     */
    private float curtainRate = 0.4f;
    private int leftGap;
    private int rightGap;
    /**
     * Scales leftGap the same way, as 0.1 times four digit widths.
     */
    private float leftRatio = 0.1f;
    /**
     * Width of the digit "0" in paint; it sets the minimum text width of two digits and decides
     * whether empty slots use "----" or "--".
     */
    private int digitWidth;
    private Context context;
    /**
     * Lower bound for itemHeight in onSizeChanged, truncated to whole pixels, so 2.75 allows rows
     * no shorter than 2 px.
     */
    private float density;
    /**
     * When false, global theme colors are ignored and the default callback uses the custom or
     * resource colors.
     */
    private boolean useGlobalColor;
    private boolean isGlobalTheme; // 是否应用全局主题
    private float romVersion;
    /**
     * Resolved in refreshItemColor2: a custom color of 0 counts as unset, so the resource color is
     * used; fully transparent black therefore cannot be chosen as a custom color.
     */
    private int defaultSelectedColor;
    private int defaultItemColor;
    private int defaultUnitColor;
    /**
     * Written by the public color setters and read by refreshItemColor2; setSelectedItemTextColor
     * writes both the selected and the unit custom colors.
     */
    private int customSelectedColor;
    private int customItemColor;
    private int customUnitColor;
    /**
     * Configuration uiMode seen last; onConfigurationChanged ignores changes that leave it equal.
     */
    private int uiMode;
    /**
     * Background thread and its handler that run playFeedback, so vibration and sound calls run
     * off the drawing thread; built in initVibrateHandler and torn down in releaseVibrateHandler.
     */
    private HandlerThread vibrateThread;
    private Handler vibrateHandler;
    private SoundPool soundPool;
    /**
     * Id returned by SoundPool.load, replaced each time initSoundPool runs.
     */
    private int soundId;
    /**
     * Stream of the last played sound, stopped on detach.
     */
    private int soundStreamId = 0;
    /**
     * Time of the last feedback that reached the sound branch in playFeedback; the gap since then
     * picks the vibration effect and the sound volume.
     */
    private long lastVibrateTime = 0;
    /**
     * Guards soundPool between playFeedback on the feedback thread and its release in
     * onDetachedFromWindow.
     */
    private Object soundLock = new Object();

    /**
     * Delegates with defStyleAttr 0, so only the fallback style resource supplies values missing
     * from XML.
     */
    public VScrollNumberPicker(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public VScrollNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        romVersion = DrawableComparator.getRomVersion(context);
        // Attributes absent from XML come from defStyleAttr or from the fixed default style
        // resource.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VScrollNumberPicker, defStyleAttr, R.style.Minelin_Widget_VScrollNumberPicker_ROM14_0);
        typedArray.getResourceId(R.styleable.VScrollNumberPicker_scroll_data, 0);
        // The initial list comes from the default string array resource; callers replace it
        // through setData or the range setters.
        data = Arrays.asList(this.getResources().getStringArray(R.array.VScrollArrayDefault));
        itemTextSize = (int) typedArray.getDimensionPixelSize(R.styleable.VScrollNumberPicker_selectedItemSize, 36);
        minItemTextSize=(int) (itemTextSize * minTextRatio);
        visibleItemCount = typedArray.getInt(R.styleable.VScrollNumberPicker_scroll_visible_item_count, 5);
        // Index that sits in the centre at scroll offset 0; it is not clamped here, and the next
        // setData or setSelectedItemPosition brings it into range.
        selectedItemPosition = typedArray.getInt(R.styleable.VScrollNumberPicker_scroll_selected_item_position, 0);
        sameWidth = typedArray.getBoolean(R.styleable.VScrollNumberPicker_scroll_same_width, false);
        // -1 means no fixed index, so updateItemMetrics falls through to maximumWidthText or to
        // measuring every item.
        maximumWidthTextPosition = typedArray.getInt(R.styleable.VScrollNumberPicker_scroll_maximum_width_text_position,-1);
        maximumWidthText = typedArray.getString(R.styleable.VScrollNumberPicker_scroll_maximum_width_text);
        selectedItemTextColor = typedArray.getColor(R.styleable.VScrollNumberPicker_scroll_selected_item_text_color, Color.BLUE);
        itemTextColor = typedArray.getColor(R.styleable.VScrollNumberPicker_scroll_item_text_color, Color.GRAY);
        unitTextColor = typedArray.getColor(R.styleable.VScrollNumberPicker_scroll_unit_text_color, 0xff456fff);

        unitTextSize = typedArray.getDimensionPixelSize(R.styleable.VScrollNumberPicker_scroll_unit_text_size, 42);
        itemSpace = typedArray.getDimensionPixelSize(R.styleable.VScrollNumberPicker_scroll_item_space,getResources().getDimensionPixelSize(R.dimen.scroll_item_space));
        cyclic = typedArray.getBoolean(R.styleable.VScrollNumberPicker_scroll_cyclic, true);

        indicator = typedArray.getBoolean(R.styleable.VScrollNumberPicker_scroll_indicator, false);
        indicatorColor = typedArray.getColor(R.styleable.VScrollNumberPicker_scroll_indicator_color, 0xffee3333);
        indicatorSize = typedArray.getDimensionPixelSize(R.styleable.VScrollNumberPicker_scroll_indicator_size, getResources().getDimensionPixelSize(R.dimen.scroll_indicator_size));

        curtain = typedArray.getBoolean(R.styleable.VScrollNumberPicker_scroll_curtain, false);
        curtainColor = typedArray.getColor(R.styleable.VScrollNumberPicker_scroll_curtain_color, 0x88FFFFFF);

        atmospheric = typedArray.getBoolean(R.styleable.VScrollNumberPicker_scroll_atmospheric, false);
        curved = typedArray.getBoolean(R.styleable.VScrollNumberPicker_scroll_curved, true);
        textSizeChanged = typedArray.getBoolean(R.styleable.VScrollNumberPicker_scroll_textSize_changed, false);
        itemAlign = typedArray.getInt(R.styleable.VScrollNumberPicker_minelin_scroll_item_align, 0);
        unitTextGap = typedArray.getDimensionPixelSize(R.styleable.VScrollNumberPicker_scroll_unit_text_gap,getResources().getDimensionPixelSize(R.dimen.scroll_unit_text_gap));
        itemTextSpace = (int) typedArray.getDimensionPixelSize(R.styleable.VScrollNumberPicker_scroll_item_text_space,getResources().getDimensionPixelSize(R.dimen.scroll_item_text_space));
        stringTextSize = typedArray.getDimensionPixelSize(R.styleable.VScrollNumberPicker_scroll_item_string_size, 18);
        useGlobalColor = typedArray.getBoolean(R.styleable.VScrollNumberPicker_scroll_globaltheme_color, true);

        typedArray.recycle();

        // Runs before metrics and layout: it forces visibleItemCount odd so one row sits exactly
        // in the centre, and sizes the drawn window with one extra row above and below.
        updateDrawnItemCount();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(itemTextSize);
        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG);
        unitPaint.setColor(unitTextColor);
        unitPaint.setTextSize(unitTextSize);
        // Both paints share a weight-500 typeface so row text and unit text match.
        Typeface typeface = VTextWeightUtils.getRobotoTypeface(500);
        paint.setTypeface(typeface);
        unitPaint.setTypeface(typeface);

        // updateTextAlign and updateItemMetrics read the paints set up above, and
        // updateItemMetrics also reads data and unitText, so they must follow that setup.
        updateTextAlign();
        updateItemMetrics();
        useOverScroller = true;
        scroller =  new SpringScroller(2,context);
        drawnRect = new Rect();
        indicatorTopRect = new Rect();
        indicatorBottomRect = new Rect();
        curtainRect = new Rect();
        camera = new Camera();
        rotateMatrix = new Matrix();
        translateMatrix = new Matrix();
        // currentPosition is still 0 here, so lastPosition starts at 0 regardless of the
        // selected_item_position attribute.
        this.lastPosition = getCurrentItemPosition();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Initial snapshot of both settings; the observers registered on attach keep these flags
        // current afterwards.
        hapticEnabled = Settings.System.getInt(this.context.getContentResolver(), "haptic_feedback_enabled", 1) != 0;
        soundEnabled = Settings.Global.getInt(this.context.getContentResolver(), "mode_ringer", 0) != 2;

        // Needs data, set above, to pick the boundary texts for boundaryIndex 0.
        updateBoundaryTexts();
        setFocusable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        handler = new Handler();
        // Starting values: 16 ms per frame until a release recomputes it from the refresh rate,
        // and fling thresholds in pixels per second, matching the 1000 ms unit passed to
        // VelocityTracker.
        frameDelay = 16;
        minFlingVelocity = 150;
        maxFlingVelocity = 6500;
        isGlobalTheme = VGlobalThemeUtils.isApplyGlobalTheme(context);
        // Resolves the three text colors from dynamic, global-theme, custom or resource colors
        // before the first draw.
        refreshItemColor2();
        VLogUtils.d(TAG, "vtimepicker_ex_4.2.0.3 mRomVersion=" + romVersion);
        uiMode = context.getResources().getConfiguration().uiMode;
    }
    private static final String TAG="VScrollNumberPicker";
    /**
     * 通过索引设置滚动列表的选中项
     */
    @Deprecated
    public void setScrollItemPositionByIndex(int position) {
        // Moves the wheel instantly, then records the index as the previous position and as
        // baseIndex, which computeStepOffset uses for 60-item flings; both fields receive the
        // index before setSelectedItemPosition clamps it.
        setSelectedItemPosition(position);
        lastPosition = position;
        baseIndex = position;
        logDebug("object:" + this + "   setScrollItemPositionByIndex:" + position);
    }

    /**
     * 通过数值设置滚动列表中的项目位置
     */
    public void setScrollItemPositionByRange(int position) {
        logDebug("object: " + this + "  setScrollItemPositionByRange:" + position);
        // Ignored while a scroll animation is running, so a call during a fling has no effect.
        if (!scroller.isFinished()) return;
        int index = 0;
        // In local-digit locales the list holds formatted numbers, so the value is formatted the
        // same way and looked up by text; a value missing from the list selects the last item.
        if(isLocalNumberLocale()){
            getCurrentNumberFormat();
            String listOriginStr = numberFormat.format(position);
            if(!data.contains(listOriginStr)){
                listOriginStr = (String) data.get(data.size()-1);
            }
            for (; index < data.size() && !listOriginStr.equals(data.get(index)); index++) {
            }
        }else{
            // Otherwise entries made only of dashes are skipped and the others are parsed as
            // integers until one equals position; a non-dash entry that is not an integer makes
            // Integer.valueOf throw. With "0".."59", position 7 stops at index 7, while 99 runs to
            // index 60, which setSelectedItemPosition clamps to 59.
            for (; index < data.size() && (((String) data.get(index)).matches("[-]+") || position != Integer.valueOf((String) data.get(index)).intValue()); index++) {
            }
        }
        setScrollItemPositionByIndex(index);
    }

    /**
     * 通过名称设置滚动列表中的项目位置
     */
    public void setScrollItemPositionByRange(String name) {
        // Same guard as the numeric overload: nothing happens while the scroller is running.
        if (!scroller.isFinished()) return;
        int index;
        // Exact text match; if no entry equals name, index ends at data.size() and the selection
        // clamps to the last item.
        for (index = 0; index < data.size() && !((String) data.get(index)).equals(name); index++) {
        }
        logDebug("object:"+this+"   name:" + name + "  position:" + index);
        setScrollItemPositionByIndex(index);
    }

    /**
     * Computes maxItemWidth, which onMeasure uses as content width, plus the digit width and side
     * gaps used in onDraw. The width source has a fixed priority: first item when sameWidth, then
     * the item at maximumWidthTextPosition, then maximumWidthText, else the widest item.
     * tempTextMaxWidth, which drives alignment and rotation pivots, is updated only in that last
     * case.
     */
    private void updateItemMetrics() {
        textHeight = 0;
        maxItemWidth = 0;
        if (sameWidth) {
            // With sameWidth the list must not be empty, since data.get(0) is read.
            maxItemWidth = (int) paint.measureText(String.valueOf(this.data.get(0)));
        } else if (isValidIndex(maximumWidthTextPosition)) {
            maxItemWidth = (int) paint.measureText(String.valueOf(this.data.get(maximumWidthTextPosition)));
        } else if (!TextUtils.isEmpty(maximumWidthText)) {
            maxItemWidth = (int) paint.measureText(this.maximumWidthText);
        } else {
            for (Object anData : this.data) {
                String text = String.valueOf(anData);
                int width = (int) paint.measureText(text);
                maxItemWidth = Math.max(maxItemWidth, width);
            }
            tempTextMaxWidth = maxItemWidth;
            logDebug(this+"   tempTextMaxWidth: "+tempTextMaxWidth);
        }
        // Example: digitWidth 20 gives rightGap (int)(0.4 * 80) = 32 and leftGap (int)(0.1 * 80) =
        // 8.
        digitWidth = (int) paint.measureText(String.valueOf(0));
        rightGap = (int) (curtainRate*(digitWidth*4));
        leftGap = (int) (leftRatio*(digitWidth*4));
        unitTextWidth = (int) unitPaint.measureText(unitText);
        // Guarantees room for at least two digits, then adds the gap on both sides and the unit; a
        // 60 px widest item, 20 px digits, gap 10 and a 40 px unit give 60 + 20 + 40 = 120.
        maxItemWidth = Math.max(maxItemWidth, 2 * digitWidth) + unitTextGap * 2 + unitTextWidth;

        Paint.FontMetrics fm = paint.getFontMetrics();
        // textHeight spans font bottom to top and feeds the measured height in onMeasure.
        textHeight = (int) (fm.bottom - fm.top);
    }

    /**
     * Creates the pool once and reuses it, but loads the scroll sound file on every call and keeps
     * the newest id in soundId; playback uses the notification audio usage.
     */
    private void initSoundPool() {
        if (soundPool == null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
        soundId = soundPool.load("/system/media/audio/ui/scroll.ogg", 1);
    }

    /**
     * Starts the feedback thread before building the handler, because the handler is bound to that
     * thread's looper; message 0 is the only one acted on and runs playFeedback there. Called on
     * attach and from onDraw when the thread has been released.
     */
    private void initVibrateHandler() {
        if (vibrateThread == null) {
            vibrateThread = new HandlerThread("vibrate");
            vibrateThread.start();
        }
        initSoundPool();
        if (vibrateHandler == null) {
            vibrateHandler = new Handler(vibrateThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            playFeedback();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * 当前语言是否使用本地数字（阿拉伯语、孟加拉语、尼泊尔语、阿萨姆语、马拉地语）
     *
     * @return
     */
    private boolean isLocalNumberLocale(){
        // Decides from the default locale's language code alone; getCurrentNumberFormat takes the
        // system configuration locale instead, so the two can differ when the app sets its own
        // default locale.
        return "ar".equals(Locale.getDefault().getLanguage()) || "bn".equals(Locale.getDefault().getLanguage()) || "ne".equals(Locale.getDefault().getLanguage()) || "as".equals(Locale.getDefault().getLanguage())|| "mr".equals(Locale.getDefault().getLanguage());
    }

    /**
     * 输入数是数字还是线
     */
    private boolean isNumericText(String content){
        if(content == null)
            return false;
        // True only for one or more ASCII digits, or one or more dashes; null and the empty string
        // are false, and so are mixed strings such as "-5".
        return content.matches("[0-9]+") || content.matches("[-]+");
    }

    private boolean isValidIndex(int position) {
        return position >= 0 && position < this.data.size();
    }

    private void logDebug(String s) {
        if (debug) {
            VLogUtils.d("VScrollNumberPicker", s);
        }
    }

    /**
     * Returns the exact spec size, the smaller of content and spec under AT_MOST, and the content
     * size otherwise; this private three-argument version is separate from View's static
     * resolveSize.
     */
    private int resolveSize(int mode, int specSize, int contentSize) {
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                return Math.min(contentSize, specSize);
            case MeasureSpec.UNSPECIFIED:
            default:
                return contentSize;
        }
    }

    /**
     * 通知所选项目滚动
     */
    private void notifySelectedItem() {
        // Guards the division below; itemHeight stays 0 until the first onSizeChanged.
        if (itemHeight == 0) return;
        // Integer division truncates toward zero, so with itemHeight 100 and selectedItemPosition
        // 5, offset -230 gives 5 + 2 = 7 and offset 230 gives 5 - 2 = 3; the remainder by
        // data.size() wraps cyclic offsets, and an empty list would throw here.
        int position = (-scrollOffsetY / itemHeight + selectedItemPosition) % data.size();

        // Java keeps the sign of the dividend, so a negative index is shifted into range; for 60
        // items, -3 becomes 57.
        if (position < 0) {
            position += data.size();
        }

        logDebug(position + " :" + data.get(position) + " : " + scrollOffsetY);
        this.currentPosition = position;

        // itemSelectedListener fires on every call, even when the index is unchanged, before the
        // text-change check in dispatchSelectChanged.
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(this, data.get(position), position);
        }
        // Pulls lastPosition back into range after the list shrank or after an unclamped index was
        // stored.
        if (lastPosition >= data.size()) {
            lastPosition = data.size() - 1;
        }
        String curString = (String) data.get(position);
        String preString = (String) data.get(lastPosition);
        // With startEmpty or endEmpty the first or last index is reported as emptyText instead of
        // its list text, on both the current and the previous side.
        dispatchSelectChanged(position, (startEmpty&&position==0)||(endEmpty&&position==data.size()-1)
                ? emptyText:curString,(startEmpty&&lastPosition==0)||
                (endEmpty&&lastPosition==data.size()-1)?emptyText:preString);
        // Updated only after dispatching so the next call compares against this index.
        lastPosition = position;
    }

    /**
     * Hands three callbacks to VThemeIconUtils, which picks the one that applies; each callback
     * writes the selected, item and unit colors that onDraw reads. Called at construction, on a
     * uiMode change and from every public color setter.
     */
    private void refreshItemColor2() {
        VThemeIconUtils.setSystemColorOS4(context, true, new VThemeIconUtils.ISystemColorRom14() {
            @Override
            public void setMyDynamicColor() {
                // Selected and unit text share one dynamic neutral color and other rows take
                // another; the night callback below uses a different pair of palette indexes.
                selectedItemTextColor = unitTextColor = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_10);
                itemTextColor = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_70);
            }

            @Override
            public void setMyDynamicColorNightMode() {
                selectedItemTextColor = unitTextColor = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_90);
                itemTextColor = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_50);
            }

            @Override
            public void setViewDefaultColor() {
                // A custom color of 0 counts as unset and falls back to the resource color; the
                // unit default reuses the selected-text resource color.
                defaultSelectedColor = (customSelectedColor == 0) ? context.getResources().getColor(R.color.torviria_vtimepicker_selected_item_text_color_vos6_0) : customSelectedColor;
                defaultItemColor = (customItemColor == 0) ? context.getResources().getColor(R.color.torviria_vtimepicker_item_text_color_vos6_0) : customItemColor;
                defaultUnitColor = (customUnitColor == 0) ? context.getResources().getColor(R.color.torviria_vtimepicker_selected_item_text_color_vos6_0) : customUnitColor;
                // 支持彩色取色彩色优先级高，默认颜色优先级低
                selectedItemTextColor = (useGlobalColor && isGlobalTheme) ?
                        VResUtils.getColor(context, VGlobalThemeUtils.getGlobalIdentifier(context, "selected_item_color_light", "color", "vivo")) :
                        defaultSelectedColor;
                itemTextColor = (useGlobalColor && isGlobalTheme) ?
                        VResUtils.getColor(context, VGlobalThemeUtils.getGlobalIdentifier(context, "scroll_item_color_light", "color", "vivo")) :
                        defaultItemColor;
                unitTextColor = (useGlobalColor && isGlobalTheme) ?
                        VResUtils.getColor(context, VGlobalThemeUtils.getGlobalIdentifier(context, "picker_text_color_light", "color", "vivo")) :
                        defaultUnitColor;
            }
        });
        logDebug("-->refreshItemColor(): mIsDefaultGlobalColor=" + useGlobalColor + " mIsGlobalTheme=" + isGlobalTheme
                + " mSelectedItemTextColor=" + Integer.toHexString(selectedItemTextColor)
                + " mItemTextColor=" + Integer.toHexString(itemTextColor)
                + " mUnitTextColor=" + Integer.toHexString(unitTextColor));
    }

    /**
     * Quits the looper first so no further feedback runs, then drops pending messages; both
     * references are nulled so initVibrateHandler can rebuild them on the next attach or draw.
     */
    private void releaseVibrateHandler() {
        if (vibrateThread != null) {
            vibrateThread.quit();
            vibrateThread = null;
        }

        if (vibrateHandler != null) {
            vibrateHandler.removeCallbacksAndMessages(null);
            vibrateHandler = null;
        }
    }

    public void setOnSelectChangedListener(SelectChangedListener selectChangedListeners) {
        this.selectChangedListener = selectChangedListeners;
    }

    /**
     * name is the new text and list the previous text; when both are equal the method returns
     * before any work, so settling back on the same item reports nothing.
     */
    protected void dispatchSelectChanged(int position,String name, String list) {
        if (name != null && list != null && name.equals(list)) {
            return;
        }

        if (selectChangedListener != null) {
            try {
                // In local-digit locales the displayed strings are mapped back to the stored ASCII
                // strings by index; a text missing from data, such as emptyText, gives index -1,
                // the get throws, and the catch leaves any side not yet mapped as displayed text.
                if (numericList && isLocalNumberLocale()) {
                    int location;
                    location = data.indexOf(name);
                    name = (String) storageNumberList.get(location);
                    location = data.indexOf(list);
                    list = (String) storageNumberList.get(location);
                }
            } catch (Exception e) {
                if(name != null) {
                    logDebug("onSelectChanged, curStr:" + name + " mStorageNumberListSize:" + storageNumberList.size() + " mSelectListSize:" + data.size());
                }
            }
            if (name != null && list != null) {
                logDebug("onSelectChanged, isNumFlag:" + numericList + " isLocalNumChanged:" + isLocalNumberLocale() + " curStr:" + name + "  selectItem:" + list
                        + "   mItemTextSize:" + itemTextSize + "  mItemSpace:" + itemSpace + "  mItemHeight:" + itemHeight
                        + "  stringTextSize:" + stringTextSize + "  mItemTextSizeMin:" + minItemTextSize
                        + "  mTextMaxHeight:" + textHeight + "  stringTextGap:" + itemTextSpace);
                // The accessibility announcement uses currentPosition with the unit appended, not
                // the possibly remapped name.
                announceForAccessibility(data.get(currentPosition) + unitText);
                // The previous text goes first, matching the lastItem, item order of
                // SelectChangedListener.
                selectChangedListener.onSelectChanged(list, name);
            }
        }
    }

    /**
     * 设置滚轮数字范围，包括了开始结束数字
     */
    public void setNumericRange(int start, int end, int maxLines) {
        // Builds an inclusive list, ascending or descending: 1 to 5 gives "1".."5", 10 to 8 gives
        // "10","9","8", and equal ends give a single item; maxLines becomes the visible row count.
        int range;
        int size = Math.abs(end - start);
        size = size + 1;
        range = start >= end ? -1 : 1;
        String[] items = new String[size];
        for(int i = 0;i < size;i++){
            items[i] = String.valueOf(i*range + start);
        }
        logDebug("object: " + this + "  setRange  start: " + start + "   end: " + end + "   maxLines:" + maxLines);
        setRangeData(items,maxLines);
    }

    public void setRangeData(String[] list,int maxLines){
        // A null or empty array is ignored, leaving the current list.
        if(list == null || list.length < 1)
            return;
        logDebug("object:" + this + "   setRange  isNum:" + isNumericText(list[0]) + "  list0:"+list[0]+"   isLocalNumChanged()"+isLocalNumberLocale()+"  Locale.getDefault().getLanguage():" + Locale.getDefault().getLanguage() + " listSize:"+list.length);
        // Only the first entry decides whether the whole list is treated as numeric.
        if(isNumericText(list[0])){
            // Keeps the ASCII strings before the array is rewritten in place below, so
            // dispatchSelectChanged can map displayed local digits back to them by index.
            storageNumberList.clear();
            for (int i = 0; i < list.length; i++) {
                storageNumberList.add(list[i]);
            }
            numericList = true;
            try {
                if (isLocalNumberLocale()) {
                    getCurrentNumberFormat();
                    for (int i = 0; i < list.length; i++) {
                        if (!list[i].matches("[-]+")) {
                            // Rewrites the caller's array; dash entries stay as they are, and a
                            // parse failure ends the loop and leaves the rest in ASCII.
                            list[i] = numberFormat.format(Integer.parseInt(list[i]));
                        }
                    }
                }
            } catch (Exception e) {
                logDebug("setRange: change language exception: " + e);
            }
        }else {
            // Text lists switch to the string text size and string row spacing.
            setItemTextSize(stringTextSize);
            setItemSpace(itemTextSpace);
        }
        // With fewer items than rows, cyclic mode is turned off; it is not turned back on here for
        // a longer list.
        if(list.length < maxLines){
            setCyclic(false);
        }
        // setData runs before setVisibleItemCount, so metrics and scroll range are computed from
        // the new list first.
        setData(Arrays.asList(list));
        setVisibleItemCount(maxLines);
    }

    /**
     * Creates the formatter once from the system locale; later calls reuse it until
     * onConfigurationChanged replaces it.
     */
    private void getCurrentNumberFormat() {
        if (locale == null) {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance(locale);
        }
    }

    /**
     * 当数据只有两个时，调用此方法。
     */
    public void toggleTwoItems() {
        // Only acts on a two-item list: from index 0 it scrolls one row up to index 1, from index
        // 1 one row down to index 0.
        if (data.size() == 2) {
            smoothScrollBy(currentPosition == 0, 1);
        }
    }

    /**
     * 将wheel/picker平滑滚动指定的行数。
     *
     * @param toUp   如果为true，向上滚动。否则，往下滚。
     * @param offset 滚动的行数
     */
    public void smoothScrollBy(boolean toUp, int offset) {
        int dataSize = data.size();
        // When the whole list fits in the window, the step is clamped to the rows left in that
        // direction and currentPosition advances at once. With 3 items, 5 rows, currentPosition 1
        // and toUp with offset 3, distance is 1, so the offset becomes 1 and currentPosition
        // becomes 2.
        if (dataSize <= visibleItemCount) {
            // Already at the end in the requested direction, so nothing moves.
            if ((currentPosition == 0 && !toUp) || (currentPosition == data.size() - 1 && toUp)) {
                return;
            }

            int distance;
            if (toUp) {
                distance = dataSize - 1 - currentPosition;
            } else {
                distance = currentPosition;
            }

            offset = Math.min(offset, Math.max(distance, 0));
            if (toUp) {
                currentPosition += offset;
            } else {
                currentPosition -= offset;
            }
        }

        // Covers a zero or negative offset from the caller or from the clamping above.
        if (offset <= 0) return;


        // Marks the scroll as programmatic so run copies the scroller position directly instead of
        // running the stall detection.
        isProgrammaticScroll = true;
        scrollDuration = 300;

        int fromY;
        int toY;

        // Scrolling up moves the offset by -itemHeight per row, which raises the centre index;
        // down adds itemHeight and lowers it.
        if (toUp) {
            fromY = this.scrollOffsetY;
            toY = fromY + (-itemHeight * offset);
            this.scroller.startScroll(0, fromY, 0, toY - fromY, scrollDuration);
        } else {
            fromY = this.scrollOffsetY;
            toY = fromY + (itemHeight * offset);
            this.scroller.startScroll(0, fromY, 0, toY - fromY, scrollDuration);
        }
        // Pins the final Y to the exact row target.
        this.scroller.setFinalY(this.scrollOffsetY + (toY - fromY));


        if (useOverScroller) {
            // When already outside the non-cyclic range, springBack is requested from the current
            // offset toward the bounds.
            if (this.scrollOffsetY > this.maxScrollY || this.scrollOffsetY < this.minScrollY) {
                this.scroller.springBack(this.scrollOffsetY, this.minScrollY, this.maxScrollY);
            }
        }
        handler.post(this);
    }

    public void smoothScrollToPosition(int position) {
        // Out-of-range targets are ignored, which also keeps non-cyclic accessibility steps past
        // either end from moving.
        if (position < 0 || position >= data.size()) {
            return;
        }

        if (itemHeight == 0) return;

        // Same index formula as notifySelectedItem.
        int currentPos = (-scrollOffsetY / itemHeight + selectedItemPosition) % data.size();

        if (currentPos < 0) {
            currentPos += data.size();
        }

        boolean isReverseScroll = false;

        int distance;
        // In cyclic mode the shorter way round is chosen, and isReverseScroll means the index
        // increases. For 60 items, from 58 to 2 the direct distance 56 exceeds 4, so it moves 4
        // rows through 59, 0 and 1; from 2 to 58 it moves 4 rows back through 1, 0 and 59.
        if (cyclic) {
            if (currentPos <= position) {
                distance = position - currentPos;

                if (distance > data.size() - distance) {
                    distance = data.size() - distance;
                } else {
                    isReverseScroll = true;
                }

            } else {
                distance = currentPos - position;

                if (distance > data.size() - distance) {
                    distance = data.size() - distance;
                    isReverseScroll = true;
                }
            }
        } else {
            // Without wrapping, a larger current index moves back directly and a smaller one moves
            // forward.
            if (currentPos > position) {
                distance = currentPos - position;
            } else {
                distance = position - currentPos;

                isReverseScroll = true;
            }
        }


        // Despite its name this holds a pixel distance: negative when the index must increase,
        // since a lower offset shows later items.
        int velocity = isReverseScroll ? -itemHeight * distance : itemHeight * distance;


        if (useOverScroller) {
            isProgrammaticScroll = true;
            // A softer spring than the touch fling's 90 and 38.
            this.scroller.setSpringConfig(40f, 12f);

            // Snaps the current offset to a whole row, truncating toward zero, then adds the
            // distance, so the wheel lands exactly on a row even when it starts mid-row.
            int currentMinFlingY = this.scrollOffsetY / itemHeight * itemHeight + velocity;

            this.targetPosition = currentMinFlingY;

            if (isReverseScroll) {
                int finalPosition = currentMinFlingY;
                this.scroller.flingTo(scrollOffsetY, finalPosition, 0, minScrollY, maxScrollY, itemHeight);

            } else {
                int finalPosition = currentMinFlingY;
                this.scroller.flingTo(scrollOffsetY, finalPosition, 0, this.minScrollY, this.maxScrollY, itemHeight);
            }
        } else {

            // Speed is 150 px/s per row, capped at maxFlingVelocity, and the final Y is then
            // overridden with the snapped row target.
            int initialStartVelocity = Math.min(this.maxFlingVelocity, Math.abs(distance * minFlingVelocity));

            this.scroller.fling(0, this.scrollOffsetY, 0, initialStartVelocity, 0, 0, this.minScrollY, this.maxScrollY);
            int minFlingY = (this.scrollOffsetY / itemHeight) * itemHeight + velocity;


            this.scroller.setFinalY(minFlingY);
        }
        handler.post(this);
    }

    @Override
    public void computeScroll() {
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return SeekBar.class.getName();
    }

    public int getBoundaryIndex() {
        return boundaryIndex;
    }

    /**
     * 获取当前选定项的索引
     */
    public int getCurrentItemPosition() {
        return currentPosition;
    }

    public int getCurtainColor() {
        return curtainColor;
    }

    public float getCurtainRate() {
        return curtainRate;
    }

    /**
     * Returns the list the view holds, not a copy.
     */
    public List getData() {
        return data;
    }

    public boolean getEndEmptyStatus() {
        return endEmpty;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public int getIndicatorSize() {
        return indicatorSize;
    }

    public int getItemAlign() {
        return itemAlign;
    }

    public int getItemSpace() {
        return itemSpace;
    }

    public int getItemTextColor() {
        return itemTextColor;
    }

    public int getItemTextSize() {
        return itemTextSize;
    }

    public String getMaximumWidthText() {
        return maximumWidthText;
    }

    public int getMaximumWidthTextPosition() {
        return maximumWidthTextPosition;
    }

    public Paint getPaint() {
        return paint;
    }

    @Deprecated
    public String getSelectItemText(){
        // Uses currentPosition, which notifySelectedItem updates after a scroll settles.
        logDebug("object:"+this+"   getSelectItemText:"+data.get( getCurrentItemPosition()).toString());
        return data.get( getCurrentItemPosition()).toString();
    }

    @Deprecated
    public int getSelectPosition(){
        logDebug("object: " + this + "   getSelectPosition:"+getCurrentItemPosition()  );
        return getCurrentItemPosition();
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    public int getSelectedItemTextColor() {
        return selectedItemTextColor;
    }

    public boolean getStartEmptyStatus() {
        return startEmpty;
    }

    public Typeface getTypeface() {
        return paint != null ? paint.getTypeface() : null;
    }

    public Paint getUnitPaint() {
        return unitPaint;
    }

    public int getUnitTextColor() {
        return unitTextColor;
    }

    public int getUnitTextGap() {
        return unitTextGap;
    }

    public int getUnitTextSize() {
        return unitTextSize;
    }

    public int getVisibleItemCount() {
        return visibleItemCount;
    }

    public String getmUnitText(){
        return unitText;
    }

    /**
     * Builds the feedback thread and sound pool and starts observing the two settings;
     * onDetachedFromWindow undoes each step.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initVibrateHandler();
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(
                "haptic_feedback_enabled"), false, hapticObserver);
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("mode_ringer"), false, ringerObserver);

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns when uiMode is unchanged, so a locale-only change leaves numberFormat as it was;
        // a uiMode change re-resolves colors through the light or night callbacks.
        if (this.uiMode == newConfig.uiMode) {
            return;
        }
        this.uiMode = newConfig.uiMode;
        this.refreshItemColor2();
        this.invalidate();

        // Locales are compared by reference, so any new Locale object rebuilds the formatter; the
        // displayed list itself is not reformatted.
        if (this.locale != newConfig.locale) {
            this.locale = newConfig.locale;
            this.numberFormat = NumberFormat.getInstance(newConfig.locale);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (hapticObserver != null) {
            context.getContentResolver().unregisterContentObserver(hapticObserver);
        }
        if (ringerObserver != null) {
            context.getContentResolver().unregisterContentObserver(ringerObserver);
        }
        releaseVibrateHandler();

        // Synchronizes on soundLock because playFeedback may be using the pool on the feedback
        // thread; nulling it makes later feedback skip the sound.
        synchronized (soundLock) {
            if (soundPool != null) {
                soundPool.stop(soundStreamId);
                soundPool.release();
                soundPool = null;
            }
        }
    }

    /**
     * Each frame draws drawnItemCount rows, from halfDrawnItemCount above the centre to the same
     * count below. When selectedItemTextColor is not -1, each row is drawn twice: outside the
     * curtain slot in the row color and inside it in the selected color, so a row crossing the
     * slot edge changes color mid-glyph. Feedback, boundary callbacks and the unit offset are also
     * updated here; itemHeight must be above 0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // First row index relative to selectedItemPosition. With 5 visible rows (7 drawn, half 3),
        // selectedItemPosition 10, itemHeight 100 and offset -250, this is 2 - 3 = -1, so rows 9
        // to 15 are drawn at slots -3 to 3.
        int drawnDataStartPos = -scrollOffsetY / itemHeight - halfDrawnItemCount;
        // 显示单位文本时，文本向左让出单位文本间距
        int newPos = showUnitText ? unitTextGap : 0;
        for (int drawnDataPos = selectedItemPosition + drawnDataStartPos, drawnOffsetPos = -halfDrawnItemCount;
             drawnDataPos < selectedItemPosition + drawnDataStartPos + drawnItemCount;
             drawnDataPos++, drawnOffsetPos++) {
            String data = "";
            // Cyclic rows wrap into the list; for 60 items index -1 shows item 59.
            if (cyclic) {
                int itemIndex = drawnDataPos % this.data.size();
                if (itemIndex < 0) {
                    itemIndex += this.data.size();
                }

                data = String.valueOf(this.data.get(itemIndex));
            } else {
                // Non-cyclic rows outside the list stay empty strings, so the ends show blank
                // space.
                if (isValidIndex(drawnDataPos)) {
                    data = String.valueOf(this.data.get(drawnDataPos));
                }

                // Dashes replace the first or last item, four when the widest text is wider than
                // two digits, else two.
                if ((startEmpty&&drawnDataPos==0)||(endEmpty&&drawnDataPos==this.data.size()-1)) {
                    if(tempTextMaxWidth > digitWidth*2){
                        data = "----";
                    }else{
                        data = "--";
                    }
                    emptyText = data;
                }
            }

            // Reset for every row because the atmospheric alpha and the selected pass below change
            // the paint; setColor also restores full alpha.
            paint.setColor(itemTextColor);
            paint.setStyle(Paint.Style.FILL);
            unitPaint.setColor(unitTextColor);

            logDebug("data:"+data + "  drawnDataStartPos:" + drawnDataStartPos + "  mScrollOffsetY:" + scrollOffsetY
                    + "   mItemHeight:" + itemHeight + "  mHalfDrawnItemCount:" + halfDrawnItemCount
                    + "  drawnDataPos+" + drawnDataPos + "   mSelectedItemPosition:" + selectedItemPosition
                    + "   drawnOffsetPos:" + drawnOffsetPos + "   mDrawnItemCount:" + drawnItemCount);

            // Baseline of this row before bending. Continuing the example, -250 % 100 = -50, so
            // slot 0 (index 12) sits 50 px above the centre baseline.
            int mDrawnItemCenterY = (drawnOffsetPos * itemHeight) + textBaselineY + (scrollOffsetY % itemHeight);

            float distanceToCenter;
            // 计算每一项的偏移角度
            if (curved) {
                // ratioY falls from textBaselineY at the centre to drawnRect.top half a window
                // away, so the angle goes from 0 to 90 degrees. With top 0 and baseline 250, a row
                // at 150 gives ratioY 150 and (1 - 0.6) * 90 = 36 degrees, positive above the
                // centre and negative below.
                int ratioY = textBaselineY - Math.abs(textBaselineY - mDrawnItemCenterY);
                int direction = mDrawnItemCenterY > textBaselineY ? 1 : (mDrawnItemCenterY < textBaselineY ? -1 : 0);

                float angle = -(1.0f - (ratioY - drawnRect.top) * 1.0f / (textBaselineY - drawnRect.top)) * 90f * direction;

                // Rows beyond the window would pass a quarter turn, so the angle is clamped to
                // ±90.
                if (angle < -90) {
                    angle = -90;
                }

                if (angle > 90) {
                    angle = 90;
                }
                // Height on the cylinder: with radius 250, 36 degrees gives about 147 px above the
                // centre.
                distanceToCenter = sinDistance(angle);

                // For the right-aligned modes text ends at textCenterX, so the pivot sits near the
                // middle of the widest text, shifted by that mode's gap and by the unit gap.
                int rotateX = centerX;
                switch (itemAlign) {
                    case ALIGN_LEFT:
                        rotateX = textCenterX - (tempTextMaxWidth + leftGap) / 2 - newPos;
                        break;
                    case ALIGN_RIGHT:
                        rotateX = textCenterX - (tempTextMaxWidth + rightGap) / 2 - newPos;
                        break;
                    case ALIGN_CENTER_HORIZONTAL:
                        rotateX = textCenterX - (tempTextMaxWidth - rightGap) / 2 - newPos;
                        break;
                    default:break;
                }
                // Pivot Y is the row's bent position, so each row turns about its own height.
                float rotateY = this.centerY - distanceToCenter;

                camera.save();
                camera.rotateX(angle);
                camera.getMatrix(rotateMatrix);
                camera.restore();
                // 1. pre & post rotate
                rotateMatrix.preTranslate(-rotateX, -rotateY);
                rotateMatrix.postTranslate(rotateX, rotateY);
                // 2. post depth offset
                camera.save();
                // Pushes the row back by radius minus radius times cos(angle): 0 at the centre,
                // about 48 px at 36 degrees with radius 250, the full radius at 90.
                camera.translate(0, 0, cosDepthOffset(angle));
                camera.getMatrix(translateMatrix);
                camera.restore();
                // 3. pre & post
                translateMatrix.preTranslate(-rotateX, -rotateY);
                translateMatrix.postTranslate(rotateX, rotateY);
                // 4. concat context
                rotateMatrix.postConcat(translateMatrix);
            } else {
                // Flat mode keeps rows at their linear positions.
                distanceToCenter = 0;
            }

            if(atmospheric){
                // Alpha fades linearly with distance from the centre baseline: with baseline 250 a
                // row at 150 gets 150 / 250 * 255 = 153, and rows a full baseline away or more get
                // 0.
                int alpha = (int) (((1.0f * (textBaselineY - Math.abs(textBaselineY - mDrawnItemCenterY))) / textBaselineY) * 255);
                if (alpha < 0) alpha = 0;
                paint.setAlpha(alpha);
            }

            //Determine the center text
            int mDrawnCenterY = (int) (curved ? textBaselineY - distanceToCenter : mDrawnItemCenterY);

            logDebug("data: "+data + "   =====drawnCenterY: "+mDrawnCenterY+"   mDrawnCenterY: "+ textBaselineY + "  distanceToCenter: "+ distanceToCenter+"   mDrawnItemCenterY: "+mDrawnItemCenterY);
            // 中心项：边界回调与震动反馈
            if (Math.abs(mDrawnCenterY - textBaselineY) < (itemHeight / 2)) {
                // The enclosing test picks the row within half an item of the centre baseline.
                // Boundary callbacks fire only while scrolling, meaning the scroller is running or
                // a finger is down with a live velocity tracker, and only on the frame where the
                // boundary text first arrives, since lastDrawnText holds the previous centre text.
                if (indexBoundaryListener != null) {
                    if (!scroller.isFinished() || velocityTracker != null) {
                        if (isScrollUp && data.equals(boundaryStartText)) {
                            if(!lastDrawnText.equals(boundaryStartText)) {
                                indexBoundaryListener.onIndexBoundary(isScrollUp);
                            }
                        } else if (!isScrollUp && data.equals(boundaryEndText)) {
                            if(!lastDrawnText.equals(boundaryEndText)){
                                indexBoundaryListener.onIndexBoundary(isScrollUp);
                            }
                        }
                    }
                }
                // Updated for every centre row, including while idle, so the arrival check above
                // sees the previous text.
                lastDrawnText = data;

                // Feedback fires once per change of centre text, not per frame; lastSelectedText
                // is seeded on touch down and by setSelectedItemPosition so the starting item
                // stays quiet, and empty rows never trigger it.
                if (!data.equals(lastSelectedText) && !TextUtils.isEmpty(data) && vibrateNumber != 0) {
                    lastSelectedText = data;
                    // After detach the thread is gone, so a draw rebuilds it before queueing
                    // message 0.
                    if (vibrateHandler == null || vibrateThread == null) {
                        initVibrateHandler();
                    }
                    vibrateHandler.sendEmptyMessage(0);
                }
            }

            if (showUnitText) {
                // Space right of the text block, whose edge is textCenterX less the unit gap, plus
                // half the widest text for ALIGN_CENTER. With width 300, an edge at 250, gap 10
                // and a 60 px unit, 50 px is 20 short, so unitOffset becomes 20 and rows and unit
                // shift left by 20.
                int rightSpace = getWidth() - ( textCenterX - newPos +  ( (itemAlign == ALIGN_CENTER) ? tempTextMaxWidth / 2: 0));
                if (rightSpace < unitTextGap + unitTextWidth) {
                    this.unitOffset = unitTextGap + unitTextWidth - ( getWidth() - (textCenterX - newPos + ((itemAlign == ALIGN_CENTER) ? tempTextMaxWidth / 2: 0)));
                } else {
                    this.unitOffset = 0;
                }
            }

            // With wholeUnitText each non-empty, non-dash row carries the unit itself.
            String drawText = data + ((wholeUnitText && !TextUtils.isEmpty(data) && !data.matches("[-]+")) ? unitText : "");

            // -1 is Color.WHITE; in that case the selected-color pass is skipped and every row is
            // drawn once in the row color, clipped to the drawn rect.
            if (selectedItemTextColor != -1) {

                //item
                canvas.save();
                if (curved) {
                    canvas.concat(rotateMatrix);
                }
                // 选中区域以外绘制普通项
                canvas.clipRect(curtainRect, Region.Op.DIFFERENCE);
                // Size scales linearly from minItemTextSize at the top to itemTextSize at the
                // centre baseline and back down below it. With 36 and 23 and baseline 250, a row
                // at 125 gets 23 + 13 * 0.5 = 29.5, drawn at 29 px.
                if (textSizeChanged) {
                    float itemTextSizeScale; //缩放比例

                    int itemTextSize = this.itemTextSize;
                    if (mDrawnCenterY <= textBaselineY) {
                        itemTextSizeScale = minItemTextSize + (itemTextSize - minItemTextSize) * ( (float) Math.abs(Math.max(mDrawnCenterY, 0)) / textBaselineY);
                    } else{
                        itemTextSizeScale = itemTextSize - (itemTextSize - minItemTextSize) * ( (float) (mDrawnCenterY - textBaselineY) / textBaselineY);
                    }

                    // The scaled size stays on the paint for the selected pass below, and the last
                    // line of onDraw restores itemTextSize.
                    paint.setTextSize((int) itemTextSizeScale);
                    logDebug("dataA:"+data + "  mDrawnCenterX:"+textCenterX+"  drawnCenterY: "+ mDrawnCenterY + "   textSize:" + itemTextSizeScale + "  mHalfItemHeight:" + halfItemHeight + "  mItemTextSizeMin: " + this.minItemTextSize + "  mItemTextSize:" + this.itemTextSize);
                }

                canvas.drawText(drawText, textCenterX - newPos - unitOffset, mDrawnCenterY, paint);
                canvas.restore();

                //selected item
                paint.setColor(selectedItemTextColor);

                canvas.save();
                if (curved) {
                    canvas.concat(rotateMatrix);
                }
                // Inside the curtain slot only, so just the part of a row inside the centre slot
                // takes the selected color.
                canvas.clipRect(curtainRect);
                logDebug("dataB:"+data + "  mDrawnCenterX: "+ this.textCenterX + "  drawnCenterY: "+ mDrawnCenterY);

                canvas.drawText(drawText, textCenterX - newPos - unitOffset, mDrawnCenterY, paint);
                canvas.restore();
            } else {
                canvas.save();
                canvas.clipRect(drawnRect);
                if (curved) {
                    canvas.concat(rotateMatrix);
                }
                canvas.drawText(drawText, textCenterX - newPos - unitOffset, mDrawnCenterY, paint);
                canvas.restore();

            }

            // draw visible item area
            if (debug) {
                canvas.save();
                canvas.clipRect(drawnRect);
                paint.setColor(0xFFEE3333);
                // Debug overlay: a red line at each slot centre and a blue box one row tall around
                // it.
                int lineCenterY = centerY + (drawnOffsetPos * itemHeight);
                logDebug("lineCenterY: "+lineCenterY+"   ");
                canvas.drawLine(drawnRect.left, lineCenterY, drawnRect.right, lineCenterY, paint);
                paint.setColor(0xFF3333EE);
                paint.setStyle(Paint.Style.STROKE);
                int top = lineCenterY - halfItemHeight;
                canvas.drawRect(drawnRect.left, top, drawnRect.right, top + itemHeight, paint);
                canvas.restore();
            }
        }

        // draw unit text
        if (showUnitText) {
            // One unit label beside the centre row, half the widest text right of centerX and
            // shifted left by unitOffset.
            canvas.drawText(unitText, centerX + tempTextMaxWidth / 2 - unitOffset, textBaselineY, unitPaint);
        }

        // Curtain and indicator are painted after the text, on top of it.
        if (curtain) {
            paint.setColor(curtainColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(curtainRect, paint);
        }

        if (indicator) {
            paint.setColor(indicatorColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(indicatorTopRect, paint);
            canvas.drawRect(indicatorBottomRect, paint);
        }

        if (debug) {
            paint.setColor(0x4433EE33);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getPaddingLeft(), getHeight(), paint);
            canvas.drawRect(0, 0, getWidth(), getPaddingTop(), paint);
            canvas.drawRect(getWidth() - getPaddingRight(), 0, getWidth(), getHeight(), paint);
            canvas.drawRect(0, getHeight() - getPaddingBottom(), getWidth(), getHeight(), paint);
        }
        // Undoes any per-row scaling from textSizeChanged, so measurements between frames see the
        // base size.
        paint.setTextSize(itemTextSize);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);

        // Adds the current item and unit to the node text after any existing text, plus a role
        // description and both scroll actions, which performAccessibilityAction turns into one-row
        // moves.
        if (isEnabled()) {
            final String selectedContentDescription = data.get(currentPosition) + unitText;

            CharSequence currentContentDescription = info.getText();
            if (TextUtils.isEmpty(currentContentDescription)) {
                info.setText(selectedContentDescription);
            } else {
                info.setText(new StringBuilder()
                        .append(currentContentDescription).append(' ')
                        .append(selectedContentDescription));
            }
            info.getExtras().putCharSequence("AccessibilityNodeInfo.roleDescription",
                    context.getText(R.string.torviria_timepicker_classname));
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Content width is maxItemWidth; height stacks visibleItemCount text heights with
        // itemSpace between. With textHeight 50, 5 rows and space 20 that is 250 + 80 = 330, or
        // (int)(330 / 1.3) = 253 when curved.
        int width = maxItemWidth;
        int height = textHeight * visibleItemCount + (itemSpace * (visibleItemCount - 1));
        if (curved) height = (int) (height / 1.3f);

        logDebug("Wheel's content size is (" + width + ":" + height + ")");

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        logDebug("Wheel's size is (" + width + ":" + height + ")");

        width = resolveSize(widthMode, widthSize, width);
        height = resolveSize(heightMode, heightSize, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // drawnRect excludes padding and everything below derives from it, in order: centre, text
        // anchor, radius, row height, then the scroll range, indicator and curtain that depend on
        // row height.
        drawnRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        logDebug("Wheel's drawn rect size is (" + drawnRect.width() + ":" + drawnRect.height() + ") and location is (" + drawnRect.left + ":" + drawnRect.top + ")");

        centerX = drawnRect.centerX();
        centerY = drawnRect.centerY();

        updateTextPosition();

        // Radius of the bending cylinder, read by sinDistance and cosDepthOffset.
        radius = drawnRect.height() / 2;


        // Rows divide the drawn height evenly, so 500 px and 5 rows give 100 px; the floor at
        // (int)density pixels keeps the index divisions from seeing 0 after layout.
        itemHeight = drawnRect.height() / visibleItemCount;
        itemHeight = itemHeight > (int) density ? itemHeight : (int) density;
        halfItemHeight = itemHeight / 2;

        updateScrollRange();
        updateIndicatorRects();
        updateCurtainRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 只响应中间区域的触摸
                int scrollWidth = maxItemWidth / 2 + (getWidth()-maxItemWidth) / 4;
                if(event.getX() < centerX - scrollWidth ||
                        event.getX() > centerX + scrollWidth){
                    return false;
                }
                // Clears state from the last gesture so the 60-item rounding and the direction
                // start fresh.
                isSixtyItems = false;
                isScrollUp = false;
                this.lastPosition = this.currentPosition;
                // Seeds the feedback text with the item already in the centre, using the dash
                // placeholder for an empty end slot, so starting a drag gives no feedback for it.
                lastSelectedText = (String) data.get(lastPosition);
                if(startEmpty||endEmpty){
                    if(!cyclic){
                        if(currentPosition == 0||currentPosition == data.size()-1){
                            if(tempTextMaxWidth > digitWidth*2){
                                lastSelectedText = "----";
                            }else{
                                lastSelectedText = "--";
                            }
                        }
                    }
                }
                // Keeps scrolling parents from taking over the vertical drag until release or
                // cancel.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }

                velocityTracker.addMovement(event);
                // A running animation is stopped where it is unless isFlinging is set, and
                // stoppedByTouch keeps run from reporting that mid-way position.
                if (!scroller.isFinished()) {
                    if (!isFlinging) {
                        scroller.abortAnimation();
                        stoppedByTouch = true;
                    }
                }

                downTouchY = lastTouchY = (int) event.getY();
                downTouchX = (int) event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                // Move and up events use the tracker made on down; they only arrive after a down
                // this view accepted.
                velocityTracker.addMovement(event);
                float move = event.getY() - lastTouchY;

                // A finger moving up counts as scrolling up, toward later items.
                isScrollUp = event.getY() > lastTouchY ? false : true;

                // Moves under one pixel are skipped without updating lastTouchY, so slow drags
                // accumulate until they cross a pixel.
                if (Math.abs(move) < 1) {
                    break;
                }
                // The float move is truncated into the int offset; dragging has no bounds even in
                // non-cyclic mode, and the release springs back.
                scrollOffsetY += move;
                lastTouchY = (int) event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                isFlinging = false;
                isScrollUp = event.getY() > downTouchY ? false : true;
                velocityTracker.addMovement(event);

                // Velocity in pixels per second, capped at maxFlingVelocity, 6500 by default.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                stoppedByTouch = false;
                int initialStartVelocity = (int) velocityTracker.getYVelocity();

                // 按屏幕刷新率重新设置帧延迟
                frameDelay = 1000 / RefreshRateUtils.getRefreshRate(context);
                // Releases faster than minFlingVelocity fling; slower ones only snap to the
                // nearest row. The frame delay set just above becomes 8 ms at 120 Hz, for example.
                if (Math.abs(initialStartVelocity) > minFlingVelocity) {
                    isSixtyItems = true;
                    if (useOverScroller) {
                        // A stiffer spring than smoothScrollToPosition's 40 and 12.
                        this.scroller.setSpringConfig(90f, 38f);
                        // The predicted end offset is snapped to a whole row by computeFlingOffset
                        // from its remainder and row count. Example: offset -1000, predicted
                        // distance -1230, itemHeight 100: -2230 has remainder -30 and quotient
                        // -22; without the 60-item rule the snap adds 30, so the target is -2200.
                        int currentFlingY = this.scrollOffsetY + this.scroller.getFlingDistance(initialStartVelocity);
                        int currentMinFlingY = currentFlingY + computeFlingOffset(currentFlingY % itemHeight, currentFlingY / itemHeight, initialStartVelocity);
                        targetPosition = currentMinFlingY;
                        // lastScrollY 0 and isProgrammaticScroll false let run copy the first
                        // frame directly and then watch for a stalled overscroll.
                        lastScrollY = 0;
                        isProgrammaticScroll = false;
                        // Direction for feedback and stall nudging comes from the target, not from
                        // the finger.
                        isScrollUp = this.scrollOffsetY > targetPosition ? true : false;
                        VLogUtils.d("mScrollOffsetY="+this.scrollOffsetY+",finalPosition="+targetPosition+",mMinFlingY="+ this.minScrollY+",mMaxFlingY="+ this.maxScrollY+",mItemHeight="+itemHeight);
                        this.scroller.flingTo(this.scrollOffsetY,targetPosition,initialStartVelocity, this.minScrollY, this.maxScrollY,itemHeight);
                    } else {
                        this.scroller.fling(0, this.scrollOffsetY, 0, initialStartVelocity, 0, 0, this.minScrollY, this.maxScrollY);

                        int maxFlingY = this.scroller.getFinalY() + computeFlingOffset(this.scroller.getFinalY() % itemHeight, this.scroller.getFinalY() / itemHeight, initialStartVelocity);

                        this.scroller.setFinalY(maxFlingY);
                    }
                } else {
                    if (useOverScroller) {
                        // Snaps only when not past a bound; step 0 and velocity 0 mean
                        // computeFlingOffset never applies the 60-item rule here.
                        if (!this.scroller.isOverScrolled()) {
                            isProgrammaticScroll = true;
                            this.scroller.startScroll(
                                    0,
                                    this.scrollOffsetY,
                                    0,
                                    computeFlingOffset(this.scrollOffsetY % itemHeight, 0, 0)
                            );
                        }

                        // Non-cyclic offsets past either bound spring back.
                        if (!cyclic) {
                            if (this.scrollOffsetY > this.maxScrollY || this.scrollOffsetY < this.minScrollY) {
                                this.scroller.springBack(this.scrollOffsetY, this.minScrollY, this.maxScrollY);
                            }
                        }
                    } else {
                        this.scroller.startScroll(
                                0,
                                this.scrollOffsetY,
                                0,
                                computeFlingOffset(this.scrollOffsetY % itemHeight, 0, 0)
                        );
                    }
                }

                // Without the spring scroller, the final Y is clamped into range for non-cyclic
                // lists.
                if (!useOverScroller && !cyclic) {
                    if (this.scroller.getFinalY() > this.maxScrollY) {
                        this.scroller.setFinalY(this.maxScrollY);
                    } else if (this.scroller.getFinalY() < this.minScrollY) {
                        this.scroller.setFinalY(this.minScrollY);
                    }
                }
                // Starts the frame loop so the settled item is reported once the scroller is done.
                handler.post(this);

                // Recycling nulls velocityTracker, which onDraw reads as no finger being down when
                // deciding on boundary callbacks.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel snaps the wheel like a slow release, without any fling.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                isFlinging = false;
                isScrollUp = event.getY() > downTouchY ? false : true;
                stoppedByTouch = false;
                frameDelay = 1000 / RefreshRateUtils.getRefreshRate(context);
                if (useOverScroller) {
                    if (!this.scroller.isOverScrolled()) {
                        isProgrammaticScroll = true;
                        this.scroller.startScroll(
                                0,
                                this.scrollOffsetY,
                                0,
                                computeFlingOffset(this.scrollOffsetY % itemHeight, 0, 0)
                        );
                    }

                    if (!cyclic) {
                        if (this.scrollOffsetY > this.maxScrollY || this.scrollOffsetY < this.minScrollY) {
                            this.scroller.springBack(this.scrollOffsetY, this.minScrollY, this.maxScrollY);
                        }
                    }
                } else {
                    this.scroller.startScroll(
                            0,
                            this.scrollOffsetY,
                            0,
                            computeFlingOffset(this.scrollOffsetY % itemHeight, 0, 0)
                    );
                }

                if (!useOverScroller && !cyclic) {
                    if (this.scroller.getFinalY() > this.maxScrollY) {
                        this.scroller.setFinalY(this.maxScrollY);
                    } else if (this.scroller.getFinalY() < this.minScrollY) {
                        this.scroller.setFinalY(this.minScrollY);
                    }
                }
                handler.post(this);

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * "16" 是计算帧值使用的1秒内的帧数。 计时器基于每秒60帧，因此" 帧延迟 " 是" 1000 / 60 = ~ 16 "
     */
    private int frameDelay;

    /**
     * Minimum velocity to initialize fling.
     * 最小速度初始化飞行
     */
    private int minFlingVelocity;

    /**
     * Max fling velocity
     */
    private int maxFlingVelocity;

    /**
     * When set, updateItemMetrics measures this text instead of every item, unless sameWidth or a
     * valid fixed position takes priority.
     */
    private String maximumWidthText;

    private boolean sameWidth;
    private int maximumWidthTextPosition;
    private int radius;
    /**
     * True for scrolls started in code or by a slow snap; run then skips stall detection and
     * copies the scroller Y directly.
     */
    boolean isProgrammaticScroll = false;

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (super.performAccessibilityAction(action, arguments)) {
            return true;
        }

        if (!isEnabled()) {
            return false;
        }

        // Each accessibility scroll moves one row through smoothScrollToPosition; cyclic lists
        // wrap, so backward from 0 on 60 items goes to 59, while non-cyclic steps past an end are
        // ignored there.
        switch (action) {
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                if (cyclic) {
                    int pos = currentPosition == this.data.size() - 1 ? 0 : currentPosition + 1;
                    smoothScrollToPosition(pos);
                } else {
                    smoothScrollToPosition(currentPosition + 1);
                }
                return true;

            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                if (cyclic) {
                    int pos = (currentPosition == 0 ? data.size() : currentPosition) - 1;
                    smoothScrollToPosition(pos);
                } else {
                    smoothScrollToPosition(currentPosition - 1);
                }
                return true;
        }
        return false;
    }

    /**
     * This returns the pixel distance that snaps an offset to a whole item. deltaY is the
     * remainder of the offset modulo itemHeight. Past half an item, the snap goes on to the next
     * item in the direction of deltaY's sign. Otherwise it falls back by -deltaY. For
     * example, with itemHeight 100, deltaY 70 returns 30, deltaY 30 returns -30 and deltaY -70
     * returns -30.
     */
    private int computeFlingOffset(int deltaY, int flingStep, int initialStartVelocity) {

        if (Math.abs(deltaY) > halfItemHeight) {
            if (deltaY < 0) {
                // On top of the snap, a list of exactly 60 items flung faster than 2000 px/s, with
                // isSixtyItems set, moves the target by computeStepOffset rows, between -2 and 2,
                // based on flingStep and baseIndex.
                if (data.size() == 60 && isSixtyItems && Math.abs(initialStartVelocity) > 2000) {
                    int flingStepEven = computeStepOffset(flingStep, -1);
                    logDebug("@@@ flingStep:" + flingStep + "   checkStep:" + checkStep + "  offsetStep:" + flingStepEven);

                    return -itemHeight - deltaY + flingStepEven * itemHeight;
                }
                return -itemHeight - deltaY;
            } else {
                if (data.size() == 60 && isSixtyItems && Math.abs(initialStartVelocity) > 2000) {
                    int flingStepOdd = computeStepOffset(flingStep, 1);
                    logDebug("*** flingStep:" + flingStep + "   checkStep:" + checkStep + "  offsetStep:" + flingStepOdd);
                    return itemHeight - deltaY + flingStepOdd * itemHeight;
                }
                return itemHeight - deltaY;
            }
        } else {
            // Y方向移动
            if (data.size() == 60 && isSixtyItems && Math.abs(initialStartVelocity) > 2000) {
                int flingStepSame = computeStepOffset(flingStep, 0);
                logDebug("### flingStep:" + flingStep + "   checkStep:" + checkStep + "  offsetStep:" + flingStepSame);
                return -deltaY + flingStepSame * itemHeight;
            }
            return -deltaY;
        }
    }

    /**
     * The velocity argument receives flingStep, a row count, and direct is -1, 0 or 1 by snap
     * direction. checkStep = |((velocity + direct) % 10 - (baseIndex + 10)) % 10| always lies in
     * 0..9; 8 and 9 map to -2 and -1, 0 to 2 stay, and 3 to 7 map to -2..2. Example: flingStep
     * -22, direct 0, baseIndex 0: -22 % 10 = -2, (-2 - 10) % 10 = -2, so checkStep 2 and
     * computeFlingOffset adds 2 * itemHeight.
     */
    private int computeStepOffset(int velocity, int direct) {
        int checkStep = Math.abs(((velocity + direct) % 10 - (baseIndex + 10)) % 10);
        VScrollNumberPicker.this.checkStep = checkStep;
        int returnStep = 0;
        if (checkStep >= 8 || checkStep <= 2) {
            if (checkStep >= 8) {
                returnStep = checkStep - 10;
            } else if (checkStep <= 2) {
                returnStep = checkStep;
            }
        } else {
            if (checkStep >= 3 && checkStep <= 7) {
                returnStep = checkStep - 5;
            } else {
                returnStep = 0;
            }
        }

        return returnStep;
    }

    /**
     * 是否将末项显示为空
     */
    public void setEndEmptyStatus(boolean empty){
        // Takes effect on the next draw or selection report; no redraw is requested here.
        endEmpty = empty;
    }

    /**
     * 是否将首项显示为空
     */
    public void setStartEmptyStatus(boolean empty){
        startEmpty = empty;
    }

    @Override
    public void run() {
        // One animation frame; an empty list stops the loop without reporting.
        if(data == null || data.size() == 0){
            return;
        }
        // Reports the centre item once the scroller has stopped, unless a touch stopped it; the
        // last moving frame reposts run, so the report comes on the frame after motion ends.
        if (scroller.isFinished() && !stoppedByTouch) {
            notifySelectedItem();
        }
        if (scroller.computeScrollOffset()) {
            // Stall detection applies only to touch flings inside the bounds, after their first
            // frame.
            if(lastScrollY!=0 && !isProgrammaticScroll && !scroller.isOverScrolled()) {
                // The scroller returning the same nonzero Y as on the last frame marks a stall.
                if (Math.abs(lastScrollY - scroller.getCurrY()) == 0
                        && scroller.getCurrY() != 0 && useOverScroller) { //说明出现了过滑、超出回弹的情况
                    isOverScrollStuck = true;
                }
                // While stalled, the offset creeps one pixel per frame in the scroll direction,
                // and rejoins the scroller once it moves more than 2 px between frames.
                if (isOverScrollStuck) {
                    // 过滑超出量缩短，没有这行坐标会一直打转
                    if (isScrollUp) {
                        --scrollOffsetY;
                    } else {
                        ++scrollOffsetY;
                    }
                    if (Math.abs(lastScrollY - scroller.getCurrY()) > 2) { //回弹缩短成功，直接恢复mScroller的坐标
                        scrollOffsetY = scroller.getCurrY();
                    }
                } else {
                    scrollOffsetY = scroller.getCurrY();
                }
                lastScrollY = scroller.getCurrY();
            }else{
                // Programmatic scrolls, overscroll and the first frame copy the scroller directly
                // and clear the stall.
                scrollOffsetY = lastScrollY = scroller.getCurrY();
                isOverScrollStuck = false;
            }
            VLogUtils.d("mScrollOffsetY = "+scrollOffsetY+",mScroller.getCurrY()="+scroller.getCurrY()+",mTargetPosition="+targetPosition+",mScroller.isOverScrolled()="+scroller.isOverScrolled());
            // Reaching the exact target aborts the spring so its tail does not move the wheel
            // further.
            if (useOverScroller && scrollOffsetY == targetPosition) {
                scroller.abortAnimation();
            }
            if (this.scrollCallback) {
                notifySelectedItem();
            }

            // Redraws from any thread, then reposts after frameDelay; the loop continues only
            // while computeScrollOffset returns true.
            postInvalidate();
            handler.postDelayed(this, frameDelay);
        }
    }

    /**
     * Runs on the feedback thread. time is the number of milliseconds since the last feedback that
     * reached the sound branch, and it picks one vibration effect for gaps under 60 ms, another
     * under 100 ms and a third for longer gaps.
     */
    private void playFeedback() {
        long time = System.currentTimeMillis() - lastVibrateTime;
        if(vibrator == null){
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Vibration needs the vibrator service, the haptic setting on and the system property
        // flag; the vibratorPro method is looked up by reflection once, and any failure is only
        // printed.
        if (vibrator != null && hapticEnabled && lraSupported) {
            try {
                if(vibrateMethod == null){
                    vibrateMethod = vibrator.getClass().getDeclaredMethod("vibratorPro", int.class, long.class, int.class);
                }
                if(time < 60){
                    vibrateMethod.invoke(vibrator, 108, -1, -1);
                }else if(time < 100){
                    vibrateMethod.invoke(vibrator, 109, -1, -1);
                }else{
                    vibrateMethod.invoke(vibrator, 110, -1, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sound plays only when soundEnabled is false, that is when the ringer setting reads 2,
        // and at least 15 ms after the last sound, or with no minimum while isFlinging; only this
        // branch updates lastVibrateTime.
        if (!soundEnabled && !(time < (isFlinging ? 0 : 15))) {
            synchronized (soundLock) {
                if (soundPool != null) {
                    // Full volume for gaps of 60 ms or less, 0.8 otherwise.
                    if(time <= 60){
                        soundStreamId = this.soundPool.play(soundId, 1, 1, 1, 0, 1);
                    }else{
                        soundStreamId = this.soundPool.play(soundId, (float)0.8, (float)0.8, 1, 0, 1);
                    }
                }
            }
            lastVibrateTime = System.currentTimeMillis();
        }
    }

    public void setAtmospheric(boolean atmospheric) {
        this.atmospheric = atmospheric;
        invalidate();
    }

    /**
     * Recomputes the start and end texts at once; an out-of-range index leaves the previous texts.
     */
    public void setBoundaryIndex(int index) {
        this.boundaryIndex = index;
        updateBoundaryTexts();
    }

    @Deprecated
    public void setChangeTextSize(boolean changeTextSize) {
        this.textSizeChanged = changeTextSize;
        invalidate();
    }

    public void setCurtain(boolean curtain) {
        this.curtain = curtain;
        updateCurtainRect();
        invalidate();
    }

    public void setCurtainColor(int curtainColor) {
        this.curtainColor = curtainColor;
        invalidate();
    }

    public void setCurtainRate(float curtainRate) {
        this.curtainRate = curtainRate;
    }

    public void setCurved(boolean curved) {
        // Curved mode changes the measured height (divided by 1.3), so layout is requested.
        this.curved = curved;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        // The scroll range depends on cyclic: unbounded when true.
        this.cyclic = cyclic;
        updateScrollRange();
        invalidate();
    }

    /**
     * 设置滚动列表数据
     */
    public void setData(List data) {
        if (data == null) {
            throw new NullPointerException("ScrollNumberPicker's data can not be null!");
        }

        this.data = data;
        // If the old selection no longer fits, both positions move to the last index (-1 for an
        // empty list); otherwise the centre index becomes the new selectedItemPosition at offset
        // 0, so the same index stays centred. With currentPosition 7 and a new 5-item list, both
        // become 4.
        if (this.selectedItemPosition > data.size() - 1 || this.currentPosition > data.size() - 1) {
            this.selectedItemPosition = this.currentPosition = data.size() - 1;
        } else {
            this.selectedItemPosition = this.currentPosition;
        }

        this.scrollOffsetY = 0;
        // Metrics first, then the range that depends on selectedItemPosition; layout is requested
        // because the widest text may have changed.
        updateItemMetrics();
        updateScrollRange();

        requestLayout();
        updateBoundaryTexts();
        invalidate();
    }

    /**
     * 设置调试
     */
    @Deprecated
    public void setDebug(boolean debug) {
        // Changes the static flag for every instance.
        VScrollNumberPicker.debug = debug;
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
        updateIndicatorRects();
        invalidate();
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorSize(int indicatorSize) {
        this.indicatorSize = indicatorSize;
        updateIndicatorRects();
        invalidate();
    }

    @Deprecated
    public void setInitialOffset(int initialOffset) {
        logDebug("object: " + this + "  setInitialOffset: " + initialOffset);
    }



    public void setItemAlign(int itemAlign) {
        this.itemAlign = itemAlign;
        // Paint alignment and the text anchor X both derive from itemAlign, so both are refreshed.
        updateTextAlign();
        updateTextPosition();
        invalidate();
    }

    /**
     * 设置项目高度
     */
    @Deprecated
    public void setItemHeight(int mItemHeight) {
        // Replaced the next time onSizeChanged runs, and the scroll range is not recomputed here.
        logDebug("object: " + this + "  setItemHeight: " + mItemHeight);
        this.itemHeight = mItemHeight;
        invalidate();
    }

    public void setItemSpace(int itemSpace) {
        // Affects only the measured height in onMeasure; row height comes from the drawn height
        // divided by visibleItemCount.
        this.itemSpace = itemSpace;
        requestLayout();
        invalidate();
    }

    public void setItemTextColor(int itemTextColor) {
        // Stored as the custom color and then resolved; a global theme color still wins when
        // useGlobalColor and isGlobalTheme are both set, and 0 counts as unset.
        this.customItemColor = itemTextColor;
        refreshItemColor2();
        invalidate();
        logDebug("-->setItemTextColor(): mCusItemTextColor=" + Integer.toHexString(customItemColor));
    }

    public void setItemTextSize(int itemTextSize) {
        this.itemTextSize = itemTextSize;
        // The minimum scaled size follows the new size at minTextRatio.
        minItemTextSize = (int) (itemTextSize * minTextRatio);
        paint.setTextSize(itemTextSize);
        updateItemMetrics();
        requestLayout();
        invalidate();
    }

    /**
     * 设置项目宽度
     */
    @Deprecated
    public void setItemWidth(int mIwith) {
        // updateItemMetrics overwrites this on the next data, size, unit or typeface change.
        this.maxItemWidth = mIwith;
        invalidate();
    }

    @Deprecated
    public void setLeftPadding(int padding) {
        logDebug("object:"+this+"   setLeftPadding:"+padding);
        // Keeps the other three paddings.
        setPadding(padding,getPaddingTop(),getPaddingRight(),getPaddingBottom());
    }

    /**
     * simple debug logs.
     *
     * @param rightPadding
     */
    @Deprecated
    public void setListItemTextRightPadding(int rightPadding) {
        logDebug("object:"+this+"   setListItemTextRightPadding:"+rightPadding);
    }

    public void setMaximumWidthText(String maximumWidthText) {
        if (maximumWidthText == null) {
            throw new NullPointerException("Maximum width text can not be null!");
        }
        this.maximumWidthText = maximumWidthText;
        updateItemMetrics();
        requestLayout();
        invalidate();
    }

    public void setMaximumWidthTextPosition(int position) {
        // Must index the current list, checked before anything changes.
        if (!isValidIndex(position)) {
            throw new ArrayIndexOutOfBoundsException("Maximum width text Position must in [0, " + data.size() + "), but current is " + position);
        }
        this.maximumWidthTextPosition = position;
        updateItemMetrics();
        requestLayout();
        invalidate();
    }

    @Deprecated
    public void setNumberText(String number){
        logDebug("object:"+this+"   setNumberText:"+number);
    }

    public void setOnIndexBoundaryListener(IndexBoundaryListener listener) {
        indexBoundaryListener = listener;

        updateBoundaryTexts();
    }

    /**
     * 设置项目选择监听器
     */
    public void setOnItemSelectedListener(ItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    /**
     * 目前无任何回调作用
     */
    public void setOnWheelChangeListener(WheelChangeListener listener) {

    }

    @Deprecated
    public void setPaintFontVariationSettings(String settings) {
        if (paint != null) {
            paint.setFontVariationSettings(settings);
            updateItemMetrics();
            requestLayout();
        }
    }

    /**
     * 设置单位文本
     */
    public void setPickText(String name){
        this.unitText = name;
        // Width is measured before the empty check, and an empty name leaves showUnitText as it
        // was.
        unitTextWidth = (int) unitPaint.measureText(name);
        if(unitText != null && !unitText.equals("")){
            showUnitText = true;
        }
        // Recomputes maxItemWidth with the new unit width and remeasures.
        updateItemMetrics();
        requestLayout();
        invalidate();
    }

    @Deprecated
    public void setPickerTextColor(int color) {
        setSelectedItemTextColor(color);
        // onDraw sets unitPaint from unitTextColor every frame, which setSelectedItemTextColor has
        // already updated through the custom unit color.
        unitPaint.setColor(color);
        invalidate();
    }

    /**
     * 兼容旧接口，修改的是项间距
     */
    @Deprecated
    public void setPickerTextLeftPadding(int leftPadding) {
        setItemSpace(leftPadding);
    }

    @Deprecated
    public void setPickerTextSize(int size) {
        setItemTextSize(size);
        logDebug("object:"+this+"   setPickerTextSize:"+size);
    }

    public void setSameWidth(boolean sameWidth) {
        this.sameWidth = sameWidth;
        updateItemMetrics();
        requestLayout();
        invalidate();
    }

    public void setScrollCallBack(boolean scrollCallback){
        this.scrollCallback = scrollCallback;
    }

    @Deprecated
    public void setScrollItemBackground(int color){}

    @Deprecated
    public void setScrollItemTextColor(int itemTextColor) {
        setItemTextColor(itemTextColor);
    }

    /**
     * Text size
     */
    @Deprecated
    public void setScrollItemTextSize(float textSize) {
        setItemTextSize((int) textSize);
    }

    /**
     * 设置选定项位置
     */
    public void setSelectedItemPosition(int position) {
        // Clamps to the list: -3 becomes 0 and 99 on 60 items becomes 59; an empty list still
        // reads index 0 below and throws.
        position = Math.max(Math.min(position, this.data.size() - 1), 0);
        this.selectedItemPosition = position;
        this.currentPosition = selectedItemPosition;
        // Seeding the feedback text, with the dash placeholder for an empty end slot, keeps the
        // item now in the centre from triggering feedback on the next draw.
        lastSelectedText = (String) data.get(position);
        if(startEmpty||endEmpty){
            if(!cyclic){
                if(currentPosition == 0||currentPosition == data.size()-1){
                    if(tempTextMaxWidth > digitWidth*2){
                        lastSelectedText = "----";
                    }else{
                        lastSelectedText = "--";
                    }
                }
            }
        }
        // The offset returns to 0 because the new index sits in the centre at offset 0, and the
        // scroll range is rebuilt around it.
        this.scrollOffsetY = 0;
        updateScrollRange();
        invalidate();
    }

    public void setSelectedItemTextColor(int selectedItemTextColor) {
        this.customSelectedColor = selectedItemTextColor;
        // The unit color follows the selected color; the curtain rect is refreshed because
        // updateCurtainRect depends on whether the selected color is -1.
        this.customUnitColor = selectedItemTextColor;
        refreshItemColor2();
        updateCurtainRect();
        invalidate();
        logDebug("-->setSelectedItemTextColor(): mCusSelectedItemTextColor=" + Integer.toHexString(customSelectedColor));
    }

    /**
     * Selected text size
     */
    @Deprecated
    public void setSelectedItemTextSize(float textSize) {
        setItemTextSize((int) textSize);
    }

    public void setStringTextSize(int size){
        this.stringTextSize = size;
        // Also applies the size to the current list at once, not only to later text lists.
        setItemTextSize(size);
    }


    /**
     * Text size and row spacing that setRangeData applies to non-numeric lists.
     */
    private int stringTextSize,itemTextSpace;

    public void setTypeface(Typeface tf) {
        if (paint != null) {
            paint.setTypeface(tf);
            updateItemMetrics();
            requestLayout();
            invalidate();
        }
    }

    @Deprecated
    public void setUnitPaintFontVariationSettings(String settings) {
        if (unitPaint != null) {
            unitPaint.setFontVariationSettings(settings);
            invalidate();
        }
    }

    public void setUnitTextColor(int unitTextColor) {
        this.customUnitColor = unitTextColor;
        refreshItemColor2();
        invalidate();
        logDebug("-->setUnitTextColor(): mCusUnitTextColor=" + Integer.toHexString(customUnitColor));
    }

    /**
     * 单位文本间隔
     */
    public void setUnitTextGap(int unitGap){
        // Takes effect on the next draw; maxItemWidth keeps the old gap until updateItemMetrics
        // runs again.
        this.unitTextGap = unitGap;
        invalidate();
    }

    public void setUnitTextSize(int unitTextSize) {
        this.unitTextSize = unitTextSize;
        // unitTextWidth keeps its old measure until setPickText or updateItemMetrics runs.
        unitPaint.setTextSize(unitTextSize);
        invalidate();
    }

    /**
     * 非0时开启滚动震动反馈
     */
    public void setVibrateNumber(int number) {
        vibrateNumber = number;
    }

    public void setVisibleItemCount(int count) {
        // Even counts are raised to the next odd number, so 4 becomes 5 rows, drawn as 7.
        this.visibleItemCount = count;
        updateDrawnItemCount();
        requestLayout();
    }

    public void setWholeUnitText(boolean wholeUnitText){
        this.wholeUnitText = wholeUnitText;
        // Either every row carries the unit or one label is drawn beside the centre, never both.
        showUnitText = !wholeUnitText;
        invalidate();
    }

    /**
     * 不再使用该方法
     */
    @Deprecated
    public void setWrapWheel(boolean wrap) {
    }

    // *********************************************
    // 选中文本变化监听器
    // *********************************************
    public interface SelectChangedListener{
        /**
         * Called with the previous text first and the new text second.
         */
        void onSelectChanged(String lastItem,String item);
    }

    /**
     * 边界监听器，选中项滚动到边界文本时回调。
     */
    public interface IndexBoundaryListener {
        /**
         *
         * @param direction true 表示向上滚动
         */
        void onIndexBoundary(boolean direction);
    }

    /**
     * 检测滚动选项的变化
     */
    public interface ItemSelectedListener {
        /**
         * Called from notifySelectedItem each time the wheel settles, or every frame with scroll
         * callbacks on, even if the position did not change.
         */
        void onItemSelected(VScrollNumberPicker scrollNumberPicker, Object item, int position);
    }

    /**
     * 监听滚轮的变化
     */
    public interface WheelChangeListener {
        //再无回调用法
    }

    /**
     * Values for itemAlign: the first three right-align text at textCenterX, the right edge of the
     * widest text, and differ only in the rotation pivot gap; ALIGN_CENTER centres on centerX.
     * Attribute value 0, the default, gives ALIGN_LEFT.
     */
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_RIGHT = 1;
    private static final int ALIGN_CENTER_HORIZONTAL = 2;
    private static final int ALIGN_CENTER = 3;

    /**
     * 边界开始/结束文本的索引。
     */
    private int boundaryIndex = 0;

    /**
     * 计算边界开始/结束文本。
     */
    private void updateBoundaryTexts() {
        // Start text is the item at boundaryIndex and end text the one before it, wrapping: for
        // index 0 on 60 items, start is item 0 and end item 59. Indexes outside the list leave
        // both unchanged.
        if (data != null && boundaryIndex >= 0 && boundaryIndex < data.size()) {
            boundaryStartText = (String) data.get(boundaryIndex);

            int index = boundaryIndex;
            if (index - 1 < 0) index = data.size();
            boundaryEndText = (String) data.get(index - 1);
        }
    }

    private void updateTextAlign() {
        switch (itemAlign) {
            case ALIGN_LEFT:
                // All three edge modes right-align the paint so rows line up on their last
                // character; any other value centres.
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
            case ALIGN_RIGHT:
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
            case ALIGN_CENTER_HORIZONTAL:
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                paint.setTextAlign(Paint.Align.CENTER);
                break;
        }
    }

    /**
     * 可见项数取奇数，并多绘制上下各一项
     */
    private void updateDrawnItemCount() {
        if (visibleItemCount % 2 == 0) {
            visibleItemCount++;
        }
        // An odd count puts one row exactly in the centre, and the two extra rows cover rows
        // sliding in from either edge.
        drawnItemCount = visibleItemCount + 2;
        halfDrawnItemCount = drawnItemCount / 2;
    }

    private void updateCurtainRect() {
        // Skipped when neither the curtain nor the two-color pass needs it; otherwise the slot is
        // one row tall around centerY across the drawn width.
        if (!curtain && selectedItemTextColor == -1) {
            return;
        }
        curtainRect.set(drawnRect.left, centerY - halfItemHeight, drawnRect.right, centerY + halfItemHeight);
    }

    private float cosDepthOffset(float degree) {
        return (float) (radius - Math.cos(Math.toRadians(degree)) * radius);
    }

    private float sinDistance(float degree) {
        return (float) (Math.sin(Math.toRadians(degree)) * radius);
    }

    private void updateTextPosition() {
        switch (itemAlign) {
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
            case ALIGN_CENTER_HORIZONTAL:
                // For the right-aligned modes text ends half the widest text right of centre, so
                // the widest item is centred.
                textCenterX = centerX + tempTextMaxWidth / 2;
                break;
            case ALIGN_CENTER:
                textCenterX = centerX;
                break;
            default:
                break;
        }
        // Baseline that centres glyphs vertically: with ascent -30 and descent 8, it lies 11 px
        // below centerY.
        textBaselineY = (int) (centerY - (paint.ascent() + paint.descent()) / 2.0f);
    }

    private void updateScrollRange() {
        // Offsets range so the list ends can reach the centre: 10 items, selectedItemPosition 3
        // and itemHeight 100 give -600 (index 9) to 300 (index 0).
        int selectedOffset = selectedItemPosition * itemHeight;
        minScrollY = cyclic ? Integer.MIN_VALUE : -itemHeight * (data.size() - 1) + selectedOffset;
        maxScrollY = cyclic ? Integer.MAX_VALUE : selectedOffset;
    }

    private void updateIndicatorRects() {
        if (!indicator) {
            return;
        }
        int halfIndicatorSize = indicatorSize / 2;
        // Each indicator bar is indicatorSize tall and centred on one edge of the centre slot.
        int indicatorBottomY = centerY + halfItemHeight;
        int indicatorTopY = centerY - halfItemHeight;
        indicatorTopRect.set(drawnRect.left, indicatorBottomY - halfIndicatorSize, drawnRect.right, indicatorBottomY + halfIndicatorSize);
        indicatorBottomRect.set(drawnRect.left, indicatorTopY - halfIndicatorSize, drawnRect.right, indicatorTopY + halfIndicatorSize);
    }
}
