/*
 * Plays the current video in a loop and lets the user pick a speed step on a slider; on Android M
 * and later, the preview speed follows the slider through the player's playback parameters. The
 * step is kept raw in speedValue and turned into a multiplier by Transcoder.parseSpeed wherever a
 * speed is needed. The MediaPlayer is captured only once the VideoView is prepared. On processing,
 * the raw step goes to FfmpegCommands.applySpeed and the progress maximum is scaled down by the
 * chosen multiplier.
 */
package tr.com.ea.a.a.mm;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;
import melterix.util.Transcoder;

public class VideoSpeedActivity extends BaseVideoActivity{

    VideoView videoView;
    private TextView speedLabel;
    private SeekBar speedSlider;
    /**
     * Raw slider step, starting at 5; it is not a multiplier.
     */
    int speedValue;
    /**
     * Null until the VideoView reports that it is prepared.
     */
    MediaPlayer mediaPlayer;
    InterstitialAd interstitialAd;

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    private SeekBar.OnSeekBarChangeListener speedChangeListener= new SeekBar.OnSeekBarChangeListener() {
        @Override
        @TargetApi(23)
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags on the speed slider count, so the setProgress call in onCreate does
            // not reach this code.
            if (isSpeedSlider(seekBar, fromUser)) {
                speedValue= progress;
                // Exceptions from a null player before preparation, or from setPlaybackParams, are
                // swallowed; the new step stays in speedValue either way.
                try{
                    speedLabel.setText(Transcoder.parseSpeed(speedValue)+"X");
                    // PlaybackParams exist from API 23, so older devices preview at normal speed
                    // but still get the chosen speed on conversion.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(Transcoder.parseSpeed(speedValue)));
                    }
                }catch(Exception e){};
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private boolean isSpeedSlider(SeekBar seekBar, boolean fromUser){
        // Compares view ids, so any other seek bar using this listener is ignored.
        return (fromUser && seekBar.getId()== speedSlider.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_speed_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a source path or current item, the screen returns to the menu before touching
        // the video.
        if(FfmpegCommands.getSourcePath()== null || FfmpegCommands.getCurrentItem()== null){
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        videoView= getVideoView();

        // When the base setup reports failure, the rest of onCreate is skipped.
        if(!init(this, false, false, true))return;

        speedValue= 5;
        speedSlider= (SeekBar) findViewById(R.id.speed_slider);
        speedSlider.setOnSeekBarChangeListener(speedChangeListener);
        // Set from code, so the listener ignores it; the label is looked up only after this and is
        // not touched here.
        speedSlider.setProgress(speedValue);
        speedLabel= (TextView) findViewById(R.id.speed_value);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        MediaHelper.showBanner(this,mAdView);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, interstitialAd);
        videoView.seekTo(0);
        videoView.start();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                // After a seek finishes, playback resumes if it had stopped.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        if(!videoView.isPlaying()) {
                            videoView.start();
                        }
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting on completion makes the preview loop.
                videoView.start();
            }
        });

        try {
            //Crashlytics
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoSpeed"));
        } catch (Exception e) { }
    }

    @Override
    protected void onDestroy() {
        if(videoView!= null){
            // Releases the VideoView's player when the screen goes away.
            videoView.suspend();
        }
        super.onDestroy();
    }

    @Override
    public void processVideo(){
        processDialog.setProgress(100);
        MediaHelper.convertAll(processDialog, this);
        // The raw step is passed, not the multiplier.
        FfmpegCommands.applySpeed(this, processDialog, this, getProgressOffset(), speedValue);
    }

    @Override
    public int getProgressOffset(){
        return 200;
    }

    @Override
    public void prepareOutput(){
        // The progress span shrinks with speed, e.g. a duration value of 30000 at a multiplier of
        // 2 gives 30000/10/2 = 1500, so the maximum becomes 1700.
        Float duration= (FfmpegCommands.getCurrentItem().getDuration(false)/10)/ Transcoder.parseSpeed(speedValue);
        // intValue drops any fraction.
        long outputLength= duration.intValue();
        processDialog.setMax(Long.valueOf(outputLength+ this.getProgressOffset()).intValue());
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

}
