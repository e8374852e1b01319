package melterix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.util.Locale;

import tr.com.ea.a.mm.R;

/**
 * A time dialog allowing the user to select a time in hours, minutes, seconds and tenths of a second
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, View.OnClickListener, TimePicker.OnTimeChangedListener {
	/**
	 * The callback interface used to indicate the user is done filling in the time (they clicked
	 * on the "Ok" button).
	 */
	public interface TimeSetListener {
		/**
		 * @param view     The view associated with this listener.
		 * @param hour     The hour that was set.
		 * @param minute   The minute that was set.
		 * @param seconds  The seconds that were set.
		 * @param oneTenth The Tenths that were set.
		 */
		void onTimeSet(TimePicker view, int hour, int minute, int seconds, int oneTenth);
	}

	/**
	 * Fields keep the values last passed to setTime. Picker edits never update them, and OK reads
	 * the picker instead.
	 */
	private final TimePicker picker;
	private final TimeSetListener listener;

	int hour;
	int minute;
	int seconds;
	int oneTenth;

	/**
	 * @param context           Parent.
	 * @param callBack          How parent is notified.
	 * @param hourOfDay         The initial hour.
	 * @param minuteOfHour      The initial minute.
	 * @param secondsOfMinute   The initial seconds
	 * @param oneTenthOfSeconds THE initial OneTenth
	 */
	public TimePickerDialog(Context context, TimeSetListener callBack, int hourOfDay, int minuteOfHour, int secondsOfMinute, int oneTenthOfSeconds) {
		super(context, 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		listener = callBack;
		// OK routes to onClick(DialogInterface, int) below. Cancel has no listener, so it only
		// closes the dialog and the callback is never called.
		setButton(context.getString(R.string.ok), this);
		setButton2(context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.time_picker_dialog, null);
		setView(view);
		picker = (TimePicker) view.findViewById(R.id.timePicker);

		// initialize state
		setTime(hourOfDay, minuteOfHour, secondsOfMinute, oneTenthOfSeconds);
	}

	/**
	 * @param hour  The hour
	 * @param min   The minutes
	 * @param sec   The seconds
	 * @param tenth The tenth of a second
	 */
	private void updateTitle(int hour, int min, int sec, int tenth) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format(Locale.US, "%02d", hour)).append(":");
		sb.append(String.format(Locale.US, "%02d", min)).append(":");
		sb.append(String.format(Locale.US, "%02d", sec)).append(".");
		sb.append(tenth);
		setTitle(sb.toString());
	}


	/**
	 * @param hour      The desired hour
	 * @param min       the desired minutes
	 * @param second    The desired seconds
	 * @param decSecond The desired tenth of a second
	 */
	public void setTime(int hour, int min, int second, int decSecond) {
		this.hour = hour;
		minute = min;
		seconds = second;
		oneTenth = decSecond;

		// The title is written here straight from the arguments, before the picker holds the new
		// values.
		updateTitle(this.hour, this.minute, this.seconds, this.oneTenth);
		this.picker.setCurrentHour(hour);
		this.picker.setCurrentMinute(min);
		this.picker.setCurrentSecond(second);
		this.picker.setCurrentOneTenth(decSecond);
		// The change listener is attached only after all four picker values are set.
		this.picker.setOnTimeChangedListener(this);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds, int decSeconds) {
		// Only the title follows picker changes. The hour, minute, seconds and oneTenth fields
		// keep their setTime values.
		updateTitle(hourOfDay, minute, seconds, decSeconds);
	}

	public void onClick(DialogInterface dialog, int which) {
		// With no listener, OK just closes the dialog.
		if (listener != null) {
			// Focus is cleared before the values are read, so a child still holding focus gives it
			// up first.
			this.picker.clearFocus();
			listener.onTimeSet(this.picker, this.picker.getCurrentHour(), this.picker.getCurrentMinute(), this.picker.getCurrentSeconds(), this.picker.getCurrentOneTenth());
		}
	}

	public void onClick(View v) {
		this.picker.clearFocus();
		listener.onTimeSet(this.picker, this.picker.getCurrentHour(), this.picker.getCurrentMinute(), this.picker.getCurrentSeconds(), this.picker.getCurrentOneTenth());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Dialog state is restored first, then the picker values are overwritten from the keys
		// written in onSaveInstanceState. A missing key reads as 0.
		super.onRestoreInstanceState(savedInstanceState);
		int hour = savedInstanceState.getInt("hour");
		int minute = savedInstanceState.getInt("minute");
		int seconds = savedInstanceState.getInt("seconds");
		int oneTenth = savedInstanceState.getInt("oneTenth");
		this.picker.setCurrentHour(hour);
		this.picker.setCurrentMinute(minute);
		this.picker.setCurrentSecond(seconds);
		this.picker.setCurrentOneTenth(oneTenth);
		this.picker.setOnTimeChangedListener(this);
		// The title is rebuilt from the restored values. The fields are not restored.
		updateTitle(hour, minute, seconds, oneTenth);

	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// The picker's current values are saved, not the fields, so edits not yet confirmed with
		// OK survive recreation.
		state.putInt("hour", this.picker.getCurrentHour());
		state.putInt("minute", this.picker.getCurrentMinute());
		state.putInt("seconds", this.picker.getCurrentSeconds());
		state.putInt("oneTenth", this.picker.getCurrentOneTenth());
		return state;
	}
}
