/*
 * Settings screen built from R.xml.preferences, plus static readers that return the stored video,
 * GIF and audio output settings from the default shared preferences as strings. Size values are
 * stored as "WxH" and split on 'x'. Quality values are cut at the first '-' and lowercased. List
 * and text summaries show the current values: they are filled once in onCreate and then refreshed
 * by a change listener registered only between onResume and onPause. When
 * BillingActivity.hasLegacyOrDonation is true, the list preferences are given the pro arrays as
 * their choices.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import tr.com.ea.a.mm.R;

import melterix.billing.BillingActivity;

public class PreferenceActivity extends android.preference.PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Returns the part before 'x', so "1280x720" yields "1280"; the default is "1080x1080".
     */
    public static String getVideoWidth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String size = prefs.getString("videoScreenSize", "1080x1080");
        String[] widthHeight = size.split("x");
        return widthHeight[0];
    }

    /**
     * Returns the part after 'x', so "1280x720" yields "720".
     */
    public static String getVideoHeight(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String size = prefs.getString("videoScreenSize", "1080x1080");
        String[] widthHeight = size.split("x");
        return widthHeight[1];
    }

    /**
     * Returns the stored frame rate unchanged as a string; the default is "20".
     */
    public static String getVideoFps(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fps = prefs.getString("videoFPS", "20");
        return fps;
    }

    /**
     * The default "Superfast-Highest MB" yields "superfast": the text before the first '-',
     * lowercased.
     */
    public static String getVideoQuality(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String qualityMB = prefs.getString("videoQuality", "Superfast-Highest MB");
        qualityMB = qualityMB.split("-")[0];
        qualityMB = qualityMB.toLowerCase();
        return qualityMB;
    }

    /**
     * Same parsing as getVideoWidth, with a default of "640x640".
     */
    public static String getGifWidth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String size = prefs.getString("gifScreenSize", "640x640");
        String[] widthHeight = size.split("x");
        return widthHeight[0];
    }

    /**
     * Same parsing as getVideoHeight, with a default of "640x640".
     */
    public static String getGifHeight(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String size = prefs.getString("gifScreenSize", "640x640");
        String[] widthHeight = size.split("x");
        return widthHeight[1];
    }

    /**
     * Returns the stored GIF frame rate unchanged; the default is "10".
     */
    public static String getGifFps(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fps = prefs.getString("gifFPS", "10");
        return fps;
    }

    /**
     * Same parsing as getVideoQuality, applied to the GIF setting.
     */
    public static String getGifQuality(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String qualityMB = prefs.getString("gifQuality", "Superfast-Highest MB");
        qualityMB = qualityMB.split("-")[0];
        qualityMB = qualityMB.toLowerCase();
        return qualityMB;
    }

    /**
     * Same parsing as getVideoQuality, applied to the audio setting.
     */
    public static String getAudioQuality(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String qualityMB = prefs.getString("audioQuality", "Superfast-Highest MB");
        qualityMB = qualityMB.split("-")[0];
        qualityMB = qualityMB.toLowerCase();
        return qualityMB;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate, ahead of any content being set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // With readAgain set to false, the XML defaults are written only if they have not been
        // applied before, so existing user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Summaries are computed here from the entries declared in the XML.
        updateSummaries(getPreferenceScreen());

        // Entries and entry values are set from the same array, so the stored value equals the
        // shown label. The static readers depend on this when they parse the text.
        if(BillingActivity.hasLegacyOrDonation(this)) {
            ((ListPreference) findPreference("videoScreenSize")).setEntries(getResources()
                    .getStringArray(R.array.pro_width_height_array));
            ((ListPreference) findPreference("videoScreenSize")).setEntryValues(getResources()
                    .getStringArray(R.array.pro_width_height_array));

            ((ListPreference) findPreference("videoFPS")).setEntries(getResources()
                    .getStringArray(R.array.pro_fps_array));
            ((ListPreference) findPreference("videoFPS")).setEntryValues(getResources()
                    .getStringArray(R.array.pro_fps_array));

            ((ListPreference) findPreference("videoQuality")).setEntries(getResources()
                    .getStringArray(R.array.pro_size_time_array));
            ((ListPreference) findPreference("videoQuality")).setEntryValues(getResources()
                    .getStringArray(R.array.pro_size_time_array));

            ((ListPreference) findPreference("gifScreenSize")).setEntries(getResources()
                    .getStringArray(R.array.pro_gif_width_height_array));
            ((ListPreference) findPreference("gifScreenSize")).setEntryValues(getResources()
                    .getStringArray(R.array.pro_gif_width_height_array));

            ((ListPreference) findPreference("gifFPS")).setEntries(getResources()
                    .getStringArray(R.array.pro_fps_array));
            ((ListPreference) findPreference("gifFPS")).setEntryValues(getResources()
                    .getStringArray(R.array.pro_fps_array));

            ((ListPreference) findPreference("gifQuality")).setEntries(getResources()
                    .getStringArray(R.array.pro_size_time_array));
            ((ListPreference) findPreference("gifQuality")).setEntryValues(getResources()
                    .getStringArray(R.array.pro_size_time_array));

            ((ListPreference) findPreference("pictureScreenSize")).setEntries(getResources()
                    .getStringArray(R.array.pro_width_height_array));
            ((ListPreference) findPreference("pictureScreenSize")).setEntryValues(getResources()
                    .getStringArray(R.array.pro_width_height_array));

            ((ListPreference) findPreference("audioQuality")).setEntries(getResources()
                    .getStringArray(R.array.pro_size_time_array));
            ((ListPreference) findPreference("audioQuality")).setEntryValues(getResources()
                    .getStringArray(R.array.pro_size_time_array));
        }
        try {
            Answers.getInstance().logCustom(new CustomEvent("MenuActivity").putCustomAttribute("Page", "Settings"));
        }catch(Exception e) {}
    }

    /**
     * Walks the preference tree depth-first, descending into groups and updating only the leaf
     * preferences.
     */
    private void updateSummaries(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGroup = (PreferenceGroup) p;
            for (int i = 0; i < pGroup.getPreferenceCount(); i++) {
                updateSummaries(pGroup.getPreference(i));
            }
        } else {
            updateSummary(p);
        }
    }

    /**
     * List preferences show the label of the current entry. Text preferences show their text,
     * masked as asterisks when the title contains "password". A null preference, such as a key
     * with no preference on this screen, is ignored.
     */
    private void updateSummary(Preference p) {
        if (p == null) {
            return;
        }
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            if (p.getTitle().toString().toLowerCase().contains("password")) {
                p.setSummary("******");
            } else {
                p.setSummary(editTextPref.getText());
            }
        }
        if (p instanceof MultiSelectListPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }

    }

    @Override
    protected void onResume() {
        // The listener is registered only while the screen is visible and is removed again in
        // onPause.
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = findPreference(key);
        updateSummary(pref);
    }
}
