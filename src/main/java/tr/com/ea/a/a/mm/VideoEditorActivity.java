/*
 * Plays the video whose path FfmpegCommands holds and acts as the hub for the editing tools.
 * onCreate takes the path from a send or view intent when there is one, otherwise keeps the path
 * already set; with no path or no current item it opens MenuActivity and stops. It then loops the
 * video, builds the share intent and the info and feedback dialogs, and decides whether to show
 * the rating prompt from a stored counter and a static count of editor openings. Each tool button
 * releases the player before starting its screen. The prompt's answers each store a non-positive
 * counter, which hides the prompt on later openings.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;

import tr.com.ea.a.mm.R;

import melterix.util.FileUtil;

/**
 * Plays the current video from FfmpegCommands, routes the tool buttons to their screens, and handles
 * sharing and the rating prompt.
 */
public class VideoEditorActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Built in onCreate from the file Uri, so shareVideo relies on onCreate having got past the
     * menu redirect.
     */
    Intent           shareIntent;
    HorizontalScrollView bottomOptions;
    AlertDialog infoDialog, feedbackDialog;
    LinearLayout rateQuestionLayout, preRateQuestionLayout;
    SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * Static, so it lasts for the process: only the first editor opened in a process plays the
     * scroll hint.
     */
    private static boolean scrollHintPending = true;
    /**
     * Static count of openings that reached playback in this process; the rating prompt needs more
     * than one.
     */
    private static int openCount = 0;

    /**
     * Bound from the layout; the tool buttons open screens, and the last four ids drive the
     * two-step rating prompt.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.rotate_button:
                this.openRotate();
                break;
            case R.id.crop_button:
                this.openCrop();
                break;
            case R.id.resize_button:
                this.openResize();
                break;
            case R.id.sticker_button:
                this.openSticker();
                break;
            case R.id.text_button:
                this.openText();
                break;
            case R.id.convert_gif_button:
                this.openConvertGif();
                break;
            case R.id.mp4_button:
                this.openMp4();
                break;
            case R.id.convert_video_nocrop_button:
                this.openConvertNoCrop();
                break;
            case R.id.trim_button:
                this.openTrim();
                break;
            case R.id.capture_button:
                this.openCapture();
                break;
            case R.id.speed_button:
                this.openSpeed();
                break;
            case R.id.video_share_button:
                this.shareVideo();
                break;
            case R.id.reverse_button:
                this.openReverse();
                break;
            case R.id.mute_button:
                this.openMute();
                break;
            case R.id.rate_question_yes:
                this.openPlayStore();
                break;
            case R.id.rate_question_no:
                this.dismissRateQuestion();
                break;
            case R.id.pre_rate_question_yes:
                // A yes to the first question swaps it for the rating question, whose answers go
                // to openPlayStore or dismissRateQuestion.
                preRateQuestionLayout.setVisibility(View.GONE);
                rateQuestionLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.pre_rate_question_no:
                this.showFeedbackDialog();
                break;
        }


    }

    private void openRotate(){this.openActivity(VideoRotateActivity.class);}
    private void openCrop(){this.openActivity(VideoCropActivity.class);}
    private void openResize(){this.openActivity(VideoResizeActivity.class);}
    private void openSticker(){this.openActivity(VideoStickerActivity.class);}
    /**
     * The text tool opens the same sticker screen as openSticker.
     */
    private void openText(){this.openActivity(VideoStickerActivity.class);}
    private void openTrim(){this.openActivity(VideoTrimActivity.class);}
    private void openCapture(){this.openActivity(VideoImageCaptureActivity.class);}
    private void openSpeed(){this.openActivity(VideoSpeedActivity.class);}
    private void openConvertGif(){this.openActivity(VideoConvertGifActivity.class);}
    private void openMp4(){this.openActivity(VideoToMp4Activity.class);}
    private void openReverse(){this.openActivity(VideoReverseActivity.class);}
    private void openMute(){this.openActivity(VideoMuteActivity.class);}
    private void openConvertNoCrop(){ this.openActivity(VideoConvertNoCropActivity.class);}

    /**
     * Every tool screen goes through here, so playback is stopped and the player released before
     * the new screen starts.
     */
    private void openActivity(Class<?> activityClass){
        if(player!=null)
            player.release();
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }

    public void shareVideo(){
        try{
            Answers.getInstance().logShare(new ShareEvent().putContentType("Video"));
        }
        catch (Exception e){
        }
        // Wrapping in a chooser makes the system list the apps that accept the video stream.
        startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
    }

    private void createShareIntent(Uri contentUri){
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Created By #Melterix");
        shareIntent.setType("video/*");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.editor_generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.folder:
                Intent intent = new Intent(this, VideoSelectionActivity.class);
                intent.putExtra("MULTI_SELECTION", false);
                // Request code 2 is the one onActivityResult reacts to.
                startActivityForResult(intent, 2);
                break;
            case R.id.info:
                infoDialog.show();
                break;
        }

        // Both cases still fall through to super, which handles the home/up item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent){
        try{
            super.onActivityResult(requestCode, resultCode, intent);

            if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                // Opens a fresh editor, which loads whatever path FfmpegCommands now holds, in place
                // of this one. Any exception here is swallowed.
                startActivity(new Intent(this, VideoEditorActivity.class));
                finish();
            }
        }
        catch (Exception e){
        }
    }

    @Override
    public void onBackPressed() {
        if(player != null)
            player.release();
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these run ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_editor_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri videoUri = null;

        try{
            // Only send and view intents bring a new path; other launches, such as from the
            // download screen, rely on the path already in FfmpegCommands.
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                // EXTRA_STREAM takes precedence over the intent data. A failure while resolving
                // the path clears it, and the check below opens the menu.
                if((videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)) != null)
                    FfmpegCommands.setSourcePath(FileUtil.getPath(this, videoUri));
                else if((videoUri = intent.getData()) != null)
                    FfmpegCommands.setSourcePath(FileUtil.getPath(this, videoUri));
            }
        }
        catch(Exception ignored){
            FfmpegCommands.setSourcePath(null);
        }

        // if path not set or null, start app
        if(FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null){
            Intent menuIntent = new Intent(this, MenuActivity.class);
            startActivity(menuIntent);
            finish();
            return;
        }

        // A file Uri built from the path serves both playback and sharing.
        final Uri uri = Uri.fromFile(new File(FfmpegCommands.getSourcePath()));

        player = ExoPlayerFactory.newSimpleInstance(this);
        playerView = findViewById(R.id.video_view);
        playerView.setPlayer(player);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Melterix"));
        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        // Play-when-ready before prepare starts playback once buffered, and REPEAT_MODE_ALL loops
        // it.
        player.setPlayWhenReady(true);
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.prepare(mediaSource);

        openCount++;

        if(Build.VERSION.SDK_INT>=24){
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        createShareIntent(uri);

        LinearLayout mp4Image = findViewById(R.id.convert_to_mp4);
        // Case-insensitive, so "CLIP.MP4" also hides the convert-to-MP4 option.
        if(FfmpegCommands.getSourcePath().toLowerCase().endsWith(".mp4"))
            mp4Image.setVisibility(View.GONE);
        else
            mp4Image.setVisibility(View.VISIBLE);

        bottomOptions = findViewById(R.id.bottom_options);
        bottomOptions.setSmoothScrollingEnabled(true);

        rateQuestionLayout = findViewById(R.id.rate_question);
        preRateQuestionLayout = findViewById(R.id.pre_rate_question);

        try{
            // The default of 1 treats a never-answered user as eligible; for example the first
            // opening has openCount 1 and stays hidden, a second in the same process shows it.
            // Every answer stores -1, -2 or -10, all failing rateCounter > 0.
            int rateCounter = PreferenceManager.getDefaultSharedPreferences(this).getInt(MenuActivity.rateCounterKey, 1);
            if(rateCounter > 0 && openCount > 1)
                preRateQuestionLayout.setVisibility(View.VISIBLE);
            else
                preRateQuestionLayout.setVisibility(View.GONE);
        }
        catch (Exception e){
        }

        AdView adView = findViewById(R.id.adView);
        melterix.util.MediaHelper.showBanner(this, adView);

        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
        infoDialogBuilder.setMessage(FfmpegCommands.getCurrentItem().getInfoText(this));
        infoDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                infoDialog.dismiss();
            }
        });
        infoDialog = infoDialogBuilder.create();

        AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(this);
        feedbackDialogBuilder.setMessage(R.string.feedback_question);
        feedbackDialogBuilder.setPositiveButton(R.string.rate_question_yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                feedbackDialog.dismiss();

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // Setting a mailto Uri on ACTION_SENDTO limits handlers to email apps.
                emailIntent.setData(Uri.parse("mailto:feedback@app.example")); // only email apps should handle this
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // Checking for a handler first avoids an ActivityNotFoundException when no email
                // app is installed.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
            }
        });
        feedbackDialogBuilder.setNegativeButton(R.string.rate_question_no, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                feedbackDialog.dismiss();
            }
        });
        feedbackDialog = feedbackDialogBuilder.create();

        // Two threads scroll the bottom strip right after 1 s and back left after 2 s, hinting
        // that it scrolls; arrowScroll must run on the UI thread, hence runOnUiThread.
        if(scrollHintPending){
            new Thread(new Runnable() {
                public void run() {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bottomOptions.arrowScroll(View.FOCUS_RIGHT);
                        }
                    });
                }
            }).start();

            new Thread(new Runnable() {
                public void run() {

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bottomOptions.arrowScroll(View.FOCUS_LEFT);
                        }
                    });
                }
            }).start();

            // Cleared as soon as the threads are started, not after they finish.
            scrollHintPending = false;
        }

        try{
            Answers.getInstance().logCustom(new CustomEvent("MenuActivity").putCustomAttribute("Page", "VideoEditor"));
        }
        catch (Exception e){
        }
    }

    @Override
    protected void onDestroy() {
        if(player!=null)
            player.release();
        super.onDestroy();
    }

    /**
     * Stores -1 before leaving, so the prompt stays hidden even if no store link can be opened.
     */
    public void openPlayStore(){
        rateQuestionLayout.setVisibility(View.GONE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(MenuActivity.rateCounterKey, -1);
        // commit writes synchronously, so the value is saved before the next activity starts.
        editor.commit();

        String appPackageName = getApplicationContext().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
    }

    /**
     * Storing -10 hides the prompt on later openings, then offers to write feedback instead.
     */
    public void showFeedbackDialog(){
        preRateQuestionLayout.setVisibility(View.GONE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(MenuActivity.rateCounterKey, -10);
        editor.commit();

        if(feedbackDialog != null)
            feedbackDialog.show();
    }


    /**
     * Stores -2, which like the other answers stops the prompt from appearing again.
     */
    public void dismissRateQuestion(){
        rateQuestionLayout.setVisibility(View.GONE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(MenuActivity.rateCounterKey, -2);
        editor.commit();
    }
}
