/*
 * Previews the chosen GIF with Glide and lets the user pick a speed on a slider, then passes the
 * GIF path and that speed to FfmpegCommands.setSpeed. It fills BaseVideoActivity's processVideo,
 * getProgressOffset and prepareOutput hooks, and the speed field is the only state shared between
 * the slider and processing. If GifEditorActivity holds no GIF path at creation or on resume, it
 * opens MenuActivity and finishes.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;

public class GifSpeedActivity extends BaseVideoActivity {
    private ImageView previewView;
    InterstitialAd interstitialAd;
    private SeekBar speedSlider;
    /**
     * Raw slider progress, starting at 5; only user drags on speedSlider change it.
     */
    int speed;
    private SeekBar.OnSeekBarChangeListener speedListener = new SeekBar.OnSeekBarChangeListener() {
        // Ignores changes made from code, such as the setProgress call in onCreate, and changes
        // from any other seek bar.
        private boolean isSliderChange(SeekBar seekBar, boolean fromUser) {
            return fromUser && seekBar.getId() == GifSpeedActivity.this.speedSlider.getId();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int slideValue, boolean fromUser) {
            if (this.isSliderChange(seekBar, fromUser)) {
                GifSpeedActivity.this.speed = slideValue;

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.gif_speed_activity);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // With no GIF chosen there is nothing to preview or process.
        if (GifEditorActivity.getGifPath() == null) {
            this.startActivity(new Intent(this, MenuActivity.class));
            this.finish();
        } else {
            this.previewView = (ImageView) this.findViewById(R.id.gif_view);
            GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(previewView);
            Glide.with(this).load(GifEditorActivity.getGifPath()).into(target);

            this.init(this, false, false, false);
            // The field and the slider both start at 5. setProgress does not reach the field,
            // because fromUser is false for changes made from code.
            this.speed = 5;
            this.speedSlider = (SeekBar) this.findViewById(R.id.speed_slider);
            this.speedSlider.setOnSeekBarChangeListener(this.speedListener);
            this.speedSlider.setProgress(this.speed);
            MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
            interstitialAd = new InterstitialAd(this.getApplicationContext());
            interstitialAd.setAdUnitId(this.getString(R.string.back_button_unit_id));
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                }
            });
            MediaHelper.showInterstitial(this, interstitialAd);
            try {
                Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "GifSpeed"));
            } catch (Exception e) {
                ;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // previewView stays null when onCreate took the no-GIF branch, so this check also covers
        // returning after the path was cleared.
        if (GifEditorActivity.getGifPath() == null || this.previewView == null) {
            this.startActivity(new Intent(this, MenuActivity.class));
            this.finish();
        }
    }

    @Override
    public VideoView getVideoView() {
        // No video view is used; the preview is the Glide-fed ImageView.
        return null;
    }

    @Override
    public void processVideo() {
        // Progress starts at 100 before the speed job begins reporting.
        processDialog.setProgress(100);
        FfmpegCommands.setSpeed(this, processDialog, this, this.getProgressOffset(), GifEditorActivity.getGifPath(), this.speed);
    }

    @Override
    public int getProgressOffset() {
        return 200;
    }

    @Override
    public void prepareOutput() {
        // The maximum is 200 + 80 = 280. The interstitial is shown only if it has already loaded.
        this.processDialog.setMax(getProgressOffset() + 80);
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }
}
