/*
 * Builds a slideshow video from pictures the user picks. Picker results come back through
 * onActivityResult. Each picture is loaded scaled, fitted to a square and appended to the static
 * selectedBitmaps list, which the grid adapter draws straight from and onDestroy clears. Tapping a
 * filled grid cell removes that picture, and tapping an empty cell opens the picker again. A seek
 * bar sets perPictureSeconds, and an optional audio path is read from AudioEditorActivity.
 * processVideo writes every bitmap as a numbered png, copies the audio, and passes the file
 * pattern, picture count and seconds to FfmpegCommands.addAudioTrack; prepareOutput sizes the
 * progress dialog from the same values.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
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
import melterix.util.TimeUtils;

public class VideoCreateSlideShowActivity extends BaseVideoActivity {
    /**
     * Static, so addPicture and clearPictures can fill and empty it without an instance. The
     * adapter indexes it directly by grid position, and list order is the order of the png files
     * and so of the slideshow.
     */
    static List<Bitmap> selectedBitmaps = new ArrayList<Bitmap>();
    InterstitialAd adInterstitial;
    GridView gridView;
    SlideShowGridAdapter gridAdapter;
    /**
     * Built in onCreate and shown when handling a picker result throws; it stays null until
     * onCreate has run.
     */
    AlertDialog tooMuchDialog;
    /**
     * Set by isProcessingEnabled when no picture is chosen, which turns empty cells to the
     * unselected background colour; onCreate and each successful picture pick clear it.
     */
    boolean validationFailed = false;
    /**
     * Seconds each picture stays on screen, kept at 1 or more by both the listener and
     * onActivityResult.
     */
    private int perPictureSeconds = 3;
    private SeekBar slideSeekBar;
    private TextView perPictureSecondText;
    private ImageButton voiceSelectedButton;
    private ImageButton noVoiceButton;
    /**
     * Null means the video gets no audio track; the two voice buttons are toggled to match it.
     */
    private String voicePath = null;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Reacts only to drags by the user on slideSeekBar, so progress set from code does not
        // change perPictureSeconds.
        private boolean isUserSeek(SeekBar seekBar, boolean fromUser) {
            return fromUser && seekBar.getId() == VideoCreateSlideShowActivity.this.slideSeekBar.getId();
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isUserSeek(seekBar, fromUser)) {
                // A progress of 0 is raised to 1, so every picture shows for at least one second,
                // and the label shows the raised value.
                if (progress < 1) {
                    VideoCreateSlideShowActivity.this.perPictureSeconds = 1;
                } else {
                    VideoCreateSlideShowActivity.this.perPictureSeconds = progress;
                }
                VideoCreateSlideShowActivity.this.perPictureSecondText.setText(TimeUtils.formatHms(VideoCreateSlideShowActivity.this.perPictureSeconds));
            }
        }

        public void onStartTrackingTouch(SeekBar arg0) {
        }

        public void onStopTrackingTouch(SeekBar arg0) {
        }
    };

    /**
     * Holds no data of its own and reads the activity's static list on every call, so
     * notifyDataSetChanged is needed after each list change.
     */
    public class SlideShowGridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public SlideShowGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        // At least 9 cells, always padded up to a full row of 3
        public int getCount() {
            if (VideoCreateSlideShowActivity.selectedBitmaps.size() < 9) {
                return 9;
            }
            // With 10 pictures this gives 10 + (3 - 1) = 12 cells; with 12 pictures it gives 12 +
            // (3 - 0) = 15, so an exact multiple of 3 still gets a row of three empty cells.
            return VideoCreateSlideShowActivity.selectedBitmaps.size() + (3 - VideoCreateSlideShowActivity.selectedBitmaps.size() % 3);
        }

        public Object getItem(int position) {
            // Callers get nothing from here; getView reads the bitmap for a position from
            // selectedBitmaps itself.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_item, parent, false);
                convertView.setTag(R.id.picture, convertView.findViewById(R.id.picture));
                convertView.setTag(R.id.removeChangeIcon, convertView.findViewById(R.id.removeChangeIcon));
                convertView.setTag(R.id.secondTextView, convertView.findViewById(R.id.secondTextView));
            }
            ImageView removeChangeIcon = (ImageView) convertView.findViewById(R.id.removeChangeIcon);
            ImageView picture = (ImageView) convertView.findViewById(R.id.picture);
            TextView secondTextView = (TextView) convertView.findViewById(R.id.secondTextView);
            if (picture != null) {
                // Positions inside the list show the picture with a remove icon, all others show
                // the add image, so the cell count from getCount decides how many add cells
                // appear.
                if (position < VideoCreateSlideShowActivity.selectedBitmaps.size()) {
                    picture.setImageBitmap(VideoCreateSlideShowActivity.selectedBitmaps.get(position));
                    removeChangeIcon.setImageResource(R.mipmap.ic_remove_circle_outline_white_36dp);
                    removeChangeIcon.setVisibility(View.VISIBLE);
                    secondTextView.setVisibility(View.GONE);
                } else {
                    picture.setImageResource(R.mipmap.ekle_butonu);
                    removeChangeIcon.setVisibility(View.GONE);
                    secondTextView.setVisibility(View.GONE);
                    // Empty cells are tinted after a failed check so the user sees where pictures
                    // are missing.
                    picture.setBackgroundResource(VideoCreateSlideShowActivity.this.validationFailed ? R.color.grid_item_image_unselected_background : R.color.gridbackground);
                }
            }
            return convertView;
        }
    }

    private void startAudioSelection() {
        // Request code 7 is what onActivityResult matches to read the chosen audio.
        startActivityForResult(new Intent(this, AudioSelectionActivity.class), 7);
    }

    /**
     * The IOException is swallowed, so a picture that cannot be loaded is skipped and the list
     * just grows by fewer items than were picked.
     */
    public static void addPicture(Context context, Uri source) {
        try {
            selectedBitmaps.add(BitmapUtils.fitToSquare(context, BitmapUtils.loadScaledBitmap(context, source), true));
        } catch (IOException e) {
        }
    }

    public static void clearPictures() {
        if (selectedBitmaps != null) {
            selectedBitmaps.clear();
        }
    }

    private void startPictureSelection() {
        Intent picturesIntent = new Intent(this, PictureSelectionActivity.class);
        picturesIntent.putExtra("MULTI_SELECTION", true);
        // Request code 6; the picked paths are not read from the result intent but from
        // PictureSelectionActivity.getSelectedPictures().
        startActivityForResult(picturesIntent, 6);
    }

    public VideoView getVideoView() {
        return null;
    }

    /**
     * Any exception while handling a result, including one from loading many pictures, ends in the
     * memory warning dialog instead of propagating.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled picker changes nothing.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 6:
                        // New pictures are appended after those already chosen, so repeated picks
                        // add up.
                        for (String path : PictureSelectionActivity.getSelectedPictures()) {
                            addPicture(this, Uri.fromFile(new File(path)));
                        }
                        // Re-reads the bar with the same clamp to 1 as the listener, so
                        // perPictureSeconds matches the bar after every pick.
                        if (this.slideSeekBar.getProgress() < 1) {
                            this.perPictureSeconds = 1;
                        } else {
                            this.perPictureSeconds = this.slideSeekBar.getProgress();
                        }
                        this.validationFailed = false;
                        this.gridAdapter.notifyDataSetChanged();
                        // Waits 500 ms on a background thread, then scrolls on the UI thread,
                        // because views may only be touched from the UI thread.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                                VideoCreateSlideShowActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        VideoCreateSlideShowActivity.this.gridView.setSelection(VideoCreateSlideShowActivity.this.gridView.getLastVisiblePosition());
                                    }
                                });
                            }
                        }).start();
                        return;
                    case 7:
                        // The path comes from AudioEditorActivity's static getter, not from the
                        // result intent.
                        this.voicePath = AudioEditorActivity.getAudioPath();
                        this.voiceSelectedButton.setVisibility(View.VISIBLE);
                        this.noVoiceButton.setVisibility(View.GONE);
                        return;
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            if (this.tooMuchDialog != null) {
                this.tooMuchDialog.show();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_create_slideshow_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.gridView = (GridView) findViewById(R.id.gridview);
        this.gridAdapter = new SlideShowGridAdapter(this);
        this.gridView.setAdapter(this.gridAdapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A position at or past the list size is an add cell: with 4 pictures, cells 4 to
                // 8 open the picker. Cells 0 to 3 remove their picture at once, and later pictures
                // shift down one place.
                if (VideoCreateSlideShowActivity.selectedBitmaps.size() <= position) {
                    VideoCreateSlideShowActivity.this.startPictureSelection();
                    return;
                }
                VideoCreateSlideShowActivity.selectedBitmaps.remove(position);
                VideoCreateSlideShowActivity.this.gridAdapter.notifyDataSetChanged();
            }
        });
        init(this, false, false, false);
        this.validationFailed = false;
        this.slideSeekBar = (SeekBar) findViewById(R.id.slideshow_slider);
        this.slideSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
        this.perPictureSecondText = (TextView) findViewById(R.id.slideshow_per_picture_second);
        // The label starts from the raw bar progress without the clamp to 1, while
        // perPictureSeconds keeps its initial 3 until the bar is dragged or pictures are picked.
        this.perPictureSecondText.setText(TimeUtils.formatHms(this.slideSeekBar.getProgress()));
        this.voiceSelectedButton = (ImageButton) findViewById(R.id.voice_selected_button);
        // Tapping the selected-voice button drops the audio and swaps which of the two buttons is
        // visible; the no-voice button opens the audio picker instead.
        this.voiceSelectedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VideoCreateSlideShowActivity.this.voicePath = null;
                VideoCreateSlideShowActivity.this.voiceSelectedButton.setVisibility(View.GONE);
                VideoCreateSlideShowActivity.this.noVoiceButton.setVisibility(View.VISIBLE);
            }
        });
        this.noVoiceButton = (ImageButton) findViewById(R.id.no_voice_button);
        this.noVoiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VideoCreateSlideShowActivity.this.startAudioSelection();
            }
        });
        // Picks up an audio path already chosen earlier, so the buttons open in the matching
        // state.
        this.voicePath = AudioEditorActivity.getAudioPath();
        if (this.voicePath == null) {
            this.voiceSelectedButton.setVisibility(View.GONE);
            this.noVoiceButton.setVisibility(View.VISIBLE);
        } else {
            this.voiceSelectedButton.setVisibility(View.VISIBLE);
            this.noVoiceButton.setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.memory)).setMessage(getString(R.string.tooMuchPictureVideo));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                VideoCreateSlideShowActivity.this.tooMuchDialog.dismiss();
            }
        });
        this.tooMuchDialog = builder.create();
        this.gridView.setSmoothScrollbarEnabled(true);
        // After one second, jumps the grid to the position equal to getCount, which scrolls it to
        // the end.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                VideoCreateSlideShowActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        VideoCreateSlideShowActivity.this.gridView.setSelection(VideoCreateSlideShowActivity.this.gridAdapter.getCount());
                    }
                });
            }
        }).start();
        // The ad uses the application context, and its close listener does nothing here.
        this.adInterstitial = new InterstitialAd(getApplicationContext());
        this.adInterstitial.setAdUnitId(getString(R.string.back_button_unit_id));
        this.adInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            public void onAdClosed() {
            }
        });
        MediaHelper.showInterstitial(this, this.adInterstitial);
        // The picture picker opens as soon as the screen is created.
        startPictureSelection();
        try {
            // Analytics failures are ignored so they cannot stop the screen from opening.
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoSlideshow"));
        } catch (Exception e) {
        }
    }

    protected void onDestroy() {
        // Empties the static list so pictures do not carry over to the next slideshow.
        clearPictures();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no pictures this marks validation as failed and redraws the grid so that the empty
     * cells change colour.
     */
    protected boolean isProcessingEnabled() {
        if (selectedBitmaps.size() > 0) {
            return true;
        }
        this.validationFailed = true;
        this.gridAdapter.notifyDataSetChanged();
        return false;
    }

    public void processVideo() throws IOException {
        int i;
        this.processDialog.setProgress(100);
        // The name is built from the day of year, minute and millisecond. Every picture file
        // shares this prefix.
        String fileName = "img-melterix" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + Calendar.getInstance().get(Calendar.MINUTE) + Calendar.getInstance().get(Calendar.MILLISECOND);
        // Each picture is written as a numbered png so the encoder can read them as an image sequence
        for (i = 0; i < selectedBitmaps.size(); i++) {
            try {
                // Progress after picture i is (i + 2) * 100: with 3 pictures it ends at 400, one
                // step under the offset of 500. A picture that fails to save is skipped.
                FfmpegCommands.addTempFile(StorageUtils.saveBitmapAs(selectedBitmaps.get(i), fileName + i + ".png", this));
                this.processDialog.setProgress(((i + 2) * 100));
            } catch (Exception e) {
            }
        }
        // Stays null when no voice is chosen, and is passed to addAudioTrack as null in that case.
        String audioCopiedPath = null;
        if (this.voicePath != null) {
            // The audio is copied to the path newAudioPathLike returns and is registered as a temp
            // file alongside the pictures.
            audioCopiedPath = FfmpegCommands.newAudioPathLike(this, this.voicePath);
            StorageUtils.copyFile(new File(this.voicePath), new File(audioCopiedPath));
            FfmpegCommands.addTempFile(audioCopiedPath);
        }
        // The %d in the pattern stands for the index that the loop above appends to fileName for
        // each picture.
        FfmpegCommands.addAudioTrack(this, this.processDialog, this, this.perPictureSeconds, selectedBitmaps.size(), StorageUtils.getAppPicturesDir(this) + "/" + fileName + "%d.png", audioCopiedPath, getProgressOffset());
    }

    public int getProgressOffset() {
        // One step of 100 for each picture plus two more: 3 pictures give (3 + 2) * 100 = 500.
        return (selectedBitmaps.size() + 2) * 100;
    }

    public void prepareOutput() {
        // Max is 100 units per second of video plus the offset. 3 pictures at 3 seconds give
        // 3 * 3 * 100 + 500 = 1400.
        this.processDialog.setMax((selectedBitmaps.size() * this.perPictureSeconds) * 100 + getProgressOffset());
        // The interstitial is shown only if it has already loaded; otherwise nothing happens.
        if (this.adInterstitial != null && this.adInterstitial.isLoaded()) {
            this.adInterstitial.show();
        }
    }
}
