/*
 * Shows the GIF's thumbnail and lets the user turn it in quarter turns, previewing each turn
 * through ImageSession and a BitmapRotator and showing the angle on a read-only slider. rotation
 * holds the total angle. The buttons change it through rotateBy, isProcessingEnabled skips
 * processing when it is 0, and processVideo passes it to FfmpegCommands.rotateGif. The screen
 * needs GIF info with both a path and a thumbnail; otherwise it opens the menu.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.filter.BitmapRotator;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

public class GifRotateActivity extends BaseVideoActivity {
    private ImageView imageView;
    private ImageSession imageEditor;
    /**
     * Total rotation in degrees. Steps are only 90 or 270 and rotateBy takes the result modulo
     * 360, so starting from 0 it is always 0, 90, 180 or 270.
     */
    private int rotation = 0;

    private SeekBar rotationSlider;
    private ImageButton rotateLeftButton, rotateRightButton;

    InterstitialAd interstitialAd;

    /**
     * Adding 270 is the same, modulo 360, as turning back by 90.
     */
    private View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            rotateBy(270);
        }
    };

    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            rotateBy(90);
        }
    };

    /**
     * Moves the angle half a turn for the slider: 90 gives 270, 270 gives 90, 0 gives 180 and 180
     * gives 0.
     */
    private int oppositeAngle(int angle) {
        return angle > 180 ? angle - 180 : angle < 180 ? angle + 180 : 0;
    }

    /**
     * Adds the step, wraps the total into 0..359 and gives the rotator that total, not the step,
     * before showing the processed bitmap. For example, from 270 a right click gives 360 % 360 =
     * 0, and the slider then moves to 180.
     */
    private void rotateBy(int step) {
        BitmapRotator rotator = new BitmapRotator();
        rotation += step;
        rotation %= 360;
        rotator.setAngle(rotation);

        rotationSlider.setProgress(oppositeAngle(rotation));

        imageEditor.applyEffect(rotator);
        imageView.setImageBitmap(imageEditor.getProcessedBitmap());
    }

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

        setContentView(R.layout.gif_rotate_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Info, path and thumbnail must all exist: the thumbnail feeds the preview and the path
        // feeds the rotate command.
        if (GifEditorActivity.getGifInfo() != null && GifEditorActivity.getGifInfo().getPath() != null && GifEditorActivity.getGifInfo().getThumbnail() != null) {
            imageEditor = ImageSession.getInstance();
            imageEditor.setOriginalBitmap(GifEditorActivity.getGifInfo().getThumbnail());

            // With rotation still 0, this rotator gets 360, a full turn. Its result then becomes
            // the new original bitmap for the rotations that follow.
            BitmapRotator rotator = new BitmapRotator();
            rotator.setAngle(360 - rotation);
            imageEditor.applyEffect(rotator);

            imageEditor.setOriginalBitmap(imageEditor.getProcessedBitmap());

            imageView = (ImageView) findViewById(R.id.image_view);
            rotationSlider = (SeekBar) findViewById(R.id.slider);
            // the slider only shows the angle, so touches are swallowed
            rotationSlider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            rotateLeftButton = (ImageButton) findViewById(R.id.rotate_left_button);
            rotateRightButton = (ImageButton) findViewById(R.id.rotate_right_button);

            rotateLeftButton.setOnClickListener(leftClickListener);
            rotateRightButton.setOnClickListener(rightClickListener);

            // The view first shows the unprocessed thumbnail; processed bitmaps replace it only
            // after a button press.
            imageView.setImageBitmap(GifEditorActivity.getGifInfo().getThumbnail());

            rotationSlider.setProgress(oppositeAngle(rotation));

            init(this, false, false, false);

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
                                "GifRotate"));
            } catch (Exception ex) {
            }
        } else {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops this activity's reference to the view before the base class tears down.
        imageView = null;
        super.onDestroy();
    }

    @Override
    protected boolean isProcessingEnabled() {
        // An unrotated GIF skips the rotate command and returns straight to the editor, before any
        // progress dialog or notification.
        if (rotation == 0) {
            startActivity(new Intent(this, GifEditorActivity.class));
            return false;
        }
        return true;
    }

    @Override
    public void processVideo() {
        // Progress starts at 100, which equals the offset also handed to rotateGif.
        processDialog.setProgress(100);
        FfmpegCommands.rotateGif(this, rotation, processDialog, this, getProgressOffset(), GifEditorActivity.getGifInfo().getPath());
    }

    @Override
    public int getProgressOffset() {
        return 100;
    }

    @Override
    public void prepareOutput() {
        // The bar's maximum is 1000 plus the offset, so 1100.
        processDialog.setMax(1000 + getProgressOffset());
        // The interstitial appears only if it has finished loading; otherwise output preparation
        // goes on without it.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
