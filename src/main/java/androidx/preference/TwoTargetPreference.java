/*
 * A preference row split into two tap targets, the main content and a trailing widget frame with a
 * divider between them, and each target reports taps to its own TwoTargetClickListener method.
 * onBindViewHolder finds the list content view, installs the click forwarders, sizes the icon and
 * sets the widget padding and backgrounds. onBindVivoHolder does nothing until that lookup
 * succeeds; it then fills the content view with icon, title, subtitle, summary, badge and
 * selector, and inserts mWidgetView into the widget frame. Both binds show or hide the divider and
 * the frame through shouldHideSecondTarget, and much of the state they read is inherited from
 * Preference.
 */
package androidx.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.IntDef;
import androidx.core.content.res.TypedArrayUtils;
import androidx.core.view.ViewCompat;

import com.torviria.core.utils.VLogUtils;
import com.torviria.widget.listitem.VListContent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import drawable.ItemSelectorDrawable;

public class TwoTargetPreference extends Preference {
    private static final String TAG = BuildConfig.LOG_TAG + "_TwoTargetPreference";
    /**
     * 二级目标图标尺寸，默认值
     */
    public static final int ICON_SIZE_DEFAULT = 0;
    /**
     * 最左边图标的尺寸，中等尺寸
     */
    public static final int ICON_SIZE_MEDIUM = 1;
    /**
     * 最左边图标的尺寸，小尺寸
     */
    public static final int ICON_SIZE_SMALL = 2;
    /**
     * @hide
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ICON_SIZE_DEFAULT, ICON_SIZE_MEDIUM, ICON_SIZE_SMALL})
    public @interface IconSize {
    }

    /**
     * Holds the icon size constant applied at bind. ICON_SIZE_DEFAULT (0, the field's initial
     * value) leaves the icon's layout params untouched.
     */
    private int mIconSize;
    /**
     * Pixel sizes read from dimension resources in init; they stay 0 if that lookup throws.
     */
    private int mSmallIconSize;
    private int mMediumIconSize;
    /**
     * Cached so that mWidgetView can be placed inside it and getWidgetFrame can expose it.
     */
    private View mWidgetFrame;

    /**
     * 二级目标的点击监听器
     */
    public interface TwoTargetClickListener {
        /**
         * item 被点击
         *
         * @param v view
         */
        void onItemClick(View v);

        /**
         * widget 被点击
         *
         * @param v view
         */
        void onWidgetClick(View v);
    }

    public TwoTargetPreference(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public TwoTargetPreference(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
        init(context);
    }

    public TwoTargetPreference(Context context, AttributeSet attrs) {
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.twoTargetPreferenceStyle,
                        R.attr.twoTargetPreferenceStyle));
        init(context);
    }

    /**
     * Construct a new TwoTargetPreference with the given style options.
     *
     * @param context The Context that will style this preference
     */
    public TwoTargetPreference(Context context) {
        this(context, null);
        init(context);
    }

    /**
     * Reads the two icon pixel sizes, logging instead of throwing if a resource is missing, then
     * installs the second-target layout as the widget layout. A subclass that overrides
     * getSecondTargetResId gets its layout set here. With the default, a nonzero ID is set again
     * unchanged and 0 leaves the widget layout unset.
     */
    private void init(Context context) {
        try {
            mSmallIconSize = context.getResources().getDimensionPixelSize(R.dimen.two_target_pref_small_icon_size);
            mMediumIconSize = context.getResources().getDimensionPixelSize(R.dimen.two_target_pref_medium_icon_size);
        } catch (Exception e) {
            VLogUtils.e(TAG, "init: " + e.getMessage(), e);
        }

        final int secondTargetResId = getSecondTargetResId();
        if (secondTargetResId != 0) {
            setWidgetLayoutResource(secondTargetResId);
        }
    }

    /**
     * Returns the layout resource that is used as the second target. This will
     * be inflated into the widget frame.
     *
     * @return The layout resource ID to be inflated into the widget frame.
     */
    protected int getSecondTargetResId() {
        return getWidgetLayoutResource();
    }

    /**
     * Receives both item taps and widget taps; while it is null, the forwarders installed at bind
     * do nothing.
     */
    private TwoTargetClickListener mClickListener;

    public void setTwoTargetClickListener(TwoTargetClickListener l) {
        mClickListener = l;
    }

    /**
     * Returns the widget frame found in {@link #onBindVivoHolder(View)}. It is
     * null before that.
     *
     * @return The current view of the second target.
     * @see #getSecondTargetResId()
     */
    public View getWidgetFrame() {
        return mWidgetFrame;
    }
    @Override
    protected void onBindVivoHolder(View view) {
        // There is nothing to fill until onBindViewHolder has found the list content view.
        if (mListContent == null) {
            return;
        }
        VLogUtils.d(TAG, getTitle() + " onBindVivoHolder view="+view);
        if (VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "onBindVivoHolder mSubtitle="+mSubtitle);
        }
        // A value of -1 means no app icon size was chosen, so the content view keeps its own icon
        // size.
        if (mAppIconSize != -1) {
            mListContent.setIconSize(mAppIconSize);
        }

        mListContent.setIcon(mShowIcon ? getIcon() : null);
        // When icons are shown but none is set, the empty icon view keeps its space (INVISIBLE)
        // only if icon space is reserved, and otherwise collapses (GONE). This happens only when
        // an app icon size was set.
        if (mShowIcon && getIcon() == null && mAppIconSize!=-1) {
            mListContent.getIconView().setVisibility(isIconSpaceReserved() ? View.INVISIBLE : View.GONE);
        }
        mListContent.setTitle(getTitle());

        // Null and empty subtitles both become "", so the content view never receives null.
        if (TextUtils.isEmpty(mSubtitle)) {
            mListContent.setSubtitle("");
        } else {
            mListContent.setSubtitle(mSubtitle);
        }
        mListContent.setBadgeVisible(mShowBadge);

        mListContent.setSummary(getSummary());
        mListContent.setWidgetType(1);

        // The selector is applied when the row is selectable or no selected background is needed;
        // a non-selectable row that needs one has its background removed instead. A nonzero
        // mItemClickBackground becomes the selector color, and 0 falls back to the default
        // selector.
        if (isSelectable() || !mIsNeedSelectedBackground) {
            if (mItemClickBackground != 0) {
                mListContent.setItemSelectorColor(mItemClickBackground);
            } else {
                mListContent.enableItemSelector();
            }
        } else {
            ViewCompat.setBackground(view, null);
        }

        if (mListContentSAEMargin != -1) {
            setMarginStartAndEnd(mListContentSAEMargin);
        }
        final View divider = view.findViewById(R.id.two_target_divider);
        mWidgetFrame = view.findViewById(android.R.id.widget_frame);
        final boolean hideSecondTarget = shouldHideSecondTarget();
        if (divider != null) {
            divider.setVisibility(hideSecondTarget ? View.GONE : View.VISIBLE);
        }
        if (mWidgetFrame != null) {
            mWidgetFrame.setVisibility(hideSecondTarget ? View.GONE : View.VISIBLE);
        }
        // The frame is emptied before mWidgetView is added, so repeated binds do not stack copies;
        // only a LinearLayout frame takes the custom widget.
        if (mWidgetView != null && (mWidgetFrame instanceof LinearLayout)) {
            ((LinearLayout) mWidgetFrame).removeAllViews();
            ((LinearLayout) mWidgetFrame).addView(mWidgetView);
        }
        if (mViewListener != null) {
            mViewListener.viewInit(mListContent);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // mListContent is looked up before the superclass bind runs, so it refers to this row's
        // view, and its click listener forwards item taps.
        mListContent = holder.itemView.findViewById(R.id.list_content_frame);
        if (mListContent != null) {
            enableCustomWidgetAlpha(mListContent, false);
            // The start and end margin is reset to 0 here; the content bind reapplies
            // mListContentSAEMargin when that value is not -1.
            setMarginStartAndEnd(0);
            mListContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onItemClick(v);
                    }
                }
            });
        }
        super.onBindViewHolder(holder);
        final ImageView iconView = (ImageView) holder.itemView.findViewById(android.R.id.icon);
        // ICON_SIZE_MEDIUM and ICON_SIZE_SMALL replace the icon's params with a square of the
        // matching size; for example, a 24px small size gives 24x24. Any other value keeps the
        // params from the layout.
        switch (mIconSize) {
            case ICON_SIZE_MEDIUM:
                iconView.setLayoutParams(new LinearLayout.LayoutParams(mMediumIconSize, mMediumIconSize));
                break;

            case ICON_SIZE_SMALL:
                iconView.setLayoutParams(new LinearLayout.LayoutParams(mSmallIconSize, mSmallIconSize));
                break;
        }
        final View divider = holder.findViewById(R.id.two_target_divider);
        final View widgetFrame = holder.findViewById(android.R.id.widget_frame);
        final boolean hideSecondTarget = shouldHideSecondTarget();
        if (divider != null) {
            divider.setVisibility(hideSecondTarget ? View.GONE : View.VISIBLE);
        }
        if (widgetFrame != null) {
            widgetFrame.setVisibility(hideSecondTarget ? View.GONE : View.VISIBLE);
            // Widget taps go to onWidgetClick, separately from the item taps wired on the content
            // views.
            widgetFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onWidgetClick(v);
                    }
                }
            });
            try {
                // The end padding comes from the vos5_0 or the vos6_0 preferred padding, chosen by
                // mIsVos60, while the other sides keep their current values. A failed lookup is
                // logged and leaves the padding unchanged.
                if (!mIsVos60) {
                    widgetFrame.setPaddingRelative(widgetFrame.getPaddingLeft(), widgetFrame.getPaddingTop(), mContext.getResources().getDimensionPixelSize(R.dimen.torviria_listPreferredItemPadding_end_vos5_0), widgetFrame.getPaddingBottom());
                } else {
                    widgetFrame.setPaddingRelative(widgetFrame.getPaddingLeft(), widgetFrame.getPaddingTop(), mContext.getResources().getDimensionPixelSize(R.dimen.torviria_listPreferredItemPadding_end_vos6_0), widgetFrame.getPaddingBottom());
                }
            } catch (Exception e) {
                VLogUtils.e(TAG, "widgetFrame error: ", e);
            }
            // The extra end padding from setMarginEndDiff is added on every bind, on top of the
            // preferred end padding set just above. For example, a 48px end padding with a diff of
            // 16 becomes 64 each time.
            if (mListContentEndMargin != -1) {
                widgetFrame.setPaddingRelative(widgetFrame.getPaddingLeft(), widgetFrame.getPaddingTop(), widgetFrame.getPaddingEnd() + mListContentEndMargin, widgetFrame.getPaddingBottom());
            }
        }
        View listContentFrame = holder.findViewById(R.id.list_content);
        // Uses the same selectable rule as the content bind: list_content gets a new
        // ItemSelectorDrawable, tinted when mItemClickBackground is nonzero, plus an item click
        // forwarder. Otherwise its background is cleared.
        if (isSelectable() || !mIsNeedSelectedBackground) {
            if (listContentFrame != null) {
                if(mItemClickBackground != 0){
                    listContentFrame.setBackground(new ItemSelectorDrawable(mContext, mItemClickBackground));
                }else{
                    listContentFrame.setBackground(new ItemSelectorDrawable(mContext));
                }
                listContentFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onItemClick(v);
                        }
                    }
                });
            }
        } else {
            ViewCompat.setBackground(listContentFrame, null);
        }
    }

    @Override
    public void setIconSize(int iconSize) {
        // The size is only stored here and takes effect at the next onBindViewHolder.
        this.mIconSize = iconSize;
    }
    /**
     * 设置Preference控件右侧额外增加的结束内边距
     */
    @Override
    public void setMarginEndDiff(int marginDiff) {
        // A value of -1 skips the extra padding at bind; any other value, including 0, is added to
        // the widget frame's end padding.
        mListContentEndMargin = marginDiff;
    }
    /**
     * 返回是否需要隐藏二级目标。默认实现是如果未设置去二级目标的 layout 则隐藏，
     * 否则显示。
     *
     * @return 如果返回值为 true 则二级目标隐藏
     * @see #getSecondTargetResId()
     */
    protected boolean shouldHideSecondTarget() {
        return getSecondTargetResId() == 0;
    }
}
