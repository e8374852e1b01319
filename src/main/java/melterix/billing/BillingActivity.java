/*
 * Keeps one stored flag for a completed purchase and derives every gate from it, so all gates
 * change together once a purchase is recorded. The screen starts the purchase through
 * BillingService, writes the flag only when the listener reports paid, and then redraws its status
 * from the stored flag.
 */
package melterix.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tr.com.ea.a.mm.R;

/**
 * The Pro purchase screen, and the gates that the other screens ask. A completed purchase is
 * stored in the "billing" preferences, and every gate answers from that stored state only.
 */
public class BillingActivity extends Activity {

	private static final String PREFS = "billing";
	private static final String KEY_PRO = "pro";

	/**
	 * Answers false when the key was never written, so on a fresh install the first group of gates
	 * answers true and the second group false.
	 */
	private static boolean isPaid(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PRO, false);
	}

	// Gates whose true answer is the free one: their callers act on true for users who have not paid.

	/** MediaHelper loads the banner and interstitial ads only when true. */
	public static boolean hasLegacyEntitlement(Context context) {
		return !isPaid(context);
	}

	/** ExecutionSettingsDialog adds its Pro button (opens this screen) only when true. */
	public static boolean isPremium(Context context) {
		return !isPaid(context);
	}

	/** VideoTrim, VideoToAudio, VideoConvertGif: OK first shows the settings dialog with the Pro button. */
	public static boolean isPremiumUser(Context context) {
		return !isPaid(context);
	}

	/** WhatAppStatus: as isPremiumUser. */
	public static boolean b(Context context) {
		return !isPaid(context);
	}

	/** GifConvertVideo: as isPremiumUser (its listener is named billingListener). */
	public static boolean isSettingsAllowed(Context context) {
		return !isPaid(context);
	}

	/** GifConvertVideo lays the large logo on the video when true, else the small one. */
	public static boolean useLargeLogo(Context context) {
		return !isPaid(context);
	}

	/** FfmpegCommands adds the scaled logo overlay (the watermark) when true. */
	public static boolean isWatermarkExempt(Context context) {
		return !isPaid(context);
	}

	// Gates whose true answer is the paid one.

	/** GifConvertNoCrop honours its 720 row only when true. */
	public static boolean isHdAllowed(Context context) {
		return isPaid(context);
	}

	/** PreferenceActivity offers the pro option lists only when true. */
	public static boolean hasLegacyOrDonation(Context context) {
		return isPaid(context);
	}

	private TextView statusView;
	private View buyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing_activity);
		statusView = (TextView) findViewById(R.id.billing_status);
		buyButton = findViewById(R.id.buy_button);
		// Called here so the screen opens showing the stored state before any purchase is tried.
		showState();
	}

	public void onBuy(View view) {
		BillingService.purchase(this, new BillingService.PurchaseListener() {

			@Override
			public void onPurchaseFinished(boolean paid) {
				if (paid) {
					// apply writes to disk in the background but updates the in-memory preferences
					// at once, so showState below and every later gate already see true.
					getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRO, true).apply();
				} else {
					Toast.makeText(BillingActivity.this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
				}
				// Runs after both outcomes, so the status and button follow the stored flag rather
				// than the listener's answer.
				showState();
			}
		});
	}

	private void showState() {
		boolean paid = isPaid(this);
		statusView.setText(paid ? R.string.pro_active : R.string.pro_not_active);
		// Once paid, the button is disabled, so onBuy cannot be reached through it again.
		buyButton.setEnabled(!paid);
	}
}
