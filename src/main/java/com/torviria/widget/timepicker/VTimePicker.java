package com.torviria.widget.timepicker;

import android.content.Context;
import android.content.res.Configuration;
import android.icu.text.DateFormatSymbols;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import java.util.Locale;

import utils.OsVersionUtils;
import utils.RangeUtils;

/**
 * A view for selecting the time of day, in either 24 hour or AM/PM mode. The
 * hour, the minute, and AM/PM (if applicable) are controlled by vertical
 * spinners.
 */
public class VTimePicker extends FrameLayout {

	// //////////////////////////////////////////////
	// //// Delegate Interface////////
	// //////////////////////////////////////////////

	// delegate
	private TimePickerDelegate delegate;

	/**
	 * Every call on the view goes through this interface, so the view keeps working with whichever
	 * implementation the OS version picked in the constructor.
	 */
	interface TimePickerDelegate {

		void onConfigurationChanged(Configuration newConfig);

		boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event);

		void setOnTimeChangedListener2(OnTimeChangedListener onTimeChangedListener);

		void setIs24HourView2(boolean is24HourView);

		Parcelable saveState(Parcelable superState);

		void onRestoreInstanceState(Parcelable state);

		VScrollNumberPicker getHourPicker2();

		VScrollNumberPicker getMinutePicker2();

		VScrollNumberPicker getAmPmPicker2();

		int getHour2();
		int getMinute2();
		void setHour2(int value);
		void setMinute2(int value);
	}

	// //////////////////////////////////////////////
	// //// Public Interface////////
	// //////////////////////////////////////////////

	/**
	 * 时间变化监听器
	 */
	public interface OnTimeChangedListener {

		/**
		 * Called upon a time change.
		 *
		 * @param view The view associated with this listener.
		 * @param hourOfDay The current hour.
		 * @param minute The current minute.
		 */
		void onTimeChanged(VTimePicker view, int hourOfDay, int minute);
	}


	public VTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VTimePicker(Context context,
					   AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// AUTO is raised to YES so autofill includes the picker by default, while an explicit
		// choice from the layout is kept.
		if (getImportantForAutofill() == IMPORTANT_FOR_AUTOFILL_AUTO) {
			setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
		}

		// the spinner layout is used from OS version 6.0 on
		if (OsVersionUtils.getOsVersion(context) >= 6.0f) {
			// The choice is made once at construction and never changes, so the delegate field is
			// never null after the constructor returns.
			delegate = new VTimePickerSpinnerDelegate(this, context, attrs, defStyleAttr);
		} else {
			delegate = new LegacyTimePickerDelegate(this, context, attrs, defStyleAttr, 0);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		delegate.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return delegate.dispatchPopulateAccessibilityEvent(event);
	}

	/**
	 * Reuse the existing implementation for onProvideAutofillStructure().
	 */
	@Override
	public void dispatchProvideAutofillStructure(ViewStructure structure, int flags) {
		// NOTE: no need to call super because it's all done by
		// onProvideAutofillStructure()
		structure.setAutofillId(getAutofillId());
		// The autofill id is set before onProvideAutofillStructure fills in the rest, so the
		// structure is tied to this view.
		onProvideAutofillStructure(structure, flags);
	}

	/**
	 * Set the callback that indicates the time has been adjusted by the user.
	 *
	 * @param onTimeChangedListener the callback.
	 */
	public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
		delegate.setOnTimeChangedListener2 (onTimeChangedListener);
	}

	/**
	 * @return The current hour in the range (0-23).
	 */
	public Integer getCurrentHour() {
		return getHour();
	}

	/**
	 * Set the current hour.
	 *
	 * @param currentHour The current hour.
	 */
	public void setCurrentHour(Integer currentHour) {
		// Auto-unboxing is applied here, so a null hour throws a NullPointerException.
		this.setHour(currentHour);
	}

	/**
	 * @return The current minute.
	 */
	public Integer getCurrentMinute() {
		return getMinute();
	}

	/**
	 * Set the current minute (0-59).
	 *
	 * @param currentMinute The current minute.
	 */
	public void setCurrentMinute(Integer currentMinute) {
		this.setMinute(currentMinute);
	}

	/**
	 * Set whether in 24 hour or AM/PM mode.
	 *
	 * @param is24HourView True = 24 hour mode. False = AM/PM.
	 */
	public void setIs24HourView(Boolean is24HourView) {
		// A null argument is ignored and leaves the current mode unchanged.
		if (is24HourView == null) {
			return;
		}
		delegate.setIs24HourView2 (is24HourView);
	}

	public VScrollNumberPicker getAmPmPicker() {
		return delegate.getAmPmPicker2();
	}

	public VScrollNumberPicker getHourPicker() {
		return delegate.getHourPicker2();
	}

	public VScrollNumberPicker getMinutePicker() {
		return delegate.getMinutePicker2();
	}

	/**
	 * @return The current hour in the range (0-23).
	 */
	private int getHour() {
		return delegate.getHour2 ();
	}

	/**
	 * Set the current hour.
	 */
	private void setHour(int hour) {
		// Out-of-range hours are clamped instead of rejected; for example -3 becomes 0 and 30
		// becomes 23.
		delegate.setHour2 (RangeUtils.clamp(hour, 0, 23));
	}

	/**
	 * @return The current minute
	 */
	private int getMinute() {
		return delegate.getMinute2 ();
	}

	/**
	 * Set the current minute (0-59).
	 */
	private void setMinute(int minute) {
		// Out-of-range minutes are clamped as well; for example 75 becomes 59.
		delegate.setMinute2 (RangeUtils.clamp(minute, 0, 59));
	}

	/**
	 * Set the state of the spinners appropriate to the time represented in the
	 * {@link Parcelable}.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// This cast throws if the state is not a BaseSavedState, and the delegate then receives
		// the whole state, not only the part this view adds.
		BaseSavedState ss = (BaseSavedState) state;
		// The superclass gets its own nested state back, matching the wrapping done in
		// onSaveInstanceState.
		super.onRestoreInstanceState(ss.getSuperState());
		delegate.onRestoreInstanceState(ss);
	}

	/**
	 * Returns a {@link Parcelable} containing the current state of the
	 * TimePicker.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// The delegate wraps the superclass state, so restore has to unwrap it again with
		// getSuperState.
		return delegate.saveState (superState);
	}

	/**
	 * 上午/下午的文字，形如："上午"
	 */
	static String[] getAmPmStrings2(Context context) {
		// The names follow the resource configuration locale, which can differ from
		// Locale.getDefault().
		Locale locale = context.getResources().getConfiguration().locale;

		return new DateFormatSymbols(locale).getAmPmStrings();
	}

	/**
	 * This holds the picker, context and locale shared by every delegate, and stores the
	 * time-change listener.
	 */
	abstract static class AbstractTimePickerDelegate implements TimePickerDelegate {

		// The delegator
		protected final VTimePicker picker;

		// The context
		protected final Context context;
		
		// The locale
		protected final Locale locale;

		// The listeners
		protected OnTimeChangedListener onTimeChangedListener;

		protected OnTimeChangedListener fallbackListener;

		private long lastEventTime;

		
		public AbstractTimePickerDelegate(VTimePicker delegator,
										  Context context) {
			this.picker = delegator;
			this.context = context;

			// The locale is captured once here and is not refreshed when the configuration
			// changes.
			this.locale = this.context.getResources().getConfiguration().locale;
		}

		@Override
		public void setOnTimeChangedListener2(OnTimeChangedListener onTimeChangedListener) {
			this.onTimeChangedListener = onTimeChangedListener;
		}

		/**
		 * Used to save / restore state of time picker
		 */
		protected static class SavedState extends BaseSavedState {

			private final int hour;

			private final int minute;

			private final boolean is24HourView;

			private final int amPm; // 存储12小时模式上下午情况。

			/**
			 * amPm stores the AM/PM choice for 12 hour mode; the hour is kept separately.
			 */
			public SavedState(Parcelable superState, int hour, int minute, boolean is24HourMode, int ampm) {
				super(superState);
				this.hour = hour;
				this.minute = minute;
				this.is24HourView = is24HourMode;
				this.amPm = ampm;
			}

			private SavedState(Parcel in) {
				super(in);
				hour = in.readInt();
				minute = in.readInt();
				// The boolean is written as an int, 1 for true and 0 for false, so any non-1 value
				// reads back as false.
				is24HourView = in.readInt() == 1;
				amPm = in.readInt();
			}

			public int getHour3() {
				return hour;
			}

			public int getMinute3() {
				return minute;
			}

			public boolean is24HourView() {
				return is24HourView;
			}

			public int getAmPm() {
				return amPm;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				// The fields must be read back in exactly this order: super state, hour, minute,
				// 24 hour flag, amPm.
				super.writeToParcel(dest, flags);
				dest.writeInt(hour);
				dest.writeInt(minute);
				dest.writeInt(is24HourView ? 1 : 0);
				dest.writeInt(amPm);
			}

			public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

				@Override
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				@Override
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
		}

		protected void resetLastEventTime() {
			lastEventTime = 0L;
		}

	}
}
