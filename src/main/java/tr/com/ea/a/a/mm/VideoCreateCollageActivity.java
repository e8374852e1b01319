/*
 * Lets the user pick several clips and turns them into a collage montage. Clips come back from
 * VideoSelectionActivity under request code 9, and refreshPictures redraws a fixed grid of 28
 * image views from FfmpegCommands' static item list. The processing hooks work as a set:
 * isProcessingEnabled refuses fewer than two clips, prepareOutput sizes the progress dialog and
 * may show the interstitial, and processVideo converts the clips, saves a collage of their
 * thumbnails as a PNG background and passes it to buildGifMontage. The same interstitial guards
 * back and home navigation, and skipAdOnClose tells a processing-time close apart from a
 * navigation close.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import tr.com.ea.a.mm.R;
import melterix.util.BitmapUtils;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;

public class VideoCreateCollageActivity extends BaseVideoActivity {
  /**
   * A 300x300 copy of the add-button image. It is decoded once in onCreate, reused by every
   * refreshPictures and dropped in onDestroy.
   */
  private Bitmap addButtonBitmap;
  InterstitialAd interstitialAd;
  /**
   * Set when processing is refused for having too few clips, and cleared on create and after each
   * successful selection.
   */
  boolean validationFailed = false;
  boolean skipAdOnClose = false;

  /**
   * Opens the picker in multi-selection update mode. Request code 9 is the one onActivityResult
   * handles.
   */
  private void openVideoSelection() {
    Intent intent = new Intent(this, VideoSelectionActivity.class);
    intent.putExtra("MULTI_SELECTION", true);
    intent.putExtra("UPDATE_MODE", true);
    startActivityForResult(intent, 9);
  }

  private void refreshPictures() {
    // Slots are found by the ids picture0 to picture27, so the layout must define each of them.
    // For example, with 3 clips picture0 to picture2 show thumbnails and picture3 to picture27
    // show the placeholder face. Clips past index 27 get no slot.
    for (int i = 0; i < 28; i++) {
      ImageView iv = (ImageView) findViewById(getResources().getIdentifier("picture" + i, "id", getPackageName()));
      if (i < FfmpegCommands.itemCount()) {
        iv.setImageBitmap(FfmpegCommands.getItem(i).getThumbnail());
      } else {
        iv.setImageResource(R.mipmap.ic_face_white_48dp);
      }
    }
    ImageView addView = (ImageView) findViewById(R.id.newVideo);
    addView.setImageBitmap(addButtonBitmap);
    GridLayout gridView = (GridLayout) findViewById(R.id.video_grid_layout);
    // Forces the grid to redraw after its children's images have changed.
    gridView.invalidate();
  }

  public void newVideoClicked(View view) {
    openVideoSelection();
  }

  /**
   * This screen has no video preview, so it hands the base class null.
   */
  @Override
  public VideoView getVideoView() {
    return null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful result for request 9 redraws the grid. A cancelled picker leaves the
    // current clips and grid as they are.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 9:
          validationFailed = false;
          refreshPictures();
          break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    // With a loaded ad, onAdClosed does the navigation once the ad is dismissed, because
    // skipAdOnClose is false here. Without one, the activity navigates up at once.
    if (interstitialAd != null && interstitialAd.isLoaded()) {
      interstitialAd.show();
    } else {
      NavUtils.navigateUpFromSameTask(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features have to be requested before any content is set, so this comes before
    // super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_create_collage_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    Bitmap addBtn = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ekle_butonu_kucuk);
    addButtonBitmap = BitmapUtils.resizeBitmap(addBtn, 300, 300, false);

    init(this, false, false, false);
    validationFailed = false;
    // FfmpegCommands holds its clip list statically across screens, so it is reset before the grid
    // is first drawn.
    FfmpegCommands.clearPaths();
    refreshPictures();

    MediaHelper.showBanner(this, (AdView) this.findViewById(R.id.adView));


    //Create the interstitial ad
    interstitialAd = new InterstitialAd(getApplicationContext());
    interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
        // prepareOutput sets skipAdOnClose when it shows the ad right before processing. Closing
        // that ad then skips navigateUpFromSameTask, and the flag resets after one close.
        if (skipAdOnClose) {
          skipAdOnClose = false;
        } else {
          NavUtils.navigateUpFromSameTask(VideoCreateCollageActivity.this);
        }
      }
    });
    MediaHelper.showInterstitial(this, interstitialAd);

    // Analytics errors are swallowed so they cannot abort onCreate.
    try {
      Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoCollage"));
    } catch (Exception e) {
    }
  }

  @Override
  protected void onDestroy() {
    // make sure we'll be released asap
    addButtonBitmap = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // With a loaded ad, the press is consumed and onAdClosed navigates up. Otherwise the case
        // falls through to default and the superclass handles home.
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
  protected boolean isProcessingEnabled() {
    // A collage needs at least two clips; with zero or one, processing is refused and
    // validationFailed is set.
    if (FfmpegCommands.itemCount() > 1) {
      return true;
    } else {
      validationFailed = true;
      return false;
    }
  }

  /**
   * Process & manage all video process.
   */
  @Override
  public void processVideo() {
    // Progress is counted in units of 100 per clip. With 4 clips it goes 100, then 600 after
    // conversion, then 700, which equals getProgressOffset, before the montage step takes over.
    processDialog.setProgress(100);

    // convert all files to standard video output;
    MediaHelper.convertList(processDialog, this);

    // save collage bitmap for the background
    List<Bitmap> bitmapList = new ArrayList<>();
    // Thumbnails are gathered in clip order, and makeCollage lays them out from this list.
    for (int i = 0; i < FfmpegCommands.itemCount(); i++) {
      bitmapList.add(FfmpegCommands.getItem(i).getThumbnail());
    }

    processDialog.setProgress(FfmpegCommands.itemCount() * 100 + 200);
    Bitmap background = BitmapUtils.makeCollage(this, bitmapList);
    // The collage is saved as a PNG because buildGifMontage receives it as a file path.
    String backgroundImagePath = StorageUtils.saveBitmapAs(background, "video_background.png", this);

    FfmpegCommands.addTempFile(backgroundImagePath);

    processDialog.setProgress(FfmpegCommands.itemCount() * 100 + 300);
    FfmpegCommands.buildGifMontage(this, processDialog, this, backgroundImagePath, getProgressOffset());

  }

  /**
   * Works out the clip index from the tapped view's resource name, for example "...:id/picture5"
   * gives "5" and so clip 5. Taps on placeholder slots (index at or above the clip count) are
   * ignored. A name with no digits after "picture" would make Integer.valueOf throw.
   */
  public void removeVideo(View view) {
    String resourceName = view.getResources().getResourceName(view.getId());
    String clipIndexStr = resourceName.substring(resourceName.indexOf("picture") + "picture".length(), resourceName.length());
    Integer clipIndex = Integer.valueOf(clipIndexStr);

    if (clipIndex < FfmpegCommands.itemCount()) {
      FfmpegCommands.removeClip(clipIndex);
      refreshPictures();
    }
  }

  @Override
  public int getProgressOffset() {
    // Matches the last progress value processVideo sets before montage work begins, for example 4
    // clips gives 4*100+300 = 700.
    return FfmpegCommands.itemCount() * 100 + 300;
  }

  @Override
  public void prepareOutput() {
    // The dialog maximum is the montage share, totalLength(count, 1)*100, placed after the fixed
    // offset that conversion and collage building use.
    processDialog.setMax(FfmpegCommands.totalLength((FfmpegCommands.itemCount()), 1) * 100 + getProgressOffset());

    if (interstitialAd != null && interstitialAd.isLoaded()) {
      interstitialAd.show();
      // The flag is set once the ad is shown, so the next onAdClosed keeps the user on this screen
      // instead of navigating up.
      skipAdOnClose = true;
    }
  }

  /**
   * Switches to another editor based on the tapped button. Ids other than the masked, mosaic and
   * bulk buttons start nothing. This activity is not finished, so it stays on the back stack.
   */
  public void videoFormatChanged(View view) {
    LinearLayout ll = (LinearLayout) view.getParent();
    Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
    ll.startAnimation(fadeIn);

    Intent nextActivity;
    int id = view.getId();
    if (id == R.id.masked_button) {
      nextActivity = new Intent(this, VideoCreateFrameActivity.class);
    } else if (id == R.id.mosaic_button) {
      nextActivity = new Intent(this, VideoJoinMosaicActivity.class);
    } else if (id == R.id.bulk_button) {
      nextActivity = new Intent(this, VideoCreateMergeActivity.class);
    } else {
      return;
    }
    startActivity(nextActivity);
  }

}
