/*
 * Lets the user turn the current video in quarter turns, previews each angle on its thumbnail, and
 * then asks FfmpegCommands to rotate the video by the difference from its stored angle. onCreate
 * reads the shared FfmpegCommands state and sends the user back to MenuActivity when the source
 * path, current item or thumbnail is missing. It then seeds the ImageSession with the thumbnail
 * turned back by the stored angle. Each button press goes through rotateBy, which updates the
 * absolute angle, the read-only slider and the preview together. The processing hooks from
 * BaseVideoActivity skip conversion when the angle is unchanged and size the progress dialog from
 * the video's length.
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.filter.BitmapRotator;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

public class VideoRotateActivity extends BaseVideoActivity {

    /**
     * Absolute angle in degrees, starting at the item's stored rotation; after any rotateBy it
     * lies in 0 to 359.
     */
    private int rotation= 0;
    private ImageView imageView;
    private SeekBar rotationSlider;
    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;
    private ImageSession imageProcessor;
    InterstitialAd interstitialAd;


    private View.OnClickListener rotateLeftListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 270 is a quarter turn the other way modulo 360, so from 0 a left press gives 270 and
            // a second press gives 180.
            rotateBy(270);
        }
    };

    private View.OnClickListener rotateRightListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rotateBy(90);
        }
    };


    // slider position for a rotation angle, shifted by half a turn
    private int oppositeAngle(int angle){
        // For example 90 maps to 270, 270 maps to 90 and 0 maps to 180.
        if (angle> 180){
            return angle- 180;
        }else if(angle <180){
            return angle+ 180;
        }
        // Only exactly 180 reaches here, and it maps to slider position 0.
        return 0;
    }
    private void rotateBy(int angle){
        // A new rotator is made per call and set to the absolute angle, not to the step.
        BitmapRotator rotator= new BitmapRotator();
        rotation+= angle;
        // Keeps the angle below 360, e.g. 270 plus 270 gives 540, which is stored as 180.
        rotation%=360;
        rotator.setAngle(rotation);
        rotationSlider.setProgress(oppositeAngle(rotation));
        imageProcessor.applyEffect(rotator);
        imageView.setImageBitmap(imageProcessor.getProcessedBitmap());
    }

    @Override
    public VideoView getVideoView() {
        // The preview on this screen is the still ImageView, so no VideoView is returned.
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_rotate_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a source path, current item or thumbnail there is nothing to preview, so the
        // screen hands over to the menu and stops here.
        if(FfmpegCommands.getSourcePath()== null || FfmpegCommands.getCurrentItem()== null || FfmpegCommands.getCurrentItem().getThumbnail()== null){
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        imageProcessor= ImageSession.getInstance();

        rotation= FfmpegCommands.getCurrentItem().getRotation();

        imageProcessor.setOriginalBitmap(FfmpegCommands.getCurrentItem().getThumbnail());
        BitmapRotator rotator= new BitmapRotator();
        // Turning by 360 minus the stored angle undoes it, e.g. a stored 90 gives a 270 turn, and
        // a stored 0 gives a full 360 turn.
        rotator.setAngle(360-rotation);
        imageProcessor.applyEffect(rotator);
        // The counter-rotated bitmap becomes the session's original bitmap, which later effects
        // with absolute angles from rotateBy start from.
        imageProcessor.setOriginalBitmap(imageProcessor.getProcessedBitmap());

        imageView= (ImageView) findViewById(R.id.image_view);

        rotationSlider= (SeekBar) findViewById(R.id.slider);
        // Consuming every touch keeps the slider from being dragged, so it only shows the angle
        // set by the buttons.
        rotationSlider.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        rotateLeftButton= (ImageButton) findViewById(R.id.rotate_left_button);
        rotateRightButton= (ImageButton) findViewById(R.id.rotate_right_button);
        rotateLeftButton.setOnClickListener(rotateLeftListener);
        rotateRightButton.setOnClickListener(rotateRightListener);

        // The first view shows the thumbnail unchanged, which matches the current angle still
        // being equal to the stored one.
        imageView.setImageBitmap(FfmpegCommands.getCurrentItem().getThumbnail());
        rotationSlider.setProgress(oppositeAngle(rotation));
        super.init(this, false, false, false);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        MediaHelper.showBanner(this,mAdView);

        // Loaded here, and shown in prepareOutput only if it has finished loading by then.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, interstitialAd);


        try {
            //Crashlytics
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoRotate"));
        } catch (Exception e) { }
    }

    @Override
    protected void onDestroy() {
        imageView= null;
        super.onDestroy();
    }

    @Override
    protected boolean isProcessingEnabled(){
        // With no change there is nothing to convert, so this goes straight to the editor, before
        // any progress dialog or notification.
        if(rotation== FfmpegCommands.getCurrentItem().getRotation()){
            startActivity(new Intent(VideoRotateActivity.this, VideoEditorActivity.class));
            return false;
        }
        return true;
    }

    @Override
    public void processVideo(){

        processDialog.setProgress(100);
        MediaHelper.convertAll(processDialog, this);
        // The offset can be negative. For example, stored 90 and chosen 0 give -90.
        FfmpegCommands.rotateVideo(this, rotation- FfmpegCommands.getCurrentItem().getRotation(), processDialog, this, getProgressOffset());
    }

    @Override
    public int getProgressOffset(){
        return 200;
    }

    @Override
    public void prepareOutput(){
        // The maximum is 100 per second of video plus the offset of 200, e.g. 30 seconds gives
        // 3200.
        processDialog.setMax(100* FfmpegCommands.getCurrentItem().getDurationSeconds()+ getProgressOffset());
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

}
