/*
 * Lets the user pick a scale for the GIF held by GifEditorActivity, previews it with Glide, and
 * shows the resulting resolution and an estimated file size before handing the resize to
 * FfmpegCommands. The slider drives updateSizes, which fills screenSizeText and discSizeText. The
 * listener and onCreate copy those texts into the two labels, and processVideo later sends
 * screenSizeText as the target size. Without a GIF path the screen opens the menu instead, both at
 * creation and on resume.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DecimalFormat;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;

public class GifResizeActivity extends BaseVideoActivity {
    TextView screenSizeView, discSizeView;
    InterstitialAd interstitialAd;
    private String screenSizeText, discSizeText;
    private int sliderProgress;
    private SeekBar sizeSlider;
    private ImageView gifView;

    /**
     * Keeps up to two decimals and appends the literal suffix MB, so 1.5 formats as "1.5MB" and
     * 12.0 as "12MB".
     */
    DecimalFormat sizeFormat = new DecimalFormat("####.##MB");

    /**
     * Returns null because this screen shows the GIF in an ImageView, not in a video view.
     */
    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gif_resize_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // With no path, none of the views below are bound, so gifView stays null, which onResume
        // also checks.
        if (GifEditorActivity.getGifPath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        } else {
            init(this, false, false, false);

            gifView = (ImageView) findViewById(R.id.gif_resize_view);

            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(gifView);

            Glide
                    .with(this)
                    .load(GifEditorActivity.getGifPath())
                    .into(imageViewTarget);


            // Caps the fraction at two digits, the same limit the ## in the pattern already sets.
            sizeFormat.setMaximumFractionDigits(2);
            sizeSlider = (SeekBar) findViewById(R.id.slider);
            sizeSlider.setOnSeekBarChangeListener(sliderListener);

            // Must run after sizeSlider is bound, since it reads its progress, and before the
            // labels are filled from the texts it produces.
            updateSizes();

            screenSizeView = (TextView) findViewById(R.id.gifScreenSize);
            screenSizeView.setText(screenSizeText);

            discSizeView = (TextView) findViewById(R.id.gifDiscSize);
            discSizeView.setText(discSizeText);

            MediaHelper.showBanner(this,
                    (AdView) findViewById(R.id.adView));

            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {

                }
            });

            MediaHelper.showInterstitial(this, interstitialAd);

            // Analytics errors are swallowed so they cannot stop the screen from finishing setup.
            try {
                Answers.getInstance()
                        .logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page",
                                "GifResize"));
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (GifEditorActivity.getGifPath() == null || gifView == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        }
    }

    @Override
    public void processVideo() {
        // Progress starts at 100, the same value getProgressOffset returns and passes on to
        // FfmpegCommands.
        processDialog.setProgress(100);

        // The target is the resolution text from the last updateSizes call, so it matches what the
        // label shows; the source file comes from getGifInfo rather than getGifPath.
        FfmpegCommands.resizeGif(this, screenSizeText, processDialog, this, getProgressOffset(), GifEditorActivity.getGifInfo().getPath());
    }

    @Override
    public int getProgressOffset() {
        return 100;
    }

    @Override
    public void prepareOutput() {
        // The bar's maximum is 10000 plus the progress offset, so 10100 here.
        processDialog.setMax(10000 + getProgressOffset());
        // The interstitial appears only if it has finished loading; otherwise output preparation
        // goes on without it.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only drags by the user on sizeSlider refresh the labels; changes made in code are
            // ignored.
            if (isTargetSeekBar(seekBar, fromUser)) {
                updateSizes();

                screenSizeView.setText(screenSizeText);
                discSizeView.setText(discSizeText);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        private boolean isTargetSeekBar(SeekBar seekBar, boolean fromUser) {
            return fromUser && seekBar.getId() == sizeSlider.getId();
        }
    };

    /**
     * Turns slider progress into a scale and an estimated output size. Progress is raised to at
     * least 10 and scale is progress / 100. A factor lowers the estimate for small scales: 0.60
     * below 40, 0.75 below 60, 0.90 below 85, 0.95 below 95, else 1.0. For example, progress 50 on
     * a 4 MB GIF gives scale 0.5 and factor 0.75, so 4 × 0.5 × 0.75 = 1.5, shown as "1.5MB".
     */
    private void updateSizes() {
        sliderProgress = sizeSlider.getProgress();

        // The floor keeps the scale at 0.1 or more, so progress 0 or 5 still gives a nonzero
        // resolution and size.
        if (sliderProgress < 10)
            sliderProgress = 10;

        float scale = sliderProgress / 100.0f;
        float sizeFactor = 1.0f;

        // smaller scales get a lower factor on the estimated file size
        if (sliderProgress < 40) {
            sizeFactor = 0.60f;
        } else if (sliderProgress < 60) {
            sizeFactor = 0.75f;
        } else if (sliderProgress < 85) {
            sizeFactor = 0.90f;
        } else if (sliderProgress < 95) {
            sizeFactor = 0.95f;
        }

        // Passes "x" as the separator to getScaledResolution; this same string later becomes the
        // resize target.
        screenSizeText = GifEditorActivity.getGifInfo().getScaledResolution(scale, "x");
        discSizeText = sizeFormat.format(GifEditorActivity.getGifInfo().getFileSizeMb() * scale * sizeFactor);
    }
}
