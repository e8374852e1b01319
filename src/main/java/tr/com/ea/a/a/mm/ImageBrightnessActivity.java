/*
 * Adjusts the brightness of the image held in the shared ImageSession and previews the result
 * live. Each user drag builds a BrightnessFilter from the slider, applies it through the session
 * and shows the processed bitmap. OK applies the filter once more, saves and opens
 * ImageEditorActivity. Back and the home button show an already loaded interstitial first, whose
 * close navigates up. Without an original bitmap in the session it opens MenuActivity and
 * finishes.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.filter.BrightnessFilter;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

public class ImageBrightnessActivity extends android.support.v7.app.AppCompatActivity {
    private SeekBar brightnessSlider;
    private ImageView previewView;
    private ImageSession editorSession;
    InterstitialAd interstitialAd;
    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        // Only user drags on brightnessSlider re-render; changes made from code are ignored.
        private boolean isSliderChange(SeekBar seekBar, boolean fromUser) {
            return fromUser && seekBar.getId() == ImageBrightnessActivity.this.brightnessSlider.getId();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int sliderValue, boolean fromUser) {
            if (this.isSliderChange(seekBar, fromUser)) {
                ImageBrightnessActivity.this.applyBrightness();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // A slider value of 100 means no change in brightness
    private int toBrightnessValue(int seekbarValue) {
        // For example, 150 gives +50 and 0 gives -100; the slider's range sets the limits.
        return seekbarValue - 100;
    }

    private void initViews() {
        this.editorSession = ImageSession.getInstance();
        this.previewView = (ImageView) this.findViewById(R.id.image_brightness_view);
        this.brightnessSlider = (SeekBar) this.findViewById(R.id.slider);
        this.brightnessSlider.setOnSeekBarChangeListener(this.sliderListener);
        // The preview starts from the unfiltered original.
        this.showOriginal();
    }

    private void showOriginal() {
        this.previewView.setImageBitmap(this.editorSession.getOriginalBitmap());
    }

    private void applyBrightness() {
        // The value is read from the slider's current progress, not from the change event.
        BrightnessFilter filter = new BrightnessFilter(this.toBrightnessValue(this.brightnessSlider.getProgress()));
        this.editorSession.applyEffect(filter);
        this.previewView.setImageBitmap(this.editorSession.getProcessedBitmap());
    }

    private void saveAndContinue() {
        // Applying again makes the saved image match the slider even if no drag has happened yet.
        this.applyBrightness();
        this.editorSession.saveImage(this, null);
        this.startActivity(new Intent(this, ImageEditorActivity.class));
    }

    @Override
    public void onBackPressed() {
        // If the interstitial is ready, it is shown instead of leaving, and its callback runs
        // NavUtils.navigateUpFromSameTask(this). Otherwise NavUtils.navigateUpFromSameTask(this) runs directly.
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok_button) {
            this.saveAndContinue();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.image_brightness_editor);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // No image in the session means there is nothing to adjust.
        if (ImageSession.getInstance().getOriginalBitmap() == null) {
            Intent intent = new Intent(this, MenuActivity.class);
            this.startActivity(intent);
            this.finish();
        } else {
            this.initViews();
            MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

            interstitialAd = new InterstitialAd(this.getApplicationContext());
            interstitialAd.setAdUnitId(this.getString(R.string.back_button_unit_id));
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the ad completes the navigation it delayed.
                    NavUtils.navigateUpFromSameTask(ImageBrightnessActivity.this);
                }
            });
            MediaHelper.showInterstitial(this, interstitialAd);
            try {
                Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "ImageBrightness"));
            } catch (Exception e) {
                ;
            }
        }
    }

    @Override
    protected void onDestroy() {
        this.previewView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is intercepted; all other items get the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
}
