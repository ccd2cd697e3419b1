/*
 * Detail and more text block for a dialog, where a tap on either reports MORE_BUTTON to a
 * ButtonClickInterface. The constructor picks a text color list from the isTier and isOverRom
 * checks; onFinishInflate finds the two text views, wires the more view's click, applies that
 * color and adjusts layout on isOcean platforms. setDetail can append a tappable phrase to the
 * detail text that carries its own listener, apart from the one stored by setMore. All setters are
 * ignored until inflation has filled the view fields.
 */
package com.evmerel.updater.ui.dialogcontent.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.UpdaterR;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.UiUtils;

public class RecommendPanel extends RelativeLayout {
    private static final String TAG = "Updater/DialogMessageView";
    private TextView mDialogMsgDetail;
    private TextView mDialogMsgMore;
    /**
     * Listener for the more view only; the link built in setDetail calls the listener passed with
     * it instead.
     */
    private ButtonClickInterface mClickListener;
    private ColorStateList mButtonColorListId;

    public RecommendPanel(Context context) {
        this(context, null);
    }

    public RecommendPanel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RecommendPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    /**
     * On non-tier ROMs with no matching version branch, mButtonColorListId stays null and the
     * "more" text keeps its default color in onFinishInflate.
     */
    public RecommendPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!APIVersionUtils.isTier()) {
            if (APIVersionUtils.isOverRom(12.0f)) {
                mButtonColorListId = getResources().getColorStateList(R.color.selector_text_vivo_blue_12, null);
            } else if (APIVersionUtils.isOverRom(9.0f)) {
                mButtonColorListId = getResources().getColorStateList(R.color.selector_text_vivo_blue_9, null);
            } else if (APIVersionUtils.isOverRom(4.0f)) {
                mButtonColorListId = getResources().getColorStateList(R.color.selector_text_vivo_blue, null);
            }
        } else {
            mButtonColorListId = getResources().getColorStateList(R.color.selector_text_vivo_blue, null);
        }
    }

    /**
     * Replaces any earlier text, linked or not, but leaves a movement method set by the link
     * overload in place.
     */
    public void setDetail(String detail) {
        if (mDialogMsgDetail != null) {
            mDialogMsgDetail.setText(detail);
            mDialogMsgDetail.setVisibility(VISIBLE);
        }
    }

    public void setDetail(String detail, boolean isLink, ButtonClickInterface clickListener) {
        if (mDialogMsgDetail != null) {
            // LinkMovementMethod is what delivers taps to the ClickableSpan built below; the link
            // color comes from a selector resource.
            if (isLink) {
                mDialogMsgDetail.setLinkTextColor(getResources()
                        .getColorStateList(UpdaterR.Color.weak_selector_text_color_id, null));
                mDialogMsgDetail.setMovementMethod(LinkMovementMethod.getInstance());
                // These follow setMovementMethod, which switches focusable and clickable on, so
                // the view as a whole ends up taking neither focus nor clicks.
                mDialogMsgDetail.setFocusable(false);
                mDialogMsgDetail.setClickable(false);
                mDialogMsgDetail.setLongClickable(false);
                String clickString = getContext().getString(R.string.cross_version_details);
                // Three spaces separate detail and phrase. Example: detail "Abc" and a 7-character
                // phrase give "Abc   " plus the phrase, so clickStart is 6 and clickEnd is 13,
                // covering just the phrase.
                String completeString = detail + "   " + clickString;
                int clickStart = completeString.indexOf(clickString);
                int clickEnd = clickStart + clickString.length();
                SpannableString spannableString = new SpannableString(completeString);
                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint textPaint) {
                        // The paint's link color comes from setLinkTextColor above; Material You
                        // swaps in the dialog primary color instead, and the underline is removed
                        // either way.
                        int linkDefaultColor = textPaint.linkColor; // 如有需要可改为自己的APP标准颜色
                        if (UiUtils.isSupportMaterialYou()) {
                            int primary = getContext().getColor(R.color.dialog_colorPrimary);
                            textPaint.setColor(primary);
                        } else {
                            textPaint.setColor(linkDefaultColor);
                        }
                        textPaint.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View view) {
                        LogUtils.i(TAG, "detail click");
                        if (null != clickListener) {
                            clickListener.onButtonClick(ButtonClickInterface.MORE_BUTTON);
                        }
                    }
                };
                // Exclusive at both ends, so the span does not grow over text inserted at its
                // edges.
                spannableString.setSpan(span, clickStart, clickEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDialogMsgDetail.setText(spannableString);
            } else {
                mDialogMsgDetail.setText(detail);
            }
            mDialogMsgDetail.setVisibility(VISIBLE);
        }
    }

    /**
     * Stores the listener that the click handler from onFinishInflate reads at tap time, so it
     * applies to later taps.
     */
    public void setMore(String more, ButtonClickInterface listener) {
        if (mDialogMsgMore != null) {
            mDialogMsgMore.setText(more);
            mDialogMsgMore.setVisibility(VISIBLE);
            mClickListener = listener;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDialogMsgDetail = findViewById(R.id.dialog_message_detail);
        mDialogMsgMore = findViewById(R.id.dialog_message_more);
        mDialogMsgMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onButtonClick(ButtonClickInterface.MORE_BUTTON);
                }
            }
        });
        // Skipped when the constructor chose no color list, leaving the layout's own color.
        if (mButtonColorListId != null) {
            mDialogMsgMore.setTextColor(mButtonColorListId);
        }
        adaptRom();
    }

    private void adaptRom() {
        // On isOcean platforms both text views are pinned to the parent start with equal side
        // margins, start gravity and font weight 55; params are edited in place during
        // onFinishInflate, before layout.
        if (APIVersionUtils.isOcean()) {
            int paddingSide = getResources().getDimensionPixelSize(R.dimen.dialog_content_margin_horizontal_rom13);
            RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) mDialogMsgDetail.getLayoutParams();
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            textLayoutParams.setMarginStart(paddingSide);
            textLayoutParams.setMarginEnd(paddingSide);
            mDialogMsgDetail.setGravity(Gravity.START);
            RelativeLayout.LayoutParams moreLayoutParams = (RelativeLayout.LayoutParams) mDialogMsgMore.getLayoutParams();
            moreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            moreLayoutParams.setMarginStart(paddingSide);
            moreLayoutParams.setMarginEnd(paddingSide);
            mDialogMsgMore.setGravity(Gravity.START);
            UiUtils.setFontWeight(mDialogMsgDetail, 55);
            UiUtils.setFontWeight(mDialogMsgMore, 55);
        }
    }
}
