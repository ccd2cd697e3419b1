/*
 * Implements MenuItem over toolbar views: either a VMenuItemView that initVMenuView creates, or a
 * view the caller supplies through initActionView. Setters write to whichever of the two views
 * exists, and getters read the menu view first when it is present. Title and icon setters also
 * keep the menu view in a single display mode: 0 shows the icon, a non-zero mode shows text, and
 * -1 means no menu view exists yet. A non-empty title moves the item to text mode and clears the
 * icon data, and a usable icon moves it to icon mode and clears the title. Calls made before
 * either init method only change the stored fields.
 */
package androidx.appcompat.widget.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.widget.VToolbarInternal;

import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VStringUtils;
import com.torviria.core.utils.VViewUtils;
import com.torviria.widget.toolbar.R;
import com.torviria.widget.toolbar.f_2;

/**
 * 适配v+标准的原始menu对象，用于替代原始menu对象的方法。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VMenuItemImpl implements MenuItem {
    private final Context mContext;
    private boolean mCheckable;
    private boolean mChecked;
    private int mOrder;
    private int mItemId;
    private CharSequence mTitle;
    /**
     * Stored text and icon tints; setMenuItemTintDefault resets all three tint fields to null.
     */
    private ColorStateList mTextTintList = null;
    private ColorStateList mIconTintList = null;
    private Intent mIntent = null;
    private PorterDuff.Mode mIconTintMode;
    private boolean canUseLandStyle;
    /**
     * Holds -1 when the icon came from a Drawable or a Lottie file, or after setMenuViewUIMode
     * cleared the icon data.
     */
    @DrawableRes
    private int mIconResId = -1;
    /**
     * Holds a value only while the icon comes from a Lottie file; each setIcon variant sets it
     * back to null.
     */
    private String mLottieDrawableFileName = null;
    private View mActionView;
    private CharSequence mContentDescription;
    private VMenuItemView mVMenuView;

    public VMenuItemImpl(Context context) {
        this.mContext = context;
    }
    /**
     * Same as the five-argument overload, with no toolbar.
     */
    public MenuItem initActionView(int itemId, int order, View actionView, CharSequence title) {
        return initActionView(itemId,order,actionView,title,null);
    }

    public MenuItem initActionView(int itemId, int order, View actionView, CharSequence title
            ,VToolbarInternal toolBar) {
        // Only the first call binds a view; later calls return at once and leave the order, id and
        // title as they were.
        if(mActionView != null) {
            return this;
        }
        mActionView = actionView;
        mOrder = order;
        mItemId = itemId;
        setTitle(title);
        // Tags the view with this item, so code that holds only the view can reach the item
        // through that tag key.
        VViewUtils.setTag(mActionView, R.id.torviria_vtoolbar_tagkey_vmenuItemview_itemdata_rom14_0,this);
        if (mActionView != null && mActionView.getId()== View.NO_ID) {
            // Gives the view the item id only if the view has no id and the id is positive, so an
            // id from XML is kept.
            if(mItemId > 0) {
                mActionView.setId(mItemId);
            }
        }
        return this;
    }

    /**
     * 初始化View
     */
    public MenuItem initVMenuView(int itemId, int order,CharSequence title,VToolbarInternal toolBar) {
        // Like initActionView, only the first call creates a view.
        if(mVMenuView != null) {
            return this;
        }
        mVMenuView = new VMenuItemView(mContext,toolBar,this);
        mOrder = order;
        mItemId = itemId;
        // The view is created and tagged before setTitle runs, so the mode check inside setTitle
        // reads the new view's mode and not -1.
        VViewUtils.setTag(mVMenuView, R.id.torviria_vtoolbar_tagkey_vmenuItemview_itemdata_rom14_0,this);
        setTitle(title);
        if (mVMenuView != null && mVMenuView.getId()== View.NO_ID) {
            if(mItemId > 0) {
                mVMenuView.setId(mItemId);
            }
        }
        return this;
    }

    @Override
    public int getItemId() {
        return mItemId;
    }

    @Override
    public int getGroupId() {
        // Reports a fixed group id of 1 for every item.
        return 1;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public MenuItem setTitle(int title) {
        return setTitle(VResUtils.getString(mContext,title));
    }

    @Override
    public CharSequence getTitle() {
        // Once a menu view exists, its text wins over mTitle.
        return (mVMenuView != null) ? mVMenuView.getText() : mTitle;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        // Must run before mTitle is assigned. If the mode stays 0, setMenuViewUIMode(0) clears
        // mTitle, and the assignment below restores the new title. Without a menu view the mode is
        // -1, so this call also clears the stored icon id and Lottie name.
        refreshSetMenuUIModeText(title);
        mTitle = title;
        if (mVMenuView != null) {
            mVMenuView.setText(mTitle);
        }
        return this;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return 0;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return 0;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        mCheckable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        mChecked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden item gives up its space in the toolbar. The
        // parent then needs a new layout pass.
        VViewUtils.setVisibility(mVMenuView,visible?View.VISIBLE:View.GONE);
        VViewUtils.setVisibility(mActionView,visible?View.VISIBLE:View.GONE);
        requestLayout();
        return this;
    }

    @Override
    public boolean isVisible() {
        return (mVMenuView != null) ? VViewUtils.isVisibility(mVMenuView) : VViewUtils.isVisibility(mActionView);
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        VViewUtils.setEnabled(mVMenuView,enabled);
        VViewUtils.setEnabled(mActionView,enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return (mVMenuView != null) ? VViewUtils.isViewEnableClick(mVMenuView) : VViewUtils.isViewEnableClick(mActionView);
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        // Uses the same id rule as initActionView: only a view without an id gets the item id, and
        // only when that id is positive.
        if (view != null && view.getId() == View.NO_ID) {
            if(mItemId > 0) {
                view.setId(mItemId);
            }
        }
        mActionView = view;
        return this;
    }
    @Override
    public MenuItem setActionView(@LayoutRes int resId) {
        // The temporary LinearLayout with attachToRoot false lets the inflater build LinearLayout
        // layout params from the XML root without attaching the view anywhere.
        View actionView = LayoutInflater.from(mContext).inflate(resId, new LinearLayout(mContext),false);
        return setActionView(actionView);
    }

    @Override
    public View getActionView() {
        return mActionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }

    @Override
    public MenuItem setContentDescription(CharSequence contentDescription) {
        return setContentDescriptionCompat(contentDescription);
    }

    public MenuItem setContentDescriptionCompat(CharSequence contentDescription) {
        mContentDescription = contentDescription;
        // Stored first, then applied to both views, so the getter returns the value even when
        // neither view exists.
        VViewUtils.setContentDescription(mVMenuView, mContentDescription);
        VViewUtils.setContentDescription(mActionView, mContentDescription);
        return this;
    }

    @Override
    public CharSequence getContentDescription() {
        return getContentDescriptionCompat();
    }
    public CharSequence getContentDescriptionCompat() {
        return mContentDescription;
    }

    @Override
    public MenuItem setIconTintList(@Nullable ColorStateList tint) {
        return setIconTintListCompat(tint);
    }
    @Override
    public MenuItem setIconTintMode(PorterDuff.Mode tintMode) {
        return setIconTintModeCompat(tintMode);
    }
    @Override
    public ColorStateList getIconTintList() {
        return getIconTintListCompat();
    }
    @Override
    public PorterDuff.Mode getIconTintMode() {
        return getIconTintModeCompat();
    }
    public MenuItem setIconTintListCompat(@Nullable ColorStateList tint) {
        mIconTintList = tint;
        // Falls back to SRC_IN when no mode has been set, so a tint list given alone still has a
        // blend mode.
        if(mIconTintMode == null) {
            mIconTintMode = PorterDuff.Mode.SRC_IN;
        }
        return setIconTintListCompat(mIconTintList, mIconTintMode);
    }
    /**
     * 对当前图标着色并重新设置图标
     */
    public MenuItem setIconTintListCompat(@Nullable ColorStateList tint, PorterDuff.Mode tintMode) {
        mIconTintList = tint;
        mIconTintMode = tintMode;
        // Tints the drawable the menu view is showing right now. Without a menu view the drawable
        // is null and setIcon(null) runs.
        Drawable iconDrawable = (mVMenuView == null) ? null : mVMenuView.getIcon();
        VViewUtils.tintDrawableColor(iconDrawable, mIconTintList, mIconTintMode);
        // Goes through setIcon(Drawable), which sets mIconResId to -1 and the Lottie name to null.
        // After tinting, updateIconInfoLandstyle therefore no longer takes the resource-id branch.
        setIcon(iconDrawable);
        return this;
    }
    public MenuItem setIconTintModeCompat(PorterDuff.Mode tintMode) {
        mIconTintMode = tintMode;
        // Reuses the stored tint list, which may still be null.
        return setIconTintListCompat(mIconTintList, mIconTintMode);
    }
    public ColorStateList getIconTintListCompat() {
        return mIconTintList;
    }
    public PorterDuff.Mode getIconTintModeCompat() {
        return mIconTintMode;
    }

    /**
     * 设置菜单显示模式：非0时清空图标数据，为0时清空文字数据
     */
    public void setMenuViewUIMode(int menuViewUIMode) {
        // Any non-zero mode counts as text mode here. That includes -1, which setTitle and setIcon
        // pass in when no menu view exists.
        if(menuViewUIMode != 0) {
            //清空图标数据
            mIconResId = -1;
            mLottieDrawableFileName = null;
            if(mVMenuView != null) {
                mVMenuView.setCompoundDrawablesRelative(null, null, null, null);
            }
        } else {
            //清空文字数据
            mTitle = null;
            if(mVMenuView != null) {
                mVMenuView.setText(null);
            }
        }
        if(mVMenuView != null) {
            // The view's mode changes only after its data has been cleared.
            mVMenuView.setCurMenuViewUIMode(menuViewUIMode);
        }
    }

    @Override
    public MenuItem setIcon(@DrawableRes int iconResId) {
        mIconResId = iconResId;
        // Passes the stored land-style flag, so a plain setIcon call keeps the choice made by the
        // last overload that took one.
        return this.setIcon(mIconResId,canUseLandStyle);
    }

    /**
     * @param canUseLandStyle 是否使用横图图标
     */
    public MenuItem setIcon(@DrawableRes int iconResId,boolean canUseLandStyle) {
        this.canUseLandStyle = canUseLandStyle;
        // The integer is boxed here, so refreshSetMenuUIModeIcon takes its Integer branch.
        // mIconResId is assigned after that call, so the clearing it may trigger cannot erase the
        // new id.
        refreshSetMenuUIModeIcon(iconResId);
        mIconResId = iconResId;
        mLottieDrawableFileName = null;
        if(mVMenuView != null) {
            // Stops any running icon animation before replacing the drawable.
            mVMenuView.stopMenuItemIconAnimation();
            mVMenuView.setIcon(VResUtils.getDrawable(mContext, iconResId,true),canUseLandStyle);
        }
        return this;
    }

    public void setMenuCustomIconSize(int iconSize) {
        if(mVMenuView != null) {
            mVMenuView.stopMenuItemIconAnimation();
            mVMenuView.setMenuCustomIconSize(iconSize);
        }
    }

    /**
     * 设置 Lottie 动画
     */
    public MenuItem setIconLottieDrawable(String iconLottieDrawableFileName, boolean canUseLandStyle) {
        this.canUseLandStyle = canUseLandStyle;
        // A String takes the file-name branch of the mode check. mLottieDrawableFileName is
        // assigned afterwards, so clearing in icon mode cannot erase it.
        refreshSetMenuUIModeIcon(iconLottieDrawableFileName);
        mIconResId = -1;
        mLottieDrawableFileName = iconLottieDrawableFileName;
        if(mVMenuView != null) {
            mVMenuView.stopMenuItemIconAnimation();
            mVMenuView.setIconLottieDrawable(mLottieDrawableFileName,canUseLandStyle);
        }
        return this;
    }

    /**
     * 更新横竖屏图标
     * @param canUseLandStyle 是否使用横图图标
     */
    public MenuItem updateIconInfoLandstyle(boolean canUseLandStyle) {
        this.canUseLandStyle = canUseLandStyle;
        if(mVMenuView != null) {
            // The resource id is checked first. Each setIcon variant keeps only one of the id and
            // the Lottie name, so at most one branch normally applies. Otherwise the Lottie name
            // and the flag go to f_2.b.
            if(VResUtils.isAvailableResId(getIconResId())) {
                // Re-applies the drawable already on the view with the new style, without loading
                // the resource again.
                mVMenuView.setIcon(mVMenuView.getIcon(), canUseLandStyle);
            } else if(!VStringUtils.isEmpty(mLottieDrawableFileName)){
                f_2.b(mVMenuView,getLottieDrawableFileName(),isCanUseLandStyle());
            }
        }
        return this;
    }

    public boolean isCanUseLandStyle() {
        return canUseLandStyle;
    }

    /**
     * 设置图标
     */
    @Override
    public MenuItem setIcon(Drawable iconDrawable) {
        return this.setIcon(iconDrawable,canUseLandStyle);
    }

    public MenuItem setIcon(Drawable iconDrawable,boolean canUseLandStyle) {
        this.canUseLandStyle = canUseLandStyle;
        // A Drawable is neither a String nor an Integer, so being non-null is enough for it to
        // count as a usable icon.
        refreshSetMenuUIModeIcon(iconDrawable);
        mIconResId = -1;
        mLottieDrawableFileName = null;
        if(mVMenuView != null) {
            mVMenuView.stopMenuItemIconAnimation();
            mVMenuView.setIcon(iconDrawable,canUseLandStyle);
        }
        return this;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        return this;
    }
    public MenuItem setOnClickListener(View.OnClickListener listener) {
        // Only View click listeners are wired, to both views. The MenuItem listener setter above
        // does not store its listener.
        VViewUtils.setOnClickListener(mVMenuView,listener);
        VViewUtils.setOnClickListener(mActionView,listener);
        return this;
    }
    public MenuItem setGravity(int gravity) {
        if(mVMenuView != null) {
            mVMenuView.setGravity(gravity);
        }
        return this;
    }

    public MenuItem setTextTintListCompat(@Nullable ColorStateList textTintList) {
        mTextTintList = textTintList;
        if(mVMenuView != null) {
            mVMenuView.setTextColor(mTextTintList);
        }
        return this;
    }
    public ColorStateList getTextTintListCompat() {
        return mTextTintList;
    }

    public MenuItem setCustomMenuTextColorFolllowSystemColor(boolean rootCustomMenuTextColorFolllowSystemColor) {
        if(mVMenuView != null) {
            mVMenuView.setCustomMenuTextColorFolllowSystemColor(rootCustomMenuTextColorFolllowSystemColor);
        }
        return this;
    }

    public MenuItem setDefaultIconTint() {
        if(mVMenuView != null) {
            mVMenuView.seteDefaultIconTint();
        }
        return this;
    }
    public MenuItem setMenuItemTintDefault() {
        // Without a menu view nothing is reset, and the stored tints stay as they are.
        if(mVMenuView != null) {
            //清除数据并恢复成默认色
            mIconTintMode = null;
            mIconTintList = null;
            mTextTintList = null;
            mVMenuView.setDefaultTextColor();
            mVMenuView.seteDefaultIconTint();
        }
        return this;
    }

    public MenuItem setAlpha(float alpha) {
        // Clamps to the range 0..1. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0 before both
        // views receive it.
        float correctAlpha = Math.min(Math.max(alpha, 0.0f), 1.0f);
        VViewUtils.setViewAlpha(mVMenuView,correctAlpha);
        VViewUtils.setViewAlpha(mActionView,correctAlpha);
        return this;
    }

    public float getAlpha() {
        // Reads the menu view's alpha when that view exists, otherwise the action view's.
        return (mVMenuView != null) ? VViewUtils.getAlpha(mVMenuView) : VViewUtils.getAlpha(mActionView);
    }
    /**
     * 不支持
     */
    @Override
    public MenuItem setTooltipText(CharSequence tooltipText) {
        return this;
    }

    /**
     * 不支持
     */
    @Override
    public CharSequence getTooltipText() {
        return null;
    }
    /**
     * 不支持
     */
    @Override
    public CharSequence getTitleCondensed() {
        return null;
    }
    /**
     * 不支持
     */
    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        return this;
    }

    public String getLottieDrawableFileName() {
        return mLottieDrawableFileName;
    }
    /**
     * 开始动画
     */
    public MenuItem startMenuItemIconAnimation() {
        if(mVMenuView == null) {
            return this;
        }
        mVMenuView.startMenuItemIconAnimation();
        return this;
    }
    /**
     * 停止动画
     */
    public MenuItem stopMenuItemIconAnimation() {
        if(mVMenuView == null) {
            return this;
        }
        mVMenuView.stopMenuItemIconAnimation();
        return this;
    }
    /**
     * 当前是否正在运行动画
     */
    public boolean isRunningMenuItemIconAnimation() {
        if(mVMenuView == null) {
            return false;
        }
        return mVMenuView.isRunningMenuItemIconAnimation();
    }

    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Works out the mode for a new icon. A non-null icon counts as usable if it is a String that
     * VStringUtils.isEmpty accepts as non-empty, an Integer that VResUtils.isAvailableResId
     * accepts, or any other object. A usable icon switches a non-zero mode to 0. For example, mode
     * 1 and a valid resource id give 0, and setMenuViewUIMode(0) then clears the title. If the
     * mode is already 0 or the icon is not usable, the current mode is passed in again.
     */
    private void refreshSetMenuUIModeIcon(Object newIcon) {
        int trueMenuViewUIMode = getMenuViewUIMode();
        // 有效的图标数据切换为图标模式(0)
        final int curRealUIMode = (newIcon != null
                && (!(newIcon instanceof String) || !VStringUtils.isEmpty((String) newIcon))
                && (!(newIcon instanceof Integer) || VResUtils.isAvailableResId(VStringUtils.safeUnboxInteger(newIcon, -1)))
                && trueMenuViewUIMode != 0) ? 0 : trueMenuViewUIMode;
        if(curRealUIMode != trueMenuViewUIMode) {
            trueMenuViewUIMode = curRealUIMode;
        }
        // Runs even when the mode does not change, so the clearing for the current mode happens on
        // every call.
        setMenuViewUIMode(trueMenuViewUIMode);
    }

    /**
     * A non-empty title switches mode -1 or 0 to text mode 1. Any other mode, or an empty or null
     * title, keeps the current mode. For example, mode 0 and the title "Save" give 1, so the icon
     * id, the Lottie name and the view's compound drawables are cleared.
     */
    private void refreshSetMenuUIModeText(CharSequence newTitle) {
        int trueMenuViewUIMode = getMenuViewUIMode();
        // 非空标题在未设置或图标模式下切换为文字模式(1)
        final int curRealUIMode = (newTitle != null && !VStringUtils.isEmpty(String.valueOf(newTitle))
                && (trueMenuViewUIMode == -1 || trueMenuViewUIMode == 0)) ? 1 : trueMenuViewUIMode;
        if(curRealUIMode != trueMenuViewUIMode) {
            trueMenuViewUIMode = curRealUIMode;
        }
        setMenuViewUIMode(trueMenuViewUIMode);
    }

    /**
     * @return 未初始化MenuView时为-1
     */
    public int getMenuViewUIMode() {
        // Returns -1 until initVMenuView has run, and both refresh methods treat -1 as "not yet
        // set".
        return mVMenuView == null ? -1 : mVMenuView.getCurMenuViewMode();
    }

    /**
     * 获取MenuView
     */
    public View getVMenuView() {
        return mVMenuView;
    }

    /**
     * 请求父布局更新布局
     */
    private void requestLayout(){
        // The menu view's parent is preferred. The action view's parent is used only when the menu
        // view is missing or detached.
        if(mVMenuView != null && mVMenuView.getParent() != null) {
            mVMenuView.getParent().requestLayout();
        } else if(mActionView != null && mActionView.getParent() != null){
            mActionView.getParent().requestLayout();
        }
    }
}
