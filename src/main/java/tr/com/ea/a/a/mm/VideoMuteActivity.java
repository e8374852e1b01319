/*
 * Removes the sound from the current video. onCreate checks the shared source, sets up the preview
 * through init, sets the inherited muted flag, and starts a banner and an interstitial ad.
 * prepareOutput sizes the progress dialog from the clip length and shows the interstitial if it
 * has loaded. processVideo starts the bar at 100, converts the input, then calls
 * FfmpegCommands.mute with an offset of 200.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;

public class VideoMuteActivity extends BaseVideoActivity {
    VideoView videoView;
    InterstitialAd backAd;

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    public void onBackPressed() {
        // Back navigates up to the parent activity declared for this screen instead of popping the
        // back stack.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_mute_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Without a source path and current item there is nothing to mute, so the screen returns
        // to the menu.
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        this.videoView = getVideoView();
        init(this, true, false, true);
        // Set after init, so whatever value init leaves in the inherited muted flag is replaced
        // with true.
        this.muted = true;
        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
        this.backAd = new InterstitialAd(getApplicationContext());
        this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.backAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            // Closing the ad triggers no further action.
            @Override
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, this.backAd);
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoMute"));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void processVideo() {
        // The bar starts at 100, within the 200 units reserved by getProgressOffset.
        this.processDialog.setProgress(100);
        MediaHelper.convertAll(this.processDialog, this);
        FfmpegCommands.mute(this, this.processDialog, this, getProgressOffset());
    }

    @Override
    public int getProgressOffset() {
        return 200;
    }

    @Override
    public void prepareOutput() {
        // 100 units per second of clip plus the 200 offset; e.g. a 42-second clip gives 4,200 +
        // 200 = 4,400.
        this.processDialog.setMax(FfmpegCommands.getCurrentItem().getDurationSeconds() * 100 + getProgressOffset());
        if (this.backAd != null && this.backAd.isLoaded()) {
            this.backAd.show();
        }
    }
}
