/*
 * Trims the audio file chosen through AudioEditorActivity, using the TrimActivity flow with no
 * video view. onCreate goes back to the menu when no path is set. Otherwise it shows the file
 * name, prepares an interstitial and a banner, and hands the path and the seek-bar and play
 * control ids to setUp. Processing is enabled once the end time is past the start time.
 * prepareOutput then sizes the progress dialog and shows the interstitial if it has loaded, and
 * processVideo runs the trim.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;

public class AudioTrimActivity extends TrimActivity {

	// ------------------------------------------------------------------------

	InterstitialAd interstitialAd;

	// ------------------------------------------------------------------------

	@Override
	public VideoView getVideoView() {

		// Audio has no video view, so base-class callers receive null here.
		return null;
	}

	// ------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_trim_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Without a chosen path, the menu is started, setup is skipped and this activity
		// finishes.
		if (AudioEditorActivity.getAudioPath() == null || AudioEditorActivity.getAudioPath().trim().length() == 0) {
			startActivity(new Intent(this, MenuActivity.class));
			finish();
			return;
		}

		TextView tv = (TextView) findViewById(R.id.audio_name);
		tv.setText(AudioEditorActivity.getAudioName());

		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClosed() {
			}
		});
		MediaHelper.showInterstitial(this, interstitialAd);

		initDialogs(this, false, false, false, null);
		setUp(AudioEditorActivity.getAudioPath(), R.id.audio_seek_bar, 0, R.id.playStart, R.id.play_slider, true);
		MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
		try {
			Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "AudioTrim"));
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------------

	@Override
	protected boolean isProcessingEnabled() {
		// Equal or reversed bounds disable processing.
		return endTime > startTime;
	}

	// ------------------------------------------------------------------------

	@Override
	public int getProgressOffset() {
		return 100;
	}

	// ------------------------------------------------------------------------

	@Override
	public void prepareOutput() {
		// The first 100 units cover the step set in processVideo, plus ten per unit of trim
		// length. A span of 30 gives 30*10+100 = 400.
		processDialog.setMax((endTime - startTime) * 10 + 100);
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	// ------------------------------------------------------------------------

	@Override
	public void processVideo() {
		processDialog.setProgress(100);
		releaseStickers();
		// Passes the trim length rather than the end time, together with the 100 offset that
		// processVideo has already reported as progress.
		FfmpegCommands.trimAudio(this, startTime, endTime - startTime, AudioEditorActivity.getAudioPath(), processDialog, this, getProgressOffset());
	}

	// ------------------------------------------------------------------------

}
