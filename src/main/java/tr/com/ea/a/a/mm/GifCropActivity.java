/*
 * Crops the current GIF to a region drawn on a CropImageView. onCreate needs a GIF path from
 * GifEditorActivity and sends the user to MenuActivity when there is none. processVideo maps the
 * on-screen region to image pixels, fits it inside the image with even far edges and passes it to
 * FfmpegCommands.cropGif. An interstitial can appear either on back or from prepareOutput.
 * adShownWhileProcessing tells onAdClosed which case it is, so only an ad opened by back leads on
 * to the parent screen.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import tr.com.ea.a.mm.R;
import melterix.util.CropImageView;
import melterix.util.MediaHelper;

public class GifCropActivity extends BaseVideoActivity {
    private CropImageView cropView;
    InterstitialAd interstitialAd;
    /**
     * True only between prepareOutput showing the ad and onAdClosed; while it is set, closing the
     * ad keeps the user on this screen.
     */
    boolean adShownWhileProcessing = false;

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back shows a loaded interstitial instead of leaving. The listener then goes up itself,
        // unless prepareOutput set adShownWhileProcessing.
        if ((interstitialAd != null) && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
        else
        {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_crop_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (GifEditorActivity.getGifPath() == null)
        {
            Intent i = new Intent(this, MenuActivity.class);
            startActivity(i);
            finish();
            // Returning here skips the crop view setup, which would otherwise read the missing
            // path.
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cropView = (CropImageView) findViewById(R.id.image_view);
        cropView.setImageURI(Uri.fromFile(new File(GifEditorActivity.getGifPath())));
        init(this, false,false, false);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (adShownWhileProcessing) {
                    // The ad came from prepareOutput, so the flag is cleared and the screen stays
                    // for processing.
                    adShownWhileProcessing = false;
                } else {
                    NavUtils.navigateUpFromSameTask(GifCropActivity.this);
                }
            }
        });
        MediaHelper.showInterstitial(this, interstitialAd);

        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "GifCrop"));
        }
        catch (Exception exp) {
        }
    }

    @Override
    public void onDestroy()
    {
        cropView = null;
        super.onDestroy();
    }

    @Override
    public void processVideo() {
        this.processDialog.setProgress(100);

        // scale the selected region from view to image coordinates
        float convertW = (float) GifEditorActivity.getGifInfo().getWidth() / cropView.getWidth();
        float convertH = (float) GifEditorActivity.getGifInfo().getHeight() / cropView.getHeight();
        // The casts truncate. For a 400-pixel-wide GIF in an 800-pixel-wide view, convertW is 0.5,
        // so a region at view x 101 starts at image x 50.
        int x = (int) (cropView.getRoiX() * convertW);
        int y = (int) (cropView.getRoiY() * convertH);
        int w = (int) (cropView.getRoiWidth() * convertW);
        int h = (int) (cropView.getRoiHeight() * convertH);

        // keep the region inside the image and its far edges even
        if (x < 2)
            x = 2;
        if (y < 2)
            y = 2;
        // With a 400-pixel-wide GIF, x 50 and w 355 reach 405, so w becomes 400-50-2 = 348 and the
        // region ends at 398.
        if (x + w > GifEditorActivity.getGifInfo().getWidth())
            w = GifEditorActivity.getGifInfo().getWidth() - x - 2;
        if (y + h > GifEditorActivity.getGifInfo().getHeight())
            h = GifEditorActivity.getGifInfo().getHeight() - y - 2;
        // If x 51 and w 348 end at 399, the odd edge makes w drop to 347, so the region ends at
        // 398; height is handled the same way.
        if ((x + w) % 2 == 1)
            w--;
        if ((y + h) % 2 == 1)
            h--;
        FfmpegCommands.cropGif(this, w, h, x, y, this.processDialog, this, getProgressOffset(), GifEditorActivity.getGifInfo().getPath());
    }

    @Override
    public int getProgressOffset() {
        // A fixed 100 steps come before cropGif's own progress, and prepareOutput adds 1000 on top
        // for a max of 1100.
        return 100;
    }

    @Override
    public void prepareOutput() {
        this.processDialog.setMax(getProgressOffset() + 1000);

        if ((interstitialAd != null) && interstitialAd.isLoaded())
        {
            interstitialAd.show();
            adShownWhileProcessing = true;
        }
    }
}
