/*
 * Overlays a selectable mask image on a blurred square made from the current clip's thumbnail,
 * then blends that mask into the converted clip when processing runs. Two pieces of state drive
 * both the preview and the output: maskResId (which mipmap) and maskMode (1 for transparent at
 * alpha 0.3, 2 for frame at full alpha, 0 for transition, where a one-second timer cycles the
 * preview alpha). Category buttons show one mask bar at a time through hideMaskBars, and mask
 * buttons map to mipmaps by their resource names. The screen needs FfmpegCommands to hold a source
 * path and a current item with a thumbnail, and otherwise returns to MenuActivity.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import tr.com.ea.a.mm.R;
import melterix.util.BitmapUtils;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;
import melterix.util.TimeUtils;

public class VideoCreateFrameActivity extends BaseVideoActivity {
  InterstitialAd interstitialAd;
  ImageView maskView;
  /**
   * Mipmap id of the chosen mask. It is read only when processVideo decodes it, so the latest
   * choice is what gets rendered.
   */
  int maskResId;
  /**
   * Passed straight to applyBlendMask as the blend mode. The same value sets the preview alpha: 1
   * gives 0.3, 2 gives 1.0, and 0 hands alpha to the timer.
   */
  int maskMode = 1; // starts with transparent mode
  FrameLayout frameVideo;
  LinearLayout frameButtons;
  LinearLayout transparentButtons;
  LinearLayout transitionButtons;
  /**
   * Ten alpha values indexed by the current second mod 10. They rise from 0 to 0.4 and back to 0
   * over ten seconds, for example second 47 gives index 7 and so 0.2.
   */
  float[] alphaSteps = new float[]{0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.4f, 0.3f, 0.2f, 0.1f, 0f};
  TimerTask alphaTimerTask;
  Timer alphaTimer;

  /**
   * Saves the current thumbnail to a PNG and reloads it scaled through a file URI before blurring
   * it into a 640 square. If the save or reload throws IOException, the raw thumbnail is blurred
   * instead. The clip's duration label is filled in here as well.
   */
  private void loadMaskBackground() {
    // set mask background image if available..
    Bitmap backgroundImage = null;
    try {
      String backgroundImagePath = StorageUtils.saveBitmapAs(FfmpegCommands.getCurrentItem().getThumbnail(),
          "video_mask_bg.png", this);
      Uri uri = Uri.fromFile(new File(backgroundImagePath));

      Bitmap scaled = BitmapUtils.loadScaledBitmap(this, uri);
      backgroundImage = BitmapUtils.makeSquareWithBlur(this, scaled, 640);
    } catch (IOException e) {
      backgroundImage = BitmapUtils.makeSquareWithBlur(this, FfmpegCommands.getCurrentItem().getThumbnail(), 640);
    }
    frameVideo.setBackground(new BitmapDrawable(this.getResources(), backgroundImage));

    TextView durationText = (TextView) findViewById(R.id.secondTextView);
    durationText.setText(TimeUtils.formatHms(FfmpegCommands.getCurrentItem().getDurationSeconds()));
  }

  /**
   * Resets all four mask bars and category highlights. Callers then show exactly one bar and
   * highlight its category.
   */
  public void hideMaskBars() {
    ((LinearLayout) findViewById(R.id.vm_yuvarlak_mask_bar)).setVisibility(View.GONE);
    ((LinearLayout) findViewById(R.id.vm_bulut_mask_bar)).setVisibility(View.GONE);
    ((LinearLayout) findViewById(R.id.vm_kalp_mask_bar)).setVisibility(View.GONE);
    ((LinearLayout) findViewById(R.id.vm_konusmabalonu_mask_bar)).setVisibility(View.GONE);

    ((LinearLayout) findViewById(R.id.create_masked_kalp_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
    ((LinearLayout) findViewById(R.id.create_masked_bulut_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
    ((LinearLayout) findViewById(R.id.create_masked_konusmabalonu_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
    ((LinearLayout) findViewById(R.id.create_masked_yuvarlak_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
  }

  /**
   * Switching to transition mode leaves the current alpha in place. The timer replaces it within
   * about a second, and only while maskMode is 0.
   */
  public void maskTransparencyChanged(View view) {
    LinearLayout ll = (LinearLayout) view.getParent();
    Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
    ll.startAnimation(fadeIn);

    switch (view.getId()) {
      case R.id.transparent:
        maskMode = 1;
        transparentButtons.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        frameButtons.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        transitionButtons.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        maskView.setAlpha(0.3f);
        break;
      case R.id.frame:
        maskMode = 2;
        transparentButtons.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        frameButtons.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        transitionButtons.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        maskView.setAlpha(1f);
        break;
      case R.id.transition:
        maskMode = 0;
        transparentButtons.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        frameButtons.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        transitionButtons.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        break;
    }

  }

  /**
   * This screen has no video preview, so it hands the base class null.
   */
  @Override
  public VideoView getVideoView() {
    return null;
  }

  @Override
  public void onBackPressed() {
    // With a loaded ad, onAdClosed navigates up after dismissal. Otherwise the activity navigates
    // up directly.
    if (interstitialAd != null && interstitialAd.isLoaded()) {
      interstitialAd.show();
    } else {
      NavUtils.navigateUpFromSameTask(VideoCreateFrameActivity.this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features have to be requested before any content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_create_frame_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);


    // Every later step reads the current item and its thumbnail. Without them the activity
    // redirects and returns early, leaving init, the views and the timer unset.
    if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null
        || FfmpegCommands.getCurrentItem().getThumbnail() == null) {
      startActivity(new Intent(this, MenuActivity.class));
      finish();
      return;
    }

    init(this, false, false, false);

    frameVideo = (FrameLayout) findViewById(R.id.video);
    maskView = (ImageView) findViewById(R.id.videoMask);

    // The initial state must agree on all sides: the kalp category is highlighted, its bar is
    // visible, and mask vm_kalp_1 is shown at 0.3, which matches transparent mode 1.
    loadMaskBackground();
    hideMaskBars();
    ((LinearLayout) findViewById(R.id.create_masked_kalp_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
    ((LinearLayout) findViewById(R.id.vm_kalp_mask_bar)).setVisibility(View.VISIBLE);
    maskView.setImageResource(R.mipmap.vm_kalp_1);
    maskView.setAlpha(0.3f);
    maskResId = R.mipmap.vm_kalp_1;
    maskMode =1;

    // Runs on the timer's own thread and posts to the UI thread, because views may only be changed
    // there. Only mode 0 touches the alpha.
    alphaTimerTask = new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          public void run() {
            if (maskMode == 0) {
              // For example, at 13 seconds past the minute the index is 3, so the mask shows at
              // alpha 0.3.
              int seconds = Calendar.getInstance().getTime().getSeconds() % 10;
              maskView.setAlpha(alphaSteps[seconds]);
            }
          }
        });


      }
    };
    // A daemon timer ticks first after 1 s and then every second until onStop cancels it.
    alphaTimer = new Timer(true);
    alphaTimer.schedule(alphaTimerTask, 1000, 1000);

    frameButtons = (LinearLayout) findViewById(R.id.frame_layout);
    transparentButtons = (LinearLayout) findViewById(R.id.transparent_layout);
    transitionButtons = (LinearLayout) findViewById(R.id.transition_layout);
    // The starting highlight is the transparent group, which matches maskMode 1 set above.
    transparentButtons.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
    frameButtons.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
    transitionButtons.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

    MediaHelper.showBanner(this, (AdView) this.findViewById(R.id.adView));

    //Create the interstitial ad
    interstitialAd = new InterstitialAd(getApplicationContext());
    interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
        // prepareOutput never shows the ad here, so every close follows a back or home press and
        // always navigates up.
        NavUtils.navigateUpFromSameTask(VideoCreateFrameActivity.this);
      }
    });
    MediaHelper.showInterstitial(this, interstitialAd);

    try {
      Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoFrame"));
    } catch (Exception e) {
    }

  }

  @Override
  protected void onDestroy() {
    // make sure we'll be released asap
    frameVideo = null;
    maskView = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // With a loaded ad, the press is consumed and onAdClosed navigates up. Otherwise the case
      // falls through to the superclass.
      case android.R.id.home:
        if (interstitialAd != null && interstitialAd.isLoaded()) {
          interstitialAd.show();
          return true;
        }
        // close editor activity on back.
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  @Override
  public void onStop() {
    // alphaTimerTask is null when onCreate took the early redirect, and this check keeps the unset
    // alphaTimer from being cancelled. The task and timer are both created only in onCreate.
    if (alphaTimerTask != null) {
      alphaTimerTask.cancel();
      alphaTimer.cancel();
    }
    super.onStop();
  }

  @Override
  protected boolean isProcessingEnabled(){
    return true;
  }
  /**
   * Process & manage all video process.
   */
  @Override
  public void processVideo() {
    // Progress goes 100, then 300 after conversion, which equals getProgressOffset, and
    // applyBlendMask continues from there.
    processDialog.setProgress(100);
    MediaHelper.convertAll(processDialog, this);

    // now apply blend mask onto converted output
    Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), maskResId);
    String maskBitmapPath = StorageUtils.saveBitmapAs(maskBitmap, "mask.png", this);

    FfmpegCommands.addTempFile(maskBitmapPath);
    processDialog.setProgress(300);
    FfmpegCommands.applyBlendMask(this, processDialog, this, maskBitmapPath, maskMode, getProgressOffset());
  }

  @Override
  public int getProgressOffset() {
    return 300;
  }

  /**
   * Nothing is needed here: no progress maximum is set and no interstitial is shown before
   * processing.
   */
  @Override
  public void prepareOutput() {
  }

  /**
   * Finds the mask image from the tapped button's resource name. Removing "_button" and the id
   * prefix turns a button X_button into the mipmap X. The chosen mask keeps whatever alpha the
   * current mode set.
   */
  public void videoMaskChanged(View view) {
    Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
    view.startAnimation(fadeIn);

    String viewName = view.getResources().getResourceName(view.getId())
        .replace("_button", "")
        .replace("tr.com.ea.a.a.mm:id/",""); // remove button text from resource name to access image;
    maskResId = getResources().getIdentifier(viewName, "mipmap", getPackageName());
    maskView.setImageResource(maskResId);
    maskView.invalidate();
  }

  /**
   * A category button X_button reveals the bar with id X_mask_bar, for example vm_kalp_button
   * reveals vm_kalp_mask_bar. The lookup passes the full "package:id/entry" name, which
   * getIdentifier accepts. The tapped button's parent then gets the selected background.
   */
  public void videoMaskFormatChanged(View view) {
    LinearLayout ll = (LinearLayout) view.getParent();
    Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
    ll.startAnimation(fadeIn);

    String viewName = view.getResources().getResourceName(view.getId())
        .replace("_button", "");

    this.hideMaskBars();
    int maskBarResId = getResources().getIdentifier(viewName + "_mask_bar", "id", getPackageName());
    findViewById(maskBarResId).setVisibility(View.VISIBLE);

    ll.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
  }

}
