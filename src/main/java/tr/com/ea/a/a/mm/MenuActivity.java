/*
 * Main menu that sends each button either straight to a screen or through a picker first. Pickers
 * are started for a result with a request code, and onActivityResult maps that code to the screen
 * to open. The music video path is the exception: it chains a second pick, for audio. The picture
 * paths load the chosen picture into the ImageSession before opening their screen. onCreate also
 * starts the transcoding engine and records the time of the first launch.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import tr.com.ea.a.mm.R;

import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.ImageSession;
import melterix.util.Transcoder;

/**
 * Launcher, and the screen every other screen falls back to. Each button leads to a part of the
 * app: the editors and the video tools get their input from a picker first, the create screens
 * gather their own.
 */
public class MenuActivity extends android.support.v7.app.AppCompatActivity {

    /** Default SharedPreferences int: the rating prompt counter of the editors. */
    public static final String rateCounterKey = "rate_counter";

    /** Request codes: what opens once the picker returns. */
    private static final int VIDEO_EDITOR = 1, WHATSAPP_STATUS = 2, VIDEO_TO_AUDIO = 3, MUSIC_VIDEO = 4,
            MUSIC_AUDIO = 5, GIF_EDITOR = 6, AUDIO_EDITOR = 7, IMAGE_EDITOR = 8, IMAGE_INSTAGRAM = 9,
            IMAGE_FRAME = 10;

    /**
     * Editor and tool buttons go through pick, whose request code decides which screen opens
     * afterwards. The create, search, download, settings and pro buttons open their screen at
     * once.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_editor_button:
                this.pick(VideoSelectionActivity.class, VIDEO_EDITOR);
                break;
            case R.id.gif_editor_button:
                this.pick(GifSelectionActivity.class, GIF_EDITOR);
                break;
            case R.id.image_editor_button:
                this.pick(PictureSelectionActivity.class, IMAGE_EDITOR);
                break;
            case R.id.image_instagram_button:
                this.pick(PictureSelectionActivity.class, IMAGE_INSTAGRAM);
                break;
            case R.id.image_frame_button:
                this.pick(PictureSelectionActivity.class, IMAGE_FRAME);
                break;
            case R.id.audio_editor_button:
                this.pick(AudioSelectionActivity.class, AUDIO_EDITOR);
                break;
            case R.id.slideshow_button:
                this.openActivity(VideoCreateSlideShowActivity.class);
                break;
            case R.id.valentine_button:
                this.openActivity(VideoCreateValentineActivity.class);
                break;
            case R.id.gif_from_pictures_button:
                this.openActivity(GifCreateFromPicturesActivity.class);
                break;
            case R.id.gif_camcorder_button:
                this.openActivity(GifCamcorderActivity.class);
                break;
            case R.id.gif_search_button:
                this.openActivity(GifSearchActivity.class);
                break;
            case R.id.video_download_button:
                this.openActivity(VideoDownloadActivity.class);
                break;
            case R.id.whatsapp_status_button:
                this.pick(VideoSelectionActivity.class, WHATSAPP_STATUS);
                break;
            case R.id.video_to_audio_button:
                this.pick(VideoSelectionActivity.class, VIDEO_TO_AUDIO);
                break;
            case R.id.video_plus_music_button:
                this.pick(VideoSelectionActivity.class, MUSIC_VIDEO);
                break;
            case R.id.settings_button:
                this.openActivity(PreferenceActivity.class);
                break;
            case R.id.pro_button:
                this.openActivity(BillingActivity.class);
                break;
        }
    }

    private void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    /**
     * The pickers keep the choice in static state (FfmpegCommands, GifEditorActivity,
     * AudioEditorActivity, PictureSelectionActivity) and return an empty result.
     */
    private void pick(Class<?> pickerClass, int requestCode) {
        Intent intent = new Intent(this, pickerClass);
        // Every pick from the menu asks for a single item.
        intent.putExtra("MULTI_SELECTION", false);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed pick opens nothing and leaves the menu showing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The video, GIF and audio screens read the picker's static choice themselves, so they
            // open directly.
            case VIDEO_EDITOR:
                this.openActivity(VideoEditorActivity.class);
                break;
            case WHATSAPP_STATUS:
                this.openActivity(WhatAppStatusActivity.class);
                break;
            case VIDEO_TO_AUDIO:
                this.openActivity(VideoToAudioActivity.class);
                break;
            case MUSIC_VIDEO:
                // The video is chosen; the music comes next.
                this.pick(AudioSelectionActivity.class, MUSIC_AUDIO);
                break;
            case MUSIC_AUDIO:
                // Reached only after both picks succeeded, since a cancel at either step returns
                // early above.
                this.openActivity(VideoPlusMusicActivity.class);
                break;
            case GIF_EDITOR:
                this.openActivity(GifEditorActivity.class);
                break;
            case AUDIO_EDITOR:
                this.openActivity(AudioEditorActivity.class);
                break;
            // The picture screens need the ImageSession filled first, which openPicture does.
            case IMAGE_EDITOR:
                this.openPicture(ImageEditorActivity.class);
                break;
            case IMAGE_INSTAGRAM:
                this.openPicture(ImageConvertInstagramActivity.class);
                break;
            case IMAGE_FRAME:
                this.openPicture(ImageFrameActivity.class);
                break;
        }
    }

    /**
     * The picture screens work on the ImageSession, so the chosen picture is loaded into it first.
     * A picture that can't be loaded opens nothing.
     */
    private void openPicture(Class<?> activityClass) {
        try {
            // With no picture chosen the path is null and new File throws; the catch below turns
            // that into opening nothing.
            Uri uri = Uri.fromFile(new File(PictureSelectionActivity.getSelectedPicture()));
            ImageSession.getInstance().setOriginalBitmap(BitmapUtils.loadScaledBitmap(this, uri));
            // Opened only after the picture is in the session, so a load that fails never starts
            // the screen.
            this.openActivity(activityClass);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The engine's listener deletes the temp files once a job ends.
        Transcoder.initEngine(getApplicationContext());

        // The interstitials wait two minutes from the first open.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.contains("first_open")) {
            // Written only once, on the first launch; commit finishes writing before it returns.
            preferences.edit().putLong("first_open", System.currentTimeMillis()).commit();
        }
    }
}
