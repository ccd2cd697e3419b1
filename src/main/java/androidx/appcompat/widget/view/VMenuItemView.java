/*
 * Renders one toolbar menu entry as a Button that shows either its title text or its icon, sized
 * and coloured from the owning VToolbarInternal and the item data in VMenuItemImpl. The
 * constructor loads sizes, paddings and colour resource ids in init, then ensureFinishedInflate
 * hands the view to ToolbarViewHelper.applyToolbarColors, which sets text and icon colours through
 * the ISystemColorRom14 methods and the default colour setters. setCurMenuViewUIMode switches
 * between no background, a stroke background and a solid background and reapplies colours.
 * onMeasure derives padding from the icon bounds or from the background inset. Attachment and
 * visibility callbacks together decide whether a started animatable icon keeps running.
 */
package androidx.appcompat.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.view.View;
import android.widget.Button;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.widget.VToolbarInternal;
import androidx.appcompat.widget.drawable.VToolbarInsetDrwable;

import com.torviria.core.utils.TorviRiaDebugUtils;
import com.torviria.core.utils.VCollectionUtils;
import com.torviria.core.utils.VFontSizeLimitUtils;
import com.torviria.core.utils.VGlobalThemeUtils;
import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.torviria.core.utils.VViewUtils;
import com.torviria.widget.toolbar.R;
import com.torviria.widget.toolbar.VToolbar;
import com.torviria.widget.toolbar.NavigationIconResolver;
import com.torviria.widget.toolbar.LottieIconHelper;
import com.torviria.widget.toolbar.ToolbarViewHelper;
import com.torviria.widget.toolbar.ToolbarMetrics;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VMenuItemView extends Button implements VThemeIconUtils.ISystemColorRom14 {

    private static final String TAG = "VMenuItemView";

    /**
     * Kept as passed in and used for every resource, style and theme lookup in this view.
     */
    private final Context mContext;

    /**
     * Read once from the toolbar in the constructor; size, padding, font and colour lookups are
     * keyed by it.
     */
    private final float mRomversion;

    private final boolean isApplyGlobalTheme;

    /**
     * Text colour resource for the plain modes, read from the style and passed through
     * ToolbarMetrics.resolveTextColorResId.
     */
    @ColorRes
    private int defaultTextColorViewModeBgNo_ResId;


    /**
     * Colour list that tints both mode backgrounds by default; it is built on the first mode
     * change in setCurMenuViewUIMode.
     */
    private ColorStateList defaultViewModeBgColor_value;

    /**
     * Text colour resource for solid mode 3, read from the style with a fallback resource.
     */
    @ColorRes
    private int defaultTextColorViewModeBgSolid_ResId;

    /**
     * Default icon tint used by seteDefaultIconTint when the item lacks a tint list or a tint
     * mode.
     */
    @ColorRes
    private int menuIconTintResId;

    /**
     * Night bits of uiMode last seen, so onConfigurationChanged can tell a day/night switch from
     * other configuration changes.
     */
    private int mCurrentUiMode_dayNight;

    /**
     * Minimum size from ToolbarMetrics; onMeasure widens up to mMinWidth, and the smaller side of
     * the two caps custom icon sizes.
     */
    private int mMinWidth;

    private int mMinHeight;

    /**
     * 默认图标尺寸
     */
    private int mIconSize;

    /**
     * Smaller side of the minimum size, e.g. 40 x 36 gives 36; setMenuCustomIconSize never stores
     * a size above it.
     */
    private int mMaxIconSize;

    /**
     * 横屏最大图标尺寸
     */
    private int mIconSizeLandstyle;

    /**
     * 动态指定图标大小
     */
    private int mCustomIconSize = Integer.MAX_VALUE;

    /**
     * Reused by onMeasure so measuring allocates no Rect; when neither padding branch runs it
     * keeps the previous values.
     */
    private final Rect toSetPaddingTemp = new Rect();

    /**
     * Created on the first switch to mode 3 and then reused; the colour setters tint it even while
     * another mode is shown.
     */
    private VToolbarInsetDrwable menuItemViewModeBg_solid;

    /**
     * Created on the first switch to mode 2 and then reused, like the solid background.
     */
    private VToolbarInsetDrwable menuItemViewModeBg_stroke;

    /**
     * Background mode: 2 shows the stroke background, 3 the solid one, any other value none;
     * starts at 0.
     */
    private int mCurMenuViewMode = 0;

    /**
     * Base padding from ToolbarMetrics; onMeasure enlarges it by the background inset when a mode
     * background is set.
     */
    private final Rect originPaddingRect = new Rect();

    /**
     * 当前菜单项在原内间距的基础上，额外增加的间距
     */
    private final Rect viewModeBG_layerInset = new Rect();

    /**
     * Supplies the rom version and mResponsiveState, which the colour and background helper calls
     * read.
     */
    private VToolbarInternal mVToolbarInternal;

    /**
     * Delegates with no attributes, vActionButtonStyle as default style attribute and no style
     * resource.
     */
    public VMenuItemView(Context context, VToolbarInternal mVToolbarInternal, VMenuItemImpl mMenuDataImpl) {
        this(context,
                null,
                R.attr.vActionButtonStyle,
                0,
                mVToolbarInternal,
                mMenuDataImpl);

    }

    /**
     * Parent toolbar, resolved and cached by getVToolBar.
     */
    private VToolbar mVToolbar;

    private VMenuItemImpl mItemData;

    /**
     * Order matters: item data and toolbar are set before init reads the rom version and sizes,
     * and init loads the colour resource ids before ensureFinishedInflate applies colours.
     */
    public VMenuItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, VToolbarInternal mVToolbarInternal, VMenuItemImpl mMenuDataImpl) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mItemData = mMenuDataImpl;
        this.mContext = context;
        this.mVToolbarInternal = mVToolbarInternal;
        mRomversion = mVToolbarInternal.getRomVersion();
        this.isApplyGlobalTheme = VGlobalThemeUtils.isApplyGlobalTheme(mContext);
        // Only the night bits are kept, e.g. UI_MODE_NIGHT_YES, not the full uiMode value.
        mCurrentUiMode_dayNight = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        init(attrs, defStyleAttr, defStyleRes);
        ensureFinishedInflate();


        TorviRiaDebugUtils.setTorviRiaDebugUtils(this, "5.0.2.1");
    }

    private void ensureFinishedInflate() {


        // The framework will not save or restore this view's state; content comes from the item
        // data instead.
        setSaveEnabled(false);
        // The level passed for the font size limit drops from 6 to 5 when isMaxDisplay reports
        // true for level 6.
        boolean maxDisplay = VFontSizeLimitUtils.isMaxDisplay(mContext, 6);
        VFontSizeLimitUtils.resetFontsizeIfneeded(mContext, this, maxDisplay ? 5 : 6);
        // Runs after init so the colour resource ids it relies on are already loaded.
        ToolbarViewHelper.applyToolbarColors(mContext,getVToolBar(),this);

    }

    /**
     * The view counts as really visible only when attached and the last stored visibility is
     * VISIBLE.
     */
    protected void checkRealVisiable() {
        boolean isRealVisiable = false;
        if (isAttach && curVisiability == VISIBLE) {
            isRealVisiable = true;
        }
        invokeRealVisiableChange(isRealVisiable);
    }

    private boolean isAttach = false;

    /**
     * Last value reported by setVisibility, onVisibilityChanged or onWindowVisibilityChanged; all
     * three write this one field, so the latest call wins.
     */
    private int curVisiability = GONE;

    /**
     * 当前控件真实可视状态
     */
    private boolean isViewRealVisiable = false;

    /**
     * Integer.MAX_VALUE marks that no custom icon size was set.
     */
    private boolean isUseCustomIconSize() {
        return mCustomIconSize != Integer.MAX_VALUE;
    }

    /**
     * Uses the land style size limit whenever the item allows that style.
     */
    public void setIcon(Drawable icon) {
        //获取这个开发者是否使用了横屏样式
        setIcon(icon, mItemData.isCanUseLandStyle());
    }

    /**
     * Resolves the toolbar once the internal toolbar sits inside a VToolbar; with any other parent
     * it returns null and tries again on the next call.
     */
    private VToolbar getVToolBar() {
        if (null != mVToolbar) {
            return mVToolbar;
        } else if (mVToolbarInternal != null) {
            if (mVToolbarInternal.getParent() instanceof VToolbar) {
                mVToolbar = (VToolbar) mVToolbarInternal.getParent();
            }
            return mVToolbar;
        }
        return null;
    }

    /**
     * Reads colours first, then sizes and paddings; the TypedArray is recycled only after
     * loadVToolbarColorFromAttrs has read it.
     */
    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.VActionMenuItemView, defStyleAttr, defStyleRes);

        loadVToolbarColorFromAttrs(a, false);

        //step1:设置条目大小
        int[] originSizes = ToolbarMetrics.getMinSize(mRomversion, mContext);
        mMinWidth = originSizes[0];
        mMinHeight = originSizes[1];
        setMinWidth(mMinWidth);
        setMinHeight(mMinHeight);

        //设置icon最大补好不能超过条目最小尺寸,比如条目最小尺寸20,那么icon最大不能超过20,否则放不下
        mMaxIconSize = Math.min(mMinWidth, mMinHeight);

        // The default icon side comes from a dimension, not from the minimum size; setIcon scales
        // icons to it.
        int maxIconSizeByTheme = VResUtils.getDimensionPixelSize(getContext(),
                R.dimen.torviria_vtoolbar_menu_item_iconsize_rom13_5);

        mIconSize = maxIconSizeByTheme;

        //横屏最大尺寸
        mIconSizeLandstyle = VResUtils.getDimensionPixelSize(getContext(),
                R.dimen.torviria_vtoolbar_menu_item_iconsize_landstyle_rom13_5);

        int viewModeBG_Padding_startend_rom14_0 = VResUtils.getDimensionPixelSize(mContext,
                R.dimen.torviria_vtoolbar_menu_uimode_bg_padding_startend_rom14_0);

        int viewModeBG_Padding_top_rom14_0 = VResUtils.getDimensionPixelSize(mContext,
                R.dimen.torviria_vtoolbar_menu_uimode_bg_padding_top_rom14_0);

        int viewModeBG_Padding_bottom_rom14_0 = VResUtils.getDimensionPixelSize(mContext,
                R.dimen.torviria_vtoolbar_menu_uimode_bg_padding_bottom_rom14_0);

        // Left and top are negated, right and bottom not, so onMeasure grows padding on all sides:
        // with start/end padding 6 and original left padding 8, the left padding becomes 14.
        viewModeBG_layerInset.set(-viewModeBG_Padding_startend_rom14_0, -viewModeBG_Padding_top_rom14_0, viewModeBG_Padding_startend_rom14_0, viewModeBG_Padding_bottom_rom14_0);

        //取出原内间距
        originPaddingRect.set(ToolbarMetrics.getPaddingRect(mRomversion, mContext));

        a.recycle();
        VViewUtils.setTextSize(this, ToolbarMetrics.getTextSize(mVToolbarInternal.getRomVersion()));

        //设置按钮字体样式
        ToolbarMetrics.applyFontStyle(this, mRomversion);
        // Drops the extra font padding so text height follows the glyph metrics.
        setIncludeFontPadding(false);

        setVerticalScrollBarEnabled(false);
    }

    /**
     * With no VToolbar parent the item always follows configuration changes.
     */
    private boolean isNightModeFollowwConfigurationChange() {
        if (getVToolBar() == null) {
            return true;
        }
        return getVToolBar().isNightModeFollowingSystem();
    }

    @Nullable
    private Drawable mIcon;

    /**
     * True only when NavigationIconResolver maps the item's icon resource to a non-zero default
     * icon id; false without item data.
     */
    private boolean isUseDefaultIcon() {
        if (mItemData == null) {
            return false;
        }
        return NavigationIconResolver.getDefaultIconResId(
                mItemData.getIconResId(),
                mContext, mRomversion
        ) != 0;
    }

    private boolean isCustomMenuTextColorFolllowSystemColor;

    private void setMenuIconSystemColor(ColorStateList colorStateList) {
        // Only default icons take the system colour, and only when the item sets neither tint list
        // nor tint mode.
        if (!isUseDefaultIcon()) return;

        if (mItemData.getIconTintList() == null && mItemData.getIconTintMode() == null)
            setIconTint(
                    colorStateList
                    , PorterDuff.Mode.SRC_IN);

    }

    /**
     * 菜单图标
     */
    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Text shows only for a non-empty title on an item without icon. Example: title plus icon
     * gives no text and the title as content description; title alone gives the text and a null
     * description; an explicit item description always wins.
     */
    private void updateTextButtonVisibility() {
        CharSequence title = mItemData.getTitle();

        boolean visible = !TextUtils.isEmpty(title);

        boolean textAndIcon = visible & mItemData.getIcon() == null;
        boolean b_onlyIcon_noTitle = textAndIcon;

        setText(textAndIcon ? title : null);

        CharSequence cdescrip = mItemData.getContentDescriptionCompat();
        if (TextUtils.isEmpty(cdescrip)) {
            setContentDescription(b_onlyIcon_noTitle ? null : mItemData.getTitle());
        } else {
            setContentDescription(cdescrip);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTextButtonVisibility();
        // A night switch reapplies colours only when the toolbar follows system night mode; any
        // other change always reapplies them. The new night bits are stored either way.
        int newDiff = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        if (mCurrentUiMode_dayNight != newDiff) {
            mCurrentUiMode_dayNight = (newDiff);
            if (isNightModeFollowwConfigurationChange()) {
                ToolbarViewHelper.applyToolbarColors(mContext, getVToolBar(), this);
            }
        } else {
            ToolbarViewHelper.applyToolbarColors(mContext, getVToolBar(), this);
        }

        VLogUtils.i(TAG, "onConfigurationChanged: " + getText());

    }

    private boolean isImageDrawableStart = false;

    /**
     * Acts only when real visibility changes, and touches the icon only after
     * startMenuItemIconAnimation: showing resumes a stopped animation, hiding stops a running one.
     */
    protected synchronized void invokeRealVisiableChange(boolean isRealVisiable) {
        if (isViewRealVisiable == isRealVisiable) {
            return;
        }
        isViewRealVisiable = isRealVisiable;
        if (isImageDrawableStart) {
            if (mIcon instanceof Animatable) {
                Animatable animatable = (Animatable) mIcon;
                if (isViewRealVisiable) {
                    if (!animatable.isRunning()) {
                        animatable.start();
                    }
                } else {
                    if (animatable.isRunning()) {
                        animatable.stop();
                    }
                }
            }
        }
    }

    @Override
    @RemotableViewMethod
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        curVisiability = visibility;
        checkRealVisiable();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        curVisiability = visibility;
        checkRealVisiable();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        curVisiability = visibility;
        checkRealVisiable();
    }

    /**
     * Rechecks without changing curVisiability.
     */
    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        checkRealVisiable();
    }

    @Override
    public void setViewDefaultColor() {
        seteDefaultIconTint();

        setDefaultTextColor();

    }

    public void setCustomMenuTextColorFolllowSystemColor(boolean isCustomMenuTextColorFolllowSystemColor) {
        this.isCustomMenuTextColorFolllowSystemColor = isCustomMenuTextColorFolllowSystemColor;
        ToolbarViewHelper.applyToolbarColors(mContext, getVToolBar(), this);
    }

    @Override
    public void setSystemColorRom13AndLess(float version) {
        int primaryColor = VThemeIconUtils.getSystemPrimaryColor();
        if (primaryColor != -1 && primaryColor != 0) {
            seteDefaultIconTint();

            setTextColorByFollowSystemColor(
                    VViewUtils.generateStateListColorsByColor(
                            primaryColor
                    )
            );
        }
    }

    @Override
    public void setSystemColorByDayModeRom14(int[] colors) {

        seteDefaultIconTint();

        // Day mode reads index 2 of the colours array with -1 as fallback; night mode reads index
        // 1.
        int primaryColor = VCollectionUtils.getItem(colors, 2, -1);

        if (primaryColor != 0) {
            setTextColorByFollowSystemColor(
                    VViewUtils.generateStateListColorsByColor(
                            primaryColor
                    )
            );
        }

    }

    @Override
    public void setSystemColorNightModeRom14(int[] colors) {
        seteDefaultIconTint();

        int primaryColor = VCollectionUtils.getItem(colors, 1, -1);
        if (primaryColor != 0) {
            setTextColorByFollowSystemColor(
                    VViewUtils.generateStateListColorsByColor(
                            primaryColor
                    )
            );
        }
    }

    @Override
    public void setMyDynamicColor() {

        // Text and backgrounds follow primary tone 40, default icons neutral tone 10; a zero value
        // leaves that part unchanged.
        int primaryN40 = VThemeIconUtils.getMyDynamicColorByType(mContext, VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_40);

        int neutralN10 = VThemeIconUtils.getMyDynamicColorByType(mContext, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_10);

        if (primaryN40 != 0) {
            ColorStateList colorStateList = VViewUtils.generateStateListColorsByColor(primaryN40);
            setTextColorByFollowSystemColor(colorStateList);
        }

        if (neutralN10 != 0) setMenuIconSystemColor(VViewUtils.generateStateListColorsByColor(
                neutralN10
        ));

        // Logs both resolved colours in hex at error level.
        StringBuilder sb = new StringBuilder();
        sb.append("neutral_N10").append("  = ").append(Integer.toHexString(neutralN10)).append(";");
        sb.append("primary_N40").append("  = ").append(Integer.toHexString(primaryN40)).append(";");
        VLogUtils.e(TAG, "setMyDynamicColor: sb = " + (sb.toString()));
    }

    @Override
    public void setMyDynamicColorNightMode() {
        // In dynamic night mode the item returns to its default colours.
        seteDefaultIconTint();
        setDefaultTextColor();
    }

    /**
     * An item text tint wins; otherwise the colour comes from the mode, with modes 0 and 1 both
     * using the normal colour. Both backgrounds are then tinted with the default background
     * colour.
     */
    public void setDefaultTextColor() {
        ColorStateList colorStateList = null;

        if (mItemData != null) {
            colorStateList = mItemData.getTextTintListCompat();
            ColorStateList color_xml_set = mItemData.getTextTintListCompat();
            if (color_xml_set != null) {
                colorStateList = color_xml_set;
            }
        }

        if (colorStateList == null) {
            int color;
            if (mCurMenuViewMode == 1) {
                color = ToolbarViewHelper.getNormalTextColor(mContext, mRomversion, isApplyGlobalTheme, mVToolbarInternal.mResponsiveState, defaultTextColorViewModeBgNo_ResId);
            } else if (mCurMenuViewMode == 2) {
                color = ToolbarViewHelper.getStrokeTextColor(mContext, mRomversion, isApplyGlobalTheme, mVToolbarInternal.mResponsiveState);
            } else if (mCurMenuViewMode == 3) {
                color = ToolbarViewHelper.getSolidTextColor(mContext, mRomversion, isApplyGlobalTheme, mVToolbarInternal.mResponsiveState, this.defaultTextColorViewModeBgSolid_ResId);
            } else {
                color = ToolbarViewHelper.getNormalTextColor(mContext, mRomversion, isApplyGlobalTheme, mVToolbarInternal.mResponsiveState, defaultTextColorViewModeBgNo_ResId);
            }
            colorStateList = VViewUtils.generateStateListColorsByColor(color);
        }
        VViewUtils.setTextColor(this, colorStateList);
        VToolbarInsetDrwable.tintViewModeBg(menuItemViewModeBg_solid, defaultViewModeBgColor_value);
        VToolbarInsetDrwable.tintViewModeBg(menuItemViewModeBg_stroke, defaultViewModeBgColor_value);
    }


    /**
     * @param colorStateList 跟随系统的颜色,同时用于着色菜单背景
     */
    public void setTextColorByFollowSystemColor(ColorStateList colorStateList) {

        // An item text tint is dropped when the custom-follow flag is set, so the system colour
        // replaces it.
        ColorStateList color_xml_set = null;
        if (mItemData != null) {
            color_xml_set = mItemData.getTextTintListCompat();
            if (color_xml_set != null && isCustomMenuTextColorFolllowSystemColor) {
                color_xml_set = null;
            }
        }

        ColorStateList textColor = color_xml_set;

        // Mode 1 uses the passed colour only where ToolbarViewHelper supports system colours for
        // this rom and responsive state; mode 2 always uses it; mode 3 keeps the solid text
        // colour. For any other mode textColor stays null.
        if (textColor == null) {
            if (mCurMenuViewMode == 1) {
                if (!ToolbarViewHelper.isSystemColorSupported(mRomversion, mVToolbarInternal.mResponsiveState)) {
                    textColor = VViewUtils.generateStateListColorsByColor(
                            ToolbarViewHelper.getNormalTextColor(mContext, mRomversion, isApplyGlobalTheme, mVToolbarInternal.mResponsiveState, defaultTextColorViewModeBgNo_ResId)
                    );
                } else {
                    textColor = colorStateList;
                }
            } else if (mCurMenuViewMode == 2) {
                textColor = colorStateList;
            } else if (mCurMenuViewMode == 3) {
                textColor = VViewUtils.generateStateListColorsByColor(
                        ToolbarViewHelper.getSolidTextColor(mContext, mRomversion, isApplyGlobalTheme, mVToolbarInternal.mResponsiveState, defaultTextColorViewModeBgSolid_ResId)
                );
            }
        }

        VViewUtils.setTextColor(this, textColor);

        // Backgrounds take the passed colour even when the text does not.
        VToolbarInsetDrwable.tintViewModeBg(menuItemViewModeBg_solid, colorStateList);
        VToolbarInsetDrwable.tintViewModeBg(menuItemViewModeBg_stroke, colorStateList);
    }

    public void setIconLottieDrawable(String lottiePath, boolean autoPlay) {
        LottieIconHelper.setIconLottieDrawable(this, lottiePath, autoPlay);
    }

    /**
     * 设置图标按钮的颜色
     */
    public void setIconTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        // Tints the item's own drawable, not the current mIcon, then installs it through setIcon
        // so the land style flag and size limits apply again.
        Drawable drawable = mItemData.getIcon();
        if (drawable == null) {
            return;
        }
        VViewUtils.tintDrawableColor(drawable, colorStateList, mode);
        setIcon(drawable);
    }

    public void setMenuCustomIconSize(int menuCustomIconSize) {
        // Clamped to mMaxIconSize: a request of 48 with a limit of 36 stores 36. setIcon(mIcon)
        // then rescales the current icon.
        mCustomIconSize = Math.min(menuCustomIconSize, this.mMaxIconSize);
        setIcon(mIcon);
    }

    /**
     * @param shouldUseLandStyle 是否使用横屏样式
     */
    public void setIcon(Drawable icon, boolean shouldUseLandStyle) {
        // A null icon skips all sizing; it only clears the compound drawable and mIcon.
        int w = 0;
        int h = 0;
        if (icon != null) {
            w = ToolbarViewHelper.getIconWidth(icon);
            h = ToolbarViewHelper.getIconHeight(icon);

            int maxIconSize_2 = getRealIconSizeLimited(shouldUseLandStyle, w, h);

            int newW;

            int newH;
            newW = w;
            newH = h;

            // 根据按钮允许的最大的icon尺寸重新设置icon适当尺寸
            if (newW > maxIconSize_2 || isUseCustomIconSize()) {
                //认为icon的长>宽,所以如果w>MaxIconSize_2,h>MaxIconSize_2,始终按照w的实际大小做等比缩放
                float scale = (maxIconSize_2) / (float) newW;
                // Width pass: a 48 x 32 icon with limit 24 gets scale 0.5 and becomes 24 x 16;
                // without a custom size the height pass then does nothing. With a custom size of
                // 24 both passes always run, so the same icon ends at 36 x 24 because the second
                // pass rescales to the custom height.
                newW = maxIconSize_2;
                newH = (int) (newH * scale);
            }
            if (newH > maxIconSize_2 || isUseCustomIconSize()) {
                ///设置了图标尺寸,图标只能按照用户传入的尺寸设置
                float scale = (maxIconSize_2) / (float) newH;

                newH = maxIconSize_2;
                newW = (int) (newW * scale);
            }

            //如果用户手动设置了IconSize，那么需要等比缩放至自定义的IconSize
            icon.setBounds(0, 0, newW, newH);

            // Padding is cleared here; onMeasure sets the final padding.
            setPaddingRelative(0, 0, 0, 0);
        }

        // The icon goes in the start slot, so it follows layout direction.
        setCompoundDrawablesRelative(icon, null, null, null);
        mIcon = icon;
    }


    /**
     * @return 当前控件能显示的最大的图标边长
     */
    public int getRealIconSizeLimited(boolean shouldUseLandStyle, int w, int h) {

        // A custom size wins over the land style size, which wins over the default size.
        return isUseCustomIconSize() ? //用户手动动态指定图标大小后,动态缩放后的图标最大边长
                (mCustomIconSize) :
                shouldUseLandStyle ?
                        mIconSizeLandstyle :
                        mIconSize;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attachment feeds checkRealVisiable, so leaving the window stops a running started icon
        // animation.
        isAttach = true;
        checkRealVisiable();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttach = false;
        checkRealVisiable();
    }

    public int getCurMenuViewMode() {
        return mCurMenuViewMode;
    }

    public void setCurMenuViewUIMode(int curMenuViewUIMode) {
        // The same mode is a no-op, so backgrounds and colours are not reapplied.
        if (mCurMenuViewMode == curMenuViewUIMode) return;
        this.mCurMenuViewMode = curMenuViewUIMode;
        if (defaultViewModeBgColor_value == null) {
            defaultViewModeBgColor_value = VViewUtils.generateStateListColorsByColor(
                    ToolbarViewHelper.getViewBackgroundColor(mContext, isApplyGlobalTheme)
            );
        }

        // Each mode background is built once with the inset rect and default colour, then cached.
        if (mCurMenuViewMode == 2) {
            if (menuItemViewModeBg_stroke == null) {
                menuItemViewModeBg_stroke = ToolbarViewHelper.createViewModeBackground(mContext, mRomversion, isApplyGlobalTheme, mVToolbarInternal.mResponsiveState, curMenuViewUIMode, defaultViewModeBgColor_value, viewModeBG_layerInset);
            }

            VViewUtils.setBackground(this, menuItemViewModeBg_stroke);
        } else if (mCurMenuViewMode == 3) {
            if (menuItemViewModeBg_solid == null) {
                menuItemViewModeBg_solid = ToolbarViewHelper.createViewModeBackground(mContext, mRomversion, isApplyGlobalTheme, mVToolbarInternal.mResponsiveState, curMenuViewUIMode, defaultViewModeBgColor_value, viewModeBG_layerInset);
            }

            VViewUtils.setBackground(this, menuItemViewModeBg_solid);
        } else {
            VViewUtils.setBackground(this, null);
        }
        // Colours are reapplied because the text colour depends on the mode.
        ToolbarViewHelper.applyToolbarColors(mContext, getVToolBar(), this);
    }

    public VMenuItemImpl getItemData() {
        return mItemData;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-empty title selects the text padding; otherwise the icon padding.
        final boolean shouldUseAllCaps = !TextUtils.isEmpty(mItemData.getTitle());

        // 先量,后逻辑处理
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);

        final int oldMeasuredWidth = getMeasuredWidth();
        // AT_MOST caps the target by the spec size: minimum 48, AT_MOST 40 and measured 30
        // re-measures at exactly 40; EXACTLY is never widened.
        final int targetWidth = widthMode == MeasureSpec.AT_MOST ? Math.min(specWidth, mMinWidth)
                : mMinWidth;

        if (widthMode != MeasureSpec.EXACTLY && mMinWidth > 0 && oldMeasuredWidth < targetWidth) {
            // Remeasure with the minimum width
            super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }

        if (!shouldUseAllCaps && mItemData.getIcon() != null) {
            /*图标居中对齐*/

            int left = getMeasuredWidth();
            int top = getMeasuredWidth();
            // Centres the icon: measured width 48 and icon bounds 24 x 24 give padding 12 on each
            // side. Both left and top start from the measured width.
            int originWidth = mItemData.getIcon().getBounds().width();
            int originHeight = mItemData.getIcon().getBounds().height();
            int leftResult = (left - originWidth) / 2;
            int topResult = (top - originHeight) / 2;
            toSetPaddingTemp.set(leftResult, topResult, leftResult, topResult);
        } else if (shouldUseAllCaps) {
            Drawable backgroundDrawable = getBackground();
            if (backgroundDrawable instanceof VToolbarInsetDrwable) {
                ((VToolbarInsetDrwable) backgroundDrawable).setInsetPadding(viewModeBG_layerInset);
                ((VToolbarInsetDrwable) backgroundDrawable).setViewGropOriginPadding(originPaddingRect);
                // With an inset background the padding grows by the inset on each side, and the
                // background receives both rects to draw around the content.
                toSetPaddingTemp.set(originPaddingRect.left - viewModeBG_layerInset.left, originPaddingRect.top - viewModeBG_layerInset.top, originPaddingRect.right + viewModeBG_layerInset.right, originPaddingRect.bottom + viewModeBG_layerInset.bottom);
            } else {
                toSetPaddingTemp.set(originPaddingRect.left, originPaddingRect.top, originPaddingRect.right, originPaddingRect.bottom);
            }
        }

        // Measures again only when the helper returns true.
        if (VViewUtils.setPaddingRelative(this, toSetPaddingTemp.left, toSetPaddingTemp.top, toSetPaddingTemp.right, toSetPaddingTemp.bottom)) {
            //内间距变化后重新测量
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    /**
     * Sets the flag even for a non-animatable icon, so invokeRealVisiableChange can resume it
     * later; on an animatable icon it stops a running animation and starts a stopped one.
     */
    public void startMenuItemIconAnimation() {
        isImageDrawableStart = true;
        Drawable iconDrawable = getIcon();
        if (!(iconDrawable instanceof Animatable)) {
            return;
        }
        Animatable animatable = (Animatable) iconDrawable;
        if (animatable.isRunning()) {
            animatable.stop();
        } else {
            animatable.start();
        }
    }

    public void stopMenuItemIconAnimation() {
        // Clearing the flag keeps visibility changes from restarting the animation.
        isImageDrawableStart = false;
        Drawable iconDrawable = getIcon();
        if (!(iconDrawable instanceof Animatable)) {
            return;
        }
        Animatable animatable = (Animatable) iconDrawable;
        if (!animatable.isRunning()) {
            return;
        }
        animatable.stop();
    }

    public boolean isImageDrawableStart() {
        return isImageDrawableStart;
    }

    /**
     * False for any icon that is not Animatable.
     */
    public boolean isRunningMenuItemIconAnimation() {
        Drawable iconDrawable = getIcon();
        if (!(iconDrawable instanceof Animatable)) {
            return false;
        }
        Animatable animatable = (Animatable) iconDrawable;
        return animatable.isRunning();
    }

    /**
     * Non-default icons are reloaded from their resource without tint; default icons get the item
     * tint list when both list and mode are set, else menuIconTintResId, always in SRC_IN mode.
     */
    public void seteDefaultIconTint() {
        if (mItemData == null) {
            return;
        }
        if (!isUseDefaultIcon()) {
            if (VResUtils.isAvailableResId(mItemData.getIconResId())) {
                setIcon(VResUtils.getDrawable(mContext, mItemData.getIconResId(), true));
            }
            return;
        }
        ColorStateList iconTintList = mItemData.getIconTintList();
        PorterDuff.Mode iconTintMode = mItemData.getIconTintMode();
        setIconTint(iconTintList == null || iconTintMode == null
                        ? VViewUtils.generateStateListColorsByColorResId(mContext, menuIconTintResId) : iconTintList,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * 从属性中加载条目颜色
     */
    public void loadVToolbarColorFromAttrs(TypedArray attrs, boolean setTextColor) {

        // With a null array the method obtains one from the default style and recycles it itself;
        // a caller's array is left for the caller to recycle.
        int mustBeRestoreAttrs;
        if (attrs == null) {
            mustBeRestoreAttrs = 1;
        } else {
            mustBeRestoreAttrs = 0;
        }
        if (mustBeRestoreAttrs != 0) {
            attrs = mContext.obtainStyledAttributes(null,
                    R.styleable.VActionMenuItemView, R.attr.vActionButtonStyle, 0);
        }

        // The tint resource comes from the android:tint attribute, is mapped per rom version, then
        // may be swapped for a global theme colour when the global theme applies.
        menuIconTintResId = ToolbarViewHelper.getMenuIconTintResId(mContext, mRomversion,
                attrs.getResourceId(R.styleable.VActionMenuItemView_android_tint, R.color.torviria_vtoolbar_menu_icon_color_rom13_5)
        );

        menuIconTintResId = VGlobalThemeUtils.getGlobalIdentifier(mContext, menuIconTintResId, isApplyGlobalTheme, "window_Title_Color_light", "color", "vivo");

        defaultTextColorViewModeBgNo_ResId = attrs.getResourceId(R.styleable.VActionMenuItemView_vtextColorViewModeBgNo, R.color.torviria_vtoolbar_menu_text_color_rom13_5);
        defaultTextColorViewModeBgNo_ResId = ToolbarMetrics.resolveTextColorResId(defaultTextColorViewModeBgNo_ResId);

        defaultTextColorViewModeBgSolid_ResId = attrs.getResourceId(R.styleable.VActionMenuItemView_vtextColorViewModeBgSolid, R.color.torviria_vtoolbar_menu_text_color_white_style_bgsolid_rom13_5);
        if (mustBeRestoreAttrs != 0) {
            attrs.recycle();
        }
        // init passes false because ensureFinishedInflate applies colours afterwards.
        if (setTextColor)
            ToolbarViewHelper.applyToolbarColors(mContext, getVToolBar(), this);
    }


}
