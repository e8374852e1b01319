/*
 * Converts the current source video by calling FfmpegCommands.addSilence from processVideo, and
 * shows the video in a VideoView. onCreate sends the user to MenuActivity when no source is set.
 * Otherwise it keeps the VideoView for onDestroy, runs the inherited init, and sets up the banner
 * and the back-button interstitial. prepareOutput shows that interstitial if it has loaded.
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
import melterix.util.MediaHelper;

public class VideoToMp4Activity extends BaseVideoActivity {

    VideoView videoView;
    InterstitialAd backAd;

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features are requested before super.onCreate and setContentView, as Android
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_to_mp4_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The early return leaves videoView and backAd unset, which the null checks in onDestroy
        // and prepareOutput allow for.
        if (FfmpegCommands.getSourcePath() == null ||
                FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        videoView = getVideoView();

        init(this, true, false, true);

        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

        backAd = new InterstitialAd(getApplicationContext());
        backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });

        MediaHelper.showInterstitial(this, backAd);
        // Analytics failures are ignored so the screen still opens.
        try {
            Answers.getInstance().logCustom(
                new CustomEvent("EditorActivity").putCustomAttribute("Page", "Video2MP4"));
        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // Suspends playback on the kept VideoView before the activity's own teardown.
            videoView.suspend();
        }

        super.onDestroy();
    }

    @Override
    public void processVideo() {
        // Progress starts at 100, the same value that getProgressOffset hands to addSilence.
        processDialog.setProgress(100);
        FfmpegCommands.addSilence(this, processDialog, this, this.getProgressOffset());
    }

    @Override
    public int getProgressOffset() {
        return 100;
    }

    @Override
    public void prepareOutput() {

        // The interstitial shows only when it was created and has finished loading.
        if (backAd != null && backAd.isLoaded())
            backAd.show();

    }

}
