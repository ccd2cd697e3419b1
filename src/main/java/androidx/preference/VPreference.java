/*
 * Holds the display and behaviour settings of one preference list item and applies a few of them
 * to views. The protected loadVivoStyleRes fills the fields from several sources: layout
 * attributes, a style array found by reflection, application manifest meta-data and ROM version
 * checks. Public setters then change card type, radius, spacing, margins and dividers. The list
 * views themselves live in mListContent and mListHeading. setMarginStartAndEnd and
 * enableCustomWidgetAlpha reach non-public ListItemContentBase methods through reflection. The
 * manifest item-click lookup is cached in static fields, so its result is shared by every instance
 * in the process.
 */
package androidx.preference;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torviria.core.utils.VDeviceUtils;
import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VPixelUtils;
import com.torviria.core.utils.VReflectionUtils;
import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.core.utils.VSystemPropertiesUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.torviria.widget.listitem.VListContent;
import com.torviria.widget.listitem.VListHeading;
import com.torviria.widget.listitem.ListItemContentBase;
import com.torviria.widget.listitem.ListItemBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VPreference {
    protected int mDefaultTitleResId;
    protected CharSequence mSubtitle;
    protected CharSequence mSummaryEx;
    protected int mCardBackground = 0;
    protected int mCardDividerColor = 0;
    protected boolean mShowIcon;
    protected boolean mShowArrow;
    protected boolean mAccessClickable = true;
    protected boolean mIsItemClick;
    protected boolean mIsEditTextCache;
    protected boolean mDisableReuse;
    protected boolean mShowWidget;
    protected boolean mShowBadge;
    protected boolean mShowDivider;
    protected boolean mHasCustomWidget;
    protected View mWidgetView;
    protected boolean mIsNeedSelectedBackground;
    protected boolean mShowLoading;
    protected boolean isLoadFragment;
    protected Object mMoveButtonWaitListener;
    /**
     * -1 means no icon size is set. loadVivoStyleRes and setIconSize overwrite it.
     */
    protected int mAppIconSize = -1;
    protected VListContent mListContent;
    protected VListHeading mListHeading;
    protected int mTitleCardSpacing;
    protected int mCardSpacing;
    protected boolean mFrequentRefresh;
    protected boolean mIsVos60;
    protected boolean mIsOverOS5;
    protected int mItemIncreasePaddingTop;
    protected int mItemIncreasePaddingBottom;
    protected TextView mTitleView;
    protected TextView mSubtitleView;
    /**
     * O画弹窗
     **/
    protected boolean vIsAlertDialog;
    /**
     * Static cache for the manifest itemClick value, shared by all instances. A tag of -1 means
     * the manifest still has to be read.
     */
    protected static boolean sIsManifestItemClick;
    protected static int sManifestItemClickTAG = -1;

    public static final int ICON_SIZE_24 = 24;
    public static final int ICON_SIZE_28 = 28;
    public static final int ICON_SIZE_30 = 30;
    public static final int ICON_SIZE_36 = 36;
    public static final int ICON_SIZE_48 = 48;
    public static final int ICON_SIZE_64 = 64;

    /**
     * 系统版本号为OS5.0
     */
    public static final float OS5 = 15;

    protected boolean vIsGearSeekbar;
    protected String vLocaleLanguage;

    private boolean mIsCardGroup;
    protected boolean mFollowSystemColor;
    /**
     * -1 means no card type. It is set from the vCardType attribute or by setCardType, and only
     * while card style is on.
     */
    private int mCardType = -1;//卡片类型
    protected int mLastCardType = -1;//卡片类型
    protected boolean vDisFocusDivider;//root失去焦点 背景分割线灭
    protected boolean mShowDividerLine = true;//分割线
    protected boolean mHalfDividerLine = true;//为true分割线缩进half，为false时，前方空4dp，后方不留padding
    /**
     * The -1 values in these margin fields mean "not configured". setMarginStartAndEnd also skips
     * a margin of -1 when it writes to existing views.
     */
    protected int mCardMargin = -1;
    protected int mListContentSAEMargin = -1;
    protected int mListContentEndMargin = -1;

    /**
     * Levels that updateRadius maps to corner radii. Level 1 is not listed, so it falls through to
     * the 12dp default.
     */
    protected static final int CORNER_RADIUS_SMALL_LEVEL = 0;
    protected static final int CORNER_RADIUS_MEDIUM_LEVEL = 2;
    protected static final int CORNER_RADIUS_LARGE_LEVEL = 3;
    /**
     * Spacing used for a card that has a title: 12dp when VDeviceUtils reports a pad, otherwise
     * 8dp. A card without a title uses 16dp instead.
     */
    private static final int DEFAULT_TITLE_CARD_PADDING =
            VDeviceUtils.isPad() ? VPixelUtils.dp2Px(12) : VPixelUtils.dp2Px(8);
    private static final int DEFAULT_NO_TITLE_CARD_PADDING = VPixelUtils.dp2Px(16);
    protected static final int DEFAULT_CARD_PADDING = VPixelUtils.dp2Px(4);
    /**
     * Baseline corner radius. updateRadius compares mDefaultCardRadius with this value to tell
     * whether the radius was customised.
     */
    protected static final int DEFAULT_CARD_RADIUS = VPixelUtils.dp2Px(12);
    protected int mListHeadingSAEMargin = -1;
    protected int mItemClickBackground = 0;
    protected Drawable mCustomDrawable;
    protected boolean mIsCollapsed;
    protected ViewListener mViewListener;
    protected int mCustomWidgetLayout;
    protected int mCardRadius;//圆圈半径
    protected boolean isSupportAmplitudeMotor;
    protected int mDefaultCardRadius;
    protected boolean isOverSeas;


    /**
     * 获取配置文件中itemClick配置项
     */
    private boolean getIsItemClick(Context context) {
        // A tag other than -1 means an earlier lookup found no usable value, so the cached flag is
        // returned without asking PackageManager again.
        if (sManifestItemClickTAG != -1) {
            return sIsManifestItemClick;
        }
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                // A non-empty value is parsed with Boolean.parseBoolean. It is cached in the
                // static flag, but the tag is not set, so later calls read the manifest again.
                Object tag = metaData.get("torviria.checkboxPreference.itemClick");
                if (tag != null) {
                    String itemClick = tag.toString();
                    if (!TextUtils.isEmpty(itemClick)) {
                        sIsManifestItemClick = Boolean.parseBoolean(itemClick);
                        VLogUtils.i("getIsItemClick mIsItemClick : " + sIsManifestItemClick);
                        return sIsManifestItemClick;
                    }
                }
            }
            // Reached only when the meta-data is missing or empty. After this, later calls return
            // the cached flag, which is still false. If the lookup throws, the tag stays -1 and
            // the next call retries.
            sManifestItemClickTAG = 1;
        } catch (Exception e) {
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.e(TAG, "getIsItemClick error = ", e);
            }
        }
        return sIsManifestItemClick;
    }

    private boolean getAccessClickable(Context context) {
        // If the field is already true, the manifest is not read. So this can only turn a false
        // value true, or leave it false.
        if (mAccessClickable) {
            return mAccessClickable;
        }
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                Object tag = metaData.get("torviria.checkboxPreference.accessClickable");
                if (tag != null) {
                    String itemClick = tag.toString();
                    if (!TextUtils.isEmpty(itemClick)) {
                        // This overwrites the instance field. A manifest value of "false"
                        // therefore returns false, and so does missing meta-data or a failed
                        // lookup, because the field was false on entry.
                        mAccessClickable = Boolean.parseBoolean(itemClick);
                        VLogUtils.i("getAccessClickable mAccessClickable : " + mAccessClickable);
                        return mAccessClickable;
                    }
                }
            }
        } catch (Exception e) {
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.e(TAG, "getAccessClickable error = ", e);
            }
        }
        return mAccessClickable;
    }

    private static final String TAG = "vandroidxpreference_ex_5.0.1.5_VPreference";

    /**
     * Callback interface for a view. Only the field that holds it and its setter appear in this
     * class.
     */
    public interface ViewListener {
        void viewInit(View view);
    }

    /**
     * Style array and two attribute indices, filled by the static initializer through reflection.
     * If reflection fails they stay null and 0, and setUpVivoAttrs then does nothing.
     */
    private static int[] sAttrPreferenceID;
    /**
     * summaryEx属性的索引
     **/
    private static int sAttrPreferenceSummaryExID;
    /**
     * showDivider属性的索引
     **/
    private static int sAttrPreferenceShowDividerID;


    static {
        // At class load the array is still null, so the reflective lookup runs once per class
        // initialization.
        if (sAttrPreferenceID == null || (sAttrPreferenceID != null && sAttrPreferenceID.length == 0)) {
            try {
                // Reads the internal R$styleable class by name. The catch keeps a missing class or
                // field from failing class initialization, and only logs it.
                Class<?> clazz = Class.forName("com.vivo.internal.R$styleable");
                Field styleableField = clazz.getDeclaredField("Preference");
                styleableField.setAccessible(true);
                sAttrPreferenceID = (int[]) styleableField.get(null);

                styleableField = clazz.getDeclaredField("Preference_summaryEx");
                styleableField.setAccessible(true);
                sAttrPreferenceSummaryExID = (Integer) styleableField.get(null);

                styleableField = clazz.getDeclaredField("Preference_showDivider");
                styleableField.setAccessible(true);
                sAttrPreferenceShowDividerID = (Integer) styleableField.get(null);
            } catch (Exception ex) {
                VLogUtils.d(TAG, "setUpVivoAttrs Exception:" + ex);
            }
        }
    }


    /**
     * mShowDivider starts true, so an item shows a divider unless an attribute says otherwise.
     * Both radius fields start at 12dp.
     */
    public VPreference() {
        mShowDivider = true;
        mDefaultCardRadius = mCardRadius = DEFAULT_CARD_RADIUS;
        // Amplitude-motor support is true only when the system property equals exactly "1". A
        // missing property defaults to "0", which gives false.
        isSupportAmplitudeMotor = "1".equals(VSystemPropertiesUtils.get("persist.vivo.support.lra", "0"));
        isOverSeas = VReflectionUtils.isOverSeas();

    }


    protected void loadVivoStyleRes(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This must run first. It sets mSummaryEx, which becomes the subtitle fallback below, and
        // an initial mShowDivider that the vshowDivider attribute can then override.
        setUpVivoAttrs(context, attrs, defStyleAttr, defStyleRes);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VPreference, defStyleAttr, defStyleRes);
        // The subtitle comes from vsubtitle when it is present. Otherwise it comes from a
        // non-empty summaryEx. If neither exists, mSubtitle keeps its earlier value.
        if (a.hasValue(R.styleable.VPreference_vsubtitle)) {
            mSubtitle = a.getText(R.styleable.VPreference_vsubtitle);
        } else if (!TextUtils.isEmpty(mSummaryEx)) {
            mSubtitle = mSummaryEx;
        }
        mShowWidget = a.getBoolean(R.styleable.VPreference_vshowWidget, true);
        mShowBadge = a.getBoolean(R.styleable.VPreference_vshowBadge, false);
        if (a.hasValue(R.styleable.VPreference_vshowDivider)) {
            mShowDivider = a.getBoolean(R.styleable.VPreference_vshowDivider, true);
        }
        mAppIconSize = a.getInt(R.styleable.VPreference_vAppIconSize, -1);
        mShowLoading = a.getBoolean(R.styleable.VPreference_vshowLoading, false);
        isLoadFragment = a.getBoolean(R.styleable.VPreference_vloadFragment, false);
        mShowIcon = a.getBoolean(R.styleable.VPreference_vshowIcon, true);
        // The arrow defaults to hidden on overseas builds and shown elsewhere, unless the
        // attribute sets it.
        mShowArrow = a.getBoolean(R.styleable.VPreference_vshowArrow, !isOverSeas);
        //属性或manifest中任一配置了itemClick即生效
        mIsItemClick = a.getBoolean(R.styleable.VPreference_vIsItemClick, false);
        // OR of the attribute and the manifest. If either is true, item click is on. For example,
        // attribute false and manifest "true" gives true.
        mIsItemClick = mIsItemClick | getIsItemClick(context);
        mAccessClickable = a.getBoolean(R.styleable.VPreference_vAccessClickable, true);
        // The field is assigned first so that getAccessClickable can read it. An attribute of true
        // returns true at once. An attribute of false falls back to the manifest value.
        mAccessClickable = mAccessClickable | getAccessClickable(context);
        VLogUtils.d(TAG, "mIsItemClick=" + mIsItemClick + ",mAccessClickable=" + mAccessClickable);
        mIsEditTextCache = a.getBoolean(R.styleable.VPreference_vIsEditTextCache, true);
        mIsNeedSelectedBackground = a.getBoolean(R.styleable.VPreference_vIsNeedSelectedBackground, true);
        mDisableReuse = a.getBoolean(R.styleable.VPreference_vDisableReuse, false);
        vDisFocusDivider = a.getBoolean(R.styleable.VPreference_vDisFocusDivider, false);
        vIsAlertDialog = a.getBoolean(R.styleable.VPreference_vIsAlertDialog, false);
        vIsGearSeekbar = a.getBoolean(R.styleable.VPreference_vIsGearSeekbar, false);
        mFrequentRefresh = a.getBoolean(R.styleable.VPreference_vFrequentRefresh, false);
        // Compares the merged ROM version with the OS5 constant. The result gates the card style
        // below.
        mIsOverOS5 = VRomVersionUtils.getMergedRomVersion(context) >= OS5;
        //卡片样式
        mIsCardGroup = a.getBoolean(R.styleable.VPreference_vIsCardGroup, PreferenceGroupAdapter.isCardStyle)
                && mIsOverOS5 && !isOverSeas && ListItemContentBase.isCardStyleSupported(context);
        // The content start/end margin defaults to 14dp on card groups and to -1 (unset)
        // otherwise. An explicit vCardPadding wins in both cases.
        mListContentSAEMargin = a.getDimensionPixelOffset(R.styleable.VPreference_vCardPadding,
                mIsCardGroup ? VPixelUtils.dp2Px(14) : -1);
        if (mIsCardGroup) {
            mCardMargin = a.getDimensionPixelOffset(R.styleable.VPreference_vCardMargin, -1);
            mCardType = a.getInt(R.styleable.VPreference_vCardType, -1);
            // Both spacings read the same vCardSpacing attribute with different defaults. If the
            // attribute is set, both get its value. If not, mCardSpacing is 16dp and
            // mTitleCardSpacing is 8dp (12dp on a pad).
            mCardSpacing = a.getDimensionPixelOffset(R.styleable.VPreference_vCardSpacing, DEFAULT_NO_TITLE_CARD_PADDING);
            mTitleCardSpacing = a.getDimensionPixelOffset(R.styleable.VPreference_vCardSpacing, DEFAULT_TITLE_CARD_PADDING);
            // The radius attribute sets both the current and the default radius. This makes
            // updateRadius skip level changes whenever the value differs from 12dp.
            mDefaultCardRadius = mCardRadius = a.getDimensionPixelOffset(R.styleable.VPreference_vCardRadius, mCardRadius);
            // Applies the padding and divider rules for the type read above. A missing attribute
            // gives -1, which takes the default branch.
            setCardType(mCardType);
        }
        // Recycled before the locale and ROM reads. Those do not use the TypedArray.
        a.recycle();

        vLocaleLanguage = context.getResources().getConfiguration().locale.getLanguage();
        float curVersion = VRomVersionUtils.getMergedRomVersion(context);
        String romName = VRomVersionUtils.getCurrentOsName();
        // True only when the merged version is above 5.0 and the current OS name matches the given
        // string, ignoring case. It selects the subtitle colour resource in
        // prefrenceFollowSystemColor.
        mIsVos60 = curVersion > 5.0f && "vos".equalsIgnoreCase(romName);
    }

    public boolean isDisableReuse() {
        return mDisableReuse;
    }

    public void setDisableReuse(boolean disableReuse) {
        mDisableReuse = disableReuse;
    }

    public void setIconSize(int size) {
        mAppIconSize = size;
    }

    /**
     * Reads summaryEx and showDivider from the reflected style array. The attribute default of
     * true means a missing showDivider still shows the divider.
     */
    protected void setUpVivoAttrs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        try {
            if (sAttrPreferenceID != null && sAttrPreferenceID.length > 0
                    && sAttrPreferenceID != null && sAttrPreferenceID.length > 0) {
                // Runs only when the static initializer found a non-empty array. Any exception
                // while reading is swallowed, so the fields keep their earlier values.
                final TypedArray vivoAttrs = context.obtainStyledAttributes(attrs, sAttrPreferenceID, defStyleAttr, defStyleRes);
                // summaryEx属性
                mSummaryEx = vivoAttrs.getText(sAttrPreferenceSummaryExID);
                // showDivider属性
                mShowDivider = vivoAttrs.getBoolean(sAttrPreferenceShowDividerID, true);
                vivoAttrs.recycle();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 设置分类标题的颜色跟随系统变色
     */
    public void categoryFollowSystemColor(final Context context, TextView titleView) {
        // With a null view nothing is registered. VThemeIconUtils picks one of the three
        // callbacks, depending on the dynamic-colour mode and night mode.
        if (titleView != null) {
            VThemeIconUtils.setSystemColorOS4(context, VThemeIconUtils.getFollowSystemColor(), new VThemeIconUtils.ISystemColorRom14() {
                @Override
                public void setMyDynamicColor() {
                    titleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context,
                            VThemeIconUtils.MY_NEUTRAL,
                            VThemeIconUtils.MY_INDEX_70));
                }

                @Override
                public void setMyDynamicColorNightMode() {
                    titleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context,
                            VThemeIconUtils.MY_NEUTRAL,
                            VThemeIconUtils.MY_INDEX_50));
                }

                @Override
                public void setViewDefaultColor() {
                    // The default colour comes from a resource id looked up in PreferenceResUtils.
                    // A failed lookup is logged and the text colour is left as it was.
                    try {
                        titleView.setTextColor(context.getResources().getColor(
                                PreferenceResUtils.getCategoryTitleColorResID()));
                    } catch (Exception e) {
                        VLogUtils.e(TAG, titleView.getText() + " categoryFollowSystemColor title error:", e);
                    }
                }
            });
        }
    }

    /**
     * 跟随系统配色
     * 这里是action和state的标题和摘要跟随
     *
     * @param followSystemColor true是跟随系统配色，反之false
     */
    public void prefrenceFollowSystemColor(final Context context, TextView titleView, TextView SubTitleView, final boolean followSystemColor) {
        // Continues only when VReflectionUtils reports an overseas build. On other builds neither
        // colours nor alpha are changed.
        if (!VReflectionUtils.isOverSeas()) {
            return;
        }

        // Each callback checks title and subtitle for null separately, so either view may be
        // absent. Title uses neutral index 10 by day and 90 at night. Subtitle uses 70 by day and
        // 50 at night.
        VThemeIconUtils.setSystemColorOS4(context, VThemeIconUtils.getFollowSystemColor(), new VThemeIconUtils.ISystemColorRom14() {
            @Override
            public void setMyDynamicColor() {
                if (titleView != null) {
                    titleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context,
                            VThemeIconUtils.MY_NEUTRAL,
                            VThemeIconUtils.MY_INDEX_10));
                }
                if (SubTitleView != null) {
                    SubTitleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context,
                            VThemeIconUtils.MY_NEUTRAL,
                            VThemeIconUtils.MY_INDEX_70));
                }
            }

            @Override
            public void setMyDynamicColorNightMode() {
                if (titleView != null) {
                    titleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context,
                            VThemeIconUtils.MY_NEUTRAL,
                            VThemeIconUtils.MY_INDEX_90));
                }
                if (SubTitleView != null) {
                    SubTitleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context,
                            VThemeIconUtils.MY_NEUTRAL,
                            VThemeIconUtils.MY_INDEX_50));
                }
            }

            @Override
            public void setViewDefaultColor() {

                if (titleView != null) {
                    try {
                        if (VLogUtils.sIsDebugOn) {
                            if (PreferenceResUtils.getTitleColorResID() != 0) {
                                VLogUtils.d(TAG, titleView.getText() + " setViewDefaultColor getTitleColorResID:"
                                        + context.getResources().getResourceName(PreferenceResUtils.getTitleColorResID()));
                            }
                            if (mDefaultTitleResId != 0) {
                                VLogUtils.d(TAG, titleView.getText() + " setViewDefaultColor mDefaultTitleResId:"
                                        + context.getResources().getResourceName((mDefaultTitleResId)));
                            }
                        }
                        // A title resource set by setTitleColorResId takes priority. When it is 0,
                        // the PreferenceResUtils default is used.
                        titleView.setTextColor(context.getResources().getColor(
                                mDefaultTitleResId == 0 ? PreferenceResUtils.getTitleColorResID() : mDefaultTitleResId));
                    } catch (Exception e) {
                        VLogUtils.e(TAG, titleView.getText() + " setViewDefaultColor title error:", e);
                    }
                }
                if (SubTitleView != null) {
                    try {
                        if (VLogUtils.sIsDebugOn) {
                            if (PreferenceResUtils.getSubTitleColorResID(mIsVos60) != 0) {
                                VLogUtils.d(TAG, "setViewDefaultColor getSubTitleColorResID:"
                                        + context.getResources().getResourceName(PreferenceResUtils.getSubTitleColorResID(mIsVos60)));
                            }
                        }
                        // The subtitle colour resource depends on mIsVos60, which loadVivoStyleRes
                        // sets.
                        SubTitleView.setTextColor(context.getResources().getColor(
                                PreferenceResUtils.getSubTitleColorResID(mIsVos60)));
                    } catch (Exception e) {
                        VLogUtils.e(TAG, "setViewDefaultColor subtitleView error:", e);
                    }
                }
            }
        });

        // Alpha is set after the colours. Following the system colour gives full opacity. Not
        // following it gives 0.4 at night and 0.3 by day.
        boolean isNightMode = VThemeIconUtils.isNightMode(context);
        if (isNightMode) {
            if (followSystemColor) {    //跟随时透明度1
                if (titleView != null) {
                    titleView.setAlpha(1.0f);
                }
                if (SubTitleView != null) {
                    SubTitleView.setAlpha(1.0f);
                }
            } else {                    //不跟随时透明度0.4
                if (titleView != null) {
                    titleView.setAlpha(0.4f);
                }
                if (SubTitleView != null) {
                    SubTitleView.setAlpha(0.4f);
                }
            }
        } else {
            if (followSystemColor) {    //跟随时透明度1
                if (titleView != null) {
                    titleView.setAlpha(1.0f);
                }
                if (SubTitleView != null) {
                    SubTitleView.setAlpha(1.0f);
                }
            } else {                    //不跟随时透明度0.3
                if (titleView != null) {
                    titleView.setAlpha(0.3f);
                }
                if (SubTitleView != null) {
                    SubTitleView.setAlpha(0.3f);
                }
            }
        }
    }

    public void setTitleColorResId(int resId) {
        mDefaultTitleResId = resId;
    }

    public void setItemClick(boolean itemClick) {
        mIsItemClick = itemClick;
    }

    public void setItemClickBackground(int background) {
        mItemClickBackground = background;
    }

    /**
     * Always true in this class.
     */
    protected boolean isAllowNotify() {
        return true;
    }

    /**
     * Empty in this class.
     */
    public void refreshText() {

    }


    /**
     * With no views created yet, the margin is only stored in both margin fields. With views
     * present, it is pushed to each one through the non-public ListItemContentBase method, and the
     * stored fields are left unchanged.
     */
    public void setMarginStartAndEnd(int margin) {
        VLogUtils.d(TAG, "setMarginStartAndEnd margin=" + margin);
        if (mListContent == null && mListHeading == null) {
            mListContentSAEMargin = margin;
            mListHeadingSAEMargin = margin;
            return;
        }
        try {
            // Looked up on ListItemContentBase so that a single Method object can be invoked on
            // both the content view and the heading view.
            Method method = ListItemContentBase.class.getDeclaredMethod("setMarginStartAndEnd", int.class);
            method.setAccessible(true);
            // A margin of -1 is skipped for existing views. When no view exists yet, -1 is stored
            // as is (the early return above).
            if (mListContent != null && margin != -1) {
                method.invoke(mListContent, margin);
            }
            if (mListHeading != null && margin != -1) {
                method.invoke(mListHeading, margin);
            }
        } catch (Exception e) {
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.e(TAG, "setMarginStartAndEnd :", e);
            }
        }
    }

    /**
     * Empty in this class. The argument is ignored.
     */
    public void setMarginEndDiff(int listContentEndMargin) {

    }

    public void setCustomWidget(boolean hasCustomWidget) {
        mHasCustomWidget = hasCustomWidget;
    }

    public boolean getCustomWidget() {
        return mHasCustomWidget;
    }

    public void setViewListener(ViewListener viewListener) {
        this.mViewListener = viewListener;
    }

    public View getCustomWidgetView() {
        return mWidgetView;
    }

    public Object getWaitListener() {
        return mMoveButtonWaitListener;
    }

    public void setNeedSelectedBackground(boolean needSelectedBackground) {
        mIsNeedSelectedBackground = needSelectedBackground;
    }

    public boolean isCardGroup() {
        return mIsCardGroup;
    }

    public VListContent getListContent() {
        return mListContent;
    }

    public VListHeading getListHeading() {
        return mListHeading;
    }

    public boolean isAlertDialog() {
        return vIsAlertDialog;
    }

    public boolean isGearSeekbar() {
        return vIsGearSeekbar;
    }

    public void setCardBackground(int cardBackground) {
        this.mCardBackground = cardBackground;
    }

    /**
     * Only applies when the default radius is still 12dp. A radius customised by attribute or
     * setCardRadius is left alone. Level 3 gives 24dp, 2 gives 17dp, 0 gives 4dp, and any other
     * level, 1 included, gives 12dp.
     */
    public void updateRadius(int curRadiusLevel) {
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "updateRadius level=" + curRadiusLevel + ",VPixelUtils.dp2Px(12)=" + VPixelUtils.dp2Px(12));
        }
        if (mDefaultCardRadius == DEFAULT_CARD_RADIUS) {
            switch (curRadiusLevel) {
                case CORNER_RADIUS_LARGE_LEVEL:
                    mCardRadius = VPixelUtils.dp2Px(24);
                    break;
                case CORNER_RADIUS_MEDIUM_LEVEL:
                    mCardRadius = VPixelUtils.dp2Px(17);
                    break;
                case CORNER_RADIUS_SMALL_LEVEL:
                    mCardRadius = VPixelUtils.dp2Px(4);
                    break;
                default:
                    mCardRadius = VPixelUtils.dp2Px(12);
                    break;
            }
        }
    }

    /**
     * Setting both fields means later updateRadius calls keep this value, unless it happens to
     * equal 12dp.
     */
    public void setCardRadius(int radius) {
        this.mCardRadius = radius;
        this.mDefaultCardRadius = radius;
    }

    /**
     * Ignored unless the adapter's global card style is on. In that case the value comes only from
     * loadVivoStyleRes.
     */
    public void setCardGroup(boolean mIsCardGroup) {
        if (PreferenceGroupAdapter.isCardStyle) {
            this.mIsCardGroup = mIsCardGroup;
        }
    }

    public int getCardType() {
        return mCardType;
    }

    public int getLastCardType() {
        return mLastCardType;
    }

    /**
     * No effect unless global card style is on. Type 1 adds 4dp top and bottom padding with no
     * divider. Type 2 adds top padding with a divider. Type 3 adds bottom padding with no divider.
     * Type 4 adds no padding but shows a divider. Any other value adds neither.
     */
    public void setCardType(int cardType) {
        if (PreferenceGroupAdapter.isCardStyle) {
            mCardType = cardType;
            switch (mCardType) {
                case 4:
                    increasePaddingTop(0);
                    increasePaddingBottom(0);
                    setCardCardDividerShow(true);
                    break;
                case 2:
                    increasePaddingTop(DEFAULT_CARD_PADDING);
                    increasePaddingBottom(0);
                    setCardCardDividerShow(true);
                    break;
                case 3:
                    increasePaddingTop(0);
                    increasePaddingBottom(DEFAULT_CARD_PADDING);
                    setCardCardDividerShow(false);
                    break;
                case 1:
                    increasePaddingTop(DEFAULT_CARD_PADDING);
                    increasePaddingBottom(DEFAULT_CARD_PADDING);
                    setCardCardDividerShow(false);
                    break;
                default:
                    increasePaddingTop(0);
                    increasePaddingBottom(0);
                    setCardCardDividerShow(false);
                    break;
            }
        }
    }
    /**
     * Unlike loadVivoStyleRes, this gives titled and untitled cards the same spacing.
     */
    public void setCardSpacing(int cardMargin) {
        mTitleCardSpacing = cardMargin;
        mCardSpacing = cardMargin;
    }


    /**
     * Ignored unless global card style is on.
     */
    public void setCardMargin(int cardMargin) {
        if (PreferenceGroupAdapter.isCardStyle) {
            mCardMargin = cardMargin;
        }
    }

    public void setDividerLineColor(int dividerLineColor) {
        this.mCardDividerColor = dividerLineColor;
    }

    /**
     * Despite the name, this replaces the extra top padding. It does not add to it. setCardType
     * calls it on every type change.
     */
    public void increasePaddingTop(int increaseTop) {
        this.mItemIncreasePaddingTop = increaseTop;
    }


    public void increasePaddingBottom(int increaseBottom) {
        this.mItemIncreasePaddingBottom = increaseBottom;
    }

    /**
     * Writes the same flag as showDividerLine, so a later setCardType call overwrites a value set
     * here.
     */
    public void setCardCardDividerShow(boolean show) {
        this.mShowDividerLine = show;
    }

    /**
     * 判断分割线是否显示
     */
    public boolean isCardDividerShow() {
        return this.mShowDividerLine;
    }

    public void setFollowSystemColor(boolean mFollowSystemColor) {
        this.mFollowSystemColor = mFollowSystemColor;
    }

    /**
     * 展示item的同时有分割线
     *
     * @param showCardDivider 是否显示分割线
     * @param halfDividerLine 为true分割线缩进half，为false时，前方空4dp，后方不留padding
     */
    public void showDividerLine(boolean showCardDivider, boolean halfDividerLine) {
        mShowDividerLine = showCardDivider;
        mHalfDividerLine = halfDividerLine;
    }

    /**
     * 显示背景选中框
     */
    public void showCardListItemSelector() {
        // Does nothing until the content view exists.
        ListItemBase listContent = mListContent;
        if (listContent != null) {
            listContent.showSelector();
        }
    }

    public void enableCustomWidgetAlpha(View customWidget, boolean enable) {
        // Only VListContent widgets are handled. Any other view, or null, returns without change.
        if (!(customWidget instanceof VListContent)) {
            return;
        }
        try {
            // The method is not public, so it is looked up and opened through reflection. A lookup
            // or invoke failure is logged only when debug logging is on.
            Method method = ListItemContentBase.class.getDeclaredMethod("enableCustomWidgetAlpha", boolean.class);
            method.setAccessible(true);
            method.invoke((VListContent) customWidget, enable);
        } catch (Exception e) {
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.e(TAG, "enableCustomWidgetAlpha :", e);
            }
        }
    }

}
