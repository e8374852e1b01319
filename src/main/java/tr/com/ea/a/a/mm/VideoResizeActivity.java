/*
 * Scales the current video by a percentage chosen on a slider and shows the resulting resolution
 * and an estimated file size. computeSize is the single place where slider position becomes
 * percent, scale and both labels. initViews calls it once, and the listener calls it again on each
 * user drag. processVideo passes the last computed scale to FfmpegCommands.resize after converting
 * the input. prepareOutput sizes the progress dialog and shows the interstitial if it has loaded.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DecimalFormat;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;

public class VideoResizeActivity extends BaseVideoActivity {
    InterstitialAd backAd;
    TextView sizeText;
    TextView discSizeText;
    /**
     * At most two decimals (also set in onCreate) followed by MB; e.g. 30.0 prints as 30MB and
     * 12.5 as 12.5MB.
     */
    DecimalFormat sizeFormat = new DecimalFormat("####.##MB");
    private SeekBar slider;
    /**
     * Slider progress clamped to at least 10.
     */
    private int percent;
    private String screenSizeLabel;
    private String discSizeLabel;
    /**
     * The scale passed to FfmpegCommands.resize; it always holds the result of the latest
     * computeSize call.
     */
    private float scale;
    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        private boolean isSliderChanged(SeekBar seekBar, boolean fromUser) {
            // Only user moves of this screen's slider recompute the labels; programmatic changes
            // are ignored.
            if (!fromUser || seekBar.getId() != VideoResizeActivity.this.slider.getId()) {
                return false;
            }
            return true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isSliderChanged(seekBar, fromUser)) {
                // Labels are recomputed before both texts are refreshed, so the texts always show
                // the same scale.
                computeSize();
                VideoResizeActivity.this.sizeText.setText(VideoResizeActivity.this.screenSizeLabel);
                VideoResizeActivity.this.discSizeText.setText(VideoResizeActivity.this.discSizeLabel);
            }
        }
    };

    private void initViews() {
        // computeSize reads the slider, so onCreate has to assign it before calling initViews.
        computeSize();
        this.sizeText = (TextView) findViewById(R.id.videoScreenSize);
        this.sizeText.setText(this.screenSizeLabel);
        this.discSizeText = (TextView) findViewById(R.id.videoDiscSize);
        this.discSizeText.setText(this.discSizeLabel);
    }

    // Slider percent (minimum 10) gives the scale; the estimated file size shrinks faster at small scales.
    private void computeSize() {
        float factor;
        this.percent = this.slider.getProgress();
        // Values below 10 are clamped, so a slider at 5 still resizes to 10 percent and labels it
        // that way.
        if (this.percent < 10) {
            this.percent = 10;
        }
        // Float division, so 50 gives 0.5 rather than 0.
        this.scale = Float.valueOf(this.percent) / 100.0f;
        if (this.percent < 40) {
            factor = 0.6f;
        } else if (this.percent < 60) {
            factor = 0.75f;
        } else if (this.percent < 85) {
            factor = 0.9f;
        } else if (this.percent < 95) {
            factor = 0.95f;
        } else {
            factor = 1.0f;
        }
        // Size in MB times scale times factor; e.g. an 80 MB file at 50 percent gives 80 × 0.5 ×
        // 0.75 = 30, shown as 30MB.
        this.discSizeLabel = this.sizeFormat.format((FfmpegCommands.getCurrentItem().getFileSizeMb() * this.scale) * factor);
        // Resolution label for the same scale, using "x" between the two numbers.
        this.screenSizeLabel = FfmpegCommands.getCurrentItem().getScaledResolution(this.scale, "x");
    }

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_resize_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_resize_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        init(this, true, false, true);
        this.sizeFormat.setMaximumFractionDigits(2);
        // Assigned here, before initViews, because computeSize reads it.
        this.slider = (SeekBar) findViewById(R.id.slider);
        this.slider.setOnSeekBarChangeListener(this.sliderListener);
        initViews();
        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
        this.backAd = new InterstitialAd(getApplicationContext());
        this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.backAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, this.backAd);
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoResize"));
        } catch (Exception e) {
        }
    }

    @Override
    public void processVideo() {
        // The bar starts at 100, within the 200 units reserved by getProgressOffset.
        this.processDialog.setProgress(100);
        MediaHelper.convertAll(this.processDialog, this);
        // Uses the scale from the latest computeSize, that is, the initial slider position or the
        // last user drag.
        FfmpegCommands.resize(this, this.scale, this.processDialog, this, getProgressOffset());
    }

    @Override
    public int getProgressOffset() {
        return 200;
    }

    @Override
    public void prepareOutput() {
        // 100 units per second of clip plus the 200 offset; e.g. a 20-second clip gives 2,200.
        this.processDialog.setMax(FfmpegCommands.getCurrentItem().getDurationSeconds() * 100 + getProgressOffset());
        if (this.backAd != null && this.backAd.isLoaded()) {
            this.backAd.show();
        }
    }
}
