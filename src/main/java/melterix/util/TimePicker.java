/*
 * Four number wheels side by side for hours, minutes, seconds and tenths. A change on any wheel
 * reports all four current values to one listener.
 */
package melterix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A picker for hours, minutes, seconds and tenths of a second, one wheel each
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	public interface OnTimeChangedListener {
		void onTimeChanged(TimePicker view, int hour, int minute, int seconds, int oneTenth);
	}

	private final NumberPicker hour, minute, seconds, oneTenth;
	private OnTimeChangedListener listener;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Hours go up to 99, not 23.
		hour = addWheel(context, 99);
		minute = addWheel(context, 59);
		seconds = addWheel(context, 59);
		oneTenth = addWheel(context, 9);
	}

	/**
	 * Each wheel starts at NumberPicker's default minimum of 0 and is added after the previous
	 * one, so the order of calls fixes the left-to-right order.
	 */
	private NumberPicker addWheel(Context context, int max) {
		NumberPicker wheel = new NumberPicker(context);
		wheel.setMaxValue(max);
		wheel.setOnValueChangedListener(this);
		addView(wheel);
		return wheel;
	}

	@Override
	public void onValueChange(NumberPicker wheel, int oldValue, int newValue) {
		if (listener != null) {
			listener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds(), getCurrentOneTenth());
		}
	}

	/**
	 * Holds at most one listener; passing null stops the reports.
	 */
	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		this.listener = listener;
	}

	public void setCurrentHour(int value) {
		hour.setValue(value);
	}

	public void setCurrentMinute(int value) {
		minute.setValue(value);
	}

	public void setCurrentSecond(int value) {
		seconds.setValue(value);
	}

	public void setCurrentOneTenth(int value) {
		oneTenth.setValue(value);
	}

	public int getCurrentHour() {
		return hour.getValue();
	}

	public int getCurrentMinute() {
		return minute.getValue();
	}

	public int getCurrentSeconds() {
		return seconds.getValue();
	}

	public int getCurrentOneTenth() {
		return oneTenth.getValue();
	}
}
