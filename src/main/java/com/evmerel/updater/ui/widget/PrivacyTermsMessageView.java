/*
 * Shows a list of privacy terms as HTML text with a checkbox and an expand control on each row,
 * plus an "agree all" checkbox and agree/refuse buttons. The caller fills the list with
 * initPrivacyTerms and receives button presses through an OnButtonClickListener. Each row object
 * is shared between the view's own list and the adapter's copy, so a checked or expanded flag set
 * on either side shows up in both. The agree button is enabled only while mCheckedAll is true, and
 * that flag is kept in step from two places: the agree-all click handler and each row's checkbox
 * handler.
 */
package com.evmerel.updater.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PrivacyTermsMessageView extends LinearLayout {
    private Context mContext;
    private LinearLayout mAgreeAllLayout;
    private Button mAgreeButton;
    private TextView mRefuseButton;
    private TextView mTitle;
    private ListView mListView;
    private CheckBox mAgreeAll;
    /**
     * Holds its own list of references to the same PrivacyTermsItem objects as mPrivacyTerms, so
     * it must be refreshed with setPrivacyTerms after that list is rebuilt.
     */
    private PrivacyTermsAdapter mAdapter;
    private List<PrivacyTermsItem> mPrivacyTerms;
    /**
     * Scratch reference to the layout params of the row being bound or expanded; the value is
     * reused and overwritten on every use.
     */
    private RelativeLayout.LayoutParams mLp;
    /**
     * Height in pixels of a collapsed row's text; expanded rows use WRAP_CONTENT instead.
     */
    private int mPrivacyTermsContentHeight = 0;
    /**
     * True while every row is checked; it mirrors the agree-all checkbox and decides whether the
     * agree button is enabled.
     */
    private boolean mCheckedAll;
    private Handler mHandler;
    /**
     * Posted to rebind the adapter after the agree-all toggle changes the checked flag of every
     * item at once.
     */
    private Runnable mRunnable;
    private OnButtonClickListener mListener;

    public PrivacyTermsMessageView(Context context) {
        this(context, null);
    }

    public PrivacyTermsMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivacyTermsMessageView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PrivacyTermsMessageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mContext = context;
        // initData must run before initView, because initView hands mAdapter to the ListView and
        // the agree-all listener uses mHandler; both are created here.
        initData(context);
        initView(context);
    }

    private void initData(Context context) {
        mPrivacyTermsContentHeight = context.getResources()
                .getDimensionPixelOffset(R.dimen.new_privacy_terms_content_height);
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.setPrivacyTerms(mPrivacyTerms);
                }
            }
        };
        mPrivacyTerms = new ArrayList<>();
        mAdapter = new PrivacyTermsAdapter(mPrivacyTerms);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.privacy_terms_message_layout, this, true);
        mListView = findViewById(R.id.privacy_terms_content);
        mAgreeAllLayout = findViewById(R.id.agree_all_layout);
        mAgreeAll = findViewById(R.id.agree_all);
        mAgreeButton = findViewById(R.id.agree_button);
        mRefuseButton = findViewById(R.id.refuse_button);
        mTitle = findViewById(R.id.dialog_title);
        mListView.setOverScrollMode(OVER_SCROLL_NEVER);
        mListView.setAdapter(mAdapter);
        mAgreeAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agree-all click flips the shared flag, then forces every item to match it
                // and enables the agree button only when all are checked. With an empty list, this
                // toggle alone switches the agree button on and off.
                mCheckedAll = !mCheckedAll;
                for (PrivacyTermsItem item : mPrivacyTerms) {
                    if (mCheckedAll) {
                        item.setChecked(true);
                    } else {
                        item.setChecked(false);
                    }
                }
                if (mCheckedAll) {
                    mAgreeButton.setEnabled(true);
                } else {
                    mAgreeButton.setEnabled(false);
                }
                // Any refresh still pending from an earlier tap is dropped first, so only one
                // rebind runs for the latest state.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.post(mRunnable);
            }
        });

        mAgreeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAgreeButtonClick();
                }
            }
        });

        mRefuseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRefuseButtonClick();
                }
            }
        });

        if (UiUtils.isSupportMaterialYou()) {
            float radius = getResources().getDimension(R.dimen.download_control_button_radius);

            int colorTextNormal = this.getContext().getColor(R.color.dialog_colorOnPrimary);
            mAgreeButton.setTextColor(colorTextNormal);
            int colorBackgroundNormal = getContext().getColor(R.color.dialog_colorPrimary);
            GradientDrawable gradientNormal = UiUtils.getDrawable(radius, colorBackgroundNormal, 0, 0);
            int alpha = UiUtils.getColorWithAlpha(0.2f, colorBackgroundNormal);
            GradientDrawable pressedNormal = UiUtils.getDrawable(radius, alpha, 0, 0);

            // Entries are matched in the order they were added and the first match wins: enabled
            // and pressed uses the faded fill, enabled and not pressed uses the solid fill, and
            // the empty state set catches every other case (a disabled button), which also gets
            // the faded fill.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                    pressedNormal);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed},
                    gradientNormal);
            stateListDrawable.addState(new int[]{}, pressedNormal);
            mAgreeButton.setBackground(stateListDrawable);

            //文字按钮状态切换
            int textColorPressedNormal = UiUtils.getColorWithAlpha(0.2f, colorBackgroundNormal);
            // A pressed refuse button draws its text at 20% alpha of the primary colour; otherwise
            // the text uses the full colour.
            int[][] stateNormal = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{},
            };
            int[] colorsNormal = new int[]{textColorPressedNormal, colorBackgroundNormal};
            ColorStateList colorStateList = new ColorStateList(stateNormal, colorsNormal);
            mRefuseButton.setTextColor(colorStateList);

            ColorStateList stateList = getResources().getColorStateList(R.color.checkbox_color_v31);
            mAgreeAll.setButtonTintList(stateList);
        }
    }

    /**
     * Does nothing when list is null, so the rows shown before stay. Otherwise each string is
     * parsed as legacy-mode HTML into a new unchecked, collapsed item. mCheckedAll and the
     * agree-all checkbox are not reset here.
     */
    public void initPrivacyTerms(List<String> list, String privacyTerms) {
        if (list == null) {
            return;
        }
        mPrivacyTerms.clear();
        for (String s : list) {
            PrivacyTermsItem item = new PrivacyTermsItem(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY));
            mPrivacyTerms.add(item);
        }
        // With exactly one term, the agree-all row is hidden and that term starts fully expanded.
        // Checking its own checkbox then enables the agree button, because the row loop reaches
        // the last index with every item checked.
        if (mPrivacyTerms.size() == 1) {
            mAgreeAllLayout.setVisibility(GONE);
            mPrivacyTerms.get(0).setExpanded(true);
        }
        mAdapter.setPrivacyTerms(mPrivacyTerms);
    }

    /**
     * Sets the text and makes the title visible if the layout had hidden it.
     */
    public void setTitle(String title) {
        if (mTitle != null) {
            mTitle.setText(title);
            if (mTitle.getVisibility() != VISIBLE) {
                mTitle.setVisibility(VISIBLE);
            }
        }
    }

    class PrivacyTermsAdapter extends BaseAdapter {
        private List<PrivacyTermsItem> mList = new ArrayList<>();

        public PrivacyTermsAdapter(List<PrivacyTermsItem> list) {
            mList.clear();
            mList.addAll(list);
        }

        public void setPrivacyTerms(List<PrivacyTermsItem> list) {
            mList.clear();
            mList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.privacy_terms_item, null);
                holder = new ViewHolder();
                holder.content = (TextView) convertView.findViewById(R.id.privacy_terms);
                holder.expand = (TextView) convertView.findViewById(R.id.expand_button);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
                holder.gradientImg = (ImageView) convertView.findViewById(R.id.gradient_img);
                //高版本样式适配
                if (UiUtils.isSupportMaterialYou()) {
                    UiUtils.setTextBtnSelectorMaterialYouMode(holder.expand);

                    ColorStateList stateList = getResources().getColorStateList(R.color.checkbox_color_v31);
                    holder.checkBox.setButtonTintList(stateList);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PrivacyTermsItem item = (PrivacyTermsItem) getItem(position);
            holder.content.setText(item.getContent());
            holder.checkBox.setChecked(item.isChecked());
            // A collapsed row keeps its text clipped to the fixed height and shows the gradient
            // overlay and the expand button; an expanded row wraps its content and hides both.
            if (item.isExpanded()) {
                mLp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
                mLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.expand.setVisibility(View.GONE);
                holder.gradientImg.setVisibility(GONE);
            } else {
                mLp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
                mLp.height = mPrivacyTermsContentHeight;
                holder.expand.setVisibility(View.VISIBLE);
                holder.gradientImg.setVisibility(VISIBLE);
            }
            // Listeners are set again on every bind so they capture this call's position and
            // holder rather than those of an item the recycled row showed before.
            holder.expand.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanding is permanent for the item: no control here sets it back to
                    // collapsed. The row's views are updated in place without notifying the
                    // adapter.
                    PrivacyTermsItem i = (PrivacyTermsItem) getItem(position);
                    i.setExpanded(true);
                    mLp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
                    mLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    holder.expand.setVisibility(View.GONE);
                    holder.gradientImg.setVisibility(GONE);
                }
            });

            holder.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrivacyTermsItem i = (PrivacyTermsItem) getItem(position);
                    // After toggling this item, the loop looks for the first unchecked item. For
                    // example, with three items where the first two are already checked, checking
                    // the third passes j = 0 and 1 and then meets j = 2 as the last index, so
                    // agree-all is turned on. Unchecking item 0 while all are checked stops at j =
                    // 0 and turns it off.
                    i.setChecked(!i.isChecked());
                    for (int j = 0; j < mList.size(); j++) {
                        if (!mList.get(j).isChecked()) {
                            if (mCheckedAll) {
                                mCheckedAll = false;
                                // setChecked does not fire the agree-all OnClickListener, so this
                                // sync does not trigger a second toggle of every item.
                                mAgreeAll.setChecked(false);
                                mAgreeButton.setEnabled(false);
                            }
                            break;
                        } else {
                            if (j == mList.size() - 1 && !mCheckedAll) {
                                mCheckedAll = true;
                                mAgreeAll.setChecked(true);
                                mAgreeButton.setEnabled(true);
                            }
                        }
                    }
                }
            });
            return convertView;
        }
    }

    class ViewHolder {
        TextView content;
        TextView expand;
        ImageView gradientImg;
        CheckBox checkBox;
    }

    /**
     * Per-term state. The one-argument constructor starts an item unchecked and collapsed.
     */
    class PrivacyTermsItem {
        private Spanned content;
        private boolean checked;
        private boolean isExpanded;

        public PrivacyTermsItem(Spanned content) {
            this.content = content;
            this.checked = false;
            this.isExpanded = false;
        }

        public PrivacyTermsItem(boolean checked, Spanned content, boolean isExpanded) {
            this.checked = checked;
            this.content = content;
            this.isExpanded = isExpanded;
        }

        public Spanned getContent() {
            return content;
        }

        public void setContent(Spanned content) {
            this.content = content;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isExpanded() {
            return isExpanded;
        }

        public void setExpanded(boolean expanded) {
            isExpanded = expanded;
        }

        @Override
        public String toString() {
            return "checked:" + isChecked() + "\t" +
                    "isExpanded:" + isExpanded();
        }
    }

    /**
     * Gets agree and refuse presses. A press is silently ignored while no listener is set.
     */
    public interface OnButtonClickListener {
        void onAgreeButtonClick();
        void onRefuseButtonClick();
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }
}
