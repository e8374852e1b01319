/*
 * Builds an animated GIF from still pictures the user picks, and previews them in a grid. Pictures
 * chosen in PictureSelectionActivity are loaded as scaled bitmaps into the static selectedPictures
 * list. The grid adapter reads that list directly, so each add or remove is followed by
 * notifyDataSetChanged. Tapping a filled cell removes its picture, and tapping a spare cell opens
 * the picker again. The overridden BaseVideoActivity hooks check that pictures exist, size the
 * progress dialog, write each bitmap to a numbered PNG and pass the numbered file pattern to
 * FfmpegCommands.encodeImageSequence at the chosen frame rate, and onDestroy clears the list.
 */
package tr.com.ea.a.a.mm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tr.com.ea.a.mm.R;
import melterix.util.BitmapUtils;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;

public class GifCreateFromPicturesActivity extends BaseVideoActivity {

    private SeekBar fpsSlider;
    private TextView fpsLabel;

    GifCreateFromPicturesActivity.PictureGridAdapter adapter;
    /**
     * Static so that addPicture and clearPictures work without an instance. The list lasts until
     * onDestroy clears it, and its order is the frame order of the GIF.
     */
    static List<Bitmap> selectedPictures = new ArrayList<Bitmap>();
    GridView gridView;
    InterstitialAd interstitialAd;
    AlertDialog memoryDialog;
    int fps;
    /**
     * Set when processing is refused because the list is empty. It makes the adapter paint spare
     * cells with the unselected background, so the user sees where to add pictures, and it is
     * reset once pictures arrive.
     */
    boolean emptyWarningShown = false;

    public static void addPicture(Context context, Uri selected)
    {
        try
        {
            // A picture that fails to load with an IOException is skipped without notice, so the
            // list can end up shorter than the selection.
            Bitmap picture = BitmapUtils.loadScaledBitmap(context, selected);
            selectedPictures.add(picture);
        }
        catch(IOException exp)
        {
        }
    }

    public static void clearPictures()
    {
        selectedPictures.clear();
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    private void openPictureSelection()
    {
        Intent intent = new Intent(this, PictureSelectionActivity.class);
        intent.putExtra("MULTI_SELECTION", true);
        // Request code 8 is the value onActivityResult checks, so changing one means changing the
        // other.
        startActivityForResult(intent, 8);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // A cancelled pick, or a result for another request code, leaves the list unchanged.
            if ((resultCode == RESULT_OK) && (requestCode == 8)) {
                for (String path : PictureSelectionActivity.getSelectedPictures()) {
                    addPicture(this, Uri.fromFile(new File(path)));
                }
                // Pictures were added, so spare cells go back to their normal background on the
                // next redraw.
                emptyWarningShown = false;

                // notify data set changed in GridView adapter
                adapter.notifyDataSetChanged();

                // The scroll waits 500 ms on a separate thread and then runs on the UI thread,
                // because views may only be touched there. The pause lets the grid lay out the new
                // cells before it jumps.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // ignore exception
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridView.setSelection(gridView.getLastVisiblePosition());
                            }
                        });
                    }
                }).start();

            }
        }
        catch (Exception | OutOfMemoryError e) {
            // Loading many bitmaps can run out of memory. OutOfMemoryError is caught along with
            // other exceptions and reported through the memory dialog instead of ending the app,
            // and pictures added before the failure stay in the list.
            if (memoryDialog != null)
                memoryDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to be called before setContentView, or Android throws. The
        // fullscreen flags are set in the same early step.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_createfrompictures_activity);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new GifCreateFromPicturesActivity.PictureGridAdapter(this);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions at or past the picture count are spare add cells. With 3 pictures,
                // tapping position 5 opens the picker, while tapping position 1 removes the second
                // picture and moves later frames up by one.
                if (selectedPictures.size() <= position)
                {
                    openPictureSelection();
                }
                else
                {
                    selectedPictures.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        init(this, false,false, false);
        emptyWarningShown = false;
        // The default rate is 4 frames per second. The slider is set to match, but setProgress is
        // not a user change, so the listener leaves fps alone and the label is set by hand.
        fps = 4;
        fpsSlider = (SeekBar)findViewById(R.id.fps_slider);
        fpsSlider.setOnSeekBarChangeListener(fpsChangeListener);
        fpsSlider.setProgress(fps);
        fpsLabel = (TextView)findViewById(R.id.fps);
        fpsLabel.setText(String.valueOf(fps));

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, interstitialAd);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.memory)).setMessage(getString(R.string.tooMuchPictureVideo));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // memoryDialog is assigned below before the dialog can ever be shown, so this
                // listener can refer to it.
                memoryDialog.dismiss();
            }
        });
        memoryDialog = builder.create();

        gridView.setSmoothScrollbarEnabled(true);
        // After one second the grid scrolls to its end, where the spare add cells are.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore exception
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(adapter.getCount());
                    }
                });
            }
        }).start();

        // Analytics errors are caught so that logging cannot stop the screen from opening.
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "Pictures2Gif"));
        }
        catch (Exception exp) {
        }
    }

    @Override
    public void onDestroy()
    {
        clearPictures();
        super.onDestroy();
    }

    /**
     * This field initializer runs before onCreate. It only reads fpsSlider and fpsLabel inside
     * callbacks, and those come after onCreate has assigned both.
     */
    private SeekBar.OnSeekBarChangeListener fpsChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean isFpsSliderChange(SeekBar seekBar, boolean fromUser)
        {
            // Only user changes on the fps slider count; programmatic setProgress calls arrive
            // with fromUser false.
            return (fromUser && (seekBar.getId() == fpsSlider.getId()));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isFpsSliderChange(seekBar, fromUser))
            {
                // A slider at 0 would mean zero frames per second, so the lowest rate kept is 1.
                // For example, progress 0 gives fps 1 and progress 7 gives fps 7.
                if (progress < 1)
                    fps = 1;
                else
                    fps = progress;
                fpsLabel.setText(String.valueOf(fps));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    protected boolean isProcessingEnabled() {
        // An empty list refuses processing and raises the warning flag, and notifyDataSetChanged
        // then redraws spare cells with the warning background.
        if (selectedPictures.size() > 0)
            return true;
        else
        {
            emptyWarningShown = true;
            adapter.notifyDataSetChanged();
            return false;
        }
    }

    @Override
    public void processVideo() {
        processDialog.setProgress(100);

        // The int parts are appended as decimal text, not added together. Day 45, minute 7 and
        // millisecond 120 give "img-melterix457120", and frame 0 is then saved as
        // "img-melterix4571200.png".
        String picPrefix = "img-melterix" +  Calendar.getInstance().get(Calendar.DAY_OF_YEAR) +
                Calendar.getInstance().get(Calendar.MINUTE) + Calendar.getInstance().get(Calendar.MILLISECOND);
        for (int i = 0; i < selectedPictures.size(); i++)
        {
            Bitmap pic = selectedPictures.get(i);
            // Each saved PNG is registered with FfmpegCommands.addTempFile. Progress after frame i
            // is 100*(i+2), so with 3 pictures it steps 200, 300, 400 and ends equal to
            // getProgressOffset.
            FfmpegCommands.addTempFile(StorageUtils.saveBitmapAs(pic, picPrefix + i + ".png", this));
            processDialog.setProgress(100 * (i + 2));
        }
        // The %d in the pattern matches the index suffix appended above, so the frames are
        // numbered from 0 in list order.
        FfmpegCommands.encodeImageSequence(this, processDialog, this,
                StorageUtils.getAppPicturesDir(this) + "/" + picPrefix + "%d.png", fps, 0, getProgressOffset());
    }

    @Override
    public int getProgressOffset() {
        // One 100-step unit for the start plus one unit per picture; 3 pictures give 400, and the
        // encoder's own progress is counted on top of that.
        return 100 * (selectedPictures.size() + 1);
    }

    @Override
    public void prepareOutput() {
        // The last picture is appended once more, so the final frame appears twice in the GIF. The
        // list must not be empty, since get(-1) throws IndexOutOfBoundsException. With 3 pictures
        // the list grows to 4 and the max becomes 100*4 + 100*5 = 900.
        selectedPictures.add(selectedPictures.get(selectedPictures.size() - 1));
        this.processDialog.setMax(100 * selectedPictures.size() + getProgressOffset());

        if ((interstitialAd != null) && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

    /**
     * Grid view adapter for previewing pictures.
     */
    public class PictureGridAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public PictureGridAdapter(Context context) {
            super();
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The grid always shows at least 9 cells. Beyond that it rounds up to full rows of 3
            // and always keeps at least one spare add cell: 9 pictures give 12 cells, 10 give 12,
            // and 12 give 15.
            if (selectedPictures.size() < 9)
            {
                return 9;
            } else {
                return selectedPictures.size() + (3 - (selectedPictures.size() % 3));
            }
        }

        @Override
        public Object getItem(int position) {
            // No item objects are handed out; getView reads selectedPictures by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled cell is reused as it is; only a new cell is inflated from grid_item.
            if (view == null) {
                view = inflater.inflate(R.layout.grid_item, parent, false);
                view.setTag(R.id.picture, view.findViewById(R.id.picture));
                view.setTag(R.id.removeChangeIcon, view.findViewById(R.id.removeChangeIcon));
                view.setTag(R.id.secondTextView, view.findViewById(R.id.secondTextView));
            }

            ImageView removeChangeView = (ImageView) view.findViewById(R.id.removeChangeIcon);
            ImageView picture = (ImageView) view.findViewById(R.id.picture);
            TextView secondTextView = (TextView) view.findViewById(R.id.secondTextView);

            if (picture != null) {
                // Filled cells show the bitmap with a remove icon. Cells past the end of the list
                // show the add image with the icon hidden, and their background depends on
                // emptyWarningShown.
                if (position < selectedPictures.size()) {
                    picture.setImageBitmap(selectedPictures.get(position));
                    removeChangeView.setImageResource(R.mipmap.ic_remove_circle_outline_white_36dp);
                    removeChangeView.setVisibility(View.VISIBLE);
                    secondTextView.setVisibility(View.INVISIBLE);
                } else {
                    picture.setImageResource(R.mipmap.ekle_butonu);

                    removeChangeView.setVisibility(View.INVISIBLE);
                    secondTextView.setVisibility(View.INVISIBLE);

                    if (emptyWarningShown) {
                        picture.setBackgroundResource(R.color.grid_item_image_unselected_background);
                    }
                    else
                    {
                        picture.setBackgroundResource(R.color.gridbackground);
                    }
                }
            }

            return view;
        }
    }
}
