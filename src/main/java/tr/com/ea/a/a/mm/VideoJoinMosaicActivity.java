/*
 * Fills four video slots held by FfmpegCommands and turns them into one mosaic clip. Tapping a
 * cell stores its position in selectedIndex and opens the system video picker with request code 2.
 * The picked video is written into that slot and the grid redraws from FfmpegCommands. The
 * BaseVideoActivity hooks control processing: isProcessingEnabled allows it only with four items
 * and otherwise highlights empty cells, and processVideo converts the clips, builds the background
 * image and calls buildMosaic.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import tr.com.ea.a.mm.R;

import melterix.util.BitmapUtils;
import melterix.util.FileUtil;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;
import melterix.util.TimeUtils;

/**
 * A four-slot grid. Each tap picks a video for one slot. Processing joins the four thumbnails into
 * a 2x2 background image, over which each clip plays in turn in its own cell.
 */
public class VideoJoinMosaicActivity extends BaseVideoActivity {
    GridView gridView;
    GridAdapter adapter;
    /**
     * When true, empty cells get the unselected background to point out the missing slots; a
     * refused processing attempt sets it and a successful pick clears it.
     */
    boolean showEmptySlots = false;
    /**
     * Slot chosen by the last tap; onActivityResult reads it to know which slot receives the
     * picked video.
     */
    private int selectedIndex;

    public class GridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public GridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The grid always has four cells, one for each cell of the 2x2 mosaic, however many
            // items FfmpegCommands holds.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Only a new cell is inflated; the three child views are looked up again on every
            // call, recycled or not.
            if (view == null) {
                view = this.inflater.inflate(R.layout.grid_item, parent, false);
                view.setTag(R.id.picture, view.findViewById(R.id.picture));
                view.setTag(R.id.removeChangeIcon, view.findViewById(R.id.removeChangeIcon));
                view.setTag(R.id.secondTextView, view.findViewById(R.id.secondTextView));
            }
            ImageView removeChangeIcon = (ImageView) view.findViewById(R.id.removeChangeIcon);
            ImageView picture = (ImageView) view.findViewById(R.id.picture);
            TextView secondTextView = (TextView) view.findViewById(R.id.secondTextView);
            if (picture != null) {
                // A slot counts as filled only when its position is below itemCount and the stored
                // item is non-null; e.g. with two items, cells 2 and 3 show the add image.
                if (position < FfmpegCommands.itemCount() && FfmpegCommands.getItem(position) != null) {
                    picture.setImageBitmap(FfmpegCommands.getItem(position).getThumbnail());
                    secondTextView.setText(TimeUtils.formatHms(FfmpegCommands.getItem(position).getDurationSeconds()));
                    // Filled cells show the renew icon because tapping a filled cell picks a
                    // replacement video for that slot.
                    removeChangeIcon.setImageResource(R.mipmap.ic_autorenew_white_24dp);
                    removeChangeIcon.setVisibility(View.VISIBLE);
                    secondTextView.setVisibility(View.VISIBLE);
                } else {
                    picture.setImageResource(R.mipmap.ekle_butonu);
                    removeChangeIcon.setVisibility(View.INVISIBLE);
                    secondTextView.setVisibility(View.INVISIBLE);
                    // Empty cells get their background here, chosen by showEmptySlots.
                    picture.setBackgroundResource(VideoJoinMosaicActivity.this.showEmptySlots ? R.color.grid_item_image_unselected_background : R.color.grid_item_image_background);
                }
            }
            return view;
        }
    }

    private void pickVideo() {
        // Request code 2 is the only one onActivityResult handles.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 2);
    }

    @Override
    public VideoView getVideoView() {
        // This screen has no preview video, so the inherited hook gets null.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Anything else leaves the slots as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 2) {
            // The returned intent is turned into a string with toUri(0) and parsed back into a
            // Uri. FileUtil.getPath turns that into a path stored in the tapped slot.
            FfmpegCommands.setVideo(this.selectedIndex, FileUtil.getPath(this, Uri.parse(data.toUri(0))));
            // A successful pick clears the missing-slot highlight before the redraw.
            this.showEmptySlots = false;
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_join_mosaic_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        init(this, false, false, false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.gridView = (GridView) findViewById(R.id.gridview);
        this.adapter = new GridAdapter(this);
        this.gridView.setAdapter(this.adapter);
        // Each tap records the cell and opens the picker, whether the cell is empty or filled.
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoJoinMosaicActivity.this.selectedIndex = position;
                VideoJoinMosaicActivity.this.pickVideo();
            }
        });
        this.showEmptySlots = false;
        ((LinearLayout) findViewById(R.id.create_mosaic_button_layout)).setBackgroundResource(R.drawable.selectedborder);
        this.adapter.notifyDataSetChanged();
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoMosaic"));
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean isProcessingEnabled() {
        // Exactly four items are required; e.g. with three, processing is refused and the redraw
        // below highlights the empty cell.
        if (FfmpegCommands.itemCount() == 4) {
            return true;
        }
        this.showEmptySlots = true;
        this.adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public void processVideo() {
        // The max is 100 progress units per unit returned by totalLength(4, 0). For example,
        // 30 gives 3000.
        this.processDialog.setMax(FfmpegCommands.totalLength(4, 0) * 100);
        // convert all files to standard video output, each with a sound track
        MediaHelper.convertList(this.processDialog, this);
        // The thumbnails of slots 0 to 3 are joined into one 640 by 640 grid image and saved as
        // video_background.png; buildMosaic gets this path as its backdrop.
        String backgroundImagePath = StorageUtils.saveBitmapAs(BitmapUtils.makeGrid2x2(FfmpegCommands.getItem(0).getThumbnail(), FfmpegCommands.getItem(1).getThumbnail(), FfmpegCommands.getItem(2).getThumbnail(), FfmpegCommands.getItem(3).getThumbnail(), 640, 640), "video_background.png", this);
        // Registered with FfmpegCommands' temp files, as the intermediate background image.
        FfmpegCommands.addTempFile(backgroundImagePath);
        FfmpegCommands.buildMosaic(this, this.processDialog, this, backgroundImagePath, getProgressOffset());
    }

    @Override
    public int getProgressOffset() {
        // No progress is reserved ahead of the mosaic step; the other screens in this package
        // reserve 100 or 200.
        return 0;
    }

    /**
     * Nothing to do here, because processVideo sets the progress max itself.
     */
    @Override
    public void prepareOutput() {
    }

    public void videoFormatChanged(View view) {
        ((LinearLayout) view.getParent()).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        Intent intent;
        switch (view.getId()) {
            case R.id.masked_button:
                intent = new Intent(this, VideoCreateFrameActivity.class);
                break;
            case R.id.celebration_button:
                intent = new Intent(this, VideoCreateCollageActivity.class);
                break;
            case R.id.bulk_button:
                intent = new Intent(this, VideoCreateMergeActivity.class);
                break;
            default:
                return;
        }
        // This screen is not finished, so back returns to it.
        startActivity(intent);
    }
}
