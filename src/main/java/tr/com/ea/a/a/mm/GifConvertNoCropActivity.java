/*
 * Lets the user pick a frame shape and an output size for the current GIF. It previews the choice
 * on a framed copy of the GIF's thumbnail, then passes the GIF to FfmpegCommands.convertGifNoCrop
 * at the width and height looked up from the two picks. scaleIndex (0 to 4, set by the shape
 * buttons) and qualityIndex (1 to 5, set by the size buttons) are the shared state. Each click
 * handler writes one of them and rebuilds the preview from both, and processVideo reads both to
 * get the output size from BitmapUtils' tables. onCreate needs the GIF info from
 * GifEditorActivity; without it the user is sent back to MenuActivity.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import tr.com.ea.a.mm.R;
import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;

public class GifConvertNoCropActivity extends BaseVideoActivity {
    Uri sourceUri;
    ImageView previewView;
    InterstitialAd interstitialAd;
    LinearLayout square45Layout;
    LinearLayout squareLayout;
    LinearLayout square43Layout;
    LinearLayout wide169Layout;
    LinearLayout ultraWideLayout;
    LinearLayout sd288Layout;
    LinearLayout hd720Layout;
    LinearLayout sd640Layout;
    LinearLayout sd576Layout;
    LinearLayout sd360Layout;

    /**
     * Starts at 1, the value the square shape button writes, so it matches the highlight onCreate
     * sets on squareLayout.
     */
    int scaleIndex = 1;
    /**
     * Starts at 2, the value the 640 button writes, so it matches the highlight onCreate sets on
     * sd640Layout.
     */
    int qualityIndex = 2;

    /**
     * Resets only the five size panels. The shape panels are reset separately in
     * videoDimensionFormatChanged, so a size pick never clears the shape highlight.
     */
    private void clearQualityHighlights() {
        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd288Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
    }

    /**
     * Returns null because this screen previews a still image in previewView and has no VideoView.
     */
    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content view is set, so the no-title,
        // full-screen setup comes ahead of super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gif_convert_nocrop_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The GIF info, its path and its thumbnail are all used below. If any of them is null, the
        // screen redirects to MenuActivity and returns before init or any view lookup.
        if (GifEditorActivity.getGifInfo() == null
                || GifEditorActivity.getGifInfo().getPath() == null
                || GifEditorActivity.getGifInfo().getThumbnail() == null) {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        init(this, false, false, false);

        square45Layout = (LinearLayout) findViewById(R.id.scaleSquare45);
        squareLayout = (LinearLayout) findViewById(R.id.scaleSquare);
        square43Layout = (LinearLayout) findViewById(R.id.scaleSquare43);
        wide169Layout = (LinearLayout) findViewById(R.id.scale169);
        ultraWideLayout = (LinearLayout) findViewById(R.id.scaleUltraWide);

        hd720Layout = (LinearLayout) findViewById(R.id.hd_720_layout);
        sd640Layout = (LinearLayout) findViewById(R.id.sd_640_layout);
        sd576Layout = (LinearLayout) findViewById(R.id.sd_576_layout);
        sd360Layout = (LinearLayout) findViewById(R.id.sd_360_layout);
        sd288Layout = (LinearLayout) findViewById(R.id.sd_288_layout);

        // Re-applied here so a fresh screen always starts on the square shape and the 640 size,
        // matching the two highlights set next.
        scaleIndex = 1;
        qualityIndex = 2;

        squareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));

        Bitmap bitmap = GifEditorActivity.getGifInfo().getThumbnail();
        // The thumbnail is written to a PNG so loadScaledBitmap can reload it through a file Uri.
        // The path is registered with FfmpegCommands.addTempFile.
        String thumbnailPath = StorageUtils.saveBitmapAs(bitmap, "video_background.png", this);

        FfmpegCommands.addTempFile(thumbnailPath);

        sourceUri = Uri.fromFile(new File(thumbnailPath));
        previewView = (ImageView) findViewById(R.id.image_instagram_view);
        // If loading or framing throws, the unframed thumbnail is shown instead, so the preview is
        // not left empty on first display.
        try {
            Bitmap scaledBitmap = BitmapUtils.loadScaledBitmap(this, sourceUri);
            previewView.setImageBitmap(BitmapUtils.makeFramed(this, scaledBitmap, scaleIndex, qualityIndex));
        } catch (Exception e) {
            previewView.setImageBitmap(bitmap);
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);

        MediaHelper.showBanner(this, mAdView);
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        // The interstitial is only shown later, in prepareOutput, and only if it has finished
        // loading by then.
        MediaHelper.showInterstitial(this, interstitialAd);

        // Analytics failures are caught and ignored so they cannot stop the screen from opening.
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity")
                    .putCustomAttribute("Page", "GifNoCrop"));
        } catch (Exception e) {
            // Nothing to do
        }
    }

    @Override
    protected void onDestroy() {
        previewView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isProcessingEnabled() {
        return true;
    }

    @Override
    public void processVideo() {
        // Progress starts at 100, equal to getProgressOffset. With prepareOutput's maximum of 100
        // + 3000 = 3100, the bar begins about 3 percent full.
        processDialog.setProgress(100);

        // Both sizes come from lookups keyed by the current shape and size picks. For the defaults
        // these are tableWidth(1, 2) and tableHeight(1, 2).
        int width = BitmapUtils.tableWidth(scaleIndex, qualityIndex);
        int height = BitmapUtils.tableHeight(scaleIndex, qualityIndex);

        FfmpegCommands.convertGifNoCrop(this, processDialog, this, getProgressOffset(), GifEditorActivity.getGifPath(), width, height);
    }

    @Override
    public int getProgressOffset() {
        return 100;
    }

    @Override
    public void prepareOutput() {
        // The maximum is the offset plus a fixed 3000, whatever shape or size was picked.
        processDialog.setMax(getProgressOffset() + 3000);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Fades in the tapped button's parent, clears all five shape highlights, then highlights the
     * tapped shape and stores its index. An id that matches no case leaves every shape cleared and
     * scaleIndex unchanged.
     */
    public void videoDimensionFormatChanged(View view) {
        LinearLayout panel = (LinearLayout)view.getParent();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        panel.startAnimation(animation);

        square45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        squareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        square43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        wide169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        ultraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));

        try {
            switch (view.getId()) {
                case R.id.scaleSquare45Button:
                    square45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 0;
                    break;
                case R.id.scaleSquareButton:
                    squareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 1;
                    break;
                case R.id.scaleSquare43Button:
                    square43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 2;
                    break;
                case R.id.scale169Button:
                    wide169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 3;
                    break;
                case R.id.scaleUltraWideButton:
                    ultraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 4;
                    break;
            }
            // The preview is rebuilt from the saved PNG each time, using the new scaleIndex with
            // the current qualityIndex. Any failure keeps the old preview.
            Bitmap scaledBitmap = BitmapUtils.loadScaledBitmap(this, sourceUri);
            previewView.setImageBitmap(BitmapUtils.makeFramed(this, scaledBitmap, scaleIndex, qualityIndex));
        } catch (Exception e) {
            // Nothing to do
        }
    }

    /**
     * Works like videoDimensionFormatChanged for the size row, except that the highlights are
     * cleared inside each case. That way a refused HD pick leaves the old highlight in place.
     */
    public void videoHDFormatChanged(View view) {
        LinearLayout panel = (LinearLayout)view.getParent();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        panel.startAnimation(animation);

        try {
            switch (view.getId()) {
                case R.id.hd_720:
                    // When HD is not allowed, neither the highlight nor qualityIndex changes,
                    // though the preview below is still redrawn with the old values.
                    if(BillingActivity.isHdAllowed(this)) {
                        clearQualityHighlights();
                        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                        qualityIndex = 1;
                    }
                    break;
                case R.id.sd_640:
                    clearQualityHighlights();
                    sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityIndex = 2;
                    break;
                case R.id.sd_576:
                    clearQualityHighlights();
                    sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityIndex = 3;
                    break;
                case R.id.sd_360:
                    clearQualityHighlights();
                    sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityIndex = 4;
                    break;
                // Any id other than the four above selects the 288 size with index 5.
                default:
                    clearQualityHighlights();
                    sd288Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityIndex = 5;
                    break;
            }

            Bitmap scaledBitmap = BitmapUtils.loadScaledBitmap(this, sourceUri);
            previewView.setImageBitmap(BitmapUtils.makeFramed(this, scaledBitmap, scaleIndex, qualityIndex));
        } catch (Exception e) {
            // Nothing to do
        }
    }
}
