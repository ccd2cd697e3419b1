/*
 * Lays out one list row: an optional icon at the start, a title with an optional subtitle below
 * it, an optional badge after the title, and summary, end, extra-end and side views at the end.
 * onMeasure measures the visible children and subtracts the non-text parts of the row from its
 * width. divideTextWidths then splits the remaining space between the start text column and the
 * summary, and adjustItemHeight picks the vertical padding and minimum height from whether the
 * text wraps. onLayout places the icon and end-side views first, because the summary, title,
 * subtitle and badge are positioned from their edges. Text colours come from resource colours or
 * from the dynamic theme colours applied in updateThemeColor.
 */
package com.torviria.widget.listitem;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VTextWeightUtils;
import com.torviria.core.utils.VThemeIconUtils;
import selector.ItemSelectorDrawable;

/**
 * Reads and sets the child view fields and margins held by ListItemContentBase. The child views
 * stay null until an ensure method or a setter creates them, so the measure and layout paths check
 * them for null and GONE before use.
 */
public class VListContent extends ListItemContentBase {
    /**
     * Background built by setItemSelectorColor; it is kept so onConfigurationChanged can pass it
     * the context again.
     */
    private ItemSelectorDrawable itemSelector;

    /**
     * When true, onMeasure may replace the computed height with fixedItemHeight.
     */
    private boolean disableHeightAdjust = false;

    /**
     * Target height in pixels, used only when disableHeightAdjust is true.
     */
    private int fixedItemHeight = 0;
    /**
     * When true, adjustItemHeight leaves the row's top and bottom padding as the caller set them.
     */
    private boolean paddingAdjustDisabled = false;

    /**
     * When true, adjustItemHeight still computes a height but does not apply it with
     * setMinimumHeight.
     */
    private boolean minHeightAdjustDisabled = false;

    /**
     * Top and bottom padding for text that spans more than one line, read from resources when the
     * view is constructed.
     */
    private int multiLinePadding = context.getResources().getDimensionPixelSize(R.dimen.torviria_vlistitem_content_muliline_padding_vos5_0);

    /**
     * Top and bottom padding for single-line text, chosen by adjustItemHeight when nothing wraps.
     */
    private int singleLinePadding = context.getResources().getDimensionPixelSize(R.dimen.torviria_vlistitem_content_singleline_padding_vos5_0);

    /**
     * Lower bound on the row height when the text is treated as single-line.
     */
    private int minHeight = context.getResources().getDimensionPixelSize(R.dimen.torviria_vlistitem_content_min_height_vos5_0);

    /**
     * Lower bound for the title-plus-subtitle case; it starts equal to minHeight, so both cases
     * share the same floor.
     */
    private int multiLineMinHeight = minHeight;

    /**
     * Chains to the three-argument form with no default style attribute.
     */
    public VListContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Chains to the full constructor with no default style resource.
     */
    public VListContent(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Applies the VListContent XML attributes through the same public setters that code would
     * call. Most attributes are applied only when present in the AttributeSet or style.
     */
    public VListContent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // defStyleRes goes to the superclass, but this lookup passes 0 in its place.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VListContent, defStyleAttr, 0);
        if (typedArray.hasValue(R.styleable.VListContent_icon)) {
            int icRes = typedArray.getResourceId(R.styleable.VListContent_icon, 0);
            Drawable iconDrawable = VResUtils.getDrawable(this.context, icRes);
            setIcon(iconDrawable);
        }
        if (typedArray.hasValue(R.styleable.VListContent_icon_size)) {
            // Read as a plain integer in dp, which setIconSize converts. Zero, a negative value or
            // the -1 fallback leave the icon at its default size.
            int iconSize = typedArray.getInt(R.styleable.VListContent_icon_size, -1);
            if (iconSize > 0) {
                setIconSize(iconSize);
            }
        }
        if (typedArray.hasValue(R.styleable.VListContent_title)) {
            CharSequence title = typedArray.getText(R.styleable.VListContent_title);
            setTitle(title);
        }
        if (typedArray.hasValue(R.styleable.VListContent_subtitle)) {
            CharSequence subTitle = typedArray.getText(R.styleable.VListContent_subtitle);
            setSubtitle(subTitle);
        }

        // Read without a hasValue check, so setBadgeVisible runs on every construction, with false
        // when the attribute is absent.
        boolean badgeVisible = typedArray.getBoolean(R.styleable.VListContent_showBadge, false);
        setBadgeVisible(badgeVisible);

        if (typedArray.hasValue(R.styleable.VListContent_summary)) {
            CharSequence summary = typedArray.getText(R.styleable.VListContent_summary);
            setSummary(summary);
        }
        if (typedArray.hasValue(R.styleable.VListContent_contentWidgetType)) {
            // Type 4 goes to setWidgetLayout together with the widgetLayout resource, and is
            // skipped entirely when that resource is missing. Any other value, including the
            // fallback 1, goes to setWidgetType.
            int widgetType = typedArray.getInt(R.styleable.VListContent_contentWidgetType, 1);
            if (widgetType == 4) {
                if (typedArray.hasValue(R.styleable.VListContent_widgetLayout)) {
                    int widgetLayout = typedArray.getResourceId(R.styleable.VListContent_widgetLayout, 0);
                    setWidgetLayout(widgetType, widgetLayout);
                }
            } else {
                setWidgetType(widgetType);
            }
        }
        if (typedArray.hasValue(R.styleable.VListContent_showItemSelector)) {
            boolean isShow = typedArray.getBoolean(R.styleable.VListContent_showItemSelector, false);
            // A false value does nothing, so this attribute never removes a selector.
            if (isShow) {
                enableItemSelector();
            }
        }
        if (typedArray.hasValue(R.styleable.VListContent_showItemSelectorColor)) {
            // Read after showItemSelector, so a colour here replaces any selector built just
            // above. It also makes the row clickable on its own.
            int color = typedArray.getColor(R.styleable.VListContent_showItemSelectorColor, -1);
            setItemSelectorColor(color);
        }
        // Recycled only after every attribute has been read.
        typedArray.recycle();
    }

    /**
     * Equivalent to setItemSelectorColor(Color.WHITE), which takes the default-colour constructor.
     */
    public void enableItemSelector() {
        setItemSelectorColor(Color.WHITE);
    }

    /**
     * Builds a new ItemSelectorDrawable on every call, installs it as the background, and makes
     * the row clickable so it takes pressed states. Color.WHITE (the int -1) selects the
     * constructor without a colour; any other value is passed through as the selector colour.
     */
    public void setItemSelectorColor(int color) {
        setClickable(true);
        if (color == Color.WHITE) {
            itemSelector = new ItemSelectorDrawable(context);
        } else {
            itemSelector = new ItemSelectorDrawable(context, color);
        }
        setBackground(itemSelector);
    }

    /**
     * Creates the title view once and adds it as a child; later calls do nothing. It starts GONE
     * and matches the row's disabled state. It is styled at 17sp, weight 400, start and vertically
     * centred, with locale text direction. titleColorRes is recorded so updateThemeColor can
     * restore the default colour.
     */
    private void ensureTitleView() {
        if (titleView == null) {
            titleView = new ItemTextView(context);
            titleView.setId(R.id.title);
            titleView.setVisibility(GONE);
            if (!isEnabled()) {
                setViewEnabled(titleView, false);
            }
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
            titleColorRes = R.color.torviria_vlistitem_content_title_color_vos5_0;
            int defalutC = context.getResources().getColor(titleColorRes);
            titleView.setTextColor(defalutC);
            VTextWeightUtils.setTextWeightCustom(titleView, 400);

            titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            titleView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // Added with default layout params; its actual position is computed in onLayout, not
            // taken from the params.
            LayoutParams layoutParams = generateDefaultLayoutParams();
            addView(titleView, layoutParams);
        }
    }

    /**
     * Has an empty body; initViews calls it after the title view exists.
     */
    private void initExtraViews() {

    }

    /**
     * Only the title is created up front. The icon and subtitle views are created on first use by
     * ensureIconView and ensureSubtitleView.
     */
    @Override
    protected void initViews() {
        ensureTitleView();
        initExtraViews();
    }

    /**
     * The side view is what this row returns as its switch view.
     */
    @Override
    public View getSwitchView() {
        return sideView;
    }

    /**
     * Swaps a caller-supplied ImageView in place of the current icon. ensureIconView runs first,
     * so an old icon always exists to remove and the null check passes.
     */
    @Override
    public void setCustomIconView(ImageView iconView) {
        ensureIconView();
        if (this.iconView != null) {
            removeView(this.iconView);
            this.iconView = iconView;
            // A view without an id (View.NO_ID, -1) gets android.R.id.icon, so lookups by that id
            // still find the icon. An existing id is kept.
            iconView.setId(iconView.getId() == -1 ? android.R.id.icon : iconView.getId());
            this.iconView.setVisibility(VISIBLE);
            if (!LEGACY_LAYOUT) {
                // Outside the legacy layout, a new icon sets the start margin to
                // DEFAULT_ICON_MARGIN, as setIcon does.
                setMarginStart(DEFAULT_ICON_MARGIN);
            }
            // The supplied view's own layout params are replaced by default ones.
            LayoutParams layoutParams = generateDefaultLayoutParams();
            addView(this.iconView, layoutParams);
        }
    }

    /**
     * A null drawable hides the icon with GONE, which drops it from measuring, from
     * getAvailableWidth's icon width, and from layout.
     */
    @Override
    public void setIcon(Drawable drawable) {
        ensureIconView();
        iconView.setVisibility(drawable == null ? GONE : VISIBLE);
        iconView.setImageDrawable(drawable);
        // The start margin changes only when an icon is shown; clearing the icon leaves the margin
        // as it was.
        if (!LEGACY_LAYOUT && drawable != null) {
            setMarginStart(DEFAULT_ICON_MARGIN);
        }
    }

    /**
     * size is in dp and becomes both the width and the height in pixels. For example, 24 gives
     * dp2Px(24) on each side, and FIT_CENTER scales the image into that square while keeping its
     * aspect ratio.
     */
    @Override
    public void setIconSize(int size) {
        ensureIconView();
        if (iconView != null) {
            // Not null, because ensureIconView adds the view with default layout params.
            ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            layoutParams.width = layoutParams.height = VResUtils.dp2Px(size);
            iconView.setLayoutParams(layoutParams);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }


    /**
     * Limits the title to one line with the given truncation. It has no effect until the title
     * view exists.
     */
    @Override
    public void setTitleViewEllipsize(TextUtils.TruncateAt truncateAt) {
        if (titleView != null) {
            titleView.setMaxLines(1);
            titleView.setEllipsize(truncateAt);
        }
    }

    /**
     * Creates the icon view on first need and adds it hidden and matching the row's disabled
     * state. Later calls keep the existing view.
     */
    @Override
    protected void ensureIconView() {
        if (iconView == null) {
            iconView = new ImageView(context);
            iconView.setId(android.R.id.icon);
            iconView.setVisibility(GONE);
            if (!isEnabled()) {
                setViewEnabled(iconView, false);
            }
            LayoutParams layoutParams = generateDefaultLayoutParams();
            addView(iconView, layoutParams);
        }
    }


    /**
     * Creates the subtitle view once, hidden and matching the row's disabled state. It is styled
     * at 15sp, weight 400, with subtitleColorRes recorded so updateThemeColor can restore it.
     */
    @Override
    protected void ensureSubtitleView() {
        if (subtitleView == null) {
            subtitleView = new ItemTextView(context);
            subtitleView.setId(R.id.subtitle);
            subtitleView.setVisibility(GONE);
            if (!isEnabled()) {
                setViewEnabled(subtitleView, false);
            }
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            subtitleColorRes = R.color.torviria_vlistitem_subtitle_color_vos5_0;
            int defalutC = context.getResources().getColor(subtitleColorRes);
            subtitleView.setTextColor(defalutC);
            VTextWeightUtils.setTextWeightCustom(subtitleView, 400);
            subtitleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            subtitleView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            // The extra line spacing from resources applies only outside the legacy layout.
            if (!LEGACY_LAYOUT) {
                int lineSpace = VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_subTitle_lineSpace_vos6_0);
                subtitleView.setLineSpacing(lineSpace, 1f);
            }
            LayoutParams layoutParams = generateDefaultLayoutParams();
            addView(subtitleView, layoutParams);
        }
    }

    /**
     * Overridden with an empty body, so nothing extra runs at this point for this row.
     */
    @Override
    protected void onViewsReady() {
    }

    @Override
    protected void resetState() {
    }

    /**
     * Sets the title's own padding according to what is visible. With both title and subtitle
     * shown, the title gets only bottom padding, which is the gap above the subtitle. With the
     * title alone, it gets the same offset above and below. Font padding is turned off in both
     * cases so these values alone set the spacing, and a hidden title is left unchanged.
     */
    @Override
    protected void updateTitlePadding() {
        if (titleView != null) {
            int dp_9 = VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_padding_offset_vos6_0);
            if (subtitleView != null) {
                if ((titleView.getVisibility() == VISIBLE) && (subtitleView.getVisibility() == VISIBLE)) {
                    titleView.setIncludeFontPadding(false);
                    int dp_translucent1 = VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_content_title_subtitle_padding_vos5_0);
                    titleView.setPadding(0, 0, 0, dp_translucent1);
                } else if (titleView.getVisibility() == VISIBLE) {
                    titleView.setIncludeFontPadding(false);
                    titleView.setPadding(0, dp_9, 0, dp_9);
                }
            } else {
                if (titleView.getVisibility() == VISIBLE) {
                    titleView.setIncludeFontPadding(false);
                    titleView.setPadding(0, dp_9, 0, dp_9);
                }
            }
        }
    }

    /**
     * Chooses the row's vertical padding and minimum height after divideTextWidths has set the
     * text max widths. A visible title with a visible subtitle counts as multi-line. Otherwise the
     * text is multi-line when the desired width of the title or summary exceeds the max width it
     * was given. The minimum height becomes the largest of the floor and each visible child's
     * measured height plus padding on both sides.
     */
    private void adjustItemHeight(int availableWidth, int leftTextWidth, int summaryWidth, int titleViewWidth) {
        int padding;
        int itemMinHeight;
        if (subtitleView != null && subtitleView.getVisibility() == View.VISIBLE && titleView.getVisibility() == View.VISIBLE) {
            // 副标题不为空则当成是多行
            padding = multiLinePadding;
            itemMinHeight = multiLineMinHeight;
        } else {
            itemMinHeight = minHeight;
            // 若衍生文案或标题layout宽度超过了剩余空间最大宽度则为多行
            boolean isTextMultiLine = titleViewWidth > titleView.getMaxWidth() || (summaryView != null && summaryWidth > summaryView.getMaxWidth());
            if (DEBUG) {
                VLogUtils.i("vlistitem_ex_5.0.1.4", "titleWidth:" + titleViewWidth + " title max:" + titleView.getMaxWidth() + " summaryWidth:" + summaryWidth + " summary max:" + (summaryView != null ? summaryView.getMaxWidth() : 0) + " hasMultiLine:" + isTextMultiLine);
            }
            padding = (isTextMultiLine) ? multiLinePadding : singleLinePadding;
        }

        if (!paddingAdjustDisabled) {
            // Only the top and bottom padding change; start and end padding are kept.
            setPaddingRelative(getPaddingStart(), padding, getPaddingEnd(), padding);
        }

        // Title alone: for example, a 50px title with 16px padding needs 50 + 16 + 16 = 82px,
        // which replaces any smaller floor.
        if (titleView.getVisibility() != View.GONE && (subtitleView == null || subtitleView.getVisibility() == View.GONE)) {
            int originHeight = titleView.getMeasuredHeight() + padding + padding;
            if (itemMinHeight < originHeight) {
                itemMinHeight = originHeight;
            }
        }
        if (subtitleView != null && subtitleView.getVisibility() != View.GONE) {
            int originHeight = 0;
            if (titleView.getVisibility() != View.GONE) {
                // Title and subtitle stack vertically, so their heights are added before the
                // padding.
                originHeight = titleView.getMeasuredHeight() + subtitleView.getMeasuredHeight() + padding + padding;
                if (itemMinHeight < originHeight) {
                    itemMinHeight = originHeight;
                }
            } else {
                originHeight = subtitleView.getMeasuredHeight() + padding + padding;
                if (itemMinHeight < originHeight) {
                    itemMinHeight = originHeight;
                }
            }
        }
        // The summary, icon and extra end view sit beside the text, so each is compared against
        // the floor on its own rather than added to the text height.
        if (summaryView != null && summaryView.getVisibility() != View.GONE) {
            int originHeight = summaryView.getMeasuredHeight() + padding + padding;
            if (itemMinHeight < originHeight) {
                itemMinHeight = originHeight;
            }
        }
        if (iconView != null && iconView.getVisibility() != View.GONE) {
            int originHeight = iconView.getMeasuredHeight() + padding + padding;
            if (itemMinHeight < originHeight) {
                itemMinHeight = originHeight;
            }
        }

        if (extraEndView != null && extraEndView.getVisibility() != View.GONE) {
            int originHeight = extraEndView.getMeasuredHeight() + padding + padding;
            if (itemMinHeight < originHeight) {
                itemMinHeight = originHeight;
            }
        }
        // The value set here feeds getSuggestedMinimumHeight, which onMeasure uses for the final
        // height.
        if (!minHeightAdjustDisabled) {
            setMinimumHeight(itemMinHeight);
        }
    }

    /**
     * 在标题与衍生文案之间分配可用宽度
     */
    private void divideTextWidths(int availableWidth, int leftTextWidth, int summaryWidth) {
        // Every branch gives the title and subtitle the same max width, since they share the start
        // column, and sizes the summary from what remains of availableWidth. hundredthsLength is
        // 35% of the space (for example 350 of 1000). It caps the shorter side only when the
        // longer one would need more than two lines.
        int hundredthsLength = Math.round(availableWidth * 0.35f);
        // Taken only when the two widths do not fit together and at least one of them alone fills
        // the whole space. All other cases fall to the half-split branch below.
        if ((leftTextWidth + summaryWidth) > availableWidth && (leftTextWidth >= availableWidth || summaryWidth >= availableWidth)) {
            if (leftTextWidth >= availableWidth && summaryWidth >= availableWidth) {
                // 两个都超出可用最大宽度则均分可用宽度
                int equalLength = Math.round(availableWidth * 0.5f);
                titleView.setMaxWidth(equalLength);
                setTextWidth(titleView, equalLength);
                if (subtitleView != null) {
                    subtitleView.setMaxWidth(equalLength);
                    setTextWidth(subtitleView, equalLength);
                }
                if (summaryView != null) {
                    summaryView.setMaxWidth(equalLength);
                    setTextWidth(summaryView, equalLength);
                }
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "divide equally:" + equalLength + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }
            } else if (leftTextWidth >= availableWidth) {
                // leftTextView超出可用最大宽度
                int maxWidth = (availableWidth - summaryWidth);
                // remain counts how many lines the start text needs at the width left beside the
                // full summary, and mod is its overflow. maxWidth is positive here because
                // summaryWidth is below availableWidth in this branch. For example, 2500 beside a
                // 400 summary in 1000 gives maxWidth 600, remain 4 and mod 100.
                int remain = (leftTextWidth / (maxWidth));
                int mod = leftTextWidth % (maxWidth);
                // More than two full lines: a summary wider than 35% is cut to 35% and the title
                // gets the rest. For example, 400 becomes 350 and the title gets 650; a narrower
                // summary keeps its width.
                if (remain > 2 || (remain == 2 && mod > 0)) { // 文案两行以上需要压缩比例
                    if (summaryWidth > hundredthsLength) { // 衍生文案某行超过总宽度35%
                        if (summaryView != null) {
                            summaryView.setMaxWidth(hundredthsLength);
                            setTextWidth(summaryView, hundredthsLength);
                        }
                        maxWidth = (availableWidth - hundredthsLength);
                    } else {
                        if (summaryView != null) {
                            summaryView.setMaxWidth(summaryWidth);
                            setTextWidth(summaryView,summaryWidth);
                        }
                    }
                } else {
                    // Two lines or fewer: for example, 1200 beside a 200 summary in 1000 gives
                    // width 800 and remain 1, so the summary keeps its full 200.
                    if (summaryView != null) {
                        summaryView.setMaxWidth(summaryWidth);
                        setTextWidth(summaryView,summaryWidth);
                    }
                }
                // Title and subtitle receive the width computed above, or 650 after the 35% cut.
                titleView.setMaxWidth(maxWidth);
                setTextWidth(titleView, maxWidth);
                if (subtitleView != null) {
                    subtitleView.setMaxWidth(maxWidth);
                    setTextWidth(subtitleView, maxWidth);
                }
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "leftTextWidth >= availableWidth line:" + remain + " mod:" + mod + " summaryWidth:" + summaryWidth + " maxLength:" + hundredthsLength + " maxWidth:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }
            } else {
                // summaryview超出可用最大宽度
                int maxWidth = (availableWidth - leftTextWidth);
                // Mirror of the case above with the summary as the long side; remain counts the
                // summary's lines beside the full start text.
                int remain = (summaryWidth / (maxWidth));
                int mod = summaryWidth % (maxWidth);
                if (remain > 2 || (remain == 2 && mod > 0)) {
                    // For example, a 1600 summary beside 500 of start text in 1000 gives remain 3.
                    // The start column then drops to 350 and the summary gets 650.
                    if (leftTextWidth > hundredthsLength) { // 标题文本某行超过总宽度35%
                        titleView.setMaxWidth(hundredthsLength);
                        setTextWidth(titleView, hundredthsLength);
                        if (subtitleView != null) {
                            subtitleView.setMaxWidth(hundredthsLength);
                            setTextWidth(subtitleView, hundredthsLength);
                        }
                        maxWidth = (availableWidth - hundredthsLength);
                    } else {
                        titleView.setMaxWidth(leftTextWidth);
                        setTextWidth(titleView, leftTextWidth);
                        if (subtitleView != null) {
                            subtitleView.setMaxWidth(leftTextWidth);
                            setTextWidth(subtitleView, leftTextWidth);
                        }
                    }
                } else {
                    titleView.setMaxWidth(leftTextWidth);
                    setTextWidth(titleView,leftTextWidth);
                    if (subtitleView != null) {
                        subtitleView.setMaxWidth(leftTextWidth);
                        setTextWidth(subtitleView,leftTextWidth);
                    }
                }
                // The summary takes whatever width the start column left over.
                if (summaryView != null) {
                    summaryView.setMaxWidth(maxWidth);
                    setTextWidth(summaryView,maxWidth);
                }
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "summaryWidth >= availableWidth line:" + remain + " mod:" + mod + " summaryWidth:" + summaryWidth + " maxLength:" + hundredthsLength + " maxWidth:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }
            }
        } else {
            // 两者都未单独超出可用宽度，以可用宽度的一半为界分配
            boolean isTitleLayoutLonger = leftTextWidth >= summaryWidth;
            // Neither side fills the space alone, so the shorter one is capped at half and the
            // longer one gets the rest. For example, 600 and 600 in 1000 gives 500 each. With
            // start 300 and summary 600, the title gets 300 and the summary 700.
            int maxLength = Math.round(availableWidth * 0.5f);
            // Equal widths count as the title being longer.
            if (isTitleLayoutLonger) {
                int maxWidth;
                if (summaryWidth >= maxLength) {
                    if (summaryView != null) {
                        summaryView.setMaxWidth(maxLength);
                        setTextWidth(summaryView,maxLength);
                    }
                    maxWidth = (availableWidth - maxLength);
                } else {
                    maxWidth = (availableWidth - summaryWidth);
                    if (summaryView != null) {
                        summaryView.setMaxWidth(summaryWidth);
                        setTextWidth(summaryView,summaryWidth);
                    }
                }
                titleView.setMaxWidth(maxWidth);
                setTextWidth(titleView, maxWidth);
                if (subtitleView != null) {
                    subtitleView.setMaxWidth(maxWidth);
                    setTextWidth(subtitleView, maxWidth);
                }
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "isTitleLayoutLonger summaryWidth:" + summaryWidth + " maxLength:" + maxLength + " maxWidth:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }
            } else {
                int maxWidth;
                // Strictly greater here, so start text exactly half as wide as the space keeps its
                // full width.
                if (leftTextWidth > maxLength) {
                    titleView.setMaxWidth(maxLength);
                    setTextWidth(titleView, maxLength);
                    if (subtitleView != null) {
                        subtitleView.setMaxWidth(maxLength);
                        setTextWidth(subtitleView, maxLength);
                    }
                    maxWidth = (availableWidth - maxLength);
                } else {
                    titleView.setMaxWidth(leftTextWidth);
                    setTextWidth(titleView, leftTextWidth);
                    if (subtitleView != null) {
                        subtitleView.setMaxWidth(leftTextWidth);
                        setTextWidth(subtitleView, leftTextWidth);
                    }
                    maxWidth = (availableWidth - leftTextWidth);
                }
                if (summaryView != null) {
                    summaryView.setMaxWidth(maxWidth);
                    setTextWidth(summaryView, maxWidth);
                }
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "TitleLayoutLess leftTextWidth:" + leftTextWidth + " maxLength:" + maxLength + " maxWidth:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }
            }
        }
    }

    /**
     * 当前剩余可占宽度
     */
    private int getAvailableWidth() {
        // Subtracts everything in the row that is not text from the measured width: the icon and
        // its start margin, the gap before the title, the widget, the summary or end gap, the
        // trailing spacing and the horizontal padding. For example, width 1080, icon 48 + 16,
        // title gap 12, widget 100, summary gap 8, spacing 10 and no padding gives 1080 - 194 =
        // 886. It needs the children measured in the same pass, and the result goes below zero
        // when these parts exceed the width.
        int iconWidth = 0;
        int iconViewPos = itemSpacing;
        int extraSpace = 0;

        if (iconView != null && iconView.getVisibility() == View.VISIBLE) {
            // Only a VISIBLE icon adds its width, while the title gap below also counts an
            // INVISIBLE one. Without an icon, the title gap is iconMarginStart.
            iconWidth = iconView.getMeasuredWidth() + iconMarginStart;
        }
        int titleViewPos = iconView != null && iconView.getVisibility() != View.GONE ? titleMarginStart : iconMarginStart;
        int widgetWidth = getWidgetWidth();
        if (summaryView != null && summaryView.getVisibility() == VISIBLE) {
            // summaryLayoutMode 1 swaps in endMargin: for the summary gap when a summary is shown,
            // and for the trailing itemSpacing when it is not.
            extraSpace = summaryLayoutMode == 1 ? endMargin : summaryMarginStart;
        } else {
            iconViewPos = summaryLayoutMode == 1 ? endMargin : iconViewPos;
        }
        int contentWidth = (iconWidth + titleViewPos + widgetWidth + extraSpace + iconViewPos);
        int availableWidth = getMeasuredWidth() - contentWidth - getPaddingStart() - getPaddingEnd();
        if (DEBUG) {
            VLogUtils.d("vlistitem_ex_5.0.1.4", "iconWidth:" + iconWidth + " titleMarginStart:" + titleViewPos + " widgetWidth:" + widgetWidth + " summaryMarginEnd:" + extraSpace + " listContentWidth:" + getMeasuredWidth() + " availableWidth:" + availableWidth + " text:" + titleView.getText());
        }
        return availableWidth;
    }

    /**
     * Pins the end view endMargin in from the end padding, centred vertically by layoutChild. In
     * RTL the end is the left edge, so getPaddingEnd is used as the left offset.
     */
    private void layoutEndView() {
        int l, r;
        if (isLayoutRtl()) {
            l = getPaddingEnd() + endMargin;
            layoutChild(endView, l, l + endView.getMeasuredWidth(), getMeasuredHeight());
        } else {
            r = getWidth() - getPaddingEnd() - endMargin;
            layoutChild(endView, r - endView.getMeasuredWidth(), r, getMeasuredHeight());
        }
    }

    /**
     * Gives the extra end view the same spot as layoutEndView gives the end view.
     */
    private void layoutExtraEndView() {
        int l, r;
        if (isLayoutRtl()) {
            l = getPaddingEnd() + endMargin;
            layoutChild(extraEndView, l, l + extraEndView.getMeasuredWidth(), getMeasuredHeight());
        } else {
            r = getWidth() - getPaddingEnd() - endMargin;
            layoutChild(extraEndView, r - extraEndView.getMeasuredWidth(), r, getMeasuredHeight());
        }
    }

    /**
     * Places the badge just past the title's end edge, with the badge-title margin between them,
     * and centres it on the title's height. It uses the badge's layout params width and height
     * rather than its measured size. The badge is not placed at all when the title is GONE.
     */
    private void layoutBadge() {
        if (isLayoutRtl()) {
            ViewGroup.LayoutParams layoutParams = badgeView.getLayoutParams();
            if (null != titleView && View.GONE != titleView.getVisibility()) {
                int l = titleView.getLeft()
                        - VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_badge_title_margin_vos6_0);
                // For example, a 60px title and a 20px badge put the badge's top 20px below the
                // title's top.
                int t = titleView.getTop() + (titleView.getMeasuredHeight() - layoutParams.height) / 2;
                badgeView.layout(l - layoutParams.width, t, l, t + layoutParams.height);
            }
        } else {
            ViewGroup.LayoutParams layoutParams = badgeView.getLayoutParams();
            if (null != titleView && View.GONE != titleView.getVisibility()) {
                int l = titleView.getRight()
                        + VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_badge_title_margin_vos6_0);
                int t = titleView.getTop() + (titleView.getMeasuredHeight() - layoutParams.height) / 2;
                badgeView.layout(l, t, l + layoutParams.width, t + layoutParams.height);
            }
        }
    }

    /**
     * Lays the child out between l and r, centred vertically in maxHeight, and returns its
     * measured width. For example, maxHeight 100 and a 40px child give a top of 30.
     */
    private int layoutChild(View child, int l, int r, int maxHeight) {
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();

        int t = (maxHeight - height) / 2;
        // An extra end view whose height is MATCH_PARENT is stretched to fill between the top and
        // bottom padding instead of being centred.
        if (child == extraEndView) {
            if (child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
                t = getPaddingTop();
                height = maxHeight - getPaddingTop() - getPaddingBottom();
            }
        }else if (child == iconView) {
            // An icon at least as large as this dimension in either direction is pinned to the top
            // padding when the visible title and subtitle together are taller than it. Smaller
            // icons stay centred.
            int dimens = VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_icon_minHeight_vos6_0);
            if (height >= dimens || width >= dimens) {
                int textHeight = (null != titleView && titleView.getVisibility() == View.VISIBLE) ? titleView.getMeasuredHeight() : 0;
                textHeight = null != subtitleView && subtitleView.getVisibility() == View.VISIBLE ? textHeight + subtitleView.getMeasuredHeight() : textHeight;
                if (textHeight > height) {
                    t = getPaddingTop();

                }
            }
        }
        child.layout(l, t, r, t + height);
        return width;
    }

    /**
     * Places the icon iconMarginStart past the start padding; in RTL that distance is measured
     * from the right edge.
     */
    private void layoutIcon() {
        int l, r;
        if (isLayoutRtl()) {
            r = getWidth() - getPaddingStart() - iconMarginStart;
            layoutChild(iconView, r - iconView.getMeasuredWidth(), r, getMeasuredHeight());
        } else {
            l = getPaddingStart() + iconMarginStart;
            layoutChild(iconView, l, l + iconView.getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Moves the title and subtitle so they form one block centred in the row, after layoutTitle
     * centred the title alone. The subtitle starts under the title's bottom, or is centred alone
     * without a title, and lines up with the title's start. Its end edge is then pulled back to
     * keep itemSpacing clear of each visible end-side view and to stay inside endMargin. It must
     * be called only when a subtitle view exists.
     */
    private void layoutTextViews() {
        int l, t, r;
        if (isLayoutRtl()) {
            int minLeft = getPaddingEnd() + endMargin;
            if (titleView != null && titleView.getVisibility() != View.GONE) {
                r = titleView.getRight();
                int titleH = titleView.getMeasuredHeight();
                int subTliteH = subtitleView.getMeasuredHeight();
                // For example, a 120px row with a 40px title and a 30px subtitle puts the title's
                // top at 25 and the subtitle's top at 65.
                t = (getMeasuredHeight() - titleH - subTliteH) / 2;
                titleView.layout(titleView.getLeft(), t, r, t + titleView.getMeasuredHeight());
                t = titleView.getBottom();
            } else {
                r = (iconView != null && iconView.getVisibility() != View.GONE) ? iconView.getLeft() - titleMarginStart : getWidth() - getPaddingStart() - iconMarginStart;
                int subTliteH = subtitleView.getMeasuredHeight();
                t = (getMeasuredHeight() - subTliteH) / 2;
            }
            l = r - subtitleView.getMeasuredWidth();
            if (endView != null && endView.getVisibility() != View.GONE) {
                // Each check moves l right so it stays itemSpacing past a view's right edge; the
                // largest requirement wins.
                l = l < endView.getRight() + itemSpacing ? endView.getRight() + itemSpacing : l;
            }
            if (extraEndView != null && extraEndView.getVisibility() != View.GONE) {
                l = l < extraEndView.getRight() + itemSpacing ? extraEndView.getRight() + itemSpacing : l;
            }
            if (summaryView != null && summaryView.getVisibility() != View.GONE) {
                l = l < summaryView.getRight() + itemSpacing ? summaryView.getRight() + itemSpacing : l;
            }
            if (sideView != null && sideView.getVisibility() != View.GONE) {
                l = l < sideView.getRight() + itemSpacing ? sideView.getRight() + itemSpacing : l;
            }
            l = l < minLeft ? minLeft : l;
            subtitleView.layout(l, t, r, t + subtitleView.getMeasuredHeight());
        } else {
            int endInset = getPaddingEnd() + endMargin;
            if (titleView != null && titleView.getVisibility() != View.GONE) {
                l = titleView.getLeft();
                int titleH = titleView.getMeasuredHeight();
                int subTliteH = subtitleView.getMeasuredHeight();
                t = (getMeasuredHeight() - titleH - subTliteH) / 2;
                titleView.layout(l, t, titleView.getRight(), t + titleView.getMeasuredHeight());
                t = titleView.getBottom();
            } else {
                l = (iconView != null && iconView.getVisibility() != View.GONE) ? iconView.getRight() + titleMarginStart : getPaddingStart() + iconMarginStart;
                int subTliteH = subtitleView.getMeasuredHeight();
                t = (getMeasuredHeight() - subTliteH) / 2;
            }
            // Starts at the subtitle's full measured width, then shrinks it. For example, r 700
            // with a summary whose left edge is 650 and spacing 10 becomes 640.
            r = l + subtitleView.getMeasuredWidth();
            if (endView != null && endView.getVisibility() != View.GONE) {
                r = r > endView.getLeft() - itemSpacing ? endView.getLeft() - itemSpacing : r;
            }
            if (extraEndView != null && extraEndView.getVisibility() != View.GONE) {
                r = r > extraEndView.getLeft() - itemSpacing ? extraEndView.getLeft() - itemSpacing : r;
            }
            if (summaryView != null && summaryView.getVisibility() != View.GONE) {
                r = r > summaryView.getLeft() - itemSpacing ? summaryView.getLeft() - itemSpacing : r;
            }
            if (sideView != null && sideView.getVisibility() != View.GONE) {
                r = r > sideView.getLeft() - itemSpacing ? sideView.getLeft() - itemSpacing : r;
            }
            // Final clamp to the row's end inset.
            r = r > (getWidth() - endInset) ? getWidth() - endInset : r;
            subtitleView.layout(l, t, r, t + subtitleView.getMeasuredHeight());
        }
    }

    /**
     * Places the summary at the end side, summaryMarginStart before the first visible view among
     * the end view, extra end view and side view, checked in that order. With none of them
     * visible, it sits endMargin in from the end padding. Those views must already be laid out,
     * which onLayout ensures by placing them first.
     */
    private void layoutSummary() {
        int l, r;
        if (isLayoutRtl()) {
            l = getPaddingEnd();
            if (endView != null && endView.getVisibility() != View.GONE) {
                l = endView.getRight();
                l += summaryMarginStart;
            } else if (extraEndView != null && extraEndView.getVisibility() != View.GONE) {
                l = extraEndView.getRight();
                l += summaryMarginStart;
            } else if (sideView != null && sideView.getVisibility() != View.GONE) {
                l = sideView.getRight();
                l += summaryMarginStart;
            } else {
                l += endMargin;
            }
            layoutChild(summaryView, l, l + summaryView.getMeasuredWidth(), getMeasuredHeight());
        } else {
            r = getWidth() - getPaddingEnd();
            if (endView != null && endView.getVisibility() != View.GONE) {
                r = endView.getLeft();
                r = r - summaryMarginStart;
            } else if (extraEndView != null && extraEndView.getVisibility() != View.GONE) {
                r = extraEndView.getLeft();
                r = r - summaryMarginStart;
            } else if (sideView != null && sideView.getVisibility() != View.GONE) {
                r = sideView.getLeft();
                r = r - summaryMarginStart;
            } else {
                r -= endMargin;
            }
            layoutChild(summaryView, r - summaryView.getMeasuredWidth(), r, getMeasuredHeight());
        }
    }

    /**
     * Places the side view sideViewMargin in from the end padding, centred vertically.
     */
    private void layoutSideView() {
        int l, r;
        if (isLayoutRtl()) {
            l = getPaddingEnd() + sideViewMargin;
            layoutChild(sideView, l, l + sideView.getMeasuredWidth(), getMeasuredHeight());
        } else {
            r = getWidth() - getPaddingEnd() - sideViewMargin;
            layoutChild(sideView, r - sideView.getMeasuredWidth(), r, getMeasuredHeight());
        }
    }

    /**
     * Puts the title titleMarginStart past the icon's end edge, or iconMarginStart past the start
     * padding when there is no icon, centred vertically. layoutTextViews later moves it up when a
     * subtitle is shown.
     */
    private void layoutTitle() {
        int l, r;
        if (isLayoutRtl()) {
            r = (iconView != null && iconView.getVisibility() != View.GONE) ? iconView.getLeft() - titleMarginStart : getWidth() - getPaddingStart() - iconMarginStart;
            layoutChild(titleView, r - titleView.getMeasuredWidth(), r, getMeasuredHeight());
        } else {
            l = (iconView != null && iconView.getVisibility() != View.GONE) ? iconView.getRight() + titleMarginStart : getPaddingStart() + iconMarginStart;
            layoutChild(titleView, l, l + titleView.getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * 测量内部子view 不可见的不参与测量
     *
     * @param widthMeasureSpec  width measure spec
     * @param heightMeasureSpec height measure spec
     */
    private void measureVisibleChildren(int widthMeasureSpec, int heightMeasureSpec) {
        // Only VISIBLE children are measured, all against the row's own specs. The text max widths
        // are set afterwards by divideTextWidths.
        if (summaryView != null && summaryView.getVisibility() == View.VISIBLE) {
            measureChildView(summaryView, widthMeasureSpec, heightMeasureSpec);
        }
        if (endView != null && endView.getVisibility() == View.VISIBLE) {
            measureChildView(endView, widthMeasureSpec, heightMeasureSpec);
        }
        if (sideView != null && sideView.getVisibility() == View.VISIBLE) {
            measureChildView(sideView, widthMeasureSpec, heightMeasureSpec);
        }
        if (extraEndView != null && extraEndView.getVisibility() == View.VISIBLE) {
            measureChildView(extraEndView, widthMeasureSpec, heightMeasureSpec);
        }
        if (iconView != null && iconView.getVisibility() == View.VISIBLE) {
            measureChildView(iconView, widthMeasureSpec, heightMeasureSpec);
        }
        if (badgeView != null && badgeView.getVisibility() == View.VISIBLE) {
            measureChildView(badgeView, widthMeasureSpec, heightMeasureSpec);
        }
        if (titleView != null && titleView.getVisibility() == View.VISIBLE) {
            measureChildView(titleView, widthMeasureSpec, heightMeasureSpec);
        }
        if (subtitleView != null && subtitleView.getVisibility() == View.VISIBLE) {
            measureChildView(subtitleView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Reapplies the text colours from updateThemeColor each time the row becomes VISIBLE; other
     * visibility changes do nothing extra.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            updateThemeColor();
        }
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hands the existing selector the current context after a configuration change; a row
        // without a selector skips this.
        if (itemSelector != null) {
            itemSelector.updateContext(context);
        }
    }

    /**
     * Runs in a fixed order: base measure, each visible child, desired text widths, available
     * width, width split, then height adjustment. The later steps read measured sizes and the max
     * widths set by the earlier ones.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureVisibleChildren(widthMeasureSpec, heightMeasureSpec);

        int badgeWidth = 0;
        if (badgeView != null && badgeView.getVisibility() == View.VISIBLE) {
            badgeWidth = badgeView.getMeasuredWidth()
                    + VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_badge_title_margin_vos6_0);
        }

        int titleAndBadgeWidth = 0;
        int titleWidth = 0;
        if (titleView != null && titleView.getVisibility() == View.VISIBLE) {
            // For example, a title needing 300px next to a 40px badge plus its margin gives 340.
            titleWidth = (int) measureDesiredWidth(titleView);
            titleAndBadgeWidth = titleWidth + badgeWidth;
        }

        int subtitleWidth = 0;
        if (subtitleView != null && subtitleView.getVisibility() == View.VISIBLE) {
            subtitleWidth = (int) measureDesiredWidth(subtitleView);
        }

        int summaryWidth = 0;
        if (summaryView != null && summaryView.getVisibility() == View.VISIBLE) {
            summaryWidth = (int) measureDesiredWidth(summaryView);
        }

        // The subtitle shares the title's column, so the wider of the two is the start text width.
        int leftWidth = Math.max(titleAndBadgeWidth, subtitleWidth);

        if (DEBUG) {
            VLogUtils.d("vlistitem_ex_5.0.1.4", "badgeWidth:" + badgeWidth + " titleAndBadgeWidth:" + titleAndBadgeWidth + " subtitleWidth:" + subtitleWidth + " summaryWidth:" + summaryWidth + " leftTextWidth:" + leftWidth + " text:" + titleView.getText());
        }

        // Depends on the icon and end-side children measured above.
        int availableWidth = getAvailableWidth();

        divideTextWidths(availableWidth, leftWidth, summaryWidth);

        adjustItemHeight(availableWidth, leftWidth, summaryWidth, titleWidth);

        // heightSpec stays 0 unless disableHeightAdjust is set and the current height differs from
        // fixedItemHeight.
        int heightSpec = 0;
        if (disableHeightAdjust) {
            int originHeight = getMeasuredHeight();
            if (originHeight != fixedItemHeight) {
                heightSpec = MeasureSpec.makeMeasureSpec(fixedItemHeight, MeasureSpec.EXACTLY);
            }
            if (DEBUG) {
                VLogUtils.i("vlistitem_ex_5.0.1.4", "getminHeight:" + getMinimumHeight() + " mDisableHeightAdjust:" + disableHeightAdjust + " fixItemHeight:" + fixedItemHeight + " currentHeight:" + originHeight + " title:" + titleView.getText());
            }
        }
        // Without a forced height, the height comes from getSuggestedMinimumHeight, which includes
        // the minimum height adjustItemHeight just set.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), heightSpec != 0 ? heightSpec : getDefaultSize(getSuggestedMinimumHeight(), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The icon and end-side views go first because the summary, title, subtitle and badge
     * positions are read from their edges. The badge goes last so it follows the title's final
     * place after layoutTextViews.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (iconView != null && iconView.getVisibility() != View.GONE) {
            layoutIcon();
        }
        if (endView != null && endView.getVisibility() != View.GONE) {
            layoutEndView();
        }
        if (extraEndView != null && extraEndView.getVisibility() != View.GONE) {
            layoutExtraEndView();
        }
        if (sideView != null && sideView.getVisibility() != View.GONE) {
            layoutSideView();
        }
        if (summaryView != null && summaryView.getVisibility() != View.GONE) {
            layoutSummary();
        }
        if (titleView != null && titleView.getVisibility() != View.GONE) {
            layoutTitle();
        }
        if (subtitleView != null && subtitleView.getVisibility() != View.GONE) {
            layoutTextViews();
        }
        if (badgeView != null && badgeView.getVisibility() != View.GONE) {
            layoutBadge();
        }
    }

    /**
     * An empty subtitle never creates the view. An existing view is hidden with GONE only when
     * both the subtitle and titleText are empty. The shown text is titleText whenever that is
     * non-empty, otherwise the subtitle, and updateTitlePadding then refits the title's padding.
     */
    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            ensureSubtitleView();
        }
        if (subtitleView != null) {
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) && TextUtils.isEmpty(titleText) ? GONE : VISIBLE);
            subtitleView.setText(!TextUtils.isEmpty(titleText) ? titleText : subtitle);
            updateTitlePadding();
        }
    }

    /**
     * Has an empty body, so the showBadge attribute and calls to this method change nothing here.
     */
    @Override
    public void setBadgeVisible(boolean visible) {
    }

    /**
     * Sets the title and subtitle colours through VThemeIconUtils, which calls one of three
     * callbacks. Day mode uses neutral dynamic shades, night mode uses other neutral shades, and
     * the default restores the resource colours. Views not created yet are skipped.
     */
    @Override
    protected void updateThemeColor() {
        VThemeIconUtils.setSystemColorOS4(context, themeView, new VThemeIconUtils.ISystemColorRom14() {
            @Override
            public void setMyDynamicColor() {
                if (titleView != null) {
                    titleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_10));
                }
                if (subtitleView != null) {
                    subtitleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_70));
                }

            }

            @Override
            public void setMyDynamicColorNightMode() {
                if (titleView != null) {
                    titleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_90));
                }
                if (subtitleView != null) {
                    subtitleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_50));
                }
            }

            @Override
            public void setViewDefaultColor() {
                // A colour resource field holding -1 is skipped, so that view keeps its current
                // colour.
                if (titleView != null && titleColorRes != -1) {
                    titleView.setTextColor(context.getResources().getColor(titleColorRes));
                }
                if (subtitleView != null && subtitleColorRes != -1) {
                    subtitleView.setTextColor(context.getResources().getColor(subtitleColorRes));
                }
            }
        });
    }
}
