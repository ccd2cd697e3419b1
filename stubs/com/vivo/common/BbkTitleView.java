/*
 * Stand-in for the ROM's title bar widget com.vivo.common.BbkTitleView, which is not available off
 * the device: a plain bar with a left (back) button, a centred title with an optional subtitle, two
 * right icon buttons and a bottom divider.
 */
package com.vivo.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BbkTitleView extends RelativeLayout {
    /** Left button style: a back button. */
    public static final int TITLE_BTN_BACK = 1;
    /** Ids of the buttons of the bar, for the setIconView and setContentDescription calls. */
    public static final int LEFT_LABEL_BUTTON = 0;
    public static final int RIGHT_ICON_FIRST = 2;
    public static final int RIGHT_ICON_SEC = 3;

    private final TextView mLeftButton;
    private final TextView mCenterView;
    private final TextView mCenterSubView;
    private final TextView mRightIconFirst;
    private final TextView mRightIconSec;
    private final View mDivider;

    public BbkTitleView(Context context) {
        this(context, null);
    }

    public BbkTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BbkTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMinimumHeight(dp(56));

        mLeftButton = newButton(context);
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_START);
        leftParams.addRule(CENTER_VERTICAL);
        mLeftButton.setVisibility(GONE);
        addView(mLeftButton, leftParams);

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        mCenterView = new TextView(context);
        mCenterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mCenterView.setTextColor(Color.BLACK);
        mCenterView.setSingleLine(true);
        mCenterView.setGravity(Gravity.CENTER);
        center.addView(mCenterView);
        mCenterSubView = new TextView(context);
        mCenterSubView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mCenterSubView.setTextColor(Color.DKGRAY);
        mCenterSubView.setVisibility(GONE);
        center.addView(mCenterSubView);
        LayoutParams centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centerParams.addRule(CENTER_IN_PARENT);
        addView(center, centerParams);

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.HORIZONTAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        mRightIconFirst = newButton(context);
        mRightIconSec = newButton(context);
        mRightIconFirst.setVisibility(GONE);
        mRightIconSec.setVisibility(GONE);
        right.addView(mRightIconFirst, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        right.addView(mRightIconSec, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_END);
        rightParams.addRule(CENTER_VERTICAL);
        addView(right, rightParams);

        mDivider = new View(context);
        mDivider.setBackgroundColor(0x1F000000);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2));
        dividerParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mDivider, dividerParams);
    }

    /** One bar high unless the layout fixes the height (wrap_content would take the whole parent). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dp(56), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private TextView newButton(Context context) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(0xFF456FFF);
        button.setMinWidth(dp(48));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setClickable(true);
        return button;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView getButton(int which) {
        switch (which) {
            case LEFT_LABEL_BUTTON:
                return mLeftButton;
            case RIGHT_ICON_FIRST:
                return mRightIconFirst;
            case RIGHT_ICON_SEC:
                return mRightIconSec;
            default:
                return null;
        }
    }

    public void setCenterText(String text) {
        mCenterView.setText(text);
    }

    public void setCenterSubViewVisible(boolean visible) {
        mCenterSubView.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Shows the left button; a back button with no label reads "Back". */
    public void initLeftLabelButton(String label, int type) {
        if (label == null || label.isEmpty()) {
            label = type == TITLE_BTN_BACK ? "\u2039 Back" : "";
        }
        mLeftButton.setText(label);
        mLeftButton.setVisibility(VISIBLE);
    }

    public void initLeftButton(String label, int type, View.OnClickListener listener) {
        initLeftLabelButton(label, type);
        mLeftButton.setOnClickListener(listener);
    }

    /** Makes the right icon buttons available; each shows once it gets an icon or a text. */
    public void initRightIconButton() {
        mRightIconFirst.setVisibility(mRightIconFirst.getText().length() > 0
                || mRightIconFirst.getCompoundDrawables()[0] != null ? VISIBLE : GONE);
        mRightIconSec.setVisibility(mRightIconSec.getText().length() > 0
                || mRightIconSec.getCompoundDrawables()[0] != null ? VISIBLE : GONE);
    }

    public void setIconViewOnClickListner(int which, View.OnClickListener listener) {
        TextView button = getButton(which);
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    public void setIconViewDrawableRes(int which, int resId) {
        TextView button = getButton(which);
        if (button != null) {
            Drawable drawable = resId == 0 ? null : getContext().getDrawable(resId);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            button.setVisibility(VISIBLE);
        }
    }

    public void setIconViewText(int which, String text) {
        TextView button = getButton(which);
        if (button != null) {
            button.setText(text);
            button.setVisibility(VISIBLE);
        }
    }

    public void setContentDescription(int which, String description) {
        TextView button = getButton(which);
        if (button != null) {
            button.setContentDescription(description);
        }
    }

    public void showDivider(boolean show) {
        mDivider.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /** Clicks on the bar itself (outside its buttons). */
    public void setOnTitleClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
