/*
 * Hosts the toolbar's navigation slot as a FrameLayout holding one centred child, either an
 * ImageButton (mode 0) or a VNavigationCheckBox (mode 1), and routes clicks, enabled state, tint
 * and size to whichever child is present. The constructor reads style attributes, resolves the
 * tint resource and then calls ensureChild, which builds or reuses the child for the current mode
 * and hands it the stored click listener and enabled state. The button is kept in a field and the
 * check box in a view tag, so a mode switch reuses an earlier child instead of creating another.
 * The system-colour callbacks turn navBtnTintResId into a ColorStateList and apply it only while
 * the icon is a default icon and no custom tint is set. updateLandStyleNavigationView switches
 * between the portrait and landscape minimum sizes read at construction.
 */
package androidx.appcompat.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.RestrictTo;
import androidx.appcompat.widget.VToolbarInternal;

import com.torviria.core.utils.TorviRiaDebugUtils;
import com.torviria.core.utils.VGlobalThemeUtils;
import com.torviria.core.utils.VReflectionUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.torviria.core.utils.VViewUtils;
import com.torviria.widget.toolbar.R;
import com.torviria.widget.toolbar.VToolbar;
import com.torviria.widget.toolbar.NavigationIconResolver;
import com.torviria.widget.toolbar.ToolbarViewHelper;
import com.torviria.widget.toolbar.VNavigationCheckBox;

/**
 * 类名： VToolbarNavigationView
 * 功能描述： 导航按钮的容器类，容纳导航按钮或导航复选框
 *
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VToolbarNavigationView extends FrameLayout implements VThemeIconUtils.ISystemColorRom14 {
    private static final String TAG = "VToolbarNavigationView";
    private Context mContext;
    /**
     * Holds only the night bits of uiMode, so onConfigurationChanged reacts to day/night switches
     * and ignores other uiMode changes.
     */
    private int mCurrentUiMode;
    // 0：导航按钮；1：导航复选框
    private int mNavigationViewMode = 0;
    /**
     * Last icon resource passed to setNavigationIcon; kept even while no button exists so it can
     * be reloaded by disableNightMode and setDefaultNavigationTint.
     */
    private int navBtnIconRes = 0;
    private int mDefaultMinWidth = 0;
    private int mDefaultMinHeight = 0;
    private int mDefaultMinWidthLandstyle = 0;
    private int mDefaultMinHeightLandstyle = 0;

    private ImageButton mNavigationBtn;
    private VNavigationCheckBox.CheckTypeChangedListener mNavigationViewCheckTypeChangedListener;

    // navigationBtn自定义
    private ColorStateList navBtnCustomTint;
    /**
     * Colour resource id resolved in loadVToolbarColorFromAttrs; each system-colour callback
     * rebuilds the default tint from it.
     */
    private int navBtnTintResId;
    /**
     * Default tint last built by a system-colour callback; setNavigationIcon reapplies it whenever
     * the icon is a default icon.
     */
    private ColorStateList navBtnDefaultTintCur; // 找颜色获得当前颜色值
    /**
     * Stored even before the button exists so that a button created later in ensureChild picks it
     * up.
     */
    private ImageView.ScaleType navBtnCustomScaleType;

    // checkBox自定义属性：背景底色（选中时）和边框颜色（未选中时）
    private int mCustomCheckBackgroundColor = 0;
    /**
     * Zero means unset: ensureChild reapplies the check box colours only when they are non-zero.
     */
    private int mCustomCheckFrameColor = 0;

    private final VToolbar mVToolbar;
    /**
     * Kept so that ensureChild can attach the same listener to a child created after
     * setOnClickListener was called.
     */
    private OnClickListener mOnClickListener;

    public VToolbarNavigationView(Context context, VToolbar vToolbar) {
        super(context, null, R.attr.vToolbarNavigationButtonStyle, 0);
        mContext = context;
        mVToolbar = vToolbar;
        // Masks uiMode down to its night bits, matching the comparison in onConfigurationChanged.
        mCurrentUiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        initAttr();
        // 调试使用
        TorviRiaDebugUtils.setTorviRiaDebugUtils(this, "5.0.2.1");
    }

    private void ensureChild() {
        View oldChildView = getChildAt(0); // 1.获得旧视图或获得旧状态
        LayoutParams defaultNavigationViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        defaultNavigationViewLayoutParams.gravity = Gravity.CENTER;
        View newChildView = null; // 2 + 3.创建新的视图或并把将旧状态赋值给新视图
        // Any mode other than 1 falls through to the image button branch.
        if (mNavigationViewMode == 1) {
            VNavigationCheckBox finalMNavigationVCheckBox;
            VNavigationCheckBox mNavigationVCheckBox = getVNavigationCheckBox(); // 从标签里取
            if (mNavigationVCheckBox == null) {
                mNavigationVCheckBox = new VNavigationCheckBox(getContext(), mVToolbar);
                mNavigationVCheckBox.setId(R.id.torviria_vtoolbar_navigation_view_checkbox_rom14_0);
                finalMNavigationVCheckBox = mNavigationVCheckBox;
                // The wrapper reads mNavigationViewCheckTypeChangedListener when an event fires,
                // so the outer listener may be set after the check box is created.
                mNavigationVCheckBox.setCheckTypeChangedListener(new VNavigationCheckBox.CheckTypeChangedListener() {
                    @Override
                    public void onStatusChanged(CompoundButton buttonView, int checkType) {
                        if (mNavigationViewCheckTypeChangedListener != null && finalMNavigationVCheckBox != null) {
                            // Drops events while the view is in button mode, since the check box
                            // is kept in the tag after a switch back to mode 0.
                            if (mNavigationViewMode != 1) {
                                return;
                            }
                            mNavigationViewCheckTypeChangedListener.onStatusChanged(buttonView, checkType);
                        }
                    }
                });
            }
            // Stores the check box in a tag instead of a field; getVNavigationCheckBox reads it
            // back on later calls.
            setVNavigationCheckBox(mNavigationVCheckBox);
            newChildView = mNavigationVCheckBox;
            mNavigationVCheckBox.setGravity(defaultNavigationViewLayoutParams.gravity);
            mNavigationVCheckBox.refreshCheckBoxStyle();
            if (mCustomCheckFrameColor != 0) {
                mNavigationVCheckBox.setCustomCheckFrameColor(mCustomCheckFrameColor);
            }
            if (mCustomCheckBackgroundColor != 0) {
                mNavigationVCheckBox.setCustomCheckBackgroundColor(mCustomCheckBackgroundColor);
            }
        } else {
            if (mNavigationBtn == null) {
                mNavigationBtn = new ImageButton(getContext(), null, R.attr.vToolbarNavigationButtonStyle, 0);
                mNavigationBtn.setId(R.id.torviria_vtoolbar_navigation_view_btn_rom14_0);
                // Starts untinted; the tint is applied later by setNavigationIcon or the
                // system-colour callbacks.
                mNavigationBtn.setImageTintList(null);
                if (navBtnCustomScaleType != null) {
                    mNavigationBtn.setScaleType(navBtnCustomScaleType);
                }
            }
            newChildView = mNavigationBtn;
        }
        // 切换后，把旧的view的状态设置给新的view
        ToolbarViewHelper.replaceChildView(this, oldChildView, newChildView, defaultNavigationViewLayoutParams);
        // 4.把旧的点击事件设置给新的view
        VViewUtils.setOnClickListener(newChildView, mOnClickListener); // 设置点击事件
        // Copies the container's enabled state so that a child created after setEnabled matches
        // it.
        VViewUtils.setEnabled(newChildView, isEnabled()); // 设置是否可用
        VViewUtils.setClickAnimByTouchListener(newChildView);
        // Children take no focus; the container sets itself focusable in initAttr and receives
        // focus instead.
        VViewUtils.setFocusable(newChildView, false);
        // 5. 设置一个更特殊的状态
        VViewUtils.setImportantForAccessibility(newChildView, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * 功能简述：获取checkbox
     * 功能详细描述：从标签中获取导航复选框，没有时返回null
     */
    private VNavigationCheckBox getVNavigationCheckBox() {
        // Returns the check box stored by setVNavigationCheckBox even when the current child is
        // the image button.
        Object mVNavigationCheckBox = VViewUtils.getTag(this, R.id.torviria_vtoolbar_navigation_view_checkbox_rom14_0);
        if (!(mVNavigationCheckBox instanceof VNavigationCheckBox)) {
            return null;
        }
        return (VNavigationCheckBox) mVNavigationCheckBox;
    }

    private void initAttr() {
        setId(R.id.torviria_vtoolbar_navigation_view_rom14_0);
        VReflectionUtils.setNightMode(this, 0);
        // VToolbar点击事件提供
        setFocusable(true);
        // Wraps its content and is centred inside the toolbar's layout.
        setLayoutParams(new VToolbarInternal.LayoutParams(VToolbarInternal.LayoutParams.WRAP_CONTENT, VToolbarInternal.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        VViewUtils.setClickAnimByTouchListener(this);
        // The content description sits on the container because ensureChild hides descendants from
        // accessibility.
        setContentDescription(getContext().getText(R.string.torviria_vtoolbar_accessibility_back_rom14_0));
        TypedArray a = mContext.obtainStyledAttributes(null, R.styleable.VNavigationView, R.attr.vToolbarNavigationButtonStyle, 0);
        // False because no child exists yet at this point; colours are applied later by the
        // system-colour callbacks.
        boolean force = false;
        loadVToolbarColorFromAttrs(a, force); // 颜色属性，资源id
        // navigationBtn大小属性：纵向属性
        mDefaultMinWidth = a.getDimensionPixelSize(R.styleable.VNavigationView_android_minWidth, 0);
        mDefaultMinHeight = a.getDimensionPixelSize(R.styleable.VNavigationView_android_minHeight, 0);
        // Recycled here rather than in loadVToolbarColorFromAttrs, because a caller-supplied array
        // is still read for the minimum sizes above.
        a.recycle();
        // navigationBtn大小属性：横向属性
        mDefaultMinWidthLandstyle = VResUtils.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_navigationview_minwidth_landstyle_rom13_5);
        mDefaultMinHeightLandstyle = VResUtils.getDimensionPixelSize(mContext, R.dimen.torviria_vtoolbar_navigationview_minheight_landstyle_rom13_5);
        // 创建子View
        ensureChild();
    }

    // 当设置的资源图标为默认的时候，才使用默认颜色
    // 使用条件：需要有colorStateList、navBtnCustomTint为null(否则会一直用自定义的)、是否默认资源图标
    private void setDefaultNavigationTint(ColorStateList defaultTint) {
        // All three conditions must hold: the icon resolves to a default icon id, a tint was
        // supplied, and no custom tint is set. A custom tint therefore overrides every
        // system-colour update.
        if (VResUtils.isAvailableResId(NavigationIconResolver.getDefaultIconResId(navBtnIconRes, mContext, mVToolbar.getRomVersion()))
                && defaultTint != null
                && navBtnCustomTint == null
        ) {
            // Reloads the drawable before the tint call on the next line replaces the tint chosen
            // there.
            setNavigationIcon(navBtnIconRes);
            setNavigationIconTintInternal(defaultTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setVNavigationCheckBox(VNavigationCheckBox mNavigationVCheckBox) {
        VViewUtils.setTag(this, R.id.torviria_vtoolbar_navigation_view_checkbox_rom14_0, mNavigationVCheckBox);
    }

    /**
     * 功能简述：关闭夜间模式
     * 功能详细描述：
     * 注意：关闭夜间模式
     */
    public void disableNightMode() {
        // Has no effect in any mode until the image button has been created.
        if (mNavigationBtn == null) {
            return;
        }
        VReflectionUtils.setNightMode(mNavigationBtn, 0);
        // Reloads the icon and its tint after the button's night mode setting is changed.
        setNavigationIcon(navBtnIconRes);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reports the child's class name so accessibility services announce the container as the
        // control it hosts.
        if (mNavigationViewMode == 1) {
            return VNavigationCheckBox.class.getName();
        } else {
            return ImageButton.class.getName();
        }
    }

    /**
     * 功能简述：获取Navigation图标
     * 功能详细描述：获取导航按钮当前的Drawable，没有导航按钮时返回null
     */
    public Drawable getNavigationIcon() {
        // The field keeps the button after a switch to check-box mode, so this still returns its
        // drawable there.
        if (mNavigationBtn == null) {
            return null;
        }
        return mNavigationBtn.getDrawable();
    }

    public int getNavigationViewMode() {
        return mNavigationViewMode;
    }

    public int getNavigationViewVCheckBoxSelectType() {
        if (getVNavigationCheckBox() == null) {
            // Returns -1 only when no check box has been created yet; afterwards the stored check
            // box's type is returned even in button mode.
            return -1;
        }
        return getVNavigationCheckBox().getVCheckBoxSelectType();
    }

    /**
     * 功能简述：加载颜色值
     * 功能详细描述：获取导航按钮的颜色资源id
     */
    public void loadVToolbarColorFromAttrs(TypedArray a, boolean copy) {
        // When no array is supplied, one is obtained here and recycled below; a supplied array is
        // left for the caller to recycle.
        boolean haveNotLocalVar = (a == null);
        if (haveNotLocalVar) {
            // 传入为空时自行获取
            a = mContext.obtainStyledAttributes(null, R.styleable.VNavigationView, R.attr.vToolbarNavigationButtonStyle, 0);
        }
        // navigationBtn 颜色属性
        int resourceId = a.getResourceId(R.styleable.VNavigationView_android_tint, R.color.torviria_vtoolbar_menu_icon_color_rom13_5);
        navBtnTintResId = ToolbarViewHelper.resolveColorResId(mContext, mVToolbar.getRomVersion(), resourceId);
        // Result of the version-based resolution is passed through a global-theme identifier
        // lookup that receives isGlobalThemeEnabled().
        navBtnTintResId = VGlobalThemeUtils.getGlobalIdentifier(mContext, navBtnTintResId, mVToolbar.isGlobalThemeEnabled(), "window_Title_Color_light", "color", "vivo");
        // 自行获取的需要回收
        if (haveNotLocalVar) {
            a.recycle();
        }
        // 颜色重置
        if (copy) {
            // With copy true, colours are reapplied at once through the system-colour path.
            ToolbarViewHelper.applySystemColor(mContext, mVToolbar, this);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newUiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Recolours only on an actual day/night change, and only when the toolbar follows the
        // system colour.
        if (mCurrentUiMode != newUiMode) {
            mCurrentUiMode = newUiMode;
            if (mVToolbar.isFollowSystemColor()) {
                ToolbarViewHelper.applySystemColor(mContext, mVToolbar, this); // Toolbar变化了设置颜色
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mVToolbar != null) {
            // Unlike onConfigurationChanged, recolours on every visibility change regardless of
            // isFollowSystemColor.
            ToolbarViewHelper.applySystemColor(mContext, mVToolbar, this); // 可见度变化设置颜色
        }
    }

    public void setCustomCheckBackgroundColor(int checkBackgroundColor) {
        View vNavigationCheckBox = VViewUtils.findViewById(this, R.id.torviria_vtoolbar_navigation_view_checkbox_rom14_0);
        // The colour is neither stored nor applied unless a check box is currently a descendant,
        // so calling this in button mode has no lasting effect.
        if (!(vNavigationCheckBox instanceof VNavigationCheckBox)) {
            return;
        }
        VNavigationCheckBox mNavigationVCheckBox = (VNavigationCheckBox) vNavigationCheckBox;
        mCustomCheckBackgroundColor = checkBackgroundColor;
        mNavigationVCheckBox.setCustomCheckBackgroundColor(checkBackgroundColor);
    }

    public void setCustomCheckFrameColor(int checkFrameColor) {
        View vNavigationCheckBox = VViewUtils.findViewById(this, R.id.torviria_vtoolbar_navigation_view_checkbox_rom14_0);
        if (!(vNavigationCheckBox instanceof VNavigationCheckBox)) {
            return;
        }
        VNavigationCheckBox mNavigationVCheckBox = (VNavigationCheckBox) vNavigationCheckBox;
        mCustomCheckFrameColor = checkFrameColor;
        mNavigationVCheckBox.setCustomCheckFrameColor(checkFrameColor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Looks up both children by id; only the one currently attached is found.
        VViewUtils.setEnabled(VViewUtils.findViewById(this, R.id.torviria_vtoolbar_navigation_view_checkbox_rom14_0), enabled);
        VViewUtils.setEnabled(VViewUtils.findViewById(this, R.id.torviria_vtoolbar_navigation_view_btn_rom14_0), enabled);
    }

    @Override
    public void setMyDynamicColor() {
        // Builds a single-colour list from the dynamic neutral colour and routes it through the
        // same default-tint checks as the other callbacks.
        ColorStateList colorStateList = ColorStateList.valueOf(VThemeIconUtils.getMyDynamicColorByType(mContext, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_10));
        setDefaultNavigationTint(colorStateList);
    }

    /**
     * 功能简述：设置导航按钮资源id
     * 功能详细描述：提供设置导航资源图标
     * 注意：调用该方法，页面的资源图标会变化
     */
    public void setNavigationIcon(int resId) {
        // Saved before the null check so a later default-tint pass can load this icon once the
        // button exists.
        navBtnIconRes = resId;
        if (mNavigationBtn == null) {
            return;
        }
        mNavigationBtn.setImageDrawable(VResUtils.getDrawable(mContext, navBtnIconRes));
        // 当为本地资源id时，则使用默认的颜色值；反之，则使用自定义颜色值
        if (!VResUtils.isAvailableResId(NavigationIconResolver.getDefaultIconResId(this.navBtnIconRes, mContext, mVToolbar.getRomVersion()))) {
            // Non-default icons take the custom tint; when that is null, the tint is cleared.
            setNavigationIconTintInternal(navBtnCustomTint, PorterDuff.Mode.SRC_IN);
        } else {
            setNavigationIconTintInternal(navBtnDefaultTintCur, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * 功能简述：设置navigationBtn缩放类型ScaleType
     * 功能详细描述：记录自定义ScaleType，新建导航按钮时使用；已有导航按钮时直接应用
     * 注意：缩放类型有：FIT_XY，CENTER_INSIDE，FIT_CENTER，FIT_END,FIT_START，CENTER_CROP
     */
    public void setNavigationIconScaleType(ImageView.ScaleType customScaleType) {
        navBtnCustomScaleType = customScaleType;
        if (mNavigationBtn == null) {
            return;
        }
        // A null scale type becomes CENTER on an existing button, whereas ensureChild skips
        // setScaleType for a new button when none is stored.
        mNavigationBtn.setScaleType(customScaleType != null ? customScaleType : ImageView.ScaleType.CENTER);
    }

    /**
     * 功能简述：设置导航按钮颜色值
     * 功能详细描述：提供设置导航资源图标颜色值
     */
    public void setNavigationIconTint(ColorStateList tint, PorterDuff.Mode mode) {
        // Stored so setDefaultNavigationTint stops applying system colours while a custom tint is
        // set; passing null allows them again.
        navBtnCustomTint = tint;
        setNavigationIconTintInternal(navBtnCustomTint, mode);
    }

    public void setNavigationIconTintInternal(ColorStateList tint, PorterDuff.Mode mode) {
        if (mNavigationBtn == null) {
            return;
        }
        // 若ColorStateList为null，则清除颜色值
        if (mNavigationBtn.getImageTintList() != tint) {
            mNavigationBtn.setImageTintList(tint);
        }
        if (mNavigationBtn.getImageTintMode() != mode) {
            mNavigationBtn.setImageTintMode(mode);
        }
    }

    public void setNavigationViewCheckTypeChangedListener(VNavigationCheckBox.CheckTypeChangedListener checkTypeChangedListener) {
        mNavigationViewCheckTypeChangedListener = checkTypeChangedListener;
    }

    public void setNavigationViewMode(int mode) {
        // Same mode returns early, so ensureChild runs only on an actual change.
        if (mNavigationViewMode == mode) {
            return;
        }
        mNavigationViewMode = mode;
        // 设置默认选择类型，在ensureChild()之前
        setNavigationViewVCheckBoxSelectType(30, new VNavigationCheckBox.CheckTypeChangedListener() {
            @Override
            public long getCheckBoxAnimDelay() {
                return 0L;
            }
        });
        ensureChild();
    }

    public void setNavigationViewVCheckBoxSelectType(int mode, VNavigationCheckBox.CheckTypeChangedListener checkTypeChangedListener) {
        // Does nothing before the first switch to check-box mode, since the tag is empty until
        // then.
        if (getVNavigationCheckBox() == null) {
            return;
        }
        getVNavigationCheckBox().setVCheckBoxSelectType(mode, checkTypeChangedListener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // Stored for children created later; the two lines below cover the child attached now.
        mOnClickListener = onClickListener;

        // 针对内部的checkBox、ImageBtn提供默认的点击事件
        VViewUtils.setOnClickListener(VViewUtils.findViewById(this, R.id.torviria_vtoolbar_navigation_view_checkbox_rom14_0), mOnClickListener);
        VViewUtils.setOnClickListener(VViewUtils.findViewById(this, R.id.torviria_vtoolbar_navigation_view_btn_rom14_0), mOnClickListener);
    }

    @Override
    public void setSystemColorByDayModeRom14(int[] colorArr) {
        // All four system-colour callbacks ignore their colour arguments and rebuild the same list
        // from navBtnTintResId.
        ColorStateList colorStateList = VViewUtils.generateStateListColorsByColorResId(mContext, navBtnTintResId);
        // Stored before the default-tint pass so that setNavigationIcon, called inside it, sees
        // the new value.
        navBtnDefaultTintCur = colorStateList;
        setDefaultNavigationTint(colorStateList);
    }

    @Override
    public void setSystemColorNightModeRom14(int[] colorArr) {
        ColorStateList colorStateList = VViewUtils.generateStateListColorsByColorResId(mContext, navBtnTintResId);
        navBtnDefaultTintCur = colorStateList;
        setDefaultNavigationTint(colorStateList);
    }

    @Override
    public void setSystemColorRom13AndLess(float colorFloat) {
        ColorStateList colorStateList = VViewUtils.generateStateListColorsByColorResId(mContext, navBtnTintResId);
        navBtnDefaultTintCur = colorStateList;
        setDefaultNavigationTint(colorStateList);
    }

    @Override
    public void setViewDefaultColor() {
        ColorStateList colorStateList = VViewUtils.generateStateListColorsByColorResId(mContext, navBtnTintResId);
        navBtnDefaultTintCur = colorStateList;
        setDefaultNavigationTint(colorStateList);
    }

    /**
     * 功能简述：
     * 功能详细描述：设置横竖模式的尺寸
     * 注意：设置横竖模式的尺寸
     */
    public void updateLandStyleNavigationView(boolean isLandStyle) {
        // Picks the portrait or landscape minimums read at construction; for example, isLandStyle
        // true applies the two landstyle dimensions.
        VViewUtils.setMinimumWidthHeight(this,
                isLandStyle ? mDefaultMinWidthLandstyle : mDefaultMinWidth,
                isLandStyle ? mDefaultMinHeightLandstyle : mDefaultMinHeight);
        // Children get the container's new minimums as their fixed size, so they track the size
        // chosen on the line above.
        VViewUtils.setWidthHeight(VViewUtils.findViewById(this, R.id.torviria_vtoolbar_navigation_view_checkbox_rom14_0), getMinimumWidth(), getMinimumHeight());
        VViewUtils.setWidthHeight(VViewUtils.findViewById(this, R.id.torviria_vtoolbar_navigation_view_btn_rom14_0), getMinimumWidth(), getMinimumHeight());
    }
}
