/*
 * Shows an empty-state page inside a nested-scroll container: an icon, a main text, an assist text
 * and up to two centered buttons, inflated from a layout into this view. Settings come from XML
 * attributes or from the Builder, which writes straight into fields; refreshContent turns those
 * fields into views and runs from build() and again on first attach. show() and hide() drive two
 * 250 ms alpha animators, and their listeners switch visibility and the busy flags. Window-state
 * callbacks set pictureMode, and onLayout then places the center block by adjusting its top margin
 * and gravity. Colors are applied through a system-color helper that calls back into one of three
 * color methods.
 */
package com.torviria.widget.blank;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import responsive.ConfigHelper;
import responsive.WindowInfo;
import responsive.WindowStateListener;

import com.torviria.core.utils.VCollectionUtils;
import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VReflectionUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.core.utils.VTextWeightUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.torviria.core.utils.VViewUtils;
import com.vivo.springkit.nestedScroll.NestedScrollLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import nestedscroll.NestedScrollHelper;

import components.CenterButton;
import components.IconHelper;

/**
 * Its WindowStateListener side is getResponsiveSubject, onWindowInfoChanged and onConfigChanged;
 * each window callback stores the WindowInfo and recomputes pictureMode.
 */
public class VBlankView extends NestedScrollLayout implements WindowStateListener {

    private static final String TAG = "VBlankView";
    /**
     * Written to the debug log once, at the end of the three-argument constructor.
     */
    private static final String VBLANK_DISPLAY_VERSION = "vblank_ex_4.2.0.6";
    /**
     * Appended to the placement log lines in updateWindowState and onLayout so those lines can be
     * matched to this widget.
     */
    private static final String TAG_FLAG_VERSION = "_vblank_ex_4.2.0.6";

    /**
     * Both click listeners are kept here rather than on the buttons, because refreshContent throws
     * the buttons away and must attach the listeners again to the new ones.
     */
    private View.OnClickListener secondButtonClickListener;
    private View.OnClickListener firstButtonClickListener;
    /**
     * VERTICAL stacks full-width buttons; HORIZONTAL gives wrap-content buttons with a capped
     * width and an equal-width pass after layout.
     */
    private int buttonOrientation = LinearLayout.VERTICAL;
    /**
     * When true and pictureMode is false, onLayout tries to put the center block on the physical
     * screen's vertical center instead of this view's own center.
     */
    private boolean pageCenterVertical = false;
    //内容区域上下额外预留的边距
    private int extraMargin = 0;
    /**
     * Receives every configuration change in onConfigurationChanged and is handed this view at the
     * end of each refreshContent.
     */
    private ConfigHelper configHelper = new ConfigHelper();
    /**
     * Set only by updateWindowState; it decides whether refreshContent and onLayout use screen
     * centering or the picture-mode placement.
     */
    private boolean pictureMode = false;
    /**
     * Passed into applyStyle of each button built by refreshContent; the Builder can change it
     * only while followSystemColor is true.
     */
    private boolean buttonFollowSystemColor = true;
    /**
     * Read from XML, default true, and passed to the color helper in applySystemColor.
     */
    private boolean followSystemColor = true;
    /**
     * A value of -1 leaves the layout's text size; any other value is applied in pixels by
     * refreshContent, as is blankAssistTextSize below.
     */
    private int blankTextSize = -1;
    private int blankAssistTextSize = -1;

    /**
     * True from the start of showAnimator until its end or cancel; show() returns early while it
     * is set, so repeated show() calls do not restart the fade.
     */
    private boolean showAnimating = false;
    private boolean hideAnimating = false;
    //首次更新
    private boolean firstUpdate = true;
    //强制分屏图片模式居中屏幕
    private boolean forcePictureModeScreenCenter = false;
    /**
     * A value of -1 leaves the text color from the layout; refreshContent applies any other value,
     * and blankAssistTextColor works the same way.
     */
    private int blankTextColor = -1;
    private int blankAssistTextColor = -1;
    //是否初始化完毕
    private boolean initialized = false;
    /**
     * 背景跟随系统色
     * */
    private boolean backgroundFollowSystemColor = true;

    public VBlankView(Context context) {
        this(context, null);
    }

    public VBlankView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the XML attributes first, then inflates the layout through a theme wrapper and looks
     * up the child views, then builds both animators, and finally starts hidden with nested
     * scrolling off. Later steps need the views, so the inflate and findViewById calls must stay
     * ahead of them.
     */
    public VBlankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // context is used for every resource lookup; activity is found once by unwrapping, and
        // getResponsiveSubject returns it.
        this.context = context;
        this.activity = findActivity(context);
        // With no attributes, as in the Builder path, every field keeps its declared default until
        // a Builder setter changes it.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VBlankView, defStyleAttr, 0);
            iconResId = typedArray.getResourceId(R.styleable.VBlankView_iconImageResource, 0);
            iconLottieJson = typedArray.getString(R.styleable.VBlankView_iconLottieJson);
            blankText = typedArray.getString(R.styleable.VBlankView_blankText);
            blankAssistText = typedArray.getString(R.styleable.VBlankView_blankAssistText);
            firstButtonText = typedArray.getString(R.styleable.VBlankView_firstCenterButtonText);
            secondButtonText = typedArray.getString(R.styleable.VBlankView_secondCenterButtonText);
            buttonOrientation = typedArray.getInteger(R.styleable.VBlankView_centerButtonOrientation, LinearLayout.VERTICAL);
            pageCenterVertical = typedArray.getBoolean(R.styleable.VBlankView_pageCenterVertical, false);
            // A color of 0 is stored when the attribute is absent and is passed unchanged to
            // applyStyle for each button.
            centerButtonColor = typedArray.getColor(R.styleable.VBlankView_centerButtonColor, 0);
            forcePictureModeScreenCenter = typedArray.getBoolean(R.styleable.VBlankView_forcePictureModeScreenCenter, false);
            inPanel = typedArray.getBoolean(R.styleable.VBlankView_isInPanel, false);
            followSystemColor = typedArray.getBoolean(R.styleable.VBlankView_followSystemColor, true);
            // The TypedArray is recycled only after the last read, since values cannot be read
            // from it afterwards.
            typedArray.recycle();
        }

        setOrientation(LinearLayout.VERTICAL);
        Context themeContext = createThemeContext(context);
        // With attachToRoot true and this view as the root, LayoutInflater returns the root, so
        // rootView is this view; the width check in the button layout listener therefore measures
        // this view.
        rootView = LayoutInflater.from(themeContext).inflate(R.layout.minelin_default_blank_layout, this, true);
        scrollView = rootView.findViewById(R.id.scroll_view);
        centerLayout = rootView.findViewById(R.id.blank_center);
        blankIcon = rootView.findViewById(R.id.blank_icon);
        blankTextView = rootView.findViewById(R.id.blank_text);
        blankAssistTextView = rootView.findViewById(R.id.blank_assist_text);
        operateLayout = rootView.findViewById(R.id.blank_operate);
        // Fades only the texts and buttons from 0 to 1; the icon is set to full alpha in the start
        // callback instead.
        showAnimator = ValueAnimator.ofFloat(0, 1);
        showAnimator.setDuration(250);
        showAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        showAnimator.addUpdateListener(showUpdateListener);
        showAnimator.addListener(showAnimatorListener);

        // Runs from 1 down to 0 and also fades the icon, unlike showAnimator.
        hideAnimator = ValueAnimator.ofFloat(1, 0);
        hideAnimator.setDuration(250);
        hideAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
        hideAnimator.addUpdateListener(hideUpdateListener);
        hideAnimator.addListener(hideAnimatorListener);

        // Has to follow the findViewById calls, because setNestedScrollEnable also configures
        // scrollView.
        setNestedScrollEnable(false);
        // Stays GONE until show() starts the show animator, whose start callback makes it VISIBLE.
        setVisibility(View.GONE);
        VLogUtils.d(TAG, VBLANK_DISPLAY_VERSION);
    }

    private Context context;
    private Activity activity;
    /**自定义不规则icon*/
    private Drawable customIconDrawable;
    /**
     * 0 means no resource; if iconLottieJson is also empty, initIconDrawable uses
     * customIconDrawable instead.
     */
    private int iconResId;

    /**
     * Top margin for the second button in vertical mode; onAttachedToWindow sets it before its own
     * refreshContent call, and it stays 0 for any refresh done earlier, such as in build().
     */
    private int secondButtonMarginTop;

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Updates the helper first and then reapplies colors, so a change such as night mode
        // recolors the text and background.
        super.onConfigurationChanged(newConfig);
        configHelper.update(newConfig);
        applySystemColor();
    }

    @Override
    public Activity getResponsiveSubject() {
        // Returns the Activity found in the constructor, or null if the context chain held none.
        return activity;
    }

    public Activity findActivity(Context context) {
        // Walks down the wrapper chain and returns the first Activity; it stops with null once it
        // reaches a context that is not a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public void updateWindowState(WindowInfo windowInfo){
        // A null WindowInfo changes nothing, and firstUpdate also stays set in that case.
        if (windowInfo == null){
            return;
        }
        //窗口模式为256或2时视为图片模式，为4时按窗口高度判断
        int windowType = windowInfo.getWindowMode();
        boolean pictureMode;
        if (windowType == 256 || windowType == 2){
            pictureMode = true;
        }else if (windowType == 4){
            pictureMode = isTallWindow(windowInfo);
        }else{
            pictureMode = false;
        }

        // The layout params are touched only when pictureMode flips, and only when
        // pageCenterVertical is set; otherwise onLayout alone handles placement.
        if (this.pictureMode != pictureMode){
            this.pictureMode = pictureMode;
            if(pageCenterVertical) {
                VLogUtils.i(" updatePictureMode :" + windowInfo.toString() + TAG_FLAG_VERSION);
                ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) layoutParams;
                    // Both margins are reset to extraMargin before the branches below choose a
                    // gravity and any special top margin.
                    flp.topMargin = flp.bottomMargin = extraMargin;
                    if (pictureMode) {
                        if(forcePictureModeScreenCenter && isFreeformPictureMode()) {
                            // On the first window update this branch is skipped, leaving the
                            // margins at extraMargin; onLayout computes the freeform margin during
                            // layout instead.
                            if(!firstUpdate){
                                //首次更新不在这里处理
                                int freeFormTopMargin = 0;
                                // Reads the windowInfo field, which onWindowInfoChanged and
                                // onConfigChanged assign just before calling this method.
                                if(this.windowInfo.getWindowMode() == 256){
                                    freeFormTopMargin = computeFreeformTopMargin();
                                }
                                // A negative result, including -1 when no freeform data exists,
                                // falls back to vertical gravity and leaves topMargin at
                                // extraMargin.
                                if( freeFormTopMargin < 0){
                                    //-1时按照中心居中的方式显示，不设置
                                    if(flp.topMargin != freeFormTopMargin){
                                        flp.gravity = Gravity.CENTER_VERTICAL;
                                    }
                                }else{
                                    if(flp.topMargin != freeFormTopMargin){
                                        flp.bottomMargin = extraMargin;
                                        flp.topMargin = freeFormTopMargin;
                                        flp.gravity = Gravity.NO_GRAVITY;
                                        centerLayout.setLayoutParams(flp);
                                    }
                                }
                            }
                        }else{
                            // Picture mode without forced screen centering simply centers the
                            // block vertically inside this view.
                            flp.gravity = Gravity.CENTER_VERTICAL;
                        }
                    } else {
                        // Leaving picture mode clears the top margin and gravity, so the next
                        // onLayout pass can compute a screen-centered margin from a known state.
                        flp.topMargin = 0;
                        flp.gravity = Gravity.NO_GRAVITY;
                    }
                    // Setting the params again is what requests a new layout with the changed
                    // margins.
                    centerLayout.setLayoutParams(flp);
                }
            }
        }
        // Cleared after every call with a non-null WindowInfo, whether or not pictureMode changed.
        firstUpdate = false;
    }

    /**
     * 是否浮窗模式
     * @return 是否为浮窗模式
     */
    private boolean isFreeformPictureMode(){
        // Reads the stored windowInfo field, so it is false until a window callback has delivered
        // one.
        return windowInfo != null && (windowInfo.getWindowMode() == 256);
    }

    /**
     * 浮窗模式下计算使内容在屏幕中居中的上边距，无浮窗信息时返回-1
     */
    private int computeFreeformTopMargin(){
        // Maps the screen center into the scaled window. Example: scale 0.5, display height 2400,
        // view top 100 in its window, block height 400 gives screenHeightFree 1200 and block 200;
        // (600 − 50 − 100) / 0.5 = 900 px top margin in this view's own pixels.
        Bundle freeFormTask  = getFreeModeBundle();
        if(freeFormTask == null){
            return -1;
        }
        // Expects the bundle's scale entry to hold a Float; the cast unboxes it to a primitive.
        float scale = (float) freeFormTask.get("vivo_freeform_scale");
        int screenHeightFree = (int)(context.getResources().getDisplayMetrics().heightPixels * scale);
        int[] location = new int[2];
        // location[1] is this view's top edge within its own window, not on the screen.
        getLocationInWindow(location);
        int centerLayoutHeight = (int)(centerLayout.getHeight() * scale);
        // Dividing by scale turns the scaled distance back into unscaled view pixels, since the
        // margin is applied inside the view tree.
        return (int) ((screenHeightFree/2 - location[1] * scale - centerLayoutHeight/2)/scale);
    }

    private Bundle getFreeModeBundle(){
        // Looks up the window manager service and its task list by reflection and returns the
        // first bundle. It returns null when the list is empty or when any reflective step throws,
        // and it logs that case at debug level.
        Bundle bundle = null;
        try {
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            Method getV = windowManagerGlobalClass.getDeclaredMethod("getWindowManagerService");
            getV.setAccessible(true);
            // getWindowManagerService is invoked as a static method, so the receiver passed to
            // invoke is ignored.
            Object wms = getV.invoke(windowManagerGlobalClass);
            Method getVTasks = wms.getClass().getDeclaredMethod("getVivoFreeformTasks");
            getVTasks.setAccessible(true);
            List<Bundle> freeform = (List<Bundle>) getVTasks.invoke(wms);
            if(!VCollectionUtils.isEmpty(freeform)){
                bundle = freeform.get(0);
            }
        } catch (Exception e) {
            VLogUtils.d(TAG,"getFreeModeBundle error");
        }
        return bundle;
    }

    private int getFullScreenHeight(){
        // Uses getRealSize, so the height covers the whole default display, system bars included;
        // the Rect only carries that size to its height().
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Rect point = new Rect();
        Point point2 = new Point();
        display.getRealSize(point2);
        point.set(0, 0, point2.x, point2.y);
        return point.height();
    }

    private ContextThemeWrapper createThemeContext(Context context) {
        // Starts from the older theme and switches to the newer one when the merged ROM version is
        // 6.0 or higher.
        int theme = R.style.VBlank_Common_Vos5_0;
        if (VRomVersionUtils.getMergedRomVersion(context) >= 6.0f) {
            theme = R.style.VBlank_Common_Vos6_0;
        }
        return new ContextThemeWrapper(context, theme);
    }

    private void updateSecondButtonMargin(){
        // Read once on first attach, before refreshContent uses it for the vertical gap.
        secondButtonMarginTop = context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_second_button_margin_top_vos6_0);
    }

    private String iconLottieJson;
    private CharSequence blankText;
    private CharSequence blankAssistText;
    private CharSequence firstButtonText;
    private CharSequence secondButtonText;
    /**
     * Passed to applyStyle for each button; 0 comes from the XML default or from Builder.reset.
     */
    private int centerButtonColor;
    private boolean inPanel;

    /**
     * Same object as this view, because inflation attached the layout to this view as root.
     */
    private View rootView;
    private ScrollView scrollView;
    /**
     * The block that every placement path moves; it moves only when its params are
     * FrameLayout.LayoutParams, otherwise every placement branch leaves it as laid out.
     */
    private RelativeLayout centerLayout;
    private ImageView blankIcon;
    /**
     * Created lazily in initIconDrawable, started by show(), and stopped by hide() and whenever
     * this view stops being visible.
     */
    private IconHelper iconHelper;

    private TextView blankTextView, blankAssistTextView;
    private LinearLayout operateLayout;
    /**
     * Rebuilt on each refreshContent; each stays null when its text is empty.
     */
    private CenterButton firstCenterButton, secondCenterButton;
    public interface BlankViewListener {
    }
    public void setBlankViewListener(BlankViewListener listener) {
    }

    /**
     * Cleared by the icon setters and by onDetachedFromWindow so the next show() builds a fresh
     * IconHelper.
     */
    private static boolean iconDrawableInited;
    private ValueAnimator showAnimator, hideAnimator;
    /**
     * End and cancel do the same thing, so a hide that is interrupted still leaves the view GONE
     * with all content at zero alpha.
     */
    private Animator.AnimatorListener hideAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            hideAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            hideAnimating = false;
            hideContentAlpha();
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            hideAnimating = false;
            hideContentAlpha();
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
    /**
     * The start callback makes the view VISIBLE and sets the icon to full alpha at once, because
     * the show update listener does not animate the icon.
     */
    private Animator.AnimatorListener showAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            showAnimating = true;
            if(blankIcon != null){
                blankIcon.setAlpha(1f);
            }
            setVisibility(View.VISIBLE);
        }
        @Override
        public void onAnimationEnd(Animator animation) {
            // End and cancel both snap the content to full alpha, so a cancelled show never leaves
            // text half faded.
            showAnimating = false;
            showContentAlpha();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            showAnimating = false;
            showContentAlpha();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
    private ValueAnimator.AnimatorUpdateListener showUpdateListener =new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The animated value runs from 0 to 1 and is copied to every faded view on each frame.
            float alpha = (float) animation.getAnimatedValue();
            blankTextView.setAlpha(alpha);
            blankAssistTextView.setAlpha(alpha);
            if (firstCenterButton != null) {
                firstCenterButton.getView().setAlpha(alpha);
            }
            if (secondCenterButton != null) {
                secondCenterButton.getView().setAlpha(alpha);
            }
        }
    };
    private ValueAnimator.AnimatorUpdateListener hideUpdateListener =new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Same as the show listener, but it also fades the icon, so the whole page disappears
            // together.
            float alpha = (float) animation.getAnimatedValue();
            blankTextView.setAlpha(alpha);
            blankAssistTextView.setAlpha(alpha);
            if (blankIcon != null){
                blankIcon.setAlpha(alpha);
            }
            if (firstCenterButton != null) {
                firstCenterButton.getView().setAlpha(alpha);
            }
            if (secondCenterButton != null) {
                secondCenterButton.getView().setAlpha(alpha);
            }
        }
    };

    public TextView getBlankAssistTextView() {
        return blankAssistTextView;
    }

    public TextView getBlankTextView() {
        return blankTextView;
    }

    public View getBottomButtonView() {
        return null;
    }

    public View getCenterButtonLayout() {
        return operateLayout;
    }

    public View getFirstCenterButtonView() {
        // Null when no first button was built, either because its text was empty or because
        // refreshContent has not run yet.
        return firstCenterButton == null || firstCenterButton.getView() == null ? null : firstCenterButton.getView();
    }

    public View getIconView() {
        return blankIcon;
    }

    public View getSecondCenterButtonView() {
        return secondCenterButton == null || secondCenterButton.getView() == null ? null : secondCenterButton.getView();
    }

    private void applyNightModeToViews(){
        // Applied once, on first attach, to the icon and both text views.
        VReflectionUtils.setNightMode(blankIcon, 0);
        VReflectionUtils.setNightMode(blankTextView, 0);
        VReflectionUtils.setNightMode(blankAssistTextView, 0);
    }

    public boolean isContentTaller() {
        // Example: height 1000 with a first child of 1100 and no padding gives true; it is false
        // whenever there is no child.
        View child = getChildAt(0);
        int childHeight = child != null ? child.getHeight() : 0;
        return child != null && getHeight() < childHeight + getPaddingTop() + getPaddingBottom();
    }

    public void setNestedScrollEnable(boolean nestedScrollEnable) {
        // The same flag is pushed to the inner scroll view, to the scroll helper and to this view
        // itself, so all three agree.
        this.nestedScrollEnable = nestedScrollEnable;
        scrollView.setNestedScrollingEnabled(nestedScrollEnable);
        NestedScrollHelper.apply(context, scrollView, nestedScrollEnable);
        setNestedScrollingEnabled(nestedScrollEnable);
    }

    public static class Builder {
        /**
         * Holds the context only weakly during construction; when it is already gone, blankView
         * stays null and every setter skips its write.
         */
        private WeakReference contextRef;
        private VBlankView blankView;

        public Builder(Context context) {
            contextRef = new WeakReference(context);
            if (contextRef.get() != null) {
                blankView = new VBlankView((Context) contextRef.get());
            }
        }

        public VBlankView build() {
            // Refreshes content and colors before the view is attached; onAttachedToWindow runs a
            // second full pass later, because initialized is still false at that point.
            blankView.refreshContent();
            blankView.applySystemColor();
            return blankView;
        }

        public Builder reset(){
            // Empty strings count as empty for TextUtils, so the text views and buttons are hidden
            // on the next refresh, and the -1 values restore the layout's sizes and colors.
            setIconLottieJson("");
            setIconResId(0);
            setBlankText2("");
            setBlankAssistText2("");
            setCenterButtons("", "",null,null);
            setButtonOrientation(LinearLayout.VERTICAL);
            setPageCenterVertical(false);
            setCenterButtonColor(0);
            setButtonFollowSystemColor(true);
            setIconDrawable(null);
            setBlankTextColor(-1);
            setBlankAssistTextColor(-1);
            setBlankTextSize(-1);
            setBlankAssistTextSize(-1);
            setBackgroundFollowSystemColor2(true);
            return this;
        }

        public Builder setBlankAssistText2(CharSequence blankAssistText) {
            if (blankView != null) {
                blankView.blankAssistText = blankAssistText;
            }
            return this;
        }

        public Builder setBackgroundFollowSystemColor2(boolean backgroundFollowSystemColor) {
            if (blankView != null) {
                blankView.backgroundFollowSystemColor = backgroundFollowSystemColor;
            }
            return this;
        }

        public Builder setBlankAssistTextColor(int blankAssistTextColor) {
            if (blankView != null) {
                blankView.blankAssistTextColor = blankAssistTextColor;
            }
            return this;
        }

        public Builder setBlankAssistTextSize(int blankAssistTextSize) {
            if (blankView != null) {
                blankView.blankAssistTextSize = blankAssistTextSize;
            }
            return this;
        }

        public Builder setIconDrawable(Drawable drawable) {
            // Used only when iconResId is 0 and iconLottieJson is empty; clearing the flag makes
            // the next show() rebuild the icon helper.
            if (blankView != null) {
                blankView.customIconDrawable = drawable;
                blankView.iconDrawableInited = false;
            }
            return this;
        }

        public Builder setBlankTextColor(int blankTextColor) {
            if (blankView != null) {
                blankView.blankTextColor = blankTextColor;
            }
            return this;
        }

        public Builder setBlankTextSize(int blankTextSize) {
            if (blankView != null) {
                blankView.blankTextSize = blankTextSize;
            }
            return this;
        }

        public Builder setButtonFollowSystemColor(boolean buttonFollowSystemColor) {
            if (blankView != null) {
                // Has no effect when followSystemColor is false; views built by the Builder have
                // no attributes, so for them it keeps its default of true.
                if(blankView.followSystemColor) {
                    blankView.buttonFollowSystemColor = buttonFollowSystemColor;
                }
            }
            return this;
        }

        public Builder setButtonOrientation(int buttonOrientation) {
            if (blankView != null) {
                blankView.buttonOrientation = buttonOrientation;
            }
            return this;
        }

        public Builder setCenterButtons(CharSequence firstButtonText, CharSequence secondButtonText, View.OnClickListener firstButtonClickListener, View.OnClickListener secondButtonClickListener) {
            // Either listener may be null, and a button with empty text is not built at all, so
            // its listener is ignored.
            if (blankView != null) {
                blankView.firstButtonText = firstButtonText;
                blankView.secondButtonText = secondButtonText;
                blankView.firstButtonClickListener = firstButtonClickListener;
                blankView.secondButtonClickListener = secondButtonClickListener;
            }
            return this;
        }

        public Builder setCenterButtonColor(int centerButtonColor) {
            if (blankView != null) {
                blankView.centerButtonColor = centerButtonColor;
            }
            return this;
        }

        public Builder setIconResId(int blankIconResource) {
            if (blankView != null) {
                // Clearing the flag forces initIconDrawable to build a new helper on the next
                // show(), and setIconLottieJson below does the same.
                blankView.iconResId = blankIconResource;
                blankView.iconDrawableInited = false;
            }
            return this;
        }

        public Builder setIconLottieJson(String iconLottieJson) {
            if (blankView != null) {
                blankView.iconLottieJson = iconLottieJson;
                blankView.iconDrawableInited = false;
            }
            return this;
        }

        public Builder setPageCenterVertical(boolean pageCenterVertical) {
            if (blankView != null) {
                blankView.pageCenterVertical = pageCenterVertical;
            }
            return this;
        }

        /**
         * 设置 blankView 的主文本
         *
         * @param blankText 新文本
         */
        public Builder setBlankText2(CharSequence blankText) {
            if (blankView != null) {
                blankView.blankText = blankText;
            }
            return this;
        }
    }

    public void setBlankAssistText(CharSequence blankAssistText) {
        // Updates the view at once; unlike refreshContent it does not apply blankAssistTextSize or
        // blankAssistTextColor.
        this.blankAssistText = blankAssistText;
        if (!TextUtils.isEmpty(blankAssistText)) {
            blankAssistTextView.setText(this.blankAssistText);
            blankAssistTextView.setVisibility(View.VISIBLE);

            blankAssistTextView.setContentDescription(this.blankAssistText);
        } else {
            blankAssistTextView.setVisibility(View.GONE);
        }
    }
    public void setBlankText(CharSequence blankText) {
        // Also makes the main text this view's content description, even when it is empty and the
        // text view is hidden.
        this.blankText = blankText;
        blankTextView.setText(blankText);
        blankTextView.setVisibility(TextUtils.isEmpty(blankText) ? View.GONE : View.VISIBLE);
        setContentDescription(blankText);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //首次附加到窗口时初始化UI
        if(!initialized) {
            applyNightModeToViews();
            applyBlankTextWeight();
            updateSecondButtonMargin();
            refreshContent();
            applySystemColor();
            initialized = true;
        }
    }

    private void refreshContent() {
        // Old buttons are removed first so repeated refreshes do not stack extra buttons in
        // operateLayout.
        operateLayout.removeAllViews();
        operateLayout.setVisibility(View.GONE);
        firstCenterButton = null;
        secondCenterButton = null;

        extraMargin = 0;

        if (!TextUtils.isEmpty(blankText)) {
            if(blankTextSize != -1){
                blankTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,blankTextSize);
            }
            blankTextView.setText(blankText);
            blankTextView.setVisibility(View.VISIBLE);
            if(blankTextColor != -1){
                blankTextView.setTextColor(blankTextColor);
            }
            // The text view is hidden from accessibility, and this view announces the same text as
            // its own content description instead.
            blankTextView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            setContentDescription(blankText);
        } else {
            blankTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(blankAssistText)) {
            blankAssistTextView.setText(blankAssistText);
            if(blankAssistTextSize != -1){
                blankAssistTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,blankAssistTextSize);
            }
            if(blankAssistTextColor != -1){
                blankAssistTextView.setTextColor(blankAssistTextColor);
            }
            blankAssistTextView.setVisibility(View.VISIBLE);
            blankAssistTextView.setContentDescription(blankAssistText);
        } else {
            blankAssistTextView.setVisibility(View.GONE);
        }

        // The button row appears when either text is non-empty; each button is then built only if
        // its own text is non-empty.
        if (!TextUtils.isEmpty(firstButtonText) || !TextUtils.isEmpty(secondButtonText)) {
            operateLayout.setVisibility(View.VISIBLE);
            operateLayout.setOrientation(buttonOrientation);
            if (!TextUtils.isEmpty(firstButtonText)) {

                firstCenterButton = CenterButton.create(context, 0);
                firstCenterButton.applyStyle(centerButtonColor, context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_button_corner_rom13_5), buttonFollowSystemColor);
                firstCenterButton.setText(firstButtonText);
                firstCenterButton.getView().setOnClickListener(firstButtonClickListener);
                // Vertical buttons fill the width; horizontal ones wrap their content up to a
                // maximum width taken from resources.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (buttonOrientation == LinearLayout.HORIZONTAL) {
                    lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    firstCenterButton.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_center_button_horizontal_max_width_vos6_0));
                }
                firstCenterButton.getView().setLayoutParams(lp);
                operateLayout.addView(firstCenterButton.getView());


            }
            if (!TextUtils.isEmpty(secondButtonText)) {
                secondCenterButton = CenterButton.create(context, 0);
                secondCenterButton.applyStyle(centerButtonColor, context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_button_corner_rom13_5), buttonFollowSystemColor);

                secondCenterButton.setText(secondButtonText);
                secondCenterButton.getView().setOnClickListener(secondButtonClickListener);
                MarginLayoutParams lp = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
                if (buttonOrientation == LinearLayout.HORIZONTAL) {
                    lp.width = MarginLayoutParams.WRAP_CONTENT;
                    secondCenterButton.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_center_button_horizontal_max_width_vos6_0));
                    //按语言和布局方向判断RTL，RTL时间距设在右侧
                    if (isRtlLayout()) {
                        lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_button_margin_left_vos6_0);
                    } else {
                        lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_button_margin_left_vos6_0);;
                    }

                    // The equal-width pass is registered only when both buttons exist in a
                    // horizontal row.
                    if(firstCenterButton != null) {
                        //横向两个按钮时，按测量后的宽度调整两个按钮为等宽，宽度不足时均分可用宽度
                        secondCenterButton.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Waits until at least one button has a measured width; until then
                                // the listener stays registered and runs again on the next layout.
                                if (secondCenterButton != null && firstCenterButton != null && (secondCenterButton.getView().getWidth() > 0 || firstCenterButton.getView().getWidth() > 0)) {
                                    //两个按钮及间距、左右边距所占的总宽度
                                    int buttonSumWidth = firstCenterButton.getView().getWidth() + secondCenterButton.getView().getWidth() + context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_button_margin_left_vos6_0) + context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_margin_vos6_0) * 2;
                                    //布局宽度减去按钮总宽度后的剩余宽度
                                    int firstButtonDefaultMaxWidth = rootView.getWidth() - buttonSumWidth;
                                    //两个按钮宽度不相等或剩余宽度不足时，重新设置两个按钮的宽度
                                    if ((firstCenterButton != null && firstCenterButton.getView().getWidth() > 0 && firstCenterButton.getView().getWidth() != secondCenterButton.getView().getWidth()) || firstButtonDefaultMaxWidth < 0) {
                                        // Example: this view 1080 px wide, side margin 60 and gap
                                        // 24 gives (1080 − 120 − 24) / 2 = 468. Buttons of 300 and
                                        // 200 are both narrower, so the 200 px one is widened to
                                        // 300; a 500 px button sends both to 468.
                                        int buttonMaxWith = (rootView.getWidth() - context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_margin_vos6_0) * 2 - context.getResources().getDimensionPixelSize(R.dimen.torviria_blank_button_margin_left_vos6_0)) / 2;
                                        //均分宽度大于两个按钮的宽度时，较窄的按钮与较宽的按钮等宽，否则两个按钮都使用均分宽度
                                        if (buttonMaxWith > firstCenterButton.getView().getWidth() && buttonMaxWith > secondCenterButton.getView().getWidth()) {
                                            if (firstCenterButton.getView().getWidth() > secondCenterButton.getView().getWidth()) {
                                                VViewUtils.setWidth(secondCenterButton.getView(),firstCenterButton.getView().getWidth());
                                            } else {
                                                VViewUtils.setWidth(firstCenterButton.getView(),secondCenterButton.getView().getWidth());
                                            }
                                        } else {
                                            firstCenterButton.setMaxWidth(buttonMaxWith);
                                            secondCenterButton.setMaxWidth(buttonMaxWith);
                                            VViewUtils.setWidth(firstCenterButton.getView(),buttonMaxWith);
                                            VViewUtils.setWidth(secondCenterButton.getView(),buttonMaxWith);
                                        }
                                    }
                                    // Removed only after it has acted, so the resize happens once
                                    // per refresh.
                                    secondCenterButton.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
                    }
                }else{
                    // In vertical mode the gap goes above the second button and comes from
                    // secondButtonMarginTop.
                    lp.topMargin = secondButtonMarginTop;
                }
                secondCenterButton.getView().setLayoutParams(lp);
                operateLayout.addView(secondCenterButton.getView());

            }
        }
        // Starting placement: screen centering begins with top 0 and no gravity for onLayout to
        // refine, and every other case centers the block vertically with extraMargin.
        ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) layoutParams;
            nlp.bottomMargin = extraMargin;
            nlp.topMargin = extraMargin;
            if (pageCenterVertical && !pictureMode) {
                nlp.topMargin = 0;
                //屏幕整体居中
                nlp.gravity = Gravity.NO_GRAVITY;
            } else {
                nlp.topMargin = extraMargin;
                nlp.gravity = Gravity.CENTER_VERTICAL;
            }
            centerLayout.setLayoutParams(nlp);
        }
        configHelper.attach(this);
    }


    private boolean isRtlLayout() {
        // RTL holds when either the default locale or this view's resolved layout direction is
        // right-to-left.
        int direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        return direction == View.LAYOUT_DIRECTION_RTL || getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only content taller than this view reaches the scrolling logic; otherwise every touch is
        // consumed here, so it does not pass to the views behind the page.
        if (isContentTaller()) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    private void applySystemColor() {
        // The helper decides which of the three IsSetSystemColor callbacks to run, based on
        // followSystemColor.
        VThemeIconUtils.setSystemColorOS4(getContext(), followSystemColor, new IsSetSystemColor());
    }

    /**
     * Forwards each helper callback to the matching private color method.
     */
    private class IsSetSystemColor implements VThemeIconUtils.ISystemColorRom14 {
        @Override
        public void setMyDynamicColor() {
            applyMyDynamicColor();
        }

        @Override
        public void setMyDynamicColorNightMode() {
            applyMyDynamicColorNightMode();
        }

        @Override
        public void setViewDefaultColor() {
            applyViewDefaultColor();
        }
    }

    private void applyBlankTextWeight() {
        // Weight 500 is applied to the main text only on ROM version 6.0 and above.
        if (VRomVersionUtils.getMergedRomVersion(context) >= 6.0f) {
            VTextWeightUtils.setTextWeightCustom(blankTextView, 500);
        }
    }

    private void hideContentAlpha() {
        // Puts the texts and buttons at zero alpha, the starting state for a fade in; the icon
        // alpha is left unchanged.
        blankTextView.setAlpha(0f);
        blankAssistTextView.setAlpha(0f);
        if (firstCenterButton != null) {
            firstCenterButton.getView().setAlpha(0f);
        }
        if (secondCenterButton != null) {
            secondCenterButton.getView().setAlpha(0f);
        }
    }

    private void showContentAlpha() {
        // Puts the texts and buttons at full alpha, the final state of a show.
        blankTextView.setAlpha(1f);
        blankAssistTextView.setAlpha(1f);
        if (firstCenterButton != null) {
            firstCenterButton.getView().setAlpha(1f);
        }
        if (secondCenterButton != null) {
            secondCenterButton.getView().setAlpha(1f);
        }
    }


    public void show() {
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "show-mIsAlphaAnimating:" + showAnimating);
        }
        //动画中不处理
        if (showAnimating) {
            return;
        }
        if (hideAnimator != null && hideAnimator.isRunning()) {
            // Cancelling hide runs its cancel callback, which zeroes the alpha and sets GONE
            // before the new fade begins.
            hideAnimator.cancel();
        }
        initIconDrawable();
        //隐藏初始status
        hideContentAlpha();
        // GONE must come before the icon and animator start, since onVisibilityChanged stops the
        // icon and cancels the show animator when visibility drops.
        setVisibility(View.GONE);
        scrollTo(0, 0);
        if (iconHelper != null) {
            iconHelper.start();
        }
        // Its start callback switches the view to VISIBLE, so the page shows on the first frame of
        // the fade.
        showAnimator.start();
    }

    public void hide() {
        // Cancelling a running show snaps the content to full alpha, and the hide then fades it
        // from 1 down to 0.
        if (iconHelper != null) {
            iconHelper.stop();
        }
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (hideAnimator != null) {
            if (hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
            // Starts even when the view is already hidden; the end callback then sets GONE again.
            hideAnimator.start();
        }
    }

    /**
     * 如果窗体高度大于屏幕高度的一半
     * 则认为高瘦型
     * @params WindowInfo
     * @return
     * */
    private boolean isTallWindow(WindowInfo windowInfo) {
        // Compares the window height with the real display height from getFullScreenHeight, not
        // with this view's height.
        float preHeight = (float) windowInfo.windowHeight / getFullScreenHeight();
        return preHeight > 0.5f;
    }

    private void initIconDrawable() {
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "initIconDrawable-mInitIconDrawable:" + iconDrawableInited + ",mBlankIconResource:" + iconResId + ",mIconLottieJson:" + iconLottieJson);
        }
        // The helper is rebuilt when the flag was cleared or none exists yet; a resource id or
        // Lottie JSON takes precedence over customIconDrawable.
        if (!iconDrawableInited || iconHelper == null) {
            if (iconResId == 0 && TextUtils.isEmpty(iconLottieJson)) {
                iconHelper = IconHelper.createFromDrawable(context, customIconDrawable);
            } else {
                iconHelper = IconHelper.create(context, iconResId, iconLottieJson);
            }
            blankIcon.setImageDrawable(iconHelper.getDrawable());
            iconDrawableInited = true;
        }
    }

    private boolean nestedScrollEnable = false;

    @Override
    public void onWindowInfoChanged(WindowInfo windowInfo) {
        // The field is stored before updateWindowState runs, because the freeform checks read the
        // field rather than the argument.
        this.windowInfo = windowInfo;
        updateWindowState(windowInfo);
    }

    private WindowInfo windowInfo;

    @Override
    public void onConfigChanged(Configuration configuration, WindowInfo windowInfo, boolean dispatchOnPictureModeChanged) {
        // Same as onWindowInfoChanged; the configuration and the dispatch flag are not used.
        this.windowInfo = windowInfo;
        updateWindowState(windowInfo);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Forces the next show() after a reattach to build a new icon helper.
        iconDrawableInited = false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Fires for GONE and INVISIBLE alike, including the GONE set by show() and by the hide
        // callbacks, and stops the icon and any running show.
        if (visibility != View.VISIBLE) {
            if (iconHelper != null) {
                iconHelper.stop();
            }
            if (showAnimator != null && showAnimator.isRunning()) {
                showAnimator.cancel();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Screen centering applies only when pageCenterVertical is set and pictureMode is off; the
        // other branch handles extraMargin and freeform picture mode.
        if(pageCenterVertical && !pictureMode) {
            //用户指定屏幕居中
            int centerLayoutHeight = centerLayout.getHeight();
            int layoutHeight = bottom - top;
            // If the block does not fit within the height minus extraMargin, it is pinned to the
            // top with no gravity.
            if((layoutHeight - extraMargin) > centerLayoutHeight) {
                int displayDeviceScreenHeight = getFullScreenHeight();
                int pageCenterZ = displayDeviceScreenHeight / 2;
                int[] screenXY = {0, 0};
                this.getLocationOnScreen(screenXY);
                // Example: display 2400 gives a center of 1200; a view spanning screen y 1300 to
                // 2000 lies entirely below it, so the block is centered within the view instead.
                if(screenXY[1] >= pageCenterZ || ( screenXY[1] + layoutHeight )<= pageCenterZ){
                    //屏幕中心不在本布局范围内，按布局自身居中显示
                    ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) layoutParams;
                        // Example: height 1000, block 400 gives 300; with extraMargin 350 that is
                        // too small, so 1000 − 400 − 350 = 250 is used.
                        int topMargin = (layoutHeight - centerLayoutHeight) / 2;
                        if (topMargin <= extraMargin) {
                            topMargin = layoutHeight - centerLayoutHeight - extraMargin;
                        }
                        // Params are set only when the margin changes, because setLayoutParams
                        // requests another layout that calls onLayout again.
                        if(nlp.topMargin != topMargin) {
                            nlp.bottomMargin = extraMargin;
                            nlp.topMargin = topMargin;
                            nlp.gravity = Gravity.NO_GRAVITY;
                            centerLayout.setLayoutParams(nlp);
                        }
                    }
                }else{
                    int[] centerLayoutScreenXY = {0, 0};
                    centerLayout.getLocationOnScreen(centerLayoutScreenXY);
                    int pageCenterY = (pageCenterZ - (centerLayoutHeight /2));
                    // Distance from the view top to where the block's center meets the screen
                    // center. Example: screen center 1200, view top 200, block 400 gives 800.
                    int centerLayoutMarginTop = pageCenterZ - screenXY[1] - centerLayoutHeight / 2;
                    VLogUtils.d(" displayHeight : " + pageCenterZ
                            + " layoutHeight : " + layoutHeight
                            + " contentHeight : " + centerLayoutHeight
                            + " layoutScreenY : " + screenXY[1]
                            + " | contentScreenY : " + centerLayoutScreenXY[1]
                            + " pageCenterY : " + (pageCenterY)
                            + " centerMarginTop : " + centerLayoutMarginTop
                            + TAG_FLAG_VERSION);
                    //按屏幕中心计算的上边距不超出布局可用范围时，按屏幕中心显示
                    if(centerLayoutMarginTop > 0 && (centerLayoutMarginTop < (layoutHeight - extraMargin - centerLayoutHeight))) {
                        ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
                        if (layoutParams instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) layoutParams;
                            if(nlp.topMargin != centerLayoutMarginTop) {
                                nlp.bottomMargin = extraMargin;
                                nlp.topMargin = centerLayoutMarginTop;
                                centerLayout.setLayoutParams(nlp);
                            }
                        }
                    }else{
                        //按布局自身居中显示
                        ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
                        if (layoutParams instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) layoutParams;
                            int topMargin = (layoutHeight - centerLayoutHeight) / 2;
                            if (topMargin <= extraMargin) {
                                topMargin = layoutHeight - centerLayoutHeight - extraMargin;
                            }
                            if(nlp.topMargin != topMargin) {
                                nlp.bottomMargin = extraMargin;
                                nlp.topMargin = topMargin;
                                nlp.gravity = Gravity.NO_GRAVITY;
                                centerLayout.setLayoutParams(nlp);
                            }
                        }
                    }
                }
            }else{
                ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) layoutParams;
                    // Reached when the block does not fit; it is pinned at top 0, and the params
                    // change only if it was not already there.
                    if(nlp.topMargin != 0) {
                        nlp.bottomMargin = extraMargin;
                        nlp.topMargin = 0;
                        //屏幕整体居中
                        nlp.gravity = Gravity.NO_GRAVITY;
                        centerLayout.setLayoutParams(nlp);
                    }
                }
            }
        }else{
            // Example: layout 1000, block 800 and extraMargin 150 leave 200 px of spare height,
            // under 300, so the top margin becomes 200 − 150 = 50, never below 0.
            if(extraMargin > 0){
                int layoutHeight = bottom - top;
                int centerHeight = centerLayout.getHeight();
                int marginTop = (layoutHeight - centerHeight);
                if(marginTop >= extraMargin * 2) {
                    ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) layoutParams;
                        // With enough room, vertical gravity centers the block; a top margin of -1
                        // is stored and compared so these params are set only once.
                        if (nlp.topMargin != -1) {
                            nlp.bottomMargin = extraMargin;
                            nlp.topMargin = -1;
                            nlp.gravity = Gravity.CENTER_VERTICAL;
                            centerLayout.setLayoutParams(nlp);
                        }
                    }
                }else{
                    ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) layoutParams;
                        int topMargin = marginTop - extraMargin;
                        if(topMargin < 0){
                            topMargin = 0;
                        }
                        if (nlp.topMargin != topMargin) {
                            nlp.bottomMargin = extraMargin;
                            nlp.topMargin = topMargin;
                            nlp.gravity = Gravity.NO_GRAVITY;
                            centerLayout.setLayoutParams(nlp);
                        }
                    }
                }
            }else{
                // With extraMargin 0, only forced freeform picture mode is repositioned, using the
                // margin computed fresh on each layout pass.
                if(pictureMode) {
                    if (forcePictureModeScreenCenter && isFreeformPictureMode()) {
                        int freeFormTopMargin = computeFreeformTopMargin();
                        ViewGroup.LayoutParams layoutParams = centerLayout.getLayoutParams();
                        if (layoutParams instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) layoutParams;
                            if (nlp.topMargin != freeFormTopMargin) {
                                nlp.bottomMargin = extraMargin;
                                nlp.topMargin = freeFormTopMargin;
                                nlp.gravity = Gravity.NO_GRAVITY;
                                centerLayout.setLayoutParams(nlp);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 背景跟随系统色
     * @param backgroundFollowSystemColor
     * */
    public void setBackgroundFollowSystemColor(boolean backgroundFollowSystemColor) {
        // Colors are reapplied at once so the background change is visible without a refresh.
        this.backgroundFollowSystemColor = backgroundFollowSystemColor;
        applySystemColor();
    }

    private void applyMyDynamicColor() {
        // Each color method shown here sets the assist text color, and applySystemColor runs after
        // refreshContent, so whichever one the helper calls replaces any blankAssistTextColor
        // applied there.
        final int mMyNeutralIndex70 = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_70);
        if (blankAssistTextView != null) {
            blankAssistTextView.setTextColor(mMyNeutralIndex70);
        }

        if(backgroundFollowSystemColor) {
            final int mMyNeutralIndex99 = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_99);
            // With background following off, the color is 0, which is fully transparent, letting
            // whatever lies behind show through.
            setBackgroundColor(mMyNeutralIndex99);
        }else{
            setBackgroundColor(0);
        }
    }

    private void applyMyDynamicColorNightMode() {
        // The night variant takes the assist color from the dynamic palette and the background
        // from a color resource instead.
        final int mMyNeutralIndex50 = VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_50);
        if (blankAssistTextView != null) {
            blankAssistTextView.setTextColor(mMyNeutralIndex50);
        }
        if(backgroundFollowSystemColor) {
            setBackgroundColor(VResUtils.getColor(context,R.color.torviria_vblank_background_color_vos5_0));
        }else{
            setBackgroundColor(0);
        }
    }

    private void applyViewDefaultColor() {
        // Fallback colors come entirely from resources when dynamic colors are not used.
        int contentColor = context.getResources().getColor(R.color.torviria_vblank_assist_text_color_vos6_0);
        if (blankAssistTextView != null) {
            blankAssistTextView.setTextColor(contentColor);
        }
        if(backgroundFollowSystemColor) {
            setBackgroundColor(VResUtils.getColor(context,R.color.torviria_vblank_background_color_vos5_0));
        }else{
            setBackgroundColor(0);
        }
    }

}
