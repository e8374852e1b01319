/*
 * Lets the user cut a time range out of the current source video and save it under a name they can
 * edit, with the cutting handed to FfmpegCommands.trimToFile. onCreate sends the user back to
 * MenuActivity when no source path or current item is set. Otherwise it wires up the dialogs, the
 * range seek bar, the name field and the ads. The inherited startTime and endTime fields carry the
 * chosen range: isProcessingEnabled checks them, prepareOutput sizes the progress dialog from
 * them, and processVideo passes the start and the length on.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import tr.com.ea.a.mm.R;
import melterix.billing.BillingActivity;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;

public class VideoToAudioActivity extends TrimActivity {

    TextView musicNameView;
    InterstitialAd backAd;

    @Override
    public VideoView getVideoView() {
        // No VideoView is used here, because the trim view ids are handed to setUp instead.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title and fullscreen features are set before super.onCreate and setContentView,
        // because Android rejects requestWindowFeature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_toaudio_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a source item there is nothing to trim, so the screen falls back to the menu,
        // and the return skips the rest of setup, which leaves backAd null.
        if (FfmpegCommands.getSourcePath() == null ||
                FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        // The last argument is this activity only for premium users and null for everyone else.
        initDialogs(this, false, false, false, BillingActivity.isPremiumUser(this) ? this : null);

        setUp(FfmpegCommands.getSourcePath(), R.id.video_seek_bar, R.id.video_tomp3_view, R.id.playStart, R.id.play_slider, true);

        musicNameView = (TextView) findViewById(R.id.musicName);
        // The default output name is the last path segment without its extension. For example,
        // "/sdcard/Movies/clip.v1.mp4" gives "clip.v1", and a name without one stays whole.
        String[] pathParts = FfmpegCommands.getSourcePath().split(File.separator);
        String fileName = pathParts[pathParts.length - 1];
        if (fileName.lastIndexOf(".") >= 0) fileName = fileName.substring(0, fileName.lastIndexOf("."));
        musicNameView.setText(fileName);
        musicNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // Hides the keyboard on Enter or the Done action.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null when the callback comes from an IME action rather than a key
                // press, so it is checked before the key code is read.
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    // toggleSoftInput could bring up a hidden keyboard, so it runs only while the
                    // input method is taking text.
                    if (imm.isAcceptingText()) {
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }

                    // Returning true consumes Enter and Done, and any other action falls through
                    // to the default handling.
                    return true;
                }
                return false;
            }
        });

        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

        backAd = new InterstitialAd(getApplicationContext());
        backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });

        MediaHelper.showInterstitial(this, backAd);
        
		// Analytics errors are swallowed so they cannot abort onCreate.
		try {
			Answers.getInstance().logCustom(
                new CustomEvent("EditorActivity").putCustomAttribute("Page", "Video2Music"));
		} catch (Exception e) {
		}
    }

    /**
     * Processing is only enabled when the end time is after the start time.
     *
     */
    @Override
    protected boolean isProcessingEnabled() {
        // Equal times give false, so a zero or negative length is never enabled for trimToFile.
        return endTime > startTime;
    }

    @Override
    public void processVideo() {

        // Progress starts at 100, the same base that prepareOutput adds to the maximum.
        processDialog.setProgress(100);
        releaseStickers();

        MediaHelper.convertAll(processDialog, this);

        String resultName = musicNameView.getText().toString();

        // A blank or whitespace-only name is replaced by a timestamped name with the "M_" prefix,
        // while a non-blank name is passed untrimmed, surrounding spaces included.
        if (resultName.trim().length() == 0) {
            resultName = StorageUtils.timestampedName("M_");
        }

        // The length argument is endTime - startTime, so a range from 20 to 35 passes 15.
        FfmpegCommands.trimToFile(this, processDialog, this,
                FfmpegCommands.getSourcePath(), startTime, endTime - startTime, getProgressOffset(), resultName);

    }

    @Override
    public int getProgressOffset() {
        return 200;
    }

    @Override
    public void prepareOutput() {

        // For example, a range of 15 gives 15 * 10 + 100 = 250.
        processDialog.setMax((endTime - startTime) * 10 + 100);

        // backAd is null if onCreate returned early, and the ad shows only once it has loaded.
        if (backAd != null && backAd.isLoaded())
            backAd.show();

    }

}
