/*
 * Title, message and summary block at the top of a dialog. Each setter sets its text and reveals
 * its view, but does nothing until onFinishInflate has found the views; onFinishInflate also
 * adjusts margins, gravity and font weight on isOcean platforms. The constructor picks a protected
 * color list from the isTier and isOverRom checks, the first matching branch winning.
 */
package com.evmerel.updater.ui.dialogcontent.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.UiUtils;

public class TopPanel extends RelativeLayout {
    private TextView mTitle;
    private TextView mMessage;
    private TextView mSummary;
    /**
     * Null when the platform is not tier and no isOverRom branch matches; tier platforms get the
     * base selector.
     */
    protected ColorStateList mColorStateList;

    public TopPanel(Context context) {
        this(context, null);
    }

    public TopPanel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TopPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public TopPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!APIVersionUtils.isTier()) {
            if (APIVersionUtils.isOverRom(12.0f)) {
                mColorStateList = getResources().getColorStateList(R.color.selector_text_vivo_blue_12, null);
            } else if (APIVersionUtils.isOverRom(9.0f)) {
                mColorStateList = getResources().getColorStateList(R.color.selector_text_vivo_blue_9, null);
            } else if (APIVersionUtils.isOverRom(4.0f)) {
                mColorStateList = getResources().getColorStateList(R.color.selector_text_vivo_blue, null);
            }
        } else {
            mColorStateList = getResources().getColorStateList(R.color.selector_text_vivo_blue, null);
        }
    }

    /**
     * Calls before inflation are dropped, not stored, so content must be set after the layout is
     * inflated.
     */
    public void setTitle(String title) {
        if (mTitle != null) {
            mTitle.setText(title);
            mTitle.setVisibility(VISIBLE);
        }
    }

    public void setMessage(String message) {
        if (mMessage != null) {
            mMessage.setText(message);
            mMessage.setVisibility(VISIBLE);
        }
    }

    public void setSummary(String summary) {
        if (mSummary != null) {
            mSummary.setText(summary);
            mSummary.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.dialog_title);
        mMessage = findViewById(R.id.dialog_message);
        mSummary = findViewById(R.id.dialog_summary);
        adaptRom();
    }

    private void adaptRom() {
        if (APIVersionUtils.isOcean()) {
            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            // The title loses its top margin, while message and summary are pinned to the parent
            // start with the shared horizontal content margin on both sides and start gravity.
            titleLayoutParams.topMargin = 0;
            int paddingSide = getResources().getDimensionPixelSize(R.dimen.dialog_content_margin_horizontal_rom13);
            RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) mMessage.getLayoutParams();
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            textLayoutParams.setMarginStart(paddingSide);
            textLayoutParams.setMarginEnd(paddingSide);
            mMessage.setGravity(Gravity.START);
            RelativeLayout.LayoutParams moreLayoutParams = (RelativeLayout.LayoutParams) mSummary.getLayoutParams();
            moreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            moreLayoutParams.setMarginStart(paddingSide);
            moreLayoutParams.setMarginEnd(paddingSide);
            mSummary.setGravity(Gravity.START);
            // The title is given weight 65 and message and summary 55 through
            // UiUtils.setFontWeight; params are edited in place before the first layout pass, so
            // no requestLayout follows.
            UiUtils.setFontWeight(mTitle, 65);
            UiUtils.setFontWeight(mMessage, 55);
            UiUtils.setFontWeight(mSummary, 55);
        }
    }
}
