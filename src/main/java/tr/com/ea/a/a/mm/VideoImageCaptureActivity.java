/*
 * Lets the user scrub through the current video with a slider, shows the frame at the chosen
 * second, and passes that frame to the image editor. All video access goes through the shared
 * FfmpegCommands current item. onCreate checks that the item exists, initViews sizes the slider
 * from its duration and shows its thumbnail, and prepareRetriever runs only after that. The
 * retriever is released before moving to the editor and again in onDestroy. If the source path or
 * current item is missing, the screen sends the user to MenuActivity, both in onCreate and in
 * every onResume.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;

import tr.com.ea.a.mm.R;

import melterix.util.ImageSession;
import melterix.util.MediaHelper;
import melterix.util.TimeUtils;

public class VideoImageCaptureActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * The bitmap in the preview, and the one proceedToEditor saves; it stays the item's thumbnail
     * until the user first moves the slider.
     */
    Bitmap currentBitmap;
    int selectedSecond = 0;
    private ImageView previewView;
    private SeekBar slider;
    private TextView secondText;
    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags grab a frame, so the programmatic setProgress(0) in initViews leaves
            // the thumbnail on screen.
            if (fromUser) {
                // The 1000L makes the product long, so 95 seconds becomes 95,000,000 microseconds
                // without int overflow; selectedSecond is set first and keeps its new value even
                // if the grab throws, while the bitmap and time label keep their previous values.
                try {
                    selectedSecond = progress;
                    // slider position is in seconds, the frame is requested in microseconds
                    currentBitmap = FfmpegCommands.getCurrentItem().getFrameAt(progress * 1000L * 1000);
                    previewView.setImageBitmap(currentBitmap);
                    secondText.setText(TimeUtils.formatHms(progress));
                } catch (Exception e) {
                }
            }
        }
    };

    private void initViews() {
        this.previewView = (ImageView) findViewById(R.id.video_image_capture_view);
        this.slider = (SeekBar) findViewById(R.id.slider);
        this.slider.setOnSeekBarChangeListener(this.sliderListener);
        this.secondText = (TextView) findViewById(R.id.slider_second);
        // Integer division turns getDuration(false) into whole seconds to match the listener's
        // unit, truncating any partial second; e.g. 95,500 gives a max of 95.
        this.slider.setMax((int) (FfmpegCommands.getCurrentItem().getDuration(false) / 1000L));
        this.slider.setProgress(0);
        this.secondText.setText(TimeUtils.formatHms(0));
        this.currentBitmap = FfmpegCommands.getCurrentItem().getThumbnail();
        this.previewView.setImageBitmap(this.currentBitmap);
    }

    private void proceedToEditor() {
        try {
            // The retriever is released first. Any exception in these three steps sends the user
            // to MenuActivity and closes this screen. On success this screen stays below the
            // editor in the back stack.
            FfmpegCommands.getCurrentItem().releaseRetriever();
            ImageSession.getInstance().saveImage(this, this.currentBitmap);
            startActivity(new Intent(this, ImageEditorActivity.class));
        } catch (Exception e) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        }
    }

    public void onClick(View v) {
        // Only ok_button acts; every other id is ignored.
        switch (v.getId()) {
            case R.id.ok_button:
                proceedToEditor();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so these calls come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_image_capture_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // With no source path or current item there is nothing to scrub, so the screen returns to
        // the menu before any view reads the item.
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        // initViews reads the duration and thumbnail first; the retriever that getFrameAt uses is
        // prepared only afterwards.
        initViews();
        FfmpegCommands.getCurrentItem().prepareRetriever();
        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoCapture"));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        this.previewView = null;
        super.onDestroy();
        try {
            // Kept in a try because the current item may be null here, for example when onCreate
            // returned at its guard.
            FfmpegCommands.getCurrentItem().releaseRetriever();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the shared state may have been cleared while this screen
        // was in the background.
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        }
    }
}
