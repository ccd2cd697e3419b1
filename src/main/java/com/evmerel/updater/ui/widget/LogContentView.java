/*
 * Builds an update log as a vertical column of plain TextViews created in code. The constructor
 * sets orientation and side padding and reads every dimension and colour once. setLogContent then
 * turns an UpdateLogInfo into an ordered list of title and content views and appends them. Titles
 * use the larger text size and the title colour; content lines use the smaller size and the
 * summary colour.
 */
package com.evmerel.updater.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateLogInfo;

import java.util.ArrayList;
import java.util.List;

public class LogContentView extends LinearLayout {

    private static final String TAG = "Updater/LogContentView";

    private int mHeadPaddingTop;

    private int mTitleColor;
    private int mContentColor;

    private Context mContext;
    /**
     * Passed to TextView.setTextSize(float), which treats the value as scaled pixels.
     */
    private static final int TITLE_TEXT_SIZE = 16;
    private static final int CONTENT_TEXT_SIZE = 14;
    private int mTitleContentPadding;
    private int mRecommendTitleContentPadding;
    private int mDivideHeight;

    public LogContentView(Context context) {
        this(context, null);
    }

    public LogContentView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogContentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LogContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        // ViewGroups skip their own drawing by default; clearing the flag lets this view draw, and
        // the invalidate after content is added triggers a redraw.
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);
        // Start and end both use the same margin dimension, so content is inset equally on each
        // side and mirrors in right-to-left layouts; top and bottom padding stay zero.
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.newversion_logwebview_margin_left), 0, getResources().getDimensionPixelSize(R.dimen.newversion_logwebview_margin_left), 0);
        init();
    }

    private void init() {
        mHeadPaddingTop = getResources().getDimensionPixelSize(R.dimen.currentversion_logwebview_margin_top);
        mTitleContentPadding = getResources().getDimensionPixelSize(R.dimen.webview_title_content_padding);
        mRecommendTitleContentPadding = getResources().getDimensionPixelSize(R.dimen.recommend_title_content_padding);
        mDivideHeight = getResources().getDimensionPixelSize(R.dimen.divide_line_height);
        mTitleColor = getResources().getColor(R.color.log_title_color, null);
        mContentColor = getResources().getColor(R.color.about_system_update_summary_text_color, null);
    }

    /**
     * Does nothing for a null log. Views are added in this order: the caller's title, the head
     * content, an optional recommend title with its lines, then each body section's title and
     * lines. Existing children are not removed, so each call appends another copy.
     */
    public void setLogContent(UpdateLogInfo updateLogInfo,String title) {
        // This single WRAP_CONTENT params object is assigned to every added view.
        LinearLayout.LayoutParams headLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView headTextView;
        List<View> contentViews = new ArrayList<>();
        if (updateLogInfo != null) {
            headTextView = getTextView(mContext, title, TITLE_TEXT_SIZE, mTitleColor);
            headTextView.setPaddingRelative(0, mHeadPaddingTop, 0, 0);
            contentViews.add(headTextView);
            contentViews.add(getTextView(mContext, updateLogInfo.getHeadContent(), CONTENT_TEXT_SIZE, mContentColor));
            if (updateLogInfo.getRecommend() != null) {
                Drawable redPoint = getResources().getDrawable(R.drawable.recommend_point, null);
                // setCompoundDrawables draws with the drawable's current bounds, so they are set
                // to its minimum size first; with empty bounds the dot would not show.
                redPoint.setBounds(0, 0, redPoint.getMinimumWidth(), redPoint.getMinimumHeight());
                headTextView = getTextView(mContext, updateLogInfo.getRecommend().getTitle(), TITLE_TEXT_SIZE, mTitleColor);
                // The arguments are left, top, right and bottom, so the dot sits on the right side
                // of the recommend title text.
                headTextView.setCompoundDrawables(null, null, redPoint, null);
                headTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.recommend_padding));
                headTextView.setPaddingRelative(0, mTitleContentPadding, 0, 0);
                contentViews.add(headTextView);
                for (String value : updateLogInfo.getRecommend().getContents()) {
                    contentViews.add(getTextView(mContext, value, CONTENT_TEXT_SIZE, mContentColor));
                }
            }

            for (UpdateLogInfo.BodyBean bodyBean : updateLogInfo.getBody()) {
                headTextView = getTextView(mContext, bodyBean.getTitle(), TITLE_TEXT_SIZE, mTitleColor);
                // Body titles get twice the gap used above the recommend title; for example, a
                // 10px dimension gives 20px above every body title.
                headTextView.setPaddingRelative(0, mTitleContentPadding * 2, 0, 0);
                contentViews.add(headTextView);
                for (String value : bodyBean.getContents()) {
                    contentViews.add(getTextView(mContext, value, CONTENT_TEXT_SIZE, mContentColor));
                }
            }
            for (View view : contentViews) {
                if (view instanceof TextView) {
                    view.setLayoutParams(headLayoutParams);
                }
                addView(view);
            }
            invalidate();
        }
    }

    private ImageView getDivideLine(Context context) {
        ImageView divideLine = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, mDivideHeight);
        layoutParams.setMargins(0, mTitleContentPadding, 0, 0);
        divideLine.setLayoutParams(layoutParams);
        divideLine.setImageResource(R.color.divide_color);
        return divideLine;
    }

    /**
     * Creates an unattached TextView with the given text, size and colour; the caller assigns its
     * layout params.
     */
    private TextView getTextView(Context context, String title, int textSize, int textColor) {
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        return textView;
    }
}
