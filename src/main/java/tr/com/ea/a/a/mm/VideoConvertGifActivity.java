package tr.com.ea.a.a.mm;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;
import melterix.billing.BillingActivity;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;
import melterix.util.Transcoder;
import melterix.util.WriteTextDialog;

/**
 * Video to gif view
 */

public class VideoConvertGifActivity extends TrimActivity implements WriteTextDialog.BitmapCallback {

    ImageButton speedButton, trimButton, emojiButton, textButton, boomerangButton;
    LinearLayout trimLayout, reverseFrameBar, speedLayout, stickerListLayout;
    LinearLayout normalLayout, reverseLayout, boomerangLayout;
    int speedProgress;
    WriteTextDialog textDialog;
    int reverseMode = 0;

    private InterstitialAd backAd;
    private SeekBar speedSlider;
    private TextView speedValue;

    /**
     * Hides all panels
     */
    private void hideAllPanels() {
        // Every panel is hidden and every panel button reset to full alpha, so the caller can show
        // exactly one panel and dim its button to 0.5 as the active marker. The text button has no
        // panel; it opens a dialog.
        trimLayout.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
        stickerListLayout.setVisibility(View.GONE);
        reverseFrameBar.setVisibility(View.GONE);

        speedButton.setAlpha(1f);
        trimButton.setAlpha(1f);
        emojiButton.setAlpha(1f);
        boomerangButton.setAlpha(1f);
    }

    @Override
    public VideoView getVideoView() {

        // We don't use this method (VideoView)
        return null;
    }

    @Override
    public void onBackPressed() {

        // We should close sticker panel if it appears
        if (stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            // The first back press only closes an open sticker panel. Stickers are released only
            // when the activity is really left.
            hideStickerPanels();
        } else {
            releaseStickers();
            super.onBackPressed();
        }
    }

    /**
     * Button callback
     * @param view
     */
    public void onBoomerangButtonClicked(View view) {
        hideAllPanels();
        reverseFrameBar.setVisibility(View.VISIBLE);
        boomerangButton.setAlpha(0.5f);
    }

    @Override
    public void onClick(View view) {
        // Check the view id
        switch (view.getId()) {

            // The OK button and the two panel close buttons are handled first and return. Any
            // other id falls through to the sticker lookup.
            case R.id.ok_button:
                super.onClick(view);
                return;

            // Close panels and stickers
            case R.id.sticker_panel_close:
            case R.id.live_sticker_panel_close:
                hideStickerPanels();
                return;
        }

        // Otherwise a sticker may be clicked. Find the asset name and load it.
        String asset;
        switch (view.getId()) {
            case R.id.sticker1:
                asset = "sticker1";
                break;
            case R.id.sticker2:
                asset = "sticker2";
                break;
            case R.id.sticker3:
                asset = "sticker3";
                break;
            case R.id.sticker4:
                asset = "sticker4";
                break;
            case R.id.sticker5:
                asset = "sticker5";
                break;
            // Unknown ids are ignored and leave assetFolder unchanged.
            default:
                return;
        }
        // assetFolder must be set before loadStickerAssets, which loads from it.
        assetFolder = asset;
        loadStickerAssets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set full screen to activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Call super
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_video_convert_gif);

        // If video or frame is missing, we should return to Menu
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            // Without a video and a frame none of the views below can be set up, so the activity
            // stops here after opening the menu.
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        // Find view on screen
        reverseFrameBar = (LinearLayout) findViewById(R.id.reverse_frame_bar);
        speedLayout = (LinearLayout) findViewById(R.id.speed_layout);
        speedButton = (ImageButton) findViewById(R.id.speed_button);
        trimLayout = (LinearLayout) findViewById(R.id.trim_layout);
        trimButton = (ImageButton) findViewById(R.id.trim_button);
        stickerListLayout = (LinearLayout) findViewById(R.id.stickerListLayout);
        emojiButton = (ImageButton) findViewById(R.id.emoji_button);
        textButton = (ImageButton) findViewById(R.id.text_button);
        boomerangButton = (ImageButton) findViewById(R.id.boomerang_button);

        // Pass this activity as callback (the settings dialog with its Pro button) only for users who have not paid
        initDialogs(this, false, false, false, BillingActivity.isPremiumUser(this) ? this : null);

        // Set controls in AppCompatActivity
        setUp(FfmpegCommands.getSourcePath(), R.id.video_seek_bar, R.id.video_convert_gif_view, R.id.playStart,
                R.id.play_slider, true);

        // Bind views to activity
        bindViews();

        // Bind backgrounds
        reverseMode = 0;
        normalLayout = (LinearLayout) findViewById(R.id.normal_layout);
        reverseLayout = (LinearLayout) findViewById(R.id.reverse_layout);
        boomerangLayout = (LinearLayout) findViewById(R.id.boomerang_layout);
        normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));

        reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        // Set backAd unit
        backAd = new InterstitialAd(getApplicationContext());
        backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });

        // The same back-button ad unit is requested here and shown from prepareOutput when
        // processing starts.
        MediaHelper.showInterstitial(this, backAd);

        // Set speed from slider
        speedProgress = 5;
        speedSlider = (SeekBar) findViewById(R.id.speed_slider);
        speedSlider.setOnSeekBarChangeListener(speedSeekListener);
        speedSlider.setProgress(speedProgress);
        speedValue = (TextView) findViewById(R.id.speed_value);

        // Show banner ad
        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

        // Log on analytics
        try {
            // Analytics failures are caught so they can never stop the editor from opening.
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "Video2Gif"));
        } catch (Exception e) {
        }

        // Show trim view
        onTrimButtonClicked(null);
    }

    @Override
    protected void onDestroy() {
        // Stickers should be released
        releaseStickers();
        super.onDestroy();
    }

    /**
     * Emoji button callback
     * @param view
     */
    public void onEmojiButtonClicked(View view) {
        hideAllPanels();
        stickerListLayout.setVisibility(View.VISIBLE);
        emojiButton.setAlpha(0.5f);
    }

    /**
     * GIPHY button callback
     * @param view
     */
    public void onGiphyButtonClicked(View view) {
        progressDialog.show();
        (new BaseVideoActivity.StickerLoaderThread()).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Change layout for controlling speed
     * @param view
     */
    public void onSpeedButtonClicked(View view) {
        hideAllPanels();
        speedLayout.setVisibility(View.VISIBLE);
        speedButton.setAlpha(0.5f);
    }


    /**
     * Text button callback
     * @param view
     */
    public void onTextButtonClicked(View view) {
        textDialog = new WriteTextDialog(this, this);
        textDialog.show();
    }

    /**
     * Trim button callback
     * @param view
     */
    public void onTrimButtonClicked(View view) {
        hideAllPanels();
        trimLayout.setVisibility(View.VISIBLE);
        trimButton.setAlpha(0.5f);
    }

    @Override
    protected boolean isProcessingEnabled() {
        // GIF animated can be created if start time is smaller than end time.
        return endTime > startTime;
    }

    @Override
    public void processVideo() {
        // Initial progress
        processDialog.setProgress(100);

        // Save watermark logo to storage
        String waterMarkPath = StorageUtils.saveBitmapAs(BitmapFactory.decodeResource(getResources(),
                R.mipmap.melterix_legant), "video_logo_normal.png", this);

        // Register as a temp file; the path goes to the command below
        FfmpegCommands.addTempFile(waterMarkPath);

        // Advance progress
        processDialog.setProgress(processDialog.getProgress() + 100);

        // Convert current media
        MediaHelper.convertCurrent(processDialog, this, true);

        // Save stickers at frame size
        saveStickers(Transcoder.getCurrentItem().getThumbnail().getWidth(), Transcoder.getCurrentItem().getThumbnail().getHeight());

        // Release stickers
        releaseStickers();

        // Convert video
        FfmpegCommands.convertToGif(this, processDialog, this, getProgressOffset(), startTime,
                endTime - startTime, speedProgress, stickerList, waterMarkPath, reverseMode);
    }

    /**
     * Callback for reverse mode buttons
     * @param view
     */
    public void reverseChanged(View view) {

        // Show animation on parent view
        ((LinearLayout)view.getParent()).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

        // reverseMode is 0 for normal, 1 for reverse and 2 for boomerang, and is passed to
        // convertToGif. Exactly one of the three layouts shows the selected background.
        switch (view.getId()) {

            case R.id.normal:
                reverseMode = 0;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;

            case R.id.reverse:
                reverseMode = 1;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;

            case R.id.boomerang:
                reverseMode = 2;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
        }
    }

    @Override
    public int getProgressOffset() {
        // Passed to convertToGif as its progress offset.
        return 500;
    }


    @Override
    public void prepareOutput() {

        // Estimate output duration from trimmed length and speed
        int input = endTime - startTime; // Video started at startTime instead of 0
        int timeToPlay = Float.valueOf(Float.valueOf(input).floatValue() / Transcoder.parseSpeed(speedProgress)).intValue();
        // A boomerang plays the clip forward and back; the final pass starts at the offset.
        if (reverseMode == 2) {
            timeToPlay *= 2;
        }

        processDialog.setMax(timeToPlay * 10 + getProgressOffset());

        // Show the interstitial if it is loaded
        if (backAd != null && backAd.isLoaded()) {
            backAd.show();
        }
    }

    // Speed slider listener
    private SeekBar.OnSeekBarChangeListener speedSeekListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean isSpeedSlider(SeekBar seekBar, boolean userTouched) {
            // fromUser must be true, so programmatic progress changes never alter speedProgress or
            // the preview.
            return userTouched && seekBar.getId() == speedSlider.getId();
        }

        @TargetApi(23)
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isSpeedSlider(seekBar, fromUser)) {
                speedProgress = progress;
                try {
                    speedValue.setText(Transcoder.parseSpeed(speedProgress) + "X");
                    // Below API 23 only the label changes; preview playback keeps its speed. Any
                    // failure while updating is swallowed so dragging never crashes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        player.setPlaybackParameters(new PlaybackParameters(Transcoder.parseSpeed(speedProgress)));
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            player.setPlayWhenReady(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            player.setPlayWhenReady(true);
        }
    };

}
