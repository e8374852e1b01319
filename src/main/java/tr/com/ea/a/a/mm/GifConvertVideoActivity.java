/*
 * Turns the GIF chosen in GifEditorActivity into a video. It plays the GIF in an ImageView through
 * Glide and lets the user pick a playback mode, a speed level, optional music, stickers and text,
 * then passes all of these to FfmpegCommands.convertGifToVideo. playbackMode, speedLevel and
 * musicSelected are written by the click and slider handlers and read by processVideo and
 * prepareOutput, along with startTime and endTime from the inherited music trimmer. Music is
 * picked through AudioSelectionActivity with request code 3, and onActivityResult opens the music
 * panel only when that pick succeeds. The music, sticker, boomerang and speed buttons each call
 * hideAllPanels first, then show their own panel and dim their own button, so only one of those
 * panels is open at a time.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

import tr.com.ea.a.mm.R;
import melterix.billing.BillingActivity;
import melterix.util.ExecutionSettingsDialog;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;
import melterix.util.Transcoder;
import melterix.util.WriteTextDialog;

public class GifConvertVideoActivity extends TrimActivity implements WriteTextDialog.BitmapCallback {
    private ImageView gifPreview;

    LinearLayout normalLayout;
    LinearLayout reverseLayout;
    LinearLayout boomerangLayout;
    LinearLayout stickerListLayout;

    WriteTextDialog textDialog;

    LinearLayout musicLayout;
    LinearLayout reverseFrameBar;

    LinearLayout speedLayout;

    ImageButton musicButton;
    ImageButton emojiButton;
    ImageButton textButton;
    ImageButton boomerangButton;
    ImageButton speedButton;
    InterstitialAd interstitialAd;

    /**
     * True only after AudioSelectionActivity returns RESULT_OK. Any other result, or an exception
     * in onActivityResult, sets it back to false.
     */
    private boolean musicSelected = false;
    /**
     * 0 for normal, 1 for reverse, 2 for boomerang, set by reverseChanged from the tapped button's
     * id.
     */
    int playbackMode = 0;
    /**
     * Raw slider position. Transcoder.parseSpeed turns it into the multiplier that is shown as
     * text and used in prepareOutput.
     */
    int speedLevel;

    /**
     * Stays null unless BillingActivity.isSettingsAllowed passes; in that case this activity is
     * handed to initDialogs as the settings listener.
     */
    ExecutionSettingsDialog.SettingsListener billingListener = null;

    private SeekBar speedSlider;
    private TextView speedText;

    private SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Programmatic setProgress calls arrive with fromUser false and are ignored. This matters
        // in onCreate, where setProgress runs before speedText is found.
        private boolean isUserSeek(SeekBar seekBar, boolean fromUser) {
            return fromUser && seekBar.getId() == speedSlider.getId();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isUserSeek(seekBar, fromUser)) {
                speedLevel = progress;
                try {
                    // If parseSpeed throws, speedLevel is still updated but the label keeps its
                    // old text.
                    speedText.setText(Transcoder.parseSpeed(speedLevel) + "X");
                } catch (Exception e) {
                    // Nothing to do
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void setupMusicSlider() {
        // Only the previous pick's player and timer go; placed stickers keep their bitmaps.
        if (player != null) player.release();
        if (timer != null) timer.cancel();
        setUp(AudioEditorActivity.getAudioPath(), R.id.music_seek_bar, 0,
                R.id.playStart, R.id.play_slider, true);
    }

    /**
     * Hides the music, sticker, boomerang and speed panels and returns their four buttons to full
     * opacity. The text button is left alone because it opens a dialog, not a panel.
     */
    private void hideAllPanels() {
        musicLayout.setVisibility(View.GONE);
        stickerListLayout.setVisibility(View.GONE);
        reverseFrameBar.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
        musicButton.setAlpha(1.0f);
        emojiButton.setAlpha(1.0f);
        speedButton.setAlpha(1.0f);
        boomerangButton.setAlpha(1.0f);
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    // Request code 3 is the one onMusicButtonClicked uses. The panel opens and the
                    // trimmer is rebuilt for the newly picked audio.
                    case 3:
                        musicSelected = true;
                        hideAllPanels();
                        musicLayout.setVisibility(View.VISIBLE);
                        musicButton.setAlpha(0.5f);
                        setupMusicSlider();
                        break;
                    default:
                        break;
                }
            } else {
                musicSelected = false;
            }
        } catch (Exception e) {
            musicSelected = false;
        }
    }

    @Override
    public void onBackPressed() {
        //if stickerPanel is visible override
        if (stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            hideStickerPanels();
        } else {
            releaseStickers();
            super.onBackPressed();
        }
    }

    public void onBoomerangButtonClicked(View view) {
        hideAllPanels();
        reverseFrameBar.setVisibility(View.VISIBLE);
        boomerangButton.setAlpha(0.5f);
    }

    @Override
    public void onClick(View view) {
        // The close buttons hide the sticker panels and ok_button goes to the parent handler. Each
        // of the five sticker buttons chooses an asset folder, and only those reach
        // loadStickerAssets; any other id is ignored.
        switch (view.getId()) {
            case R.id.live_sticker_panel_close:
            case R.id.sticker_panel_close:
                hideStickerPanels();
                return;
            case R.id.ok_button:
                super.onClick(view);
                return;
            case R.id.sticker1:
                assetFolder = "sticker1";
                break;
            case R.id.sticker2:
                assetFolder = "sticker2";
                break;
            case R.id.sticker3:
                assetFolder = "sticker3";
                break;
            case R.id.sticker4:
                assetFolder = "sticker4";
                break;
            case R.id.sticker5:
                assetFolder = "sticker5";
                break;
            default:
                return;
        }
        loadStickerAssets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gif_convert_video_activity);

        // Without a GIF path there is nothing to convert, so the screen returns to MenuActivity
        // and stops before any dialog or view setup.
        if (GifEditorActivity.getGifPath() == null) {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
            finish();

            return;
        }

        if (BillingActivity.isSettingsAllowed(this)) {
            billingListener = this;
        }

        initDialogs(this, false, false, false, billingListener);

        bindViews();

        musicSelected = false;
        playbackMode = 0;

        normalLayout = (LinearLayout) findViewById(R.id.normal_layout);
        reverseLayout = (LinearLayout) findViewById(R.id.reverse_layout);
        boomerangLayout = (LinearLayout) findViewById(R.id.boomerang_layout);

        // Normal mode is highlighted to match the playbackMode of 0 set just above.
        normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        // Level 5 is the starting slider position. The label is not filled in here because the
        // listener ignores changes that do not come from the user.
        speedLevel = 5;
        speedSlider = (SeekBar) findViewById(R.id.speed_slider);
        speedSlider.setOnSeekBarChangeListener(speedChangeListener);
        speedSlider.setProgress(speedLevel);
        speedText = (TextView) findViewById(R.id.speed_value);
        gifPreview = (ImageView) findViewById(R.id.gif_to_video_view);
        // The ImageView target lets Glide play the GIF's animation rather than show a single
        // frame.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(gifPreview);
        Glide
                .with(this)
                .load(GifEditorActivity.getGifPath())
                .into(imageViewTarget);

        reverseFrameBar = (LinearLayout) findViewById(R.id.reverse_frame_bar);

        speedLayout = (LinearLayout) findViewById(R.id.speed_layout);

        speedButton = (ImageButton) findViewById(R.id.speed_button);

        stickerListLayout = (LinearLayout) findViewById(R.id.stickerListLayout);
        musicLayout = (LinearLayout) findViewById(R.id.music_layout);

        emojiButton = (ImageButton) findViewById(R.id.emoji_button);
        musicButton = (ImageButton) findViewById(R.id.music_button);
        textButton = (ImageButton) findViewById(R.id.text_button);
        boomerangButton = (ImageButton) findViewById(R.id.boomerang_button);
        speedButton = (ImageButton) findViewById(R.id.speed_button);

        AdView mAdView = (AdView) findViewById(R.id.adView);

        MediaHelper.showBanner(this, mAdView);
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, interstitialAd);

        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity")
                    .putCustomAttribute("Page", "Gif2Video"));
        } catch (Exception e) {
            // Nothing to do
        }
    }

    @Override
    protected void onDestroy() {
        // Stickers are released here too, which covers exits other than the back button.
        releaseStickers();
        super.onDestroy();
    }

    public void onEmojiButtonClicked(View view) {
        hideAllPanels();
        stickerListLayout.setVisibility(View.VISIBLE);
        emojiButton.setAlpha(0.5f);
    }

    public void onGiphyButtonClicked(View view) {
        // Shows the progress dialog, then loads stickers on BaseVideoActivity's loader thread so
        // the UI thread is not blocked.
        progressDialog.show();
        new BaseVideoActivity.StickerLoaderThread().start();
    }

    public void onMusicButtonClicked(View view) {
        // The first tap opens the audio picker. After a successful pick, later taps just reopen
        // the music panel with the same trimmer.
        if (!musicSelected) {
            Intent intent = new Intent(this, AudioSelectionActivity.class);
            startActivityForResult(intent, 3);
        } else {
            hideAllPanels();
            musicLayout.setVisibility(View.VISIBLE);
            musicButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the GIF path each time the screen returns to the foreground, since it is read
        // from GifEditorActivity rather than kept here.
        if (GifEditorActivity.getGifPath() == null) {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void onSpeedButtonClicked(View view) {
        hideAllPanels();
        speedLayout.setVisibility(View.VISIBLE);
        speedButton.setAlpha(0.5f);
    }

    public void onTextButtonClicked(View view) {
        textDialog = new WriteTextDialog(this, this);
        textDialog.show();
    }

    @Override
    protected boolean isProcessingEnabled() {
        // Processing is allowed with no music or with no audio path. With music it needs a
        // non-empty trim: for example, startTime 2000 and endTime 2000 blocks it.
        return !musicSelected
                || AudioEditorActivity.getAudioPath() == null
                || endTime > startTime;
    }

    @Override
    public void processVideo() throws IOException {
        processDialog.setProgress(100);

        Resources resources;
        int logoId;
        // Only the logo size depends on billing state. The chosen bitmap is saved as a PNG so
        // FfmpegCommands can read it from a path.
        if (BillingActivity.useLargeLogo(this)) {
            resources = getResources();
            logoId = R.mipmap.melterix_legant;
        } else {
            resources = getResources();
            logoId = R.mipmap.melterix_legant_small;
        }

        String logoPath = StorageUtils.saveBitmapAs(
                BitmapFactory.decodeResource(resources, logoId),
                "video_logo_normal.png",
                this
        );

        FfmpegCommands.addTempFile(logoPath);

        processDialog.setProgress(200);

        // An empty string tells the conversion there is no audio.
        String audioPath = musicSelected
                ? AudioEditorActivity.getAudioPath()
                : "";

        try {
            Answers.getInstance().logCustom(new CustomEvent("Gif2Video"));
        } catch (Exception e) {
            // Nothing to do
        }

        // inJustDecodeBounds reads only the GIF's width and height without allocating its pixels.
        // Stickers are saved at that size so they line up with the frames.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(GifEditorActivity.getGifPath(), options);

        int width = options.outWidth;
        int height = options.outHeight;

        saveStickers(width, height);
        // Stickers are released right after being saved. Progress then moves from 200 to 300
        // before the conversion starts.
        releaseStickers();
        processDialog.setProgress(processDialog.getProgress() + 100);

        // The audio segment is passed as a start and a length (endTime - startTime), not as an end
        // time.
        FfmpegCommands.convertGifToVideo(
                this,
                processDialog,
                this,
                GifEditorActivity.getGifPath(),
                logoPath,
                getProgressOffset(),
                audioPath,
                startTime,
                endTime - startTime,
                stickerList,
                width,
                height,
                playbackMode,
                speedLevel
        );
    }

    public void reverseChanged(View view) {
        LinearLayout panel = (LinearLayout)view.getParent();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        panel.startAnimation(animation);

        // An id matching none of the three cases leaves playbackMode and the highlights as they
        // were.
        switch (view.getId()) {
            case R.id.boomerang:
                playbackMode = 2;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
            case R.id.reverse:
                playbackMode = 1;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
            case R.id.normal:
                playbackMode = 0;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
        }
    }

    @Override
    public int getProgressOffset() {
        // Passed to convertGifToVideo and added to the progress maximum in prepareOutput.
        return 800;
    }

    @Override
    public void prepareOutput() {
        if (musicSelected) {
            // Multiplies the trimmed length by 10 and divides by the speed multiplier. With
            // startTime 0, endTime 3000 and parseSpeed giving 2, this is 30000 / 2 = 15000; in
            // reverse mode it becomes 30000, for a maximum of 30800.
            int musicDuration = (int) ((endTime - startTime) * 10 / Transcoder.parseSpeed(speedLevel));

            // reverse mode takes twice as long
            if (playbackMode == 1) {
                musicDuration = 2 * musicDuration;
            }

            processDialog.setMax(musicDuration + getProgressOffset());
        } else {
            // Without music the maximum is fixed at 1000 + 800 = 1800.
            processDialog.setMax(1000 + getProgressOffset());
        }

        // The interstitial appears only if it has loaded by the time output is prepared.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
