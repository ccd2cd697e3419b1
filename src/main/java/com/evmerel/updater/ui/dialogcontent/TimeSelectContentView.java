/*
 * Wraps an inflated layout holding a title and a ScrollTimePicker wheel, and shows each part only
 * when its setter is called. showTimeSelectView loads an array of labels into the wheel. When the
 * wheel reports a new label, the view maps that label back to its position in the array and passes
 * the position to the registered TimeSelectChangeListener.
 */
package com.evmerel.updater.ui.dialogcontent;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.widget.ScrollTimePicker;
import com.evmerel.updater.utils.LogUtils;

public class TimeSelectContentView extends LinearLayout {
    private static final String TAG = "Updater/TimeSelectContentView";
    private TextView mTitle;
    private ScrollTimePicker mTimeSelectView;
    private TimeSelectChangeListener mTimeSelectChangeListener;

    public TimeSelectContentView(Context context) {
        this(context, null);
    }

    public TimeSelectContentView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TimeSelectContentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public TimeSelectContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with attachToRoot true adds the layout as children of this view and returns
        // this view, so the lookups below search the new children.
        View view = LayoutInflater.from(context).inflate(R.layout.scroll_time_picker_layout, this, true);
        mTitle = view.findViewById(R.id.dialog_title);
        mTimeSelectView = view.findViewById(R.id.time_select_view);
    }

    public void setTitle(String title) {
        mTitle.setVisibility(VISIBLE);
        mTitle.setText(title);
    }

    public void showTimeSelectView(@NonNull final String[] stringList, int index) {
        mTimeSelectView.setVisibility(VISIBLE);
        mTimeSelectView.setRange(stringList, index);
        mTimeSelectView.setWrapWheel(false);
        // After setRange, the wheel is scrolled to the last label whatever index was passed; an
        // empty array gives a position of -1.
        mTimeSelectView.setScrollItemPositionByIndex(stringList.length - 1);
        mTimeSelectView.setOnSelectChangedListener(new ScrollTimePicker.OnChangedListener() {
            @Override
            public void onChanged(String oldVal, String newVal) {
                // The listener field is read on each change, so a listener set after
                // showTimeSelectView still receives events, and with no listener set nothing is
                // logged.
                if (mTimeSelectChangeListener != null) {
                    // Linear search for the first label equal to newVal: with duplicate labels the
                    // earliest index wins, and a label not in the array reports -1. For labels
                    // {"1h","2h","3h"} and newVal "2h", the listener gets 1.
                    int selectIndex = -1;
                    for (int i = 0; i < stringList.length; i++) {
                        if (TextUtils.equals(stringList[i], newVal)) {
                            selectIndex = i;
                            break;
                        }
                    }
                    mTimeSelectChangeListener.onSelectChanged(selectIndex);
                    LogUtils.i(TAG, "newVal:" + newVal + ", index:" + selectIndex);
                }
            }
        });
    }

    public interface TimeSelectChangeListener {
        void onSelectChanged(int index);
    }

    public void setOnTimeSelectChangedListener(TimeSelectChangeListener timeSelectChangeListener) {
        mTimeSelectChangeListener = timeSelectChangeListener;
    }
}
