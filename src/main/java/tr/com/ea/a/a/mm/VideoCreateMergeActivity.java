/*
 * Joins several clips one after another. GridAdapter shows FfmpegCommands' static clip list as a
 * grid padded with "add" cells. Tapping an add cell opens VideoSelectionActivity (request 9), and
 * tapping a clip removes it. Processing requires at least two clips, converts them with
 * convertList, then calls joinVideos. The interstitial appears only in prepareOutput and its close
 * handler does nothing, so back and home use the default behaviour.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;
import melterix.util.MediaHelper;
import melterix.util.TimeUtils;

public class VideoCreateMergeActivity extends BaseVideoActivity {
  GridAdapter clipAdapter;
  GridView clipGrid;
  /**
   * Read by GridAdapter to choose the background of add cells. It is set by a refused processing
   * attempt and cleared on create and after a new selection.
   */
  boolean validationFailed = false;
  InterstitialAd interstitialAd;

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

  @Override
  public VideoView getVideoView() {
    return null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 9:
          // Clearing validationFailed returns empty cells to the normal background.
          validationFailed = false;
          clipAdapter.notifyDataSetChanged(); // update main grid

          // Waits 500 ms on a worker thread, then posts the scroll to the UI thread, since views
          // may only be touched there. An interrupt only cuts the wait short.
          new Thread(new Runnable() {
            public void run() {
              try {
                Thread.sleep(500L);
              } catch (InterruptedException e) {
              }
              runOnUiThread(new Runnable() {
                public void run() {
                  clipGrid.setSelection(clipGrid.getLastVisiblePosition());
                }
              });
            }
          }).start();
          break;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_create_merge_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    clipGrid = (GridView) findViewById(R.id.gridview);
    clipAdapter = new GridAdapter(this);
    clipGrid.setAdapter(clipAdapter);
    clipGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Positions at or beyond the clip count are add cells. Any other position removes that
        // clip and shifts later ones down, for example with 3 clips, tapping 0 leaves the old
        // clips 1 and 2 at positions 0 and 1.
        if (FfmpegCommands.itemCount() <= position) {
          // create a new plus button click action.
          openVideoSelection();
        } else {
          FfmpegCommands.removeClip(position);
          clipAdapter.notifyDataSetChanged();
        }
      }
    });

    init(this, false, false, false);
    validationFailed = false;
    // The clip list is static and shared across screens, so it is reset and the grid redrawn
    // before use.
    FfmpegCommands.clearPaths();
    clipAdapter.notifyDataSetChanged();

    //Create the interstitial ad
    interstitialAd = new InterstitialAd(getApplicationContext());
    interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
    // An empty close handler leaves the user on this screen after the ad shown in prepareOutput.
    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
      }
    });
    MediaHelper.showInterstitial(this, interstitialAd);

    clipGrid.setSmoothScrollbarEnabled(true);
    // Scrolls to the end of the grid one second after creation, using the same worker-thread sleep
    // and UI-thread post as after a selection.
    new Thread(new Runnable() {
      public void run() {
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        runOnUiThread(new Runnable() {
          public void run() {
            clipGrid.setSelection(clipAdapter.getCount());
          }
        });
      }
    }).start();

    // Analytics errors are swallowed so they cannot abort onCreate.
    try {
      Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoMerge"));
    } catch (Exception e) {
    }
  }

  @Override
  protected boolean isProcessingEnabled(){
    // Joining needs at least two clips. Otherwise validationFailed makes the empty cells repaint with
    // the unselected background.
    if (FfmpegCommands.itemCount() > 1){
      return true;
    } else {
      validationFailed = true;
      clipAdapter.notifyDataSetChanged();
      return false;
    }
  }
  /**
   * Process & manage all video process.
   */
  @Override
  public void processVideo() {
    // Progress starts at 100, and joinVideos continues from the offset, for example 3 clips gives
    // 3*100+100 = 400. No maximum is set here.
    processDialog.setProgress(100);
    // convert all files to standard video output;
    MediaHelper.convertList(processDialog, this);
    // now join all output videos..
    FfmpegCommands.joinVideos(this, processDialog, this, getProgressOffset());
  }

  @Override
  public int getProgressOffset(){
    // One hundred per clip for conversion plus the first 100, which matches where processVideo
    // leaves progress before joining.
    return FfmpegCommands.itemCount() * 100 + 100;
  }

  @Override
  public void prepareOutput() {
    // The ad is shown right before processing, and its empty onAdClosed leaves the flow in place.
    if (interstitialAd != null && interstitialAd.isLoaded()) {
      interstitialAd.show();
    }
  }

  /**
   * Builds cells straight from FfmpegCommands rather than from a held list. getItem returns null
   * and item ids are positions, so the click listener works from positions only.
   */
  public class GridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public GridAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
      // Recycled cells keep their inflated layout. The tags are set only on first inflation, and
      // the child views are looked up again each time.
      if (v == null) {
        v = inflater.inflate(R.layout.grid_item, parent, false);
        v.setTag(R.id.picture, v.findViewById(R.id.picture));
        v.setTag(R.id.removeChangeIcon, v.findViewById(R.id.removeChangeIcon));
        v.setTag(R.id.secondTextView, v.findViewById(R.id.secondTextView));
      }

      final ImageView icon = (ImageView) v.findViewById(R.id.removeChangeIcon);
      final ImageView picture = (ImageView) v.findViewById(R.id.picture);
      final TextView timeText = (TextView) v.findViewById(R.id.secondTextView);

      if (picture != null) {
        // A null item falls through to add-cell rendering instead of failing on getThumbnail.
        if (position < FfmpegCommands.itemCount() && FfmpegCommands.getItem(position) != null) {
          picture.setImageBitmap(FfmpegCommands.getItem(position).getThumbnail());

          timeText.setText(TimeUtils.formatHms(FfmpegCommands.getItem(position).getDurationSeconds()));

          icon.setImageResource(R.mipmap.ic_remove_circle_outline_white_36dp);
          icon.setVisibility(View.VISIBLE);
          timeText.setVisibility(View.VISIBLE);
        } else {
          picture.setImageResource(R.mipmap.ekle_butonu);
          icon.setVisibility(View.INVISIBLE);
          timeText.setVisibility(View.INVISIBLE);
          // validationFailed switches the add-cell background after a refused processing attempt.
          picture.setBackgroundResource(validationFailed ? R.color.grid_item_image_unselected_background
              : R.color.gridbackground);
        }
      }
      return v;
    }

    @Override
    public int getCount() {
      // at least 9 cells; beyond that the clips plus empty "add" cells filling up the row of 3
      if (FfmpegCommands.itemCount() < 9) {
        return 9;
      } else {
        return FfmpegCommands.itemCount() + 3 - (FfmpegCommands.itemCount() % 3);
      }
    }

    @Override
    public Object getItem(int i) {
      return null;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }
  }
}
