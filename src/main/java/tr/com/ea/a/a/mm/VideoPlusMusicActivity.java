/*
 * Puts the audio track chosen in AudioEditorActivity under the current video. The screen shows
 * only the video's thumbnail and a hint saying which side will repeat. It reads both durations
 * once in onCreate, and processVideo later uses them to size the progress dialog. processVideo
 * then converts the input and calls FfmpegCommands.addMusic with the audio path. prepareOutput
 * only shows the interstitial if it has loaded.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;
import melterix.util.TimeUtils;

public class VideoPlusMusicActivity extends BaseVideoActivity {
    ImageView previewImage;
    InterstitialAd backAd;
    /**
     * Both durations come from the sources' own getters and are compared in the same unit; the
     * audio one is divided by 1000 for its seconds label.
     */
    long videoDurationMs;
    long audioDurationMs;

    @Override
    public VideoView getVideoView() {
        // Only a still thumbnail is shown, so the base class gets no VideoView.
        return null;
    }

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_plus_music_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        this.previewImage = (ImageView) findViewById(R.id.text_image_view);
        this.previewImage.setImageBitmap(FfmpegCommands.getCurrentItem().getThumbnail());
        init(this, false, false, false);
        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
        this.backAd = new InterstitialAd(getApplicationContext());
        this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.backAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, this.backAd);
        this.videoDurationMs = FfmpegCommands.getCurrentItem().getDuration(false);
        // The hint set on the next line compares the two durations. A longer video means the music
        // repeats; otherwise, including equal lengths, the video repeats. For example, 60,000
        // against 45,000 picks the music-repeat hint.
        this.audioDurationMs = AudioEditorActivity.getAudioDuration();
        ((TextView) findViewById(R.id.hintText)).setText(getString(this.videoDurationMs > this.audioDurationMs ? R.string.hint_music_will_repeat : R.string.hint_video_will_repeat));
        ((TextView) findViewById(R.id.audioFileName)).setText(AudioEditorActivity.getAudioName());
        ((TextView) findViewById(R.id.audioSecond)).setText(TimeUtils.formatHms((int) (AudioEditorActivity.getAudioDuration() / 1000L)));
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoPlusMusic"));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void processVideo() {
        // The longer of the two durations divided by 10, plus the offset; e.g. max(60,000, 45,000)
        // / 10 = 6,000, so the max is 6,100.
        this.processDialog.setMax(((int) (Math.max(this.videoDurationMs, this.audioDurationMs) / 10L)) + getProgressOffset());
        // The bar starts at the 100 units reserved by getProgressOffset.
        this.processDialog.setProgress(100);
        MediaHelper.convertAll(this.processDialog, this);
        // The audio path is read from AudioEditorActivity at processing time, not kept from
        // onCreate.
        FfmpegCommands.addMusic(this, this.processDialog, this, getProgressOffset(), AudioEditorActivity.getAudioPath());
    }

    @Override
    public int getProgressOffset() {
        return 100;
    }

    @Override
    public void prepareOutput() {
        // The progress max is already set in processVideo, so this hook only shows the ad.
        if (this.backAd != null && this.backAd.isLoaded()) {
            this.backAd.show();
        }
    }
}
