/*
 * Builds a title and a drop-down list of allowed values for each quality preference, shows the
 * stored value as selected, and writes a new choice straight back to the default shared
 * preferences. The constructor does all the work: it fills in defaults, checks whether the pro
 * value lists apply, and then adds one title and one list per key.
 */
package melterix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import tr.com.ea.a.mm.R;

import melterix.billing.BillingActivity;

/**
 * The body of ExecutionSettingsDialog: one list per quality setting that PreferenceActivity's
 * getters read, with the same keys and arrays as the settings screen (the pro arrays only when
 * BillingActivity.hasLegacyOrDonation allows them). A choice is stored at once under its key.
 */
public class ExecutionSettingsWidget extends LinearLayout {

	/**
	 * Parallel tables: entry i of KEYS, TITLES, ARRAYS and PRO_ARRAYS belongs to the same setting,
	 * so all four must keep the same length and order.
	 */
	private static final String[] KEYS = { "videoScreenSize", "videoFPS", "videoQuality", "gifScreenSize", "gifFPS",
			"gifQuality", "audioQuality" };
	private static final int[] TITLES = { R.string.pref_video_size, R.string.pref_video_fps,
			R.string.pref_video_quality, R.string.pref_gif_size, R.string.pref_gif_fps, R.string.pref_gif_quality,
			R.string.pref_audio_quality };
	private static final int[] ARRAYS = { R.array.width_height_array, R.array.fps_array, R.array.size_time_array,
			R.array.gif_width_height_array, R.array.fps_array, R.array.size_time_array, R.array.size_time_array };
	private static final int[] PRO_ARRAYS = { R.array.pro_width_height_array, R.array.pro_fps_array,
			R.array.pro_size_time_array, R.array.pro_gif_width_height_array, R.array.pro_fps_array,
			R.array.pro_size_time_array, R.array.pro_size_time_array };

	public ExecutionSettingsWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		// The same first-time defaults as the settings screen writes.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Decided once per widget, so the lists shown do not change while the widget is on screen.
		boolean pro = BillingActivity.hasLegacyOrDonation(context);

		for (int i = 0; i < KEYS.length; i++) {
			final String key = KEYS[i];
			// This array is both what the list shows and what gets stored, so a list position maps
			// straight to its string.
			final String[] values = getResources().getStringArray(pro ? PRO_ARRAYS[i] : ARRAYS[i]);

			TextView title = new TextView(context);
			title.setText(TITLES[i]);
			addView(title);

			Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
			spinner.setTag(key);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// When nothing is stored, or the stored value is not in this list, indexOf gives -1
			// and the list stays on its first entry.
			int current = Arrays.asList(values).indexOf(prefs.getString(key, null));
			if (current >= 0) {
				spinner.setSelection(current);
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The text value is stored rather than the position, so the settings screen
					// reads the same format; apply writes in the background.
					prefs.edit().putString(key, values[position]).apply();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			addView(spinner);
		}
	}
}
