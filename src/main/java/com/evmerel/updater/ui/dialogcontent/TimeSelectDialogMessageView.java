/*
 * Shows an optional title above a wheel picker, inflating the Ocean layout when
 * APIVersionUtils.isOcean() is true. Inflation happens in the constructor, so setTitle and
 * showTimeSelectView can be called right after construction. showTimeSelectView fills the wheel,
 * and every selection change, which arrives as the chosen string, is mapped back to its index in
 * the array before reaching the listener set by setOnTimeSelectChangedListener.
 */
package com.evmerel.updater.ui.dialogcontent;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.widget.ScrollTimePicker;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.LogUtils;

/**
 * 滚轮选择器 View
 */
@SuppressWarnings({"PMD.ConstructorCallsOverridableMethod"})
public class TimeSelectDialogMessageView extends LinearLayout {

    private ScrollTimePicker mTimeSelectView;

    private TextView mTitle;
    private static final String TAG = "Updater/TimeSelectDialogMessageView";

    private TimeSelectChangeListener mTimeSelectChangeListener;

    // Receives the index of the newly selected string within the array passed to
    // showTimeSelectView, or -1 when no entry matches.
    public interface TimeSelectChangeListener {
        /**
         * 选择发生变化
         */
        void onSelectChanged(int index);
    }

    public TimeSelectDialogMessageView(Context context) {
        this(context, null);
    }

    public TimeSelectDialogMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TimeSelectDialogMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public TimeSelectDialogMessageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        int layoutId = APIVersionUtils.isOcean() ? R.layout.scroll_time_picker_layout_rom13
                : R.layout.scroll_time_picker_layout;
        View view = LayoutInflater.from(context).inflate(layoutId, this, true);
        mTitle = view.findViewById(R.id.dialog_title);
        mTimeSelectView = view.findViewById(R.id.time_select_view);
    }

    /**
     * 设置对话框的标题。
     * <p>
     * 此方法将 TextView 设置为可见，并设置其文本内容。
     *
     * @param title 对话框的标题文本。
     */
    public void setTitle(String title) {
        // Does nothing if the inflated layout has no dialog_title view.
        if (mTitle != null) {
            mTitle.setVisibility(VISIBLE);
            mTitle.setText(title);
        }
    }

    /**
     * 显示滚轮选择器视图，并设置选择改变监听器。
     *
     * @param stringList    要在滚轮选择器中显示的字符串数组。
     * @param defaultIndex 默认选中的项的索引。
     */
    public void showTimeSelectView(final String[] stringList, int defaultIndex) {
        // stringList must be non-null, and it is read again on every change to map the selected
        // string back to its index.
        mTimeSelectView.setVisibility(VISIBLE);
        mTimeSelectView.setRange(stringList, defaultIndex);
        mTimeSelectView.setWrapWheel(false);
        // After setRange receives defaultIndex, the scroll position is set to the last index, so a
        // three-item array scrolls to index 2.
        mTimeSelectView.setScrollItemPositionByIndex(stringList.length - 1);
        mTimeSelectView.setOnSelectChangedListener(new ScrollTimePicker.OnChangedListener() {
            @Override
            public void onChanged(String oldVal, String newVal) {
                // The listener is read when a change happens, so it can be registered after this
                // call; changes made before registration are dropped.
                if (mTimeSelectChangeListener != null) {
                    int newIndex  = -1;
                    // Linear search by string equality: the first match wins when entries repeat,
                    // and -1 is passed when nothing matches.
                    for (int index = 0; index < stringList.length; index++) {
                        if (TextUtils.equals(stringList[index], newVal)) {
                            newIndex = index;
                            break;
                        }
                    }
                    mTimeSelectChangeListener.onSelectChanged(newIndex);
                    LogUtils.i(TAG, "newVal:" + newVal + ", index:" + newIndex);
                }
            }
        });
    }

    public void setOnTimeSelectChangedListener(TimeSelectChangeListener listener) {
        this.mTimeSelectChangeListener = listener;
    }
}
