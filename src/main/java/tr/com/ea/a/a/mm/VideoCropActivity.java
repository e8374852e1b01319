/*
 * Crops the current video to a rectangle drawn over its thumbnail. Without a source path or
 * current item in FfmpegCommands, both onCreate and processVideo go to MenuActivity and finish.
 * processVideo converts the drawn rectangle from view pixels to video pixels, swapping width and
 * height for rotated videos. It then clamps the rectangle to the frame, evens its right and bottom
 * edges, and calls FfmpegCommands.cropVideo. One interstitial serves both leaving and output: a
 * back press shows it and goes up when it closes, while prepareOutput sets suppressAdFinish so
 * that closing it keeps the user here.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;
import melterix.util.CropImageView;
import melterix.util.MediaHelper;

public class VideoCropActivity extends BaseVideoActivity {
    /**
     * Shown on back press and in prepareOutput; its close listener decides whether to leave the
     * screen.
     */
    InterstitialAd adInterstitial;
    /**
     * Set by prepareOutput, so the ad listener's next onAdClosed only resets this flag instead
     * of going up.
     */
    boolean suppressAdFinish = false;
    private CropImageView cropImageView;

    public VideoView getVideoView() {
        return null;
    }

    public void onBackPressed() {
        // Goes up directly unless adInterstitial.isLoaded() is true. In that case the ad shows, and
        // going up follows from the listener's onAdClosed().
        if (this.adInterstitial == null || !this.adInterstitial.isLoaded()) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            this.adInterstitial.show();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_crop_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Without a video to work on there is nothing to crop, so the user is sent to the menu.
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        this.cropImageView = (CropImageView) findViewById(R.id.image_view);
        // The rectangle is drawn over this thumbnail, so its coordinates are in view pixels, not
        // video pixels.
        this.cropImageView.setImageBitmap(FfmpegCommands.getCurrentItem().getThumbnail());
        init(this, false, false, false);
        this.adInterstitial = new InterstitialAd(getApplicationContext());
        this.adInterstitial.setAdUnitId(getString(R.string.back_button_unit_id));
        this.adInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            public void onAdClosed() {
                if (VideoCropActivity.this.suppressAdFinish) {
                    VideoCropActivity.this.suppressAdFinish = false;
                } else {
                    NavUtils.navigateUpFromSameTask(VideoCropActivity.this);
                }
            }
        });
        MediaHelper.showInterstitial(this, this.adInterstitial);
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoCrop"));
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        // With the view cleared, processVideo's guard sends the user to the menu if it runs after
        // destroy.
        this.cropImageView = null;
        super.onDestroy();
    }

    public void processVideo() {
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null || this.cropImageView == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        this.processDialog.setProgress(100);
        MediaHelper.convertAll(this.processDialog, this);
        float xDiff;
        float yDiff;
        // Rotated videos have width and height swapped relative to the preview
        if (FfmpegCommands.getCurrentItem().getRotation() == 90 || FfmpegCommands.getCurrentItem().getRotation() == 270 || FfmpegCommands.getCurrentItem().getRotation() == -90) {
            // Example: a 1920 by 1080 video rotated 90 degrees, shown in a 540 wide, 960 high
            // view, gives xDiff = 1080 / 540 = 2 and yDiff = 1920 / 960 = 2.
            xDiff = Float.valueOf(FfmpegCommands.getCurrentItem().getHeight()).floatValue() / Float.valueOf(this.cropImageView.getWidth()).floatValue();
            yDiff = Float.valueOf(FfmpegCommands.getCurrentItem().getWidth()).floatValue() / Float.valueOf(this.cropImageView.getHeight()).floatValue();
        } else {
            xDiff = Float.valueOf(FfmpegCommands.getCurrentItem().getWidth()).floatValue() / Float.valueOf(this.cropImageView.getWidth()).floatValue();
            yDiff = Float.valueOf(FfmpegCommands.getCurrentItem().getHeight()).floatValue() / Float.valueOf(this.cropImageView.getHeight()).floatValue();
        }
        // Scaled values are cut to whole pixels by intValue, not rounded.
        int x = Float.valueOf(this.cropImageView.getRoiX() * xDiff).intValue();
        int y = Float.valueOf(this.cropImageView.getRoiY() * yDiff).intValue();
        int width = Float.valueOf(this.cropImageView.getRoiWidth() * xDiff).intValue();
        int height = Float.valueOf(this.cropImageView.getRoiHeight() * yDiff).intValue();
        // The corner is kept at 2 or more pixels from the left and top edges.
        if (x < 2) {
            x = 2;
        }
        if (y < 2) {
            y = 2;
        }
        // Keep the crop area inside the frame
        if (FfmpegCommands.getCurrentItem().getRotation() == 90 || FfmpegCommands.getCurrentItem().getRotation() == 270 || FfmpegCommands.getCurrentItem().getRotation() == -90) {
            // Example: frame width 1080 after rotation, x = 100, width = 1000 gives 1100 > 1080,
            // so width becomes 1080 - 100 - 2 = 978.
            if (width + x > FfmpegCommands.getCurrentItem().getHeight()) {
                width = (FfmpegCommands.getCurrentItem().getHeight() - x) - 2;
            }
            if (height + y > FfmpegCommands.getCurrentItem().getWidth()) {
                height = (FfmpegCommands.getCurrentItem().getWidth() - y) - 2;
            }
        } else {
            if (width + x > FfmpegCommands.getCurrentItem().getWidth()) {
                width = (FfmpegCommands.getCurrentItem().getWidth() - x) - 2;
            }
            if (height + y > FfmpegCommands.getCurrentItem().getHeight()) {
                height = (FfmpegCommands.getCurrentItem().getHeight() - y) - 2;
            }
        }
        // Keeps x + width and y + height even: x = 2 and width = 977 end at 979, so width drops to
        // 976.
        width = (x + width) % 2 == 1 ? width - 1 : width;
        height = (y + height) % 2 == 1 ? height - 1 : height;
        FfmpegCommands.cropVideo(this, width, height, x, y, this.processDialog, this, getProgressOffset());
    }

    public int getProgressOffset() {
        // Fixed offset passed to cropVideo as the progress already used.
        return 200;
    }

    public void prepareOutput() {
        // The flag is set only when the ad is actually shown, so its close listener resets it.
        if (this.adInterstitial != null && this.adInterstitial.isLoaded()) {
            this.adInterstitial.show();
            this.suppressAdFinish = true;
        }
    }
}
