/*
 * Drives the spinner form of VTimePicker by inflating hour, minute and AM/PM wheels into the
 * picker and keeping currentHour (0-23) and currentMinute as the values every getter reports. User
 * scrolls reach the wheels' select listeners, which turn the shown label back into a 24-hour value
 * and call notifyTimeChanged. Programmatic setters go the other way: they store the value,
 * reposition the wheels from it and notify. In 12-hour mode the hour wheel shows 1-12 and isAm
 * records the half of the day, so the hour and AM/PM listeners each shift currentHour by 12. Saved
 * state holds only hour and minute.
 */
package com.torviria.widget.timepicker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torviria.core.utils.VTextWeightUtils;
import com.torviria.core.utils.VThemeIconUtils;

import utils.OsVersionUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A delegate implementing the basic TimePicker
 */
public class VTimePickerSpinnerDelegate extends VTimePicker.AbstractTimePickerDelegate {
    private VTimePicker timePicker;

    // state
    private boolean is24HourView = false;
    /**
     * Kept in 24-hour terms in both display modes; the wheels only show a converted form of it.
     */
    private int currentHour = 0;
    private int currentMinute = 0;

    private float fontScale;
    // am/pm
    private boolean isAm;

    // ui components
    private VScrollNumberPicker hourPicker;
    private VScrollNumberPicker minutePicker;
    private VScrollNumberPicker amPmPicker;
    private TextView separator;

    private LinearLayout amPmParent;

    /**
     * Handed to every setRangeData and setNumericRange call, so all three wheels show the same
     * number of rows.
     */
    private int visibleItemCount = 5;

    /**
     * Receives every notifyTimeChanged call; it holds noOpListener from initView on, until a
     * caller sets another.
     */
    private VTimePicker.OnTimeChangedListener timeChangedCallback;

    private Context context2;

    // callbacks
    private static final VTimePicker.OnTimeChangedListener noOpListener = new VTimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(VTimePicker view, int hourOfDay, int minute) {
            // do nothing
        }
    };

    /**
     * Lets setCurrentLocale skip rebuilding the calendar when the locale has not changed.
     */
    private Locale currentLocale;

    // temporary instance
    private Calendar calendar;

    private String[] amPmStrings;


    /**
     * setCurrentLocale must run before initView, because initView reads calendar to seed the
     * wheels with the current time of day.
     */
    public VTimePickerSpinnerDelegate(VTimePicker context, Context context1, AttributeSet attrs, int defStyle) {
        super(context, context1);
        timePicker = context;
        setCurrentLocale (Locale.getDefault());

        initView(context1, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final int layoutResourceId = R.layout.torviria_vtimepicker_time_picker_vos6_0;
        // Inflating with the picker as root attaches the wheels directly to the picker rather than
        // returning a detached tree.
        final View mainView = inflater.inflate(layoutResourceId, timePicker);
        // Stops the wheels from saving and restoring their own state with the hierarchy; hour and
        // minute come back through this delegate's SavedState instead.
        mainView.setSaveFromParentEnabled(false);

        hourPicker = (VScrollNumberPicker) mainView.findViewById(R.id.bbk_hour);
        minutePicker = (VScrollNumberPicker) mainView.findViewById(R.id.bbk_minute);
        amPmPicker = (VScrollNumberPicker) mainView.findViewById(R.id.bbk_ampm);
        // For the "mk" language the AM/PM wheel gets a layout weight of 1.5 so its row is wider.
        if("mk".equals(Locale.getDefault().getLanguage())){
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f);
            lParams.gravity = Gravity.CENTER;
            amPmPicker.setLayoutParams(lParams);
        }
        amPmParent = mainView.findViewById(R.id.ampm_parent);
        // 设置滚动震动
        hourPicker.setVibrateNumber(104);
        minutePicker.setVibrateNumber(105);
        amPmPicker.setVibrateNumber(107);
        context2 = context;

        fontScale = OsVersionUtils.getOsVersion(context2);
        hourPicker.setUnitTextSize(OsVersionUtils.getScaledSize(context2,24));
        minutePicker.setUnitTextSize(OsVersionUtils.getScaledSize(context2,24));
        hourPicker.setOnSelectChangedListener(new VScrollNumberPicker.SelectChangedListener() {
            @Override
            public void onSelectChanged(String oldVal, String newVal) {
                // The label may be zero-padded, e.g. "07" parses to 7.
                currentHour = Integer.valueOf(newVal);
                if (!is24HourView) {
                    // Maps the 12-hour label to 24 hours: "12" becomes 0, then PM adds 12, so "12"
                    // PM gives 12, "12" AM gives 0 and "3" PM gives 15.
                    if (currentHour == 12) {
                        currentHour = 0;
                    }
                    if (!isAm) {
                        currentHour += 12;
                    }
                }
                notifyTimeChanged();
            }
        });

        // minute
        String[] minuteRangeData = new String[60];
        // Builds labels "00" to "59", so a label's index equals its minute value.
        for (int i = 0; i < 60; i++) {
            minuteRangeData[i] = i < 10 ? "0" + i : String.valueOf(i);
        }
        minutePicker.setRangeData(minuteRangeData, visibleItemCount);
        minutePicker.setOnSelectChangedListener(new VScrollNumberPicker.SelectChangedListener() {
            @Override
            public void onSelectChanged(String oldVal, String newVal) {
                currentMinute = Integer.valueOf(newVal);
                notifyTimeChanged();
            }
        });

        // Runs with is24HourView still false, so the hour wheel first gets the 1-12 range and the
        // AM/PM wheel is shown.
        updateLayoutMode();

        // Installs the no-op callback so notifyTimeChanged has a target during the initial
        // setCurrentHour2 and setCurrentMinute2 calls below.
        setOnTimeChangedListener2(noOpListener);

        // currentHour is still 0 here, so the AM/PM wheel starts on AM until the hour is set from
        // the calendar.
        isAm = (currentHour < 12);
        // getAmPmStrings returns AM at index 0 and PM at index 1; the listeners and
        // updateAmPmPicker depend on that order.
        amPmStrings = new DateFormatSymbols().getAmPmStrings();
        amPmPicker.setRangeData(amPmStrings, visibleItemCount);
        amPmPicker.setItemTextSize(context2.getResources().getDimensionPixelOffset(R.dimen.minelin_scroll_selected_item_text_size));
        if (isAm) {
            amPmPicker.setScrollItemPositionByRange(amPmStrings[0]);
        } else {
            amPmPicker.setScrollItemPositionByRange(amPmStrings[1]);
        }
        amPmPicker.setOnSelectChangedListener(new VScrollNumberPicker.SelectChangedListener() {
            @Override
            public void onSelectChanged(String oldVal, String newVal) {
                // Shifts currentHour into the chosen half of the day: 15 switched to AM becomes 3,
                // and 3 switched to PM becomes 15; an hour already in that half is left alone.
                isAm = newVal.equals(amPmStrings[0]);
                if (isAm) {
                    if (currentHour >= 12) {
                        currentHour -= 12;
                    }
                } else {
                    if (currentHour < 12) {
                        currentHour += 12;
                    }
                }
                notifyTimeChanged();
            }
        });

        // update controls to initial state
        setCurrentHour2(calendar.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute2(calendar.get(Calendar.MINUTE));
        amPmPicker.setItemSpace(context.getResources().getDimensionPixelOffset(R.dimen.scroll_unit_text_gap));
        // Lets the hour wheel toggle AM/PM when it reaches the index given below, so scrolling
        // across that point in 12-hour mode moves to the other half of the day.
        hourPicker.setOnIndexBoundaryListener(onIndexBoundaryListener);
        hourPicker.setBoundaryIndex(11);
        separator = (TextView) mainView.findViewById(R.id.separator);
        VTextWeightUtils.setTextWeightCustom(separator, 500);

        updateColors();

    }

    /**
     * Sets the current locale.
     *
     * @param locale The current locale.
     */
    private void setCurrentLocale(Locale locale) {
        // An equal locale returns early and keeps the existing calendar.
        if (locale.equals(currentLocale)) {
            return;
        }
        currentLocale = locale;
        calendar = Calendar.getInstance(locale);
    }

    private void updateAmPmPicker() {
        // Derives the half of the day from currentHour, e.g. 11 selects AM and 12 selects PM.
        isAm = (currentHour < 12);
        if (isAm) {
            amPmPicker.setScrollItemPositionByRange(amPmStrings[0]);
        } else {
            amPmPicker.setScrollItemPositionByRange(amPmStrings[1]);
        }
    }

    // switches AM/PM when the hour wheel passes its boundary in 12 hour mode
    private VScrollNumberPicker.IndexBoundaryListener onIndexBoundaryListener = new VScrollNumberPicker.IndexBoundaryListener() {

        @Override
        public void onIndexBoundary(boolean max) {
            // In 24-hour mode the AM/PM wheel is hidden and currentHour already holds the full
            // hour, so no toggle is needed.
            if (!is24HourView) {
                amPmPicker.toggleTwoItems();
            }
        }

    };

    /**
     * Set the current hour.
     */
    private void updateHourPicker() {
        int hourValue = currentHour;
        if (!is24HourView) {
            // Converts 0-23 to the 1-12 label: 0 shows 12, 12 stays 12, 13 shows 1 and 23 shows
            // 11.
            if (hourValue > 12) {
                hourValue -= 12;
            } else if (hourValue == 0) {
                hourValue = 12;
            }
        }

        hourPicker.setScrollItemPositionByRange(hourValue);
    }

    private void updateLayoutMode() {
        if (is24HourView) {
            amPmParent.setVisibility(View.GONE);
            amPmPicker.setVisibility(View.GONE);
            // Builds labels "00" to "23"; the hour listener parses them straight into currentHour.
            String[] array = new String[24];
            for(int i = 0; i < 24; i++){
                if(i < 10){
                    array[i] = "0" + i;
                }else{
                    array[i] = String.valueOf(i);
                }
            }
            hourPicker.setRangeData(array, visibleItemCount);
            hourPicker.setItemAlign(3);
            minutePicker.setItemAlign(3);
        } else {
            amPmParent.setVisibility(View.VISIBLE);
            amPmPicker.setVisibility(View.VISIBLE);
            // hour
            hourPicker.setNumericRange(1, 12, visibleItemCount);
            // Only the 12-hour path copies the picker's top and bottom padding onto the hour and
            // minute wheels.
            hourPicker.setPaddingRelative(0,timePicker.getPaddingTop(),0,timePicker.getPaddingBottom());
            minutePicker.setPaddingRelative(0, timePicker.getPaddingTop(), 0, timePicker.getPaddingBottom());
            amPmPicker.setItemAlign(3);
            hourPicker.setItemAlign(3);
            minutePicker.setItemAlign(3);
        }
    }

    private void notifyTimeChanged() {
        // The accessibility event is sent whether or not a callback is set.
        timePicker.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if (null != timeChangedCallback) {
            timeChangedCallback.onTimeChanged(timePicker, getCurrentHour2(), getCurrentMinute2());
        }
    }

    @Override
    public void setHour2(int hour) {
        setCurrentHour2(hour);
    }

    @Override
    public void setMinute2(int minute) {
        setCurrentMinute2(minute);
    }

    @Override
    public void setIs24HourView2(boolean is24HourView) {
        applyIs24HourView(is24HourView);
    }

    @Override
    public Parcelable saveState(Parcelable superState) {
        // Only hour and minute are stored; the 24-hour flag is not saved, so a restore keeps
        // whatever mode the picker already has.
        return new SavedState(superState, getCurrentHour2(), getCurrentMinute2());
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Adds the formatted time to the event and returns true, reporting the event as fully
        // populated.
        populateAccessibilityText(event);
        return true;
    }

    @Override
    public int getHour2() {
        return getCurrentHour2();
    }

    @Override
    public int getMinute2() {
        return getCurrentMinute2();
    }

    @Override
    public void setOnTimeChangedListener2(VTimePicker.OnTimeChangedListener onTimeChangedListener) {
        this.timeChangedCallback = onTimeChangedListener;
    }

    @Override
    public VScrollNumberPicker getMinutePicker2() {
        return minutePicker;
    }

    @Override
    public VScrollNumberPicker getHourPicker2() {
        return hourPicker;
    }

    @Override
    public VScrollNumberPicker getAmPmPicker2() {
        return amPmPicker;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state type is ignored, leaving the current time untouched.
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            setCurrentHour2(ss.getHour());
            setCurrentMinute2(ss.getMinute());
        }
    }

    /**
     * Used to save / restore state of time picker
     */
    private static class SavedState extends View.BaseSavedState {

        private final int hour;
        private final int minute;

        private SavedState(Parcelable superState, int hour, int minute) {
            super(superState);
            this.hour = hour;
            this.minute = minute;
        }

        private SavedState(Parcel in) {
            super(in);
            hour = in.readInt();
            minute = in.readInt();
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Must be written in the same order the Parcel constructor reads: hour, then minute.
            dest.writeInt(hour);
            dest.writeInt(minute);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * @return The current hour in the range (0-23).
     */
    public Integer getCurrentHour2() {
        return currentHour;
    }

    /**
     * Set the current hour.
     */
    public void setCurrentHour2(Integer currentHour) {
        // No range check here; VTimePicker.setHour clamps to 0-23 before reaching this, but direct
        // callers must pass 0-23 themselves. The hour wheel is repositioned before the AM/PM
        // wheel, and listeners hear of it last.
        this.currentHour = currentHour;
        updateHourPicker();
        updateAmPmPicker();
        notifyTimeChanged();
    }

    /**
     * @return The current minute.
     */
    public Integer getCurrentMinute2() {
        return currentMinute;
    }

    /**
     * Set the current minute (0-59).
     */
    public void setCurrentMinute2(Integer currentMinute) {
        this.currentMinute = currentMinute;
        // Minute labels run 0-59 in order, so the minute value positions the wheel directly.
        minutePicker.setScrollItemPositionByRange(this.currentMinute);
        notifyTimeChanged();
    }

    public void populateAccessibilityText(AccessibilityEvent event) {
        // Picks 12- or 24-hour formatting to match the display, e.g. 15:05 is spoken in 12-hour
        // form when AM/PM is shown.
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (is24HourView) {
            flags |= DateUtils.FORMAT_24HOUR;
        } else {
            flags |= DateUtils.FORMAT_12HOUR;
        }

        // Only hour and minute are overwritten; the calendar keeps its date from when it was
        // created, and formatDateTime with FORMAT_SHOW_TIME alone prints just the time.
        calendar.set(Calendar.HOUR_OF_DAY, getCurrentHour2());
        calendar.set(Calendar.MINUTE, getCurrentMinute2());
        String selectedDateUtterance = DateUtils.formatDateTime(context2,
                calendar.getTimeInMillis(), flags);
        event.getText().add(selectedDateUtterance);
    }

    public void applyIs24HourView(Boolean is24HourView) {
        // An unchanged mode returns early so the hour wheel's range is not rebuilt.
        if (this.is24HourView == is24HourView) {
            return;
        }
        this.is24HourView = is24HourView;
        // After the mode switch the hour wheel is repositioned from currentHour, which keeps its
        // 0-23 value.
        updateLayoutMode();
        updateAmPmPicker();
        updateHourPicker();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the calendar only when the locale actually changed, then recolors the separator
        // for the new configuration.
        setCurrentLocale (newConfig.locale);
        updateColors();
    }

    /**
     * 主题颜色适配
     */
    private void updateColors() {
        // VThemeIconUtils calls one of the three callbacks below; each only sets the separator's
        // text color.
        VThemeIconUtils.setSystemColorOS4(context2, true, new VThemeIconUtils.ISystemColorRom14() {
            @Override
            public void setMyDynamicColor() {// 自定义动态色
                separator.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context2, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_10));
            }

            @Override
            public void setMyDynamicColorNightMode() {// 自定义动态色夜间模式
                separator.setTextColor(VThemeIconUtils.getMyDynamicColorByType(context2, VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_90));
            }

            @Override
            public void setViewDefaultColor() {
                separator.setTextColor(context2.getResources().getColor(R.color.torviria_vtimepicker_selected_item_text_color_vos6_0));
            }
        });
    }


}
