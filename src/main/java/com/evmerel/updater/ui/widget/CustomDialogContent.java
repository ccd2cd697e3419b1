/*
 * Builds a dialog body holding a main message and a smaller tips line, inflating one of two
 * layouts depending on APIVersionUtils.isOcean(). When FlipInnerOuterUtil reports the flip outer
 * screen, or the caller forces it, the view shrinks the text and tightens the margins. Every
 * constructor ends in initView, which looks up the child views and then calls adaptFlipOuterUi.
 * That method reads mIsForceOuter, so the flag has to be set before initView runs. setMainText and
 * setTipsText only push text into the inflated TextViews.
 */
package com.evmerel.updater.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.FlipInnerOuterUtil;
import com.evmerel.updater.ui.dialogcontent.MaxLayoutScrollView;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.UiUtils;

public class CustomDialogContent extends LinearLayout {

    private TextView mMainTextView;
    private TextView mTipsTextView;

    private LinearLayout mDialogMsgLl;
    private MaxLayoutScrollView mDialogScrollView;

    /**
     * When true, the outer-screen adjustments are applied even if the flip check is false. The
     * flag is also passed to obtainOuterDisCtxIfNeed when choosing the context that dimensions are
     * read from.
     */
    private boolean mIsForceOuter;

    public CustomDialogContent(Context context, boolean isForceOuter) {
        // Passes null attrs and zero styles. The flag is assigned after super but before initView,
        // because adaptFlipOuterUi reads it during construction.
        super(context, null, 0, 0);
        mIsForceOuter = isForceOuter;
        initView(context);
    }

    public CustomDialogContent(Context context) {
        this(context, null);
    }

    public CustomDialogContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDialogContent(Context context, AttributeSet attrs,
            int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Constructors used for XML inflation leave mIsForceOuter false, so only the flip-screen check
     * decides whether the outer layout is applied.
     */
    public CustomDialogContent(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int layoutRes = R.layout.custom_dialog_content;
        // Both layout variants need the four ids looked up below. A missing id leaves its field
        // null: the setters tolerate that, but adaptFlipOuterUi dereferences the fields directly.
        layoutRes = APIVersionUtils.isOcean() ? R.layout.custom_dialog_content_rom13 : layoutRes;
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the newly added children.
        View content = inflater.inflate(layoutRes, this, true);
        mMainTextView = content.findViewById(R.id.message_main);
        mTipsTextView = content.findViewById(R.id.message_tips);
        mDialogMsgLl = content.findViewById(R.id.dialog_message_ll);
        mDialogScrollView = content.findViewById(R.id.dialog_scroll_view);
        UiUtils.setNightMode(mTipsTextView, 0);

        adaptFlipOuterUi();
    }

    public void setMainText(String text) {
        if (mMainTextView != null) {
            mMainTextView.setText(text);
        }
    }

    public void setTipsText(String text) {
        if (mTipsTextView != null) {
            mTipsTextView.setText(text);
        }
    }

    /**
     * Runs once, from initView. Dimensions come from the context returned by FlipInnerOuterUtil
     * rather than getContext() directly. The text sizes are fixed at 13sp and 11sp.
     */
    private void adaptFlipOuterUi() {
        if (FlipInnerOuterUtil.isFlipOuterScreen() || mIsForceOuter) {
            Context context = FlipInnerOuterUtil.obtainOuterDisCtxIfNeed(getContext(), mIsForceOuter);
            mMainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            mTipsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

            // The casts assume the scroll view and tips text sit in a LinearLayout and the message
            // block sits in a FrameLayout. Moving them to another parent type in either layout
            // would throw ClassCastException.
            LayoutParams lp = (LayoutParams) mDialogScrollView.getLayoutParams();
            lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.flip_dialog_scroll_view_margin_bottom);
            // The dimension is negated, so the scroll view is pulled upward by that amount instead
            // of being pushed down.
            lp.topMargin = -context.getResources().getDimensionPixelSize(R.dimen.flip_dialog_scroll_view_margin_top);

            FrameLayout.LayoutParams msgLl = (FrameLayout.LayoutParams) mDialogMsgLl.getLayoutParams();
            int margin = context.getResources().getDimensionPixelSize(R.dimen.flip_dialog_message_ll_margin_start_end);
            msgLl.setMarginStart(margin);
            msgLl.setMarginEnd(margin);

            LayoutParams tipLp = (LayoutParams) mTipsTextView.getLayoutParams();
            tipLp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.flip_message_tips_text_margin_top);
            // The params are changed in place without requestLayout. This works because the view
            // is still being constructed and has not been laid out yet.
            tipLp.bottomMargin = 0;
        }
    }
}
