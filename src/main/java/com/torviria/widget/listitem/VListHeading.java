/*
 * Lays out a list section heading: a title at the start edge, with an optional summary, a loading
 * indicator and one end-edge widget (a right arrow, an up or down arrow, or a text widget).
 * initDimensions loads the heading dimensions and creates hidden title and arrow views. The
 * constructor then applies XML attributes: it builds the heading-only widgets through
 * createWidgetView and passes other widget types to the base class. onMeasure splits the width
 * left over after the widgets between title and summary, and may raise the minimum height.
 * onLayout places children from the end edge inward, because each later child is positioned
 * against ones already laid out. The top padding and arrowMarginEnd are shared state that several
 * setters rewrite.
 */
package com.torviria.widget.listitem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VTextWeightUtils;
import com.torviria.core.utils.VThemeIconUtils;

public class VListHeading extends ListItemContentBase {
    /**
     * Last type passed to createWidgetView. It is recorded even when that method returns null, and
     * layoutTextWidget compares it against 16, 17 and 18.
     */
    private int widgetType;
    /**
     * These fields have no initializers, so any value written to them before super() returns is
     * not reset after it.
     */
    private int minHeight;
    private int normalPaddingTop;
    private int arrowPaddingTop;
    private int loadingPaddingTop;
    /**
     * Added to the title's measured height in onMeasure. If the sum exceeds the current minimum
     * height, the minimum is raised.
     */
    private int measurePaddingTop;
    private int measurePaddingBottom;

    /**
     * Holds the type 19 text view built in createWidgetView. setTextWidgetStr and
     * setTextWidgetColor act on textWidgetView instead.
     */
    private View textWidget;

    public VListHeading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VListHeading(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VListHeading(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // minHeight comes from initDimensions. If that has not run yet, it is still 0 and no
        // minimum is applied here; setTitle applies it again later.
        setMinimumHeight(minHeight);

        // defStyleRes is not passed on, so attribute defaults come only from the theme attribute
        // defStyleAttr.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VListHeading, defStyleAttr, 0);
        if (a.hasValue(R.styleable.VListHeading_title)) {
            setTitle(a.getString(R.styleable.VListHeading_title));
        }
        if (a.hasValue(R.styleable.VListHeading_showLoading)) {
            setLoadingVisible(a.getBoolean(R.styleable.VListHeading_showLoading, false));
        }
        if (a.hasValue(R.styleable.VListHeading_summary)) {
            setSummary(a.getString(R.styleable.VListHeading_summary));
        }
        // Types 17–19 become custom views placed in widget slot 4. Type 4 with widgetLayout uses
        // that layout resource, and type 4 without it does nothing. Any other type goes to the
        // base setWidgetType.
        if (a.hasValue(R.styleable.VListHeading_headWidgetType)) {
            // The default of 1 is used only when the attribute is present but gives no integer.
            int type = a.getInt(R.styleable.VListHeading_headWidgetType, 1);
            View view = createWidgetView(type, a);
            if (view != null) {
                super.setWidgetView(4, view);
            } else if(type == 4) {
                if (a.hasValue(R.styleable.VListHeading_widgetLayout)) {
                    int layoutResId = a.getResourceId(R.styleable.VListHeading_widgetLayout, 0);
                    super.setWidgetLayout(type, layoutResId);
                }
            } else {
                super.setWidgetType(type);
            }
        }
        // Comes after every read, since a recycled TypedArray must not be read again.
        a.recycle();
    }

    // Builds the heading-specific widget for types 17 (arrow up), 18 (arrow down) and 19 (text); null otherwise.
    private View createWidgetView(int type, TypedArray a) {
        View view = null;
        ViewGroup.LayoutParams layoutParams = generateDefaultLayoutParams();
        // Set before the switch, so an unsupported type still overwrites widgetType even though
        // the method returns null.
        widgetType = type;
        switch (type) {
            case 17: {
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.torviria_vlistitem_icon_arrow_up_vos5_0);
                // The arrow accepts clicks but is left out of focus traversal and hidden from
                // accessibility services. The same settings are repeated for the down arrow.
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(layoutParams);
                imageView.setFocusableInTouchMode(false);
                imageView.setFocusable(false);
                imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);//TalkBack转述
                // Arrow widgets switch the container's top padding to arrowPaddingTop and load
                // arrowMarginEnd. That value is the end inset for the arrow, text widget, summary
                // and loading view in layout and measure.
                setPaddingRelative(getPaddingStart(), arrowPaddingTop, getPaddingEnd(), getPaddingBottom());
                arrowMarginEnd = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_arrow_margin_end_vos5_0);
                view =  imageView;
                break;
            }
            case 18: {
                ImageView imageView = new ImageView(context);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(context.getDrawable(R.drawable.torviria_vlistitem_icon_arrow_down_vos5_0));
                imageView.setFocusableInTouchMode(false);
                imageView.setFocusable(false);
                imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);//TalkBack转述
                imageView.setLayoutParams(layoutParams);
                setPaddingRelative(getPaddingStart(), arrowPaddingTop, getPaddingEnd(), getPaddingBottom());
                arrowMarginEnd = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_arrow_margin_end_vos5_0);
                view = imageView;
                break;
            }
            case 19: {
                // The text widget is the only type that reads the TypedArray. When setWidgetType
                // passes null, it starts with no text.
                textWidget = VListWidgetUtils.createTextWidget(context);
                textWidget.setClickable(true);
                if (a != null && a.hasValue(R.styleable.VListHeading_textWidgetStr)) {
                    String text = a.getString(R.styleable.VListHeading_textWidgetStr);
                    VListWidgetUtils.setWidgetText(textWidget, text);
                }
                // The text widget fills the row below the normal top padding. For example, a
                // minHeight of 48 and a normalPaddingTop of 12 give a height of 36.
                layoutParams.height = minHeight - normalPaddingTop;
                textWidget.setLayoutParams(layoutParams);
                view = textWidget;
                break;
            }
        }
        return view;
    }

    /**
     * Creates the title only once and keeps it GONE until text is set. Later calls do nothing.
     */
    private void addTitleView() {
        if (titleView == null) {
            titleView = new ItemTextView(context);
            titleView.setId(R.id.title);
            titleView.setVisibility(GONE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.torviria_vlistitem_heading_title_text_size_vos5_0));
            // Copies a disabled state that was set before the view existed, so a late-created
            // title is not shown as enabled.
            if (!isEnabled()) {
                setViewEnabled(titleView, false);
            }
            // Assigned before the color callback is registered, because the callback's default
            // branch reads titleColorRes.
            titleColorRes = R.color.torviria_vlistitem_heading_title_color_vos5_0;
            titleView.setIncludeFontPadding(false);
            titleView.setPadding(titleView.getPaddingStart(), titleView.getPaddingTop(), titleView.getPaddingRight(),
                    VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_padding_offset_vos6_0));
            // Picks the title color from three branches: a system dynamic neutral tone at index 70
            // by day, index 50 at night, or the titleColorRes resource as a fallback.
            VThemeIconUtils.setSystemColorOS4(context, VThemeIconUtils.getFollowSystemColor(), new VThemeIconUtils.ISystemColorRom14() {
                @Override
                public void setMyDynamicColor() {
                    titleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_70));
                }

                @Override
                public void setMyDynamicColorNightMode() {
                    titleView.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_50));
                }

                @Override
                public void setViewDefaultColor() {
                    titleView.setTextColor(context.getResources().getColor(titleColorRes));
                }
            });
            VTextWeightUtils.setTextWeightCustom(titleView, 400);
            titleView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            ViewGroup.LayoutParams layoutParams = generateDefaultLayoutParams();
            // The title gets a zero layout width. Its usable width is bounded later by the max
            // width set in onMeasure.
            layoutParams.width = 0;
            addView(titleView, layoutParams);
        }
    }

    @Override
    protected void addSummaryView() {
        if (summaryView == null) {
            summaryView = new ItemTextView(context);
            summaryView.setId(R.id.summary);
            summaryView.setVisibility(GONE);
            if (!isEnabled()) {
                setViewEnabled(summaryView, false);
            }
            summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            summaryColorRes = R.color.torviria_vlistitem_summary_color_vos6_0;
            summaryView.setTextColor(context.getResources().getColor(summaryColorRes));
            VTextWeightUtils.setTextWeightCustom(summaryView, 500);
            summaryView.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
            summaryView.setMaxWidth(VResUtils.getDimensionPixelSize(context, R.dimen.torviria_vlistitem_summary_maxWidth_vos6_0));
            ViewGroup.LayoutParams layoutParams = generateDefaultLayoutParams();
            addView(summaryView, layoutParams);
        }
    }

    /**
     * Created lazily by setLoadingVisible(true). The loading view is square, taking both sides
     * from the same dimension.
     */
    private void addLoadingView() {
        if (loadingView == null) {
            loadingView = VListWidgetUtils.createLoadingView(context);
            loadingView.setId(R.id.loading);
            loadingView.setVisibility(GONE);
            if (!isEnabled()) {
                setViewEnabled(loadingView, false);
            }
            int size = R.dimen.torviria_vlistitem_loading_size_vos6_0;
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(VResUtils.getDimensionPixelSize(context, size), VResUtils.getDimensionPixelSize(context, size));
            addView(loadingView, layoutParams);
        }
    }

    /**
     * Adds the default right arrow, hidden. initDimensions calls this after it applies
     * normalPaddingTop, so the top padding left in place is arrowPaddingTop.
     */
    private void addArrowView() {
        if (arrowView == null) {
            arrowView = new ImageView(context);
            arrowView.setId(R.id.arrow);
            arrowView.setVisibility(GONE);
            if (!isEnabled()) {
                setViewEnabled(arrowView, false);
            }
            setPaddingRelative(getPaddingStart(), arrowPaddingTop, getPaddingEnd(), getPaddingBottom());
            arrowDrawableRes = R.drawable.torviria_vlistitem_icon_arrow_right_vos5_0;
            arrowView.setImageDrawable(context.getDrawable(arrowDrawableRes));
            ViewGroup.LayoutParams layoutParams = generateDefaultLayoutParams();
            addView(arrowView, layoutParams);
            // Loads arrowMarginEnd from the loading margin dimension. Arrow widget types 17 and 18
            // later overwrite it with the arrow margin.
            arrowMarginEnd = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_loading_margin_end_vos5_0);
        }

    }

    /**
     * Both hooks are empty for a heading. onVisibilityChanged still calls onContentShown when the
     * view becomes visible.
     */
    @Override
    protected void onContentShown() {

    }

    @Override
    protected void onContentHidden() {

    }

    /**
     * The order is required. Summary reads the arrow's or text widget's bounds, title reads the
     * summary's or text widget's bounds, and loading reads the title's bounds, so each must
     * already be laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (arrowView != null && arrowView.getVisibility() != GONE) {
            layoutArrowView();
        }

        if (textWidgetView != null && textWidgetView.getVisibility() != GONE) {
            layoutTextWidget();
        }

        if (summaryView != null && summaryView.getVisibility() != GONE) {
            layoutSummaryView();
        }
        if (titleView != null && titleView.getVisibility() != GONE) {
            layoutTitleView();
        }
        if (loadingView != null && loadingView.getVisibility() != GONE) {
            layoutLoadingView();
        }
    }

    /**
     * If sLoadingAtTextEdge is false, the loading view sits just after the title's end, spaced by
     * loadingMarginStart. Otherwise it is pinned to the end edge, inset by paddingEnd plus
     * arrowMarginEnd. The RTL branch mirrors the LTR one.
     */
    private void layoutLoadingView() {
        if (isLayoutRtl()) {
            if (!sLoadingAtTextEdge) {
                int left = this.titleView.getLeft() - loadingMarginStart;
                layoutView(loadingView, left - loadingView.getMeasuredWidth(), left, getMeasuredHeight() - getPaddingTop());
            } else {
                int right = this.getPaddingEnd() + arrowMarginEnd;
                layoutView(loadingView, right, loadingView.getMeasuredWidth() + right, getMeasuredHeight() - getPaddingTop());
            }
        } else {
            if (!sLoadingAtTextEdge) {
                int left = this.titleView.getRight() + loadingMarginStart;
                layoutView(loadingView, left, loadingView.getMeasuredWidth() + left, getMeasuredHeight() - getPaddingTop());
            } else {
                // Example: width 1000, paddingEnd 24 and arrowMarginEnd 16 give an end of 960; a
                // 20px loading view spans 940 to 960.
                int left = (getWidth() - this.getPaddingEnd()) - arrowMarginEnd;
                layoutView(loadingView, left - loadingView.getMeasuredWidth(), left, getMeasuredHeight() - getPaddingTop());
            }
        }
    }

    /**
     * The title starts at paddingStart plus widgetGap. Its end is clipped so it stays
     * titleSummaryGap before the summary, or textWidgetGap before the text widget when no summary
     * shows.
     */
    private void layoutTitleView() {
        if (isLayoutRtl()) {
            int right = getWidth() - getPaddingStart() - widgetGap;
            int left = right - this.titleView.getMeasuredWidth();
            if (summaryView != null && summaryView.getVisibility() != GONE) {
                int leftTemp = summaryView.getRight() + titleSummaryGap;
                if (left < leftTemp) {
                    left = leftTemp;
                }
            } else if (textWidgetView != null && textWidgetView.getVisibility() != GONE) {
                int leftTemp = textWidgetView.getRight() + textWidgetGap;
                if (left < leftTemp) {
                    left = leftTemp;
                }
            }
            layoutView(this.titleView, left, right, getMeasuredHeight() - getPaddingTop());
        } else {
            // Example LTR: paddingStart 16 and widgetGap 8 give left 24. A 500px title would end
            // at 524, but a summary whose left is 450 with a gap of 12 clips it to 438.
            int left = this.getPaddingStart() + widgetGap;
            int right = this.titleView.getMeasuredWidth() + left;
            if (summaryView != null && summaryView.getVisibility() != GONE) {
                int rightTemp = summaryView.getLeft() - titleSummaryGap;
                if (right > rightTemp) {
                    right = rightTemp;
                }
            } else if (textWidgetView != null && textWidgetView.getVisibility() != GONE) {
                int rightTemp = textWidgetView.getLeft() - textWidgetGap;
                if (right > rightTemp) {
                    right = rightTemp;
                }
            }
            layoutView(this.titleView, left, right, getMeasuredHeight() - getPaddingTop());
        }
    }

    /**
     * Pins the arrow to the end edge, inset by paddingEnd plus arrowMarginEnd, and mirrors this in
     * RTL.
     */
    private void layoutArrowView() {
        if (isLayoutRtl()) {
            int left = this.getPaddingEnd() + arrowMarginEnd;
            layoutView(arrowView, left, left + arrowView.getMeasuredWidth(), getMeasuredHeight() - getPaddingTop());
        } else {
            int right = (getWidth() - this.getPaddingEnd()) - arrowMarginEnd;
            layoutView(arrowView, right - arrowView.getMeasuredWidth(), right, getMeasuredHeight() - getPaddingTop());
        }
    }

    // Places the view between left and right, centred vertically; returns its measured width.
    private int layoutView(View view, int left, int right, int measuredHeight) {
        // Callers pass the height minus the top padding, so the child is centred in the area below
        // the top padding. Bottom padding is not subtracted.
        int childHeight = view.getMeasuredHeight();
        int childWidth = view.getMeasuredWidth();
        // Example: height 60 and paddingTop 12 give 48; a 24px child then gets top (48 - 24) / 2 +
        // 12 = 24.
        int top = (measuredHeight - childHeight) / 2 + getPaddingTop();
        view.layout(left, top, right, childHeight + top);
        return childWidth;
    }

    /**
     * Places the text widget against the end edge, inset by paddingEnd plus arrowMarginEnd. For
     * widgetType 16, 17 or 18, the inset is clamped with max(0, …), which changes the result only
     * when arrowMarginEnd is negative.
     */
    private void layoutTextWidget() {
        if (isLayoutRtl()) {
            int right = this.getPaddingEnd() + arrowMarginEnd;
            if (widgetType == 16) {
                int summaryMarginOffset = Math.max(0, arrowMarginEnd);
                right = getPaddingEnd() + summaryMarginOffset;
            } else if (widgetType == 18) {
                int summaryMarginOffset = Math.max(0, arrowMarginEnd);
                right = getPaddingEnd() + summaryMarginOffset;
            } else if (widgetType == 17) {
                int summaryMarginOffset = Math.max(0, arrowMarginEnd);
                right = getPaddingEnd() + summaryMarginOffset;
            }
            layoutView(this.textWidgetView, right, right + this.textWidgetView.getMeasuredWidth(), getMeasuredHeight() - getPaddingTop());
        } else {
            int right = getWidth() - getPaddingEnd() - arrowMarginEnd;
            if (widgetType == 16) {
                int summaryMarginOffset = Math.max(0, arrowMarginEnd);
                right = getWidth() - getPaddingEnd() - summaryMarginOffset;
            } else if (widgetType == 18) {
                int summaryMarginOffset = Math.max(0, arrowMarginEnd);
                right = getWidth() - getPaddingEnd() - summaryMarginOffset;
            } else if (widgetType == 17) {
                int summaryMarginOffset = Math.max(0, arrowMarginEnd);
                right = getWidth() - getPaddingEnd() - summaryMarginOffset;
            }
            layoutView(this.textWidgetView, right - textWidgetView.getMeasuredWidth(), right, getMeasuredHeight() - getPaddingTop());
        }
    }

    /**
     * The summary ends summaryMarginEnd before the arrow when the arrow shows, or else before the
     * text widget. With neither, it ends at paddingEnd plus arrowMarginEnd from the end edge. The
     * RTL branch mirrors this.
     */
    private void layoutSummaryView() {
        if (isLayoutRtl()) {
            int right = this.getPaddingEnd();
            if (arrowView != null && arrowView.getVisibility() != GONE) {
                right = arrowView.getRight() + summaryMarginEnd;
            } else if (textWidgetView != null && textWidgetView.getVisibility() != GONE) {
                right = textWidgetView.getRight() + summaryMarginEnd;
            } else {
                right += arrowMarginEnd;
            }
            layoutView(this.summaryView, right, right + this.summaryView.getMeasuredWidth(), getMeasuredHeight() - getPaddingTop());
        } else {
            int left = getWidth() - this.getPaddingEnd();
            if (arrowView != null && arrowView.getVisibility() != GONE) {
                left = arrowView.getLeft() - summaryMarginEnd;
            } else if (textWidgetView != null && textWidgetView.getVisibility() != GONE) {
                left = textWidgetView.getLeft() - summaryMarginEnd;
            } else {
                left -= arrowMarginEnd;
            }
            layoutView(this.summaryView, left - this.summaryView.getMeasuredWidth(), left, getMeasuredHeight() - getPaddingTop());
        }
    }

    /**
     * Measures the visible children, then sets title and summary max widths so that both fit in
     * the width left after loading, gaps, widgets and margins. It grows the minimum height for
     * tall titles. The height reported comes from the suggested minimum height, not from
     * heightMeasureSpec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Summary and arrow are measured only when VISIBLE; text widget, loading and title are
        // measured when not GONE, so INVISIBLE ones count too.
        if (summaryView != null && summaryView.getVisibility() == VISIBLE) {
            measureChildView(summaryView, widthMeasureSpec, heightMeasureSpec);
        }

        if (arrowView != null && arrowView.getVisibility() == VISIBLE) {
            measureChildView(arrowView, widthMeasureSpec, heightMeasureSpec);
        }
        if (textWidgetView != null && textWidgetView.getVisibility() != GONE) {
            measureChildView(textWidgetView, widthMeasureSpec, heightMeasureSpec);
        }

        if (loadingView != null && loadingView.getVisibility() != GONE) {
            measureChildView(loadingView, widthMeasureSpec, heightMeasureSpec);
        }

        if (titleView != null && titleView.getVisibility() != GONE) {
            measureChildView(titleView, widthMeasureSpec, heightMeasureSpec);
        }

        int desiredHeight;
        int desiredWidth;

        // These are the full one-line text widths, and a hidden view counts as 0. They drive the
        // width split below.
        int leftTextWidth = 0;
        if (titleView != null && titleView.getVisibility() != GONE) {
            leftTextWidth = (int) measureTextWidth(titleView);
        }
        int summaryWidth = 0;
        if (summaryView != null && summaryView.getVisibility() != GONE) {
            summaryWidth = (int) measureTextWidth(summaryView);
        }

        if (DEBUG) {
            VLogUtils.d("vlistitem_ex_5.0.1.4", " leftTextWidth:" + leftTextWidth + " summaryWidth:" + summaryWidth + " text:" + titleView.getText());
        }
        int loadingWidth = 0;
        // Loading adds its width plus loadingMarginStart when it sits beside the title, or plus
        // arrowMarginEnd when it sits at the end edge.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            if (!sLoadingAtTextEdge) {
                loadingWidth = loadingView.getMeasuredWidth() + loadingMarginStart;
            } else {
                loadingWidth = loadingView.getMeasuredWidth() + arrowMarginEnd;
            }
        }
        int widgetWidth = loadingWidth + widgetGap;
        widgetWidth += getWidgetWidth();
        if (summaryView != null && summaryView.getVisibility() == View.VISIBLE) {
            // summaryAlignMode 1 reserves arrowMarginEnd for the summary; any other mode reserves
            // summaryMarginEnd.
            int summaryMarginEndTemp = summaryAlignMode == 1 ? arrowMarginEnd : summaryMarginEnd;
            widgetWidth += summaryMarginEndTemp;
        }
        widgetWidth += titleSummaryGap;
        int listContentWidth = getMeasuredWidth();
        int availableWidth = listContentWidth - widgetWidth;
        if (DEBUG) {
            VLogUtils.d("vlistitem_ex_5.0.1.4", "usedWidth:" + widgetWidth + " listContentWidth:" + listContentWidth + " availableWidth:" + availableWidth + " text:" + titleView.getText());
        }
        // Share that the shorter text may keep when the longer one would need more than two lines:
        // 35% of the available width, rounded. For example, 600 gives 210.
        int maxLength = (int) Math.round(availableWidth * 0.35f);
        // This branch runs only when the texts overflow together and at least one alone fills the
        // available width. Cases where the texts overflow but neither alone fills it, and cases
        // that fit, go to the final else.
        if (leftTextWidth + summaryWidth > availableWidth
                && (leftTextWidth >= availableWidth || summaryWidth >= availableWidth)) {
            // When both texts alone fill the width, each gets half, rounded. For example, 600
            // available gives 300 each.
            if (leftTextWidth >= availableWidth && summaryWidth >= availableWidth) {
                int maxWidth = (int) Math.round(availableWidth * 0.5f);
                titleView.setMaxWidth(maxWidth);
                applyMaxWidth(titleView, maxWidth);
                if (summaryView != null) {
                    summaryView.setMaxWidth(maxWidth);
                    applyMaxWidth(summaryView, maxWidth);
                }
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "divide equally:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }
            } else if (leftTextWidth >= availableWidth) {
                // maxWidth is positive here, since the summary is narrower than availableWidth in
                // this branch. line and mod give how many rows of that width the title would wrap
                // to.
                int maxWidth = availableWidth - summaryWidth;
                int line = leftTextWidth / maxWidth;
                int mod = leftTextWidth % maxWidth;
                if (line > 2 || (line == 2 && mod != 0)) {
                    if (summaryWidth > maxLength) {
                        if (summaryView != null) {
                            summaryView.setMaxWidth(maxLength);
                            applyMaxWidth(summaryView, maxLength);
                        }
                        maxWidth = availableWidth - maxLength;
                    } else {
                        if (summaryView != null) {
                            summaryView.setMaxWidth(summaryWidth);
                            applyMaxWidth(summaryView, summaryWidth);
                        }
                    }
                } else {

                    if (summaryView != null) {
                        summaryView.setMaxWidth(summaryWidth);
                        applyMaxWidth(summaryView, summaryWidth);
                    }
                }

                titleView.setMaxWidth(maxWidth);
                applyMaxWidth(titleView, maxWidth);
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "leftTextWidth >= availableWidth line:" + line + " mod:" + mod + " summaryWidth:" + summaryWidth + " maxLength:" + maxLength + " maxWidth:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }
            } else {
                // Mirrors the branch above with the roles swapped: the summary fills the width,
                // and the title, which is narrower than available, keeps its width unless the
                // summary would wrap past two rows.
                int maxWidth = availableWidth - leftTextWidth;
                int line = summaryWidth / maxWidth;
                int mod = summaryWidth % maxWidth;
                if (line > 2 || (line == 2 && mod != 0)) {
                    if (leftTextWidth > maxLength) {
                        titleView.setMaxWidth(maxLength);
                        applyMaxWidth(titleView, maxLength);
                        maxWidth = availableWidth - maxLength;
                    } else {
                        titleView.setMaxWidth(leftTextWidth);
                        applyMaxWidth(titleView, leftTextWidth);
                    }
                } else {
                    titleView.setMaxWidth(leftTextWidth);
                    applyMaxWidth(titleView, leftTextWidth);
                }

                if (summaryView != null) {
                    summaryView.setMaxWidth(maxWidth);
                    applyMaxWidth(summaryView, maxWidth);
                }
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "summaryWidth >= availableWidth line:" + line + " mod:" + mod + " summaryWidth:" + summaryWidth + " maxLength:" + maxLength + " maxWidth:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }

            }

        } else {
            // Either both texts fit together, or both overflow while each alone is narrower. The
            // shorter text is capped at half and the longer gets the remainder. Example: available
            // 600, title 400, summary 350 gives summary 300 and title 300. With title 200 and
            // summary 150, it gives summary 150 and title 450.
            boolean isTitleLayoutLonger = leftTextWidth >= summaryWidth;
            int halfWidth = (int) Math.round(availableWidth * 0.5f);
            int maxWidth;
            if (isTitleLayoutLonger) {
                if (summaryWidth > halfWidth) {
                    if (summaryView != null) {
                        summaryView.setMaxWidth(halfWidth);
                        applyMaxWidth(summaryView, halfWidth);
                    }
                    maxWidth = availableWidth - halfWidth;
                } else {
                    if (summaryView != null) {
                        summaryView.setMaxWidth(summaryWidth);
                        applyMaxWidth(summaryView, summaryWidth);
                    }
                    maxWidth = availableWidth - summaryWidth;
                }
                titleView.setMaxWidth(maxWidth);
                applyMaxWidth(titleView, maxWidth);
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "isTitleLayoutLonger summaryWidth:" + summaryWidth + " maxLength:" + halfWidth + " maxWidth:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText());
                }
            } else {
                if (leftTextWidth > halfWidth) {
                    titleView.setMaxWidth(halfWidth);
                    applyMaxWidth(titleView, halfWidth);
                    maxWidth = availableWidth - halfWidth;
                } else {
                    titleView.setMaxWidth(leftTextWidth);
                    applyMaxWidth(titleView, leftTextWidth);
                    maxWidth = availableWidth - leftTextWidth;
                }
                if (summaryView != null) {
                    summaryView.setMaxWidth(maxWidth);
                    applyMaxWidth(summaryView, maxWidth);
                }
                if (DEBUG) {
                    VLogUtils.d("vlistitem_ex_5.0.1.4", "TitleLayoutLess leftTextWidth:" + leftTextWidth + " maxLength:" + halfWidth + " maxWidth:" + maxWidth + " summaryHeight:" + (summaryView != null ? summaryView.getMeasuredHeight() : 0) + " text:" + titleView.getText() + " titleWidth:" + titleView.getMeasuredWidth());
                }
            }
        }

        // The minimum only grows here. Example: a 40px two-line title with paddings 10 and 10
        // needs 60, so a minimum of 48 becomes 60. setTitle resets it.
        if (titleView.getVisibility() != GONE) {
            int measuredHeightTemp = titleView.getMeasuredHeight() + measurePaddingTop + measurePaddingBottom;
            if (getMinimumHeight() < measuredHeightTemp) {
                //title测量后的文本大小如果超过了minHeight，对minHeight进行纠正处理
                setMinimumHeight(measuredHeightTemp);
            }
        }
        desiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Passes WRAP_CONTENT instead of a measure spec, so the height comes from
        // getSuggestedMinimumHeight and the minimum height raised above.
        desiredHeight = getDefaultSize(getSuggestedMinimumHeight(), ViewGroup.LayoutParams.WRAP_CONTENT);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Only a change to VISIBLE triggers a callback. Becoming INVISIBLE or GONE does not call
     * onContentHidden.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            onContentShown();
        }
    }

    /**
     * Loads every heading dimension, including the minHeight the constructor applies, and creates
     * the hidden title and arrow views.
     */
    @Override
    protected void initDimensions() {
        minHeight = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_min_height_vos5_0);
        normalPaddingTop = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_normal_padding_top_vos5_0);
        arrowPaddingTop = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_arrow_padding_top_vos5_0);
        loadingPaddingTop = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_loading_padding_top_vos5_0);
        // This top padding is replaced by arrowPaddingTop once addArrowView runs two calls later.
        setPaddingRelative(getPaddingStart(), normalPaddingTop, getPaddingEnd(), getPaddingBottom());
        summaryMarginEnd = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_summary_margin_end_vos5_0);
        measurePaddingTop = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_measure_padding_top_vos5_0);
        measurePaddingBottom = context.getResources().getDimensionPixelOffset(R.dimen.torviria_vlistitem_heading_measure_padding_bottom_vos5_0);
        addTitleView();
        addArrowView();
    }

    /**
     * Intentionally empty: the heading has no blue widget variant.
     */
    @Override
    public void setArrowBlueWidgetColor(ColorStateList colorStateList) {
        //此类型无蓝色
    }

    /**
     * Showing creates the loading view if needed and moves the top padding to loadingPaddingTop.
     * Hiding only changes visibility, so the top padding stays as it is. A false call before any
     * show is a no-op.
     */
    @Override
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            addLoadingView();
            setPaddingRelative(getPaddingStart(), loadingPaddingTop, getPaddingEnd(), getPaddingBottom());
        }
        if (loadingView != null) {
            loadingView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Does nothing when there is no textWidgetView.
     */
    @Override
    public void setTextWidgetColor(ColorStateList colorStateList) {
        if (textWidgetView != null) {
            VListWidgetUtils.setWidgetTextColor(textWidgetView, colorStateList);
        }
    }

    /**
     * Does nothing when there is no textWidgetView.
     */
    @Override
    public void setTextWidgetStr(String content) {
        if (textWidgetView != null) {
            VListWidgetUtils.setWidgetText(textWidgetView, content);
        }
    }

    /**
     * Resets the minimum height to minHeight, so that growth left by a previous, taller title in
     * onMeasure is dropped before the next measure.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setMinimumHeight(minHeight);
    }

    /**
     * Types 17–19 are built here with no TypedArray, so a type 19 widget starts without text.
     * Unlike the constructor, type 4 is not special-cased and goes to the base setWidgetType.
     */
    @Override
    public void setWidgetType(int type) {
        View view = createWidgetView(type, null);
        if (view != null) {
            super.setWidgetView(4, view);
        } else {
            super.setWidgetType(type);
        }
    }

    /**
     * Delegates unchanged, so callers may choose any slot type, whereas the heading's own widgets
     * always go in slot 4.
     */
    @Override
    public void setWidgetView(int type, View view) {
        super.setWidgetView(type, view);
    }
}
