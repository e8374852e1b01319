/*
 * Reverses the current video, or makes it play forward then backward, depending on the mode chosen
 * with two buttons. onCreate checks the shared source. It then builds the buttons, ads and looping
 * preview only when init reports success. reverseChanged switches the mode and the highlight,
 * processVideo passes the mode to FfmpegCommands.reverse, and prepareOutput sizes the progress
 * dialog, doubling the estimate in mode 2.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;

public class VideoReverseActivity extends BaseVideoActivity {
    VideoView videoView;
    /**
     * The two mode buttons; the selected one gets the selected background color.
     */
    LinearLayout reverseButton;
    LinearLayout boomerangButton;
    InterstitialAd backAd;
    // 1 = reverse, 2 = boomerang
    int reverseMode = 1;

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_reverse_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Without a source path and current item there is nothing to reverse, so the screen
        // returns to the menu.
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        this.videoView = getVideoView();
        // init's result decides whether the rest of the setup runs. When it fails, the buttons,
        // banner and ad are not set up and the preview is not started.
        if (init(this, true, false, true)) {
            this.reverseMode = 1;
            this.reverseButton = (LinearLayout) findViewById(R.id.reverse_layout);
            this.boomerangButton = (LinearLayout) findViewById(R.id.boomerang_layout);
            this.reverseButton.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
            this.boomerangButton.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
            MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
            this.backAd = new InterstitialAd(getApplicationContext());
            this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
            this.backAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                }
            });
            MediaHelper.showInterstitial(this, this.backAd);
            // Once setup succeeds, the preview starts from the beginning.
            this.videoView.seekTo(0);
            this.videoView.start();
            try {
                Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoReverse"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // videoView is still null when onCreate returned at its guard.
        if (this.videoView != null) {
            this.videoView.suspend();
        }
        super.onDestroy();
    }

    @Override
    public void processVideo() {
        this.processDialog.setProgress(100);
        MediaHelper.convertAll(this.processDialog, this);
        // Passes the current mode, so the last choice made in reverseChanged is used.
        FfmpegCommands.reverse(this, this.processDialog, this, getProgressOffset(), this.reverseMode);
    }

    public void reverseChanged(View view) {
        ((LinearLayout) view.getParent()).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        // Each branch sets the mode and swaps the two colors, so only the chosen button looks
        // selected.
        switch (view.getId()) {
            case R.id.boomerang:
                this.reverseMode = 2;
                this.reverseButton.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                this.boomerangButton.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                return;
            case R.id.reverse:
                this.reverseMode = 1;
                this.reverseButton.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                this.boomerangButton.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                return;
            default:
                return;
        }
    }

    @Override
    public int getProgressOffset() {
        return 200;
    }

    @Override
    public void prepareOutput() {
        // The duration divided by 10 estimates the work, and boomerang output is twice as long, so
        // it is doubled; e.g. 30,000 gives 3,000, or 6,000 in mode 2.
        long estimatedDuration = FfmpegCommands.getCurrentItem().getDuration(false) / 10;
        if (this.reverseMode == 2) {
            estimatedDuration *= 2;
        }
        // Added as long and then cast to int; e.g. 200 + 6,000 gives a max of 6,200.
        this.processDialog.setMax((int) (((long) getProgressOffset()) + estimatedDuration));
        if (this.backAd != null && this.backAd.isLoaded()) {
            this.backAd.show();
        }
    }
}
