/*
 * Dialog body that inflates one of two layouts depending on APIVersionUtils.isOcean() and holds
 * the always-present top panel. The recommend, button, checkbox and extra sections, and the app
 * list, sit in ViewStubs. Each is inflated the first time a setter or initListView needs it, then
 * cached in a field. initListView fills a RecyclerView with AppInfo entries, picking columns and
 * height from the list size, the export flag, screen density and font scale; in the non-export
 * Ocean case it also restyles the title, message, summary and buttons. Attach and
 * configuration-change events are passed to an optional OnConfigChangedListener.
 */
package com.evmerel.updater.ui.dialogcontent;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmerel.updater.R;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.ui.adapter.AppListAdapter;
import com.evmerel.updater.ui.dialogcontent.panel.ButtonClickInterface;
import com.evmerel.updater.ui.dialogcontent.panel.ButtonPanel;
import com.evmerel.updater.ui.dialogcontent.panel.CheckboxPanel;
import com.evmerel.updater.ui.dialogcontent.panel.RecommendPanel;
import com.evmerel.updater.ui.dialogcontent.panel.TopPanel;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.FontSizeLimitUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.UiUtils;

import java.util.List;

public class NormalContentView extends RelativeLayout {

    private static final String TAG = "Updater/NormalContentView";
    private TopPanel mTopPanel;
    private RecommendPanel mRecommendPanel;
    private ButtonPanel mButtonPanel;
    private CheckboxPanel mCheckboxPanel;
    private RecyclerView mListContainer;
    private TextView mExtraText;
    /**
     * Optional; both lifecycle overrides below skip it while null.
     */
    private OnConfigChangedListener mOnConfigChangedListener;
    private View mContentView;

    public NormalContentView(Context context) {
        this(context, null);
    }

    public NormalContentView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public NormalContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public NormalContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // With attachToRoot true, inflate returns the root, so mContentView is this view itself
        // and lookups on it search the freshly attached children.
        mContentView = LayoutInflater.from(context).inflate(APIVersionUtils.isOcean() ? R.layout.dialog_content_view_2 : R.layout.dialog_content_view, this, true);
        if (APIVersionUtils.isOcean()) {
            // Only the bottom padding is replaced on Ocean; the other three sides keep their
            // current values.
            mContentView.setPadding(mContentView.getPaddingLeft(), mContentView.getPaddingTop(),
                    mContentView.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.dialog_message_padding_bottom_rom13));
        }
        // The top panel is resolved eagerly because setTitle, setMessage and setSummary use it
        // without a null check.
        mTopPanel = mContentView.findViewById(R.id.dialog_top_panel);
    }

    public void setTitle(String title) {
        mTopPanel.setTitle(title);
    }

    public void setMessage(String message) {
        mTopPanel.setMessage(message);
    }

    public void setSummary(String summary) {
        mTopPanel.setSummary(summary);
    }

    public void setDetail(String detail) {
        getRecommendPanel().setDetail(detail);
    }

    public void setDetail(String detail, boolean link, ButtonClickInterface callback) {
        getRecommendPanel().setDetail(detail, link, callback);
    }

    public void setMore(String more, ButtonClickInterface callback) {
        getRecommendPanel().setMore(more, callback);
    }


    /**
     * Inflates the extra section on first use, then sets its text.
     */
    public void setExtra(String extra) { getExtraPanel().setText(extra); }
    public void setPositiveButton(String text) {
        getButtonPanel().setPositiveButton(text);
    }

    public void setPositiveButton(String text, ButtonClickInterface callback) {
        getButtonPanel().setPositiveButton(text, callback);
    }

    public void setNeutralButton(String text) {
        getButtonPanel().setNeutralButton(text);
    }

    public void setNeutralButton(String text, ButtonClickInterface callback) {
        getButtonPanel().setNeutralButton(text, callback);
    }

    public void setNegativeButton(String text) {
        getButtonPanel().setNegativeButton(text);
    }

    public void setNegativeButton(String text, ButtonClickInterface callback) {
        getButtonPanel().setNegativeButton(text, callback);
    }

    public void setOnCheckboxChangedListener(CheckboxPanel.CheckboxChangedListener callback) {
        getCheckboxPanel().setOnCheckboxChangedListener(callback);
    }

    public void adaptForNightInstallInduce() {
        getButtonPanel().adaptForNightInstallInduce();
    }

    /**
     * A ViewStub can be inflated only once and is then removed from the hierarchy, so the cached
     * field is what keeps a second call from looking up a stub that is gone.
     */
    private TextView getExtraPanel() {

        if (mExtraText == null) {
            final ViewStub extra = (ViewStub) mContentView.findViewById(R.id.extra_panel);
            final RelativeLayout extraView = (RelativeLayout) extra.inflate();
            extraView.setVisibility(VISIBLE);
            mExtraText = extraView.findViewById(R.id.extra_text);
            // On Ocean the text is pinned to the start edge with symmetric horizontal margins and
            // left-aligned.
            if (APIVersionUtils.isOcean()) {
                int margin = getResources().getDimensionPixelSize(R.dimen.dialog_content_margin_horizontal_rom13);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mExtraText.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.setMarginStart(margin);
                layoutParams.setMarginEnd(margin);
                mExtraText.setGravity(Gravity.START);
            }
            UiUtils.setFontWeight(mExtraText, 55);
        }
        return mExtraText;
    }


    private CheckboxPanel getCheckboxPanel() {

        if (mCheckboxPanel == null) {
            final ViewStub checkbox = (ViewStub) mContentView.findViewById(R.id.checkbox_panel);
            // The stub's layout root must be a CheckboxPanel or this cast throws; the button and
            // recommend getters below follow the same pattern with their own panel types.
            mCheckboxPanel = (CheckboxPanel) checkbox.inflate();
        }
        return mCheckboxPanel;
    }

    private ButtonPanel getButtonPanel() {

        if (mButtonPanel == null) {
            final ViewStub button = (ViewStub) mContentView.findViewById(R.id.button_panel);
            mButtonPanel = (ButtonPanel) button.inflate();
        }
        return mButtonPanel;
    }

    private RecommendPanel getRecommendPanel() {

        if (mRecommendPanel == null) {
            ViewStub recommend = (ViewStub) mContentView.findViewById(R.id.recommend_panel);
            mRecommendPanel = (RecommendPanel) recommend.inflate();
        }
        return mRecommendPanel;
    }

    /**
     * Only the first call inflates the list stub; every call re-applies height, layout manager and
     * a new adapter. Returns this for chaining.
     */
    public NormalContentView initListView(final List<AppInfo> list) {
        if (mListContainer == null) {

            ScrollView scrollView = (ScrollView) mContentView.findViewById(R.id.scrollView);
            // Outside Ocean the scroll view's height cap is set to 0, i.e. removed, so the list
            // area is not clipped by it.
            if (!APIVersionUtils.isOcean() && (scrollView instanceof MaxLayoutScrollView)) {
                ((MaxLayoutScrollView) scrollView).setMaxHeight(0);
            }

            final ViewStub list_view = (ViewStub) mContentView.findViewById(R.id.list_View);
            View listView = list_view.inflate();
            mListContainer = (RecyclerView) listView.findViewById(R.id.list_container);
        }
        final float size = (float) UiUtils.getScaleForDensityChanged(getResources().getDisplayMetrics().densityDpi);
        final boolean isOcean = APIVersionUtils.isOcean();
        final boolean isExport = ConstantsUtils.ISEXPORT;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mListContainer.getLayoutParams();
        final int listSize = list.size();
        // Column count is the list size capped at 3 for export or 4 otherwise: 5 export apps give
        // 3 columns, 2 domestic apps give 2, 6 domestic apps give 4. An empty list gives 0, which
        // GridLayoutManager does not accept, so the grid path needs at least one app.
        int maxColumn = listSize;
        if (isExport && listSize >= 3) {
            maxColumn = 3;
        } else if (!isExport && listSize >= 4) {
            maxColumn = 4;
        }
        int height;
        // Branches are tried in order: Ocean, then small-scale export over 3 apps, then large
        // lists, then mid-size export, else minimum. For example, 5 export apps at scale 1.0 get
        // mid height, at scale 0.9 the maximum divided by 1.6, 7 export apps the maximum, and 3
        // domestic apps the minimum.
        if (isOcean) {
            double fontScale = 0;
            Context context = getContext();
            DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
            double magnification = FontSizeLimitUtils.getScaleByCurrLevel(getContext());
            // An enlarged font level adds 20dp, converted to pixels by the display density, to the
            // Ocean list height.
            if (magnification > 1) {
                fontScale = 20F * mDisplayMetrics.density;
            }
            height = (int) (getContext().getResources().getDimension(R.dimen.app_list_height_os2) + fontScale);
        } else if (isExport && listSize > 3 && (double) size < 1.0D) {
            height = (int) (getContext().getResources().getDimension(R.dimen.app_list_max_height) / 1.6F);
        } else if ((isExport && listSize > 6) || !isExport && listSize > 4) {
            height = (int) getContext().getResources().getDimension(R.dimen.app_list_max_height);
        } else if (isExport && listSize > 3) {
            height = (int) getContext().getResources().getDimension(R.dimen.app_list_mid_height);
        } else {
            height = (int) getContext().getResources().getDimension(R.dimen.app_list_min_height);
        }
        // Changes the existing params object in place.
        layoutParams.height = height;

        if (isOcean) {
            // Ocean shows the apps as one horizontal row instead of a grid.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            mListContainer.setLayoutManager(layoutManager);
            int offset = getResources().getDimensionPixelSize(R.dimen.app_list_item_offset);
            mListContainer.addItemDecoration(new RecyclerView.ItemDecoration() {

                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The first item gets the edge space minus the offset on its left, other items
                    // just minus the offset, and the last item gets the edge space on its right.
                    // With a 16px space and a 4px offset: first left 12, middle left -4, last
                    // right 16. A single item gets both edges.
                    final int position = parent.getChildAdapterPosition(view);
                    final int space_0 = position == 0 ? getContext().getResources().getDimensionPixelSize(R.dimen.dialog_list_space_H_os2): 0;
                    final int space_1 = position == listSize - 1 ? getContext().getResources().getDimensionPixelSize(R.dimen.dialog_list_space_H_os2) : 0;
                    outRect.left = space_0 - offset;
                    outRect.top = 0;
                    outRect.right = space_1;
                    outRect.bottom = 0;
                }
            });
        } else {
            // The grid uses the maxColumn value computed above as its span count.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), maxColumn);
            mListContainer.setLayoutManager(layoutManager);
        }
        AppListAdapter mAdapter = new AppListAdapter(getContext(), list);
        mListContainer.setAdapter(mAdapter);

        // Non-export dialogs left-align the message and inset the three dividers by the summary
        // padding.
        if (!isExport) {

            // These lookups go through the whole attached hierarchy, so each id used below must
            // already be inflated, or the following calls dereference null.
            TextView mAppListSummary = findViewById(R.id.dialog_message);
            mAppListSummary.setGravity(Gravity.START);
            ImageView divide_line1 = findViewById(R.id.divide_line1);
            ImageView divide_line2 = findViewById(R.id.divide_line2);
            ImageView divide_line3 = findViewById(R.id.divide_line3);

            int padding = (int) getResources().getDimension(R.dimen.dialog_list_summary_padding_h);

            RelativeLayout.LayoutParams divide_lp1 = (RelativeLayout.LayoutParams) divide_line1.getLayoutParams();
            divide_lp1.setMarginStart(padding);
            divide_lp1.setMarginEnd(padding);
            RelativeLayout.LayoutParams divide_lp2 = (RelativeLayout.LayoutParams) divide_line2.getLayoutParams();
            divide_lp2.setMarginStart(padding);
            divide_lp2.setMarginEnd(padding);
            RelativeLayout.LayoutParams divide_lp3 = (RelativeLayout.LayoutParams) divide_line3.getLayoutParams();
            divide_lp3.setMarginStart(padding);
            divide_lp3.setMarginEnd(padding);

            if (isOcean) {
                // INVISIBLE hides the dividers but keeps their space in the layout, unlike GONE.
                divide_line1.setVisibility(View.INVISIBLE);
                divide_line2.setVisibility(View.INVISIBLE);
                divide_line3.setVisibility(View.INVISIBLE);

                // The density scale only affects text and margins on foldable devices; elsewhere
                // the factor stays 1.0.
                final float foldableSize = APIVersionUtils.isFoldable() ? size : 1.0F;
                LogUtils.i("Updater", "showIncompatibleWarning:" + foldableSize);
                int x = getResources().getDimensionPixelSize(R.dimen.dialog_text_View_H);
                // This scaled vertical gap is reused as the list's top margin and the summary's
                // top and bottom margins.
                int y = (int) ((float)getResources().getDimensionPixelSize(R.dimen.dialog_list_space_V_os2) * foldableSize);

                layoutParams.topMargin = y;

                TextView mTitle = findViewById(R.id.dialog_title);
                RelativeLayout.LayoutParams titleLp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                titleLp.topMargin = (int) (getResources().getDimension(R.dimen.dialog_title_margin_top_os2) * foldableSize);
                // Sizes are in sp, so the user's font scale still applies on top of foldableSize.
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F * foldableSize);
                mTitle.setTextColor(0xFF171616);

                RelativeLayout.LayoutParams messageLp = (RelativeLayout.LayoutParams) mAppListSummary.getLayoutParams();
                messageLp.topMargin = (int) (getResources().getDimension(R.dimen.dialog_title_message_os2) * foldableSize);
                mAppListSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F * foldableSize);
                messageLp.setMarginStart(x);
                messageLp.setMarginEnd(x);

                TextView mSummary = findViewById(R.id.dialog_list_summary);
                // The summary sits in a ConstraintLayout, so its params use that class, unlike the
                // title and message.
                ConstraintLayout.LayoutParams summaryLp = (ConstraintLayout.LayoutParams) mSummary.getLayoutParams();
                mSummary.setGravity(Gravity.START);
                mSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F * foldableSize);
                mSummary.setPadding(0, 0, 0, 0);
                summaryLp.topMargin = y;
                summaryLp.bottomMargin = y;
                summaryLp.setMarginEnd(x);
                summaryLp.setMarginStart(x);

                Button mPositiveButton = findViewById(R.id.positive_button);
                mPositiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F * foldableSize);
                RelativeLayout.LayoutParams positeveLp = (RelativeLayout.LayoutParams) mPositiveButton.getLayoutParams();
                positeveLp.height = getResources().getDimensionPixelSize(R.dimen.button_height_46);
                positeveLp.topMargin = getResources().getDimensionPixelOffset(R.dimen.margin_horizontal);
                Button mNegativeButton = findViewById(R.id.negative_button);
                mNegativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F * foldableSize);
                RelativeLayout.LayoutParams negativeLp = (RelativeLayout.LayoutParams) mNegativeButton.getLayoutParams();
                negativeLp.height = getResources().getDimensionPixelSize(R.dimen.button_height_46);
                negativeLp.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_button_top);
                // The offset is subtracted from the current bottom margin rather than setting an
                // absolute value.
                negativeLp.bottomMargin -= getResources().getDimensionPixelSize(R.dimen.dialog_button_bottom_offset);

                UiUtils.setFontWeight(mTitle, 80);
                UiUtils.setFontWeight(mAppListSummary, 50);
                UiUtils.setFontWeight(mSummary, 50);
                FontSizeLimitUtils.resetFontsizeIfneeded(getContext(), 6, mPositiveButton, mNegativeButton);
            }
        }
        // Returned so callers can chain further setup.
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forwarded after the framework's own handling.
        if (mOnConfigChangedListener != null) {
            mOnConfigChangedListener.onAttachedToWindow();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOnConfigChangedListener != null) {
            mOnConfigChangedListener.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Holds a single listener; a new call replaces the previous one and null stops forwarding.
     */
    public void setOnConfigChangedListener(OnConfigChangedListener mOnConfigChangedListener) {
        this.mOnConfigChangedListener = mOnConfigChangedListener;
    }
}
