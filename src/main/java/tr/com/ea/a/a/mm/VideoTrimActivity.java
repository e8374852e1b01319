/*
 * Lets the user pick a start and an end on the current source video, then cuts that range out with
 * FfmpegCommands.trimVideo. onCreate returns to MenuActivity when no source is set. Otherwise it
 * sets up the dialogs, the range seek bar views and the ads. The inherited startTime and endTime
 * fields carry the range: isProcessingEnabled requires the end to come after the start,
 * prepareOutput sizes the progress dialog from the range, and processVideo passes the start and
 * the length on.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;
import melterix.billing.BillingActivity;
import melterix.util.MediaHelper;

public class VideoTrimActivity extends TrimActivity {

    InterstitialAd backAd;

    @Override
    public VideoView getVideoView() {
        // The trim view is wired through setUp, so no VideoView is returned.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and setContentView add content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_trim_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The early return leaves backAd null, which prepareOutput checks for.
        if (FfmpegCommands.getSourcePath() == null ||
            FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        // Only premium users get this activity as the last argument, and everyone else gets null.
        initDialogs(this, false, false, false, BillingActivity.isPremiumUser(this) ? this : null);

        setUp(FfmpegCommands.getSourcePath(), R.id.video_seek_bar, R.id.video_trim_view,
                R.id.playStart, R.id.play_slider, true);

        backAd = new InterstitialAd(getApplicationContext());
        backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, backAd);
		// Any analytics exception is swallowed so setup still reaches the banner below.
		try {
			Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoTrim"));
		} catch (Exception e) {
		}

        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

    }

    /**
     * Processing is only enabled when the end time is after the start time.
     *
     */
    @Override
    protected boolean isProcessingEnabled() {
        // Equal times give false, so a zero or negative length is never enabled for trimVideo.
        return endTime > startTime;
    }

    @Override
    public void processVideo() {

        // Progress is set to 100, then stickers are released and convertAll runs, all before the
        // trim starts.
        processDialog.setProgress(100);
        releaseStickers();
        MediaHelper.convertAll(processDialog, this);
        // The length is endTime - startTime, so a range from 20 to 35 passes 15.
        FfmpegCommands.trimVideo(this, startTime,
                endTime - startTime, processDialog, this, this.getProgressOffset());
    }

    @Override
    public int getProgressOffset() {
        return 200;
    }

    @Override
    public void prepareOutput() {

        // The cut starts at the offset. For example, a range of 15 gives 15 * 10 + 200 = 350.
        processDialog.setMax((endTime - startTime) * 10 + getProgressOffset());

        // The interstitial shows only when it was created and has finished loading.
        if (backAd != null && backAd.isLoaded())
            backAd.show();

    }

}
