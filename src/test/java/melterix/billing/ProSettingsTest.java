/*
 * Checks the billing gates and the settings they unlock in both paid and unpaid states, switching
 * payment with BillingService.setPaidForTest, whose static flag the @After hook clears so no test
 * inherits a purchase. Each test drives real UI, namely the buy button, ExecutionSettingsDialog
 * and the PreferenceActivity list. After each action it idles the main looper so posted work has
 * run before the preferences are read back through PreferenceActivity's getters.
 */
package melterix.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import melterix.util.ExecutionSettingsDialog;
import tr.com.ea.a.a.mm.PreferenceActivity;
import tr.com.ea.a.mm.R;

@RunWith(RobolectricTestRunner.class)
public class ProSettingsTest {

	/**
	 * A one-element array so the anonymous listener can set it; JUnit makes a new instance per
	 * test, so it starts false.
	 */
	private final boolean[] proOffered = new boolean[1];

	@After
	public void unpay() {
		BillingService.setPaidForTest(false);
	}

	/** Each gate's answer, read so that true is the free (unpaid) behaviour. */
	private static boolean[] freeAnswers(Context c) {
		// isHdAllowed and hasLegacyOrDonation are negated so all nine entries are true when unpaid
		// and false when paid, letting each test compare against one constant array.
		return new boolean[] { BillingActivity.hasLegacyEntitlement(c), BillingActivity.isPremium(c),
				BillingActivity.isPremiumUser(c), BillingActivity.b(c), BillingActivity.isSettingsAllowed(c),
				BillingActivity.useLargeLogo(c), BillingActivity.isWatermarkExempt(c), !BillingActivity.isHdAllowed(c),
				!BillingActivity.hasLegacyOrDonation(c) };
	}

	private static BillingActivity buy() {
		BillingActivity activity = Robolectric.setupActivity(BillingActivity.class);
		// Clicks buy_button the way a user's tap would.
		activity.findViewById(R.id.buy_button).performClick();
		return activity;
	}

	private ExecutionSettingsDialog showSettingsDialog(Context context) {
		ExecutionSettingsDialog dialog = new ExecutionSettingsDialog(context, new ExecutionSettingsDialog.SettingsListener() {
			public void onOk() {}
			public void onPro() { proOffered[0] = true; }
			public void onCancel() {}
			public void onHide() {}
		});
		dialog.show();
		// Runs the work that show posted, so the dialog is ready before its buttons are read.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Picks value in the settings screen's list for key, as a user's taps would. */
	private static void choose(PreferenceActivity screen, String key, String value) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Identity comparison finds the row holding this very Preference; clicking it opens
			// the list's choice dialog.
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// Rows of the choice dialog follow the entry values' order, so the value's index is its
		// row.
		int index = Arrays.asList(((ListPreference) screen.findPreference(key)).getEntryValues()).indexOf(value);
		choices.getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unpaidUserIsOfferedProAndGetsFreeAnswers() {
		BillingActivity activity = buy();
		boolean[] free = new boolean[9];
		Arrays.fill(free, true);
		assertArrayEquals(free, freeAnswers(activity));
		assertTrue(activity.findViewById(R.id.buy_button).isEnabled());

		// The neutral button is the Pro offer; the test sees the click through the listener's
		// onPro.
		showSettingsDialog(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(proOffered[0]);

		PreferenceActivity screen = Robolectric.setupActivity(PreferenceActivity.class);
		// Unpaid, the screen-size list shows exactly the base width_height_array entries.
		assertArrayEquals(activity.getResources().getStringArray(R.array.width_height_array),
				((ListPreference) screen.findPreference("videoScreenSize")).getEntries());
	}

	@Test
	public void purchaseFlipsGatesAndShowsProLists() {
		// Set before the activity is created, so it starts paid.
		BillingService.setPaidForTest(true);
		BillingActivity activity = buy();
		assertArrayEquals(new boolean[9], freeAnswers(activity));
		// Paid, the settings dialog hides its Pro button.
		assertEquals(View.GONE, showSettingsDialog(activity).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

		PreferenceActivity screen = Robolectric.setupActivity(PreferenceActivity.class);
		choose(screen, "videoScreenSize", "1920x1080");
		choose(screen, "gifQuality", "Slow-Lowest MB, most time");
		// The chosen "1920x1080" is split by the getters into "1920" and "1080"; the gifQuality
		// entry value "Slow-Lowest MB, most time" reads back as "slow".
		assertEquals("1920", PreferenceActivity.getVideoWidth(activity));
		assertEquals("1080", PreferenceActivity.getVideoHeight(activity));
		assertEquals("slow", PreferenceActivity.getGifQuality(activity));
		assertEquals("1920x1080", screen.findPreference("videoScreenSize").getSummary());
	}

	@Test
	public void settingsDialogChoiceIsWhatGettersReturn() {
		// Not paid: the @After hook reset the flag.
		BillingActivity activity = Robolectric.setupActivity(BillingActivity.class);
		ExecutionSettingsDialog dialog = showSettingsDialog(activity);
		assertEquals("1080", PreferenceActivity.getVideoWidth(activity));

		((Spinner) dialog.findViewById(R.id.executionSettingsWidget).findViewWithTag("videoQuality")).setSelection(2);
		((Spinner) dialog.findViewById(R.id.executionSettingsWidget).findViewWithTag("gifFPS")).setSelection(1);
		((Spinner) dialog.findViewById(R.id.executionSettingsWidget).findViewWithTag("gifScreenSize")).setSelection(0);
		// Spinner selections reach their listeners through posted work, so the getters see them
		// only after idling; positions 2, 1 and 0 read back as "veryfast", "15" and "320".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("veryfast", PreferenceActivity.getVideoQuality(activity));
		assertEquals("15", PreferenceActivity.getGifFps(activity));
		assertEquals("320", PreferenceActivity.getGifWidth(activity));
	}
}
