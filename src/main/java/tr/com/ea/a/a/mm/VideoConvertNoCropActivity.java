/*
 * Lets the user pick an output size for the current video without cropping, then starts the
 * conversion. onCreate sends the user back to MenuActivity if there is no source or current item;
 * otherwise it saves the item's thumbnail to a temp PNG and shows it framed by the default aspect
 * and resolution indices. The two option callbacks update aspectIndex or resolutionIndex, move the
 * highlight and redraw the preview from that saved file. processVideo calls MediaHelper.convertAll
 * and then FfmpegCommands.convertWithoutCrop, using the width and height that BitmapUtils gives
 * for the same two indices, so the output size follows the last choices shown in the preview.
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
import melterix.util.BitmapUtils;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;

public class VideoConvertNoCropActivity extends BaseVideoActivity {

    /**
     * Shows the framed preview; onDestroy sets it to null.
     */
    ImageView previewView;
    /**
     * File URI of the saved thumbnail. Each option change reloads the bitmap from this file rather
     * than keeping a scaled copy in memory.
     */
    Uri frameUri;

    /**
     * Built in onCreate and shown by prepareOutput only once it has loaded.
     */
    InterstitialAd backAd;

    // buttons
    LinearLayout scaleSquare45Layout, scaleSquareLayout, scaleSquare43Layout, scale169Layout,
            scaleUltraWideLayout;
    /**
     * One layout per resolutionIndex value, in order 0 to 4: hd1080, hd720, sd640, sd576, sd360.
     */
    LinearLayout hd1080Layout, hd720Layout, sd640Layout, sd576Layout, sd360Layout;
    /**
     * Both indices run from 0 to 4 and pick a row in the BitmapUtils size tables. The defaults
     * are 1 (square) and 2 (SD 640), matching the layouts highlighted in onCreate.
     */
    int aspectIndex = 1, resolutionIndex = 2;

    /**
     * Clears the highlight on all five resolution layouts so that only the one
     * videoHDFormatChanged then marks stays selected.
     */
    private void resetResolutionBackgrounds() {
        hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
    }

    @Override
    public VideoView getVideoView() {

        // We don't need video view here. So we should return null
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Super create
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.video_convert_nocrop_activity);

        // Set app compat view (toolbar)
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The getSupportActionBar calls below act on the toolbar installed here, so this must come
        // first.
        setSupportActionBar(toolbar);

        // Home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // If video or frame is missing, we should return to Menu
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            // Returning right after finish stops the rest of onCreate from reading the missing
            // source or current item.
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        // Init basics
        init(this, false, false, false);

        // Find option layouts
        scaleSquare45Layout = (LinearLayout) findViewById(R.id.scaleSquare45);
        scaleSquareLayout = (LinearLayout) findViewById(R.id.scaleSquare);
        scaleSquare43Layout = (LinearLayout) findViewById(R.id.scaleSquare43);
        scale169Layout = (LinearLayout) findViewById(R.id.scale169);
        scaleUltraWideLayout = (LinearLayout) findViewById(R.id.scaleUltraWide);

        hd1080Layout = (LinearLayout) findViewById(R.id.hd_1080_layout);
        hd720Layout = (LinearLayout) findViewById(R.id.hd_720_layout);
        sd640Layout = (LinearLayout) findViewById(R.id.sd_640_layout);
        sd576Layout = (LinearLayout) findViewById(R.id.sd_576_layout);
        sd360Layout = (LinearLayout) findViewById(R.id.sd_360_layout);

        aspectIndex = 1; // By default square aspect and SD 640
        resolutionIndex = 2;

        // These two highlights match the default indices set just above; changing a default means
        // moving its highlight too.
        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));

        // Frame bitmap of the current media
        Bitmap frameBitmap = FfmpegCommands.getCurrentItem().getThumbnail();

        // Save frame to file
        String framePath = StorageUtils.saveBitmapAs(frameBitmap, "video_background.png",this);

        // Register it as a temp file
        FfmpegCommands.addTempFile(framePath);

        // Uri of saved frame
        frameUri = Uri.fromFile(new File(framePath));

        // The preview uses the same loadScaledBitmap and makeFramed path as the option callbacks,
        // so the first image matches later redraws.
        previewView = (ImageView) findViewById(R.id.image_instagram_view);
        try {
            // If loading or framing throws, the catch shows the raw thumbnail without the frame.
            previewView.setImageBitmap(BitmapUtils.makeFramed(this, BitmapUtils.loadScaledBitmap(this, frameUri),
                    aspectIndex, resolutionIndex));
        } catch (Exception e) {
            previewView.setImageBitmap(frameBitmap);
        }

        // Show banner ad
        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

        // Set backAd unit
        backAd = new InterstitialAd(getApplicationContext());
        backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });

        // Passes backAd to MediaHelper.showInterstitial, so it can be ready by the time
        // prepareOutput checks isLoaded.
        MediaHelper.showInterstitial(this, backAd);

        // Log on analytics
        try {
            // Any exception from analytics logging is swallowed so that it cannot stop the screen
            // from opening.
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoNoCrop"));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the reference to the preview view before the base class tears the activity down.
        previewView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isProcessingEnabled() {
        // No trim range or other input is checked here, so processing can always start.
        return true;
    }

    @Override
    public void processVideo() {
        // Initial progress
        processDialog.setProgress(100);

        // Runs first, after progress is set to 100; the size lookup and command below follow it.
        MediaHelper.convertAll(processDialog, this);

        // Uses the same indices as the preview. With the defaults, aspect 1 and resolution 2, the
        // size comes from row 1 and column 2 of the tables.
        int width = BitmapUtils.tableWidth(aspectIndex, resolutionIndex);
        int height = BitmapUtils.tableHeight(aspectIndex, resolutionIndex);
        FfmpegCommands.convertWithoutCrop(this, processDialog, this, getProgressOffset(), width, height);
    }

    @Override
    public int getProgressOffset() {
        // Passed to convertWithoutCrop as the progress offset; processVideo first sets progress to
        // 100.
        return 100;
    }

    @Override
    public void prepareOutput() {

        // Show the interstitial if it is loaded
        if (backAd != null && backAd.isLoaded()) {
            // An ad that has not loaded yet is skipped, so output preparation never waits for it.
            backAd.show();
        }
    }

    // Button activated
    public void videoDimensionFormatChanged(View view) {

        // Always show animation
        ((LinearLayout)view.getParent()).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

        // All five aspect highlights are cleared before the switch. A view id not listed leaves
        // none highlighted and aspectIndex unchanged, but the preview is still redrawn.
        scaleSquare45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleUltraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));

        // Any failure, such as the frame file not loading, is swallowed. The index and highlight
        // have already changed, so the old preview can be left out of step with the selection.
        try {
            switch (view.getId()) {

                // Each button sets its own index: the square button 1, scaleSquare45 0, 4:3 2,
                // 16:9 3 and UltraWide 4.
                case R.id.scaleSquareButton:
                    scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectIndex = 1; // Square
                    break;

                case R.id.scaleSquare45Button:
                    scaleSquare45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectIndex = 0;
                    break;

                case R.id.scaleSquare43Button:
                    scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectIndex = 2; // 4:3
                    break;

                case R.id.scale169Button:
                    scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectIndex = 3; // 16:9
                    break;

                case R.id.scaleUltraWideButton:
                    scaleUltraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectIndex = 4; // UltraWide
                    break;
            }

            // Rebuilds the preview from the saved frame with both current indices. For example,
            // after 16:9 is chosen at the default resolution, this frames with (3, 2).
            previewView.setImageBitmap(BitmapUtils.makeFramed(this, BitmapUtils.loadScaledBitmap(this, frameUri),
                    aspectIndex, resolutionIndex));

        } catch (Exception e) {
        }
    }

    // Button activated
    public void videoHDFormatChanged(View view) {

        // Always show animation
        ((LinearLayout)view.getParent()).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

        // Unlike the aspect handler, the reset happens inside each case. A view id not listed
        // keeps the earlier highlight and resolutionIndex and only redraws.
        try {
            switch (view.getId()) {

                case R.id.hd_1080:
                    resetResolutionBackgrounds();
                    hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 0;
                    break;

                case R.id.hd_720:
                    resetResolutionBackgrounds();
                    hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 1;
                    break;

                case R.id.sd_640:
                    resetResolutionBackgrounds();
                    sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 2;
                    break;

                case R.id.sd_576:
                    resetResolutionBackgrounds();
                    sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 3;
                    break;

                case R.id.sd_360:
                    resetResolutionBackgrounds();
                    sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 4;
                    break;
            }

            // Redraws the preview with the new resolutionIndex and the current aspectIndex; a
            // failure here is caught and leaves the old image.
            previewView.setImageBitmap(BitmapUtils.makeFramed(this, BitmapUtils.loadScaledBitmap(this, frameUri),
                    aspectIndex, resolutionIndex));

        } catch (Exception e) {
        }
    }
}
