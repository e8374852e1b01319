/*
 * Base screen for the media-editing activities: it builds the result, error and progress dialogs,
 * runs a subclass's processVideo on a worker thread, and turns the FrameCallback results into
 * notifications, dialogs and the move to the next editor screen. bindViews must run before any
 * sticker method, because it creates stickerViews and finds the panels and previewRoot they use.
 * init or initDialogs must run before processing, because it creates the dialogs that
 * startProcessing, onSuccess and onFailure show. Stickers come from an asset folder or from a
 * remote trending list kept in a static list shared by all instances. saveStickers turns the
 * chosen overlays into temp files listed in stickerList, while job paths and item state are read
 * from and written to FfmpegCommands.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.com.ea.a.mm.R;
import melterix.billing.BillingActivity;
import melterix.ffmpeg.EncodeState;
import melterix.ffmpeg.FfmpegRunner;
import melterix.ffmpeg.FrameCallback;
import melterix.util.BitmapUtils;
import melterix.util.DoubleProgressDialog;
import melterix.util.ExecutionSettingsDialog;
import melterix.util.GiphyKeys;
import melterix.util.MediaInfo;
import melterix.util.MediaScanner;
import melterix.util.StorageUtils;
import melterix.util.StickerInfo;
import melterix.util.StickerView;
import melterix.util.Transcoder;
import melterix.util.VideoInfo;

/**
 * Subclasses supply the video view, the processing steps and the progress offset. This class
 * reacts both to encoder callbacks (onSuccess, onFailure, onProgress, onBitmap) and to the
 * execution settings dialog (onOk, onPro).
 */
public abstract class BaseVideoActivity extends android.support.v7.app.AppCompatActivity implements FrameCallback, ExecutionSettingsDialog.SettingsListener {
    protected MediaController mediaController;
    /**
     * Created in initDialogs with a cancel button and a hide button; its max is set per job in
     * startProcessing and also sizes the progress notification.
     */
    protected DoubleProgressDialog processDialog;


    /**
     * readyDialog opens the next screen when confirmed, errorDialog offers a bug report built from
     * errorMessage, and failureDialog shows a specific cause; all three are built in initDialogs.
     */
    AlertDialog readyDialog;
    AlertDialog errorDialog;
    AlertDialog failureDialog;

    /**
     * The activity passed to init; its class name is attached to every analytics event, so those
     * calls fail, and are caught, until init has run.
     */
    Activity hostActivity;
    String errorMessage;
    /**
     * Static, so the downloaded trending list survives across instances and is fetched only while
     * it is empty.
     */
    static List<MediaInfo> gifStickers = new ArrayList<MediaInfo>();

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, the OK button shows the execution settings dialog instead of starting the job
     * directly.
     */
    ExecutionSettingsDialog.SettingsListener listener;
    GridView stickerGrid;
    GridView liveStickerGrid;
    String assetFolder;
    String[] stickerFiles;
    View stickerPanel;
    View liveStickerPanel;
    /**
     * Order matters: onStickerSelected moves a touched sticker to the end, and saveStickers writes
     * stickers in this order.
     */
    ArrayList<View> stickerViews;
    FrameLayout previewRoot;
    StickerView selectedSticker;
    ProgressDialog progressDialog;

    /**
     * muted silences playback when the player is prepared; hidden is set by the hide button and
     * stops onSuccess from showing readyDialog.
     */
    protected boolean muted = false;
    protected boolean hidden = false;



    /**
     * Filled by saveStickers, one entry per sticker that saved without an exception; it is never
     * cleared here.
     */
    List<StickerInfo> stickerList = new ArrayList<>();

    /**
     * Static and only incremented, so saved sticker files are named sticker_1.png, sticker_2.png
     * and so on, unique across instances within the process.
     */
    private static int stickerCounter = 1;

    /**
     * Confirm handler of readyDialog. It dismisses the dialog, suspends playback, and then picks a
     * target from the activity class and FfmpegCommands' output type.
     */
    private void openNextScreen(Activity activity) {
        readyDialog.dismiss();
        Intent nextScreen = null;
        if (getVideoView() != null) {
            getVideoView().suspend();
        }

        // The status screen shares its output files instead of opening an editor, and falls back
        // to the menu when there is nothing to share.
        if (this.getClass() == WhatAppStatusActivity.class) {
            if (FfmpegCommands.getUris()==null || FfmpegCommands.getUris().size()<=0){
                nextScreen = new Intent(activity, MenuActivity.class);
            } else {
                try {
                    Intent whatsAppIntent = new Intent();
                    whatsAppIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    whatsAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, FfmpegCommands.getUris());
                    whatsAppIntent.setType("video/*");
                    // Restricting the intent to one package makes startActivity throw when that
                    // app is missing, which the catch turns into a move to the menu.
                    whatsAppIntent.setPackage("com.whatsapp");
                    whatsAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(whatsAppIntent);
                    // Returning here skips the startActivity at the end, so the share intent is
                    // the only screen started.
                    return;
                } catch (Exception notInstalled) {
                    nextScreen = new Intent(activity, MenuActivity.class);
                }

            }
        } else if (FfmpegCommands.isVideo()) {
            nextScreen = new Intent(activity, VideoEditorActivity.class);

        } else if (FfmpegCommands.isGif()) {
            nextScreen = new Intent(activity, GifEditorActivity.class);
            // The GIF editor and the audio editor take their input through static setters before
            // being started, not through intent extras.
            GifEditorActivity.setGifPath(FfmpegCommands.getOutputPath());


        } else if (FfmpegCommands.isAudio()) {
            nextScreen = new Intent(activity, AudioEditorActivity.class);
            AudioEditorActivity.setAudio(FfmpegCommands.getOutputPath(), new VideoInfo(FfmpegCommands.getOutputPath()).getDuration(false));


        }
        // If the output is neither video, GIF nor audio, no screen is opened and the user stays on
        // this one.
        if (nextScreen != null) {
            startActivity(nextScreen);
        }


    }


    /**
     * Fills gifStickers once per process: if the list already has entries it returns at once. Any
     * exception is swallowed, so items added before a failure stay and block later retries, and a
     * failure on the first item leaves the list empty so the next call tries again. The method
     * blocks on network I/O and is called from StickerLoaderThread.
     */
    public static void loadGiphyStickers() {
        if (gifStickers.size() > 0) return;
        try {


            // A system property can override the base URL; otherwise the public default is used.
            // The request asks for up to 210 items starting at offset 0.
            String baseUrl = System.getProperty("giphy.url", "https://api.giphy.com/v1/");
            String textUrl = baseUrl + "stickers/trending?api_key=" + GiphyKeys.randomApiKey() + "&limit=210&offset=0";


            String jsonText = new TextDownloader().fetch(textUrl);

            JSONObject jsObj = new JSONObject(jsonText);

            JSONArray jsonArray = jsObj.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {

                MediaInfo info = new MediaInfo();

                JSONObject jcObj = jsonArray.getJSONObject(i);

                JSONObject images = jcObj.getJSONObject("images");

                // Each item yields three URLs: a still frame (used as the sticker's bitmap), a
                // downsampled animation (used for grid thumbnails) and the original (used as the
                // sticker's download URL).
                JSONObject preview = images.getJSONObject("original_still");

                info.setStillUrl(preview.getString("url"));

                JSONObject downsampled = images.getJSONObject("fixed_height_downsampled");

                String jsonData = downsampled.getString("url");

                info.setPreviewUrl(jsonData);

                jsonData = downsampled.getString("width");

                // Width and height arrive as JSON strings and are parsed with Integer.valueOf; a
                // non-numeric value throws and ends the loop through the outer catch.
                info.setWidth(Integer.valueOf(jsonData));

                jsonData = downsampled.getString("height");

                info.setHeight(Integer.valueOf(jsonData));

                preview = images.getJSONObject("original");

                info.setDownloadUrl(preview.getString("url"));

                gifStickers.add(info);
            }


        } catch (Exception e) {
        }

    }


    /**
     * Requires assetFolder to be set and bindViews to have run. It lists the folder's files into
     * stickerFiles, which StickerAdapter and the grid click handler index by position.
     */
    void loadStickerAssets() {

        try {
            stickerFiles = getAssets().list(assetFolder);

            stickerGrid.setAdapter(new StickerAdapter(this));
            stickerGrid.setSmoothScrollbarEnabled(true);
            stickerPanel.setVisibility(View.VISIBLE);

        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
    }

    /**
     * Grid adapter over stickerFiles. Positions double as ids and items.
     */
    class StickerAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public StickerAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // Reports an empty grid until loadStickerAssets has filled stickerFiles.
            return stickerFiles == null ? 0 : stickerFiles.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each bind decodes the asset again, without caching. A decode or open failure is ignored,
         * so a recycled cell can keep the previous sticker's image.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = this.inflater.inflate(R.layout.sticker_selection_grid_item, parent, false);
                view.setTag(R.id.sticker, view.findViewById(R.id.sticker));
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.sticker);
            if (imageView != null) {
                try {
                    // read image stream from asset folder
                    InputStream ims = getAssets().open(assetFolder + "/" + stickerFiles[position]);
                    // set input stream as image bitmap
                    imageView.setImageBitmap(BitmapFactory.decodeStream(ims));
                    // close input stream
                    ims.close();
                } catch (Exception ioe) {
                }
            }
            return view;
        }
    }


    /**
     * Converts every StickerView overlay into a file plus a StickerInfo scaled to the output size,
     * and appends it to stickerList. Files are registered with Transcoder as temp files. A sticker
     * whose save throws is logged and left out of the list.
     */
    void saveStickers(int outputWidth, int outputHeight) {

        for (View view : stickerViews) {

            if (view instanceof StickerView) {
                StickerView stickerView = (StickerView) view;

                try {
                    StickerInfo stickerInfo = new StickerInfo(outputWidth, outputHeight, stickerView);

                    // type 5 stickers are downloaded from their URL
                    if (stickerView.getStickerType() == 5) {
                        // The remote sticker is downloaded into a fresh GIF path from Transcoder,
                        // and the dialog's secondary bar shows the download progress.
                        String stickerCachePath = Transcoder.newGifPath(BaseVideoActivity.this);
                        StickerDownloadTask stickerDownloadTask = new StickerDownloadTask(this, processDialog, stickerCachePath);
                        stickerDownloadTask.execute(stickerView.getStickerURL());

                        // wait until the download task has finished
                        while (!stickerDownloadTask.isFinished()) {
                            Thread.sleep(100);
                        }

                        stickerInfo.setStickerURL(stickerCachePath);
                        Transcoder.addTempFile(stickerCachePath);
                    } else {
                        // Local stickers are rendered from their current bitmap and saved as PNG
                        // under a numbered name.
                        String fileName = StorageUtils.saveBitmapAs(stickerView.getBitmap(), "sticker_" + (stickerCounter++) + ".png", BaseVideoActivity.this);
                        stickerInfo.setStickerURL(fileName);
                        Transcoder.addTempFile(fileName);
                    }

                    stickerList.add(stickerInfo);

                } catch (Exception e) {
                    Log.e("hata", String.valueOf(e));
                }
            }
        }
    }


    /**
     * Frame callback: wraps an incoming bitmap as a text sticker sized to previewRoot and adds it
     * like any other overlay.
     */
    public void onBitmap(Bitmap bitmap) {
        StickerView stickerView = new StickerView(this, previewRoot.getWidth(), previewRoot.getHeight());
        stickerView.setTextResource(bitmap);
        addSticker(stickerView);

    }

    /**
     * Completion path. It clears notifications and logs the event, makes the output the new source
     * for the next step, adds the file to the media scanner, and swaps the progress dialog for
     * readyDialog. It then posts a tapable notification with id 1. The getSystemService lookup
     * here also fills notificationManager, which the cancel button and onFailure use.
     */
    @Override
    public void onSuccess(String outputPath) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            notificationManager.cancelAll();
            Answers.getInstance().logCustom(new CustomEvent("AbstractVideoActivity Success")
                    .putCustomAttribute("Class Name", hostActivity.getLocalClassName()));
        } catch (Exception e) {
            // wont care, its just a notification

        }

        // Setting the source path to the output lets the next editor screen, or a second pass,
        // start from this result.
        FfmpegCommands.setSourcePath(FfmpegCommands.getOutputPath());
        new MediaScanner(BaseVideoActivity.this).scanFile(FfmpegCommands.getOutputPath());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    processDialog.dismiss();
                } catch (Exception ignored) {

                }
                try {
                    // After the user hid the job, no dialog appears; the notification below is the
                    // only signal of completion.
                    if (!hidden && readyDialog != null) {
                        readyDialog.show();
                    }
                } catch (Exception ignored) {

                }
            }
        });


        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher46);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setLargeIcon(icon)
                .setSmallIcon(R.mipmap.ic_play_circle_outline_white_24dp)
                .setContentTitle(getResources().getString(R.string.notification_title))
                .setContentText(getResources().getString(R.string.notification_text))
                .setDefaults(0)
                .setTicker(getResources().getString(R.string.notification_title))
                ;
        Intent resultIntent = null;
        if (FfmpegCommands.isVideo()) {
            resultIntent = new Intent(this, VideoEditorActivity.class);

        } else if (FfmpegCommands.isGif()) {
            resultIntent = new Intent(this, GifEditorActivity.class);

        } else if (FfmpegCommands.isAudio()) {
            resultIntent = new Intent(this, AudioEditorActivity.class);
        }


        // The back stack is built from the target editor's declared parent, so pressing back from
        // the notification's screen returns through the usual hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        if (FfmpegCommands.isVideo()) {
            stackBuilder.addParentStack(VideoEditorActivity.class);

        } else if (FfmpegCommands.isGif()) {
            stackBuilder.addParentStack(GifEditorActivity.class);

        } else if (FfmpegCommands.isAudio()) {
            stackBuilder.addParentStack(AudioEditorActivity.class);
        }
        stackBuilder.addNextIntent(resultIntent);


        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // From API 26 on, notifications need a channel; channel C1 is created with no sound before
        // posting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String channelId = "C1";
            mBuilder.setChannelId(channelId);
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Melterix",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            // Configure the notification channel.

            notificationManager.createNotificationChannel(channel);

        }
        // Id 1 is the completion notice, separate from id 2 used for the running job's progress.
        mNotificationManager.notify(1, mBuilder.build());

    }

    /**
     * Keeps at most one sticker in edit mode by clearing the flag on the previous selection before
     * setting it on the new one.
     */
    void selectSticker(StickerView selRegion) {

        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);

        }
        selectedSticker = selRegion;
        selectedSticker.setInEdit(true);

    }

    @Override
    public void onMessage(String messageId) {
    }

    /**
     * Hides both sticker panels, wires delete, select and touch-up handling, then adds the view
     * full-size over the preview, appends it to stickerViews and selects it.
     */
    void addSticker(StickerView stickerView) {
        hideStickerPanels();

        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDelete() {
                // Deleting removes the sticker from stickerViews, so saveStickers never writes it,
                // and it also frees its bitmap.
                stickerViews.remove(stickerView);
                previewRoot.removeView(stickerView);
                stickerView.recycleBitmap();
            }

            @Override
            public void onStickerUp(StickerView selectedRegion) {
                // Touching the sticker that is already selected, or no sticker, changes nothing;
                // otherwise edit mode moves to the touched sticker.
                if (selectedRegion == selectedSticker) {
                    return;
                }
                if (selectedRegion == null) {
                    return;
                }
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                selectedSticker = selectedRegion;
                selectedSticker.setInEdit(true);

            }

            @Override
            public void onStickerSelected(StickerView selectedRegion) {
                // Moves the touched sticker to the end of stickerViews; for example [A, B, C] with
                // A touched becomes [B, C, A]. A sticker already at the end is left alone. Only
                // the list changes here, not previewRoot's child order.
                int selectedRegionIndex = stickerViews.indexOf(selectedRegion);
                if (selectedRegionIndex == stickerViews.size() - 1) {
                    return;
                }
                StickerView removedRegion = (StickerView) stickerViews.remove(selectedRegionIndex);
                stickerViews.add(stickerViews.size(), removedRegion);

            }
        });
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        previewRoot.addView(stickerView, layoutParams);
        stickerViews.add(stickerView);
        selectSticker(stickerView);


    }

    /**
     * Loads the trending list on its own thread, then hands off to the handler to fill the live
     * grid.
     */
    class StickerLoaderThread extends Thread {

        /**
         * The no-argument Handler binds to the looper of the thread that constructs this object,
         * so handleMessage runs on that thread rather than in run.
         */
        private Handler handler = new Handler() {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message inputMessage) {

                try {
                    liveStickerGrid.setAdapter(new LiveStickerAdapter(BaseVideoActivity.this));
                    liveStickerGrid.setSmoothScrollbarEnabled(true);
                    liveStickerPanel.setVisibility(View.VISIBLE);

                    // Dismisses the indeterminate dialog created in bindViews once the grid is
                    // ready.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        };

        @Override
        public void run() {


            // Returns at once when the list is already loaded; otherwise it blocks on the network.
            loadGiphyStickers();


            handler.sendEmptyMessage(0);


        }
    }

    class LiveStickerAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public LiveStickerAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // Reads the shared static list directly, so a list filled after the adapter was set
            // shows up on the next data refresh.
            return gifStickers.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = this.inflater.inflate(R.layout.live_sticker_selection_grid_item, parent, false);
                view.setTag(R.id.gif_sticker, view.findViewById(R.id.gif_sticker));
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.gif_sticker);
            if (imageView != null) {
                try {

                    // A placeholder is shown at once; a thread started per bind then loads the
                    // real thumbnail.
                    imageView.setImageResource(R.mipmap.mock_gif_background);
                    new Thread(new GifThumbnailTask(imageView, position)).start();


                } catch (Exception ioe) {
                }
            }
            return view;
        }
    }


    /**
     * Builds the Glide target and URI off the UI thread, then posts the actual load to the UI
     * thread, where Glide requires into to be called.
     */
    public class GifThumbnailTask implements Runnable {
        ImageView imageView;
        int position;


        public GifThumbnailTask(ImageView imageView, int position) {

            this.imageView = imageView;
            this.position = position;

        }


        @Override
        public void run() {

            GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(imageView);

            // Positions index gifStickers, and thumbnails use the downsampled preview URL rather
            // than the original.
            Uri uri = Uri.parse(gifStickers.get(position).getPreviewUrl());

            runOnUiThread(new GifLoadRunnable(target, uri));

        }


    }

    public class GifLoadRunnable implements Runnable {
        GlideDrawableImageViewTarget target;
        Uri uri;

        public GifLoadRunnable(GlideDrawableImageViewTarget target, Uri uri) {

            this.target = target;
            this.uri = uri;

        }


        @Override
        public void run() {

            try {

                // Load failures are swallowed, leaving the placeholder image in place.
                Glide.with(BaseVideoActivity.this)
                        .load(uri)
                        .into(target);


            } catch (Exception ioe) {
            }


        }
    }

    /**
     * May return null for screens without playback; every use in this class checks for null except
     * the path setup in initDialogs, which runs only when video is supported.
     */
    public abstract VideoView getVideoView();

    /**
     * Suspends playback to release the player, then goes to the parent activity declared for this
     * screen instead of popping the back stack.
     */
    @Override
    public void onBackPressed() {
        if (getVideoView() != null) {
            getVideoView().suspend();
        }

        NavUtils.navigateUpFromSameTask(this);

    }

    /**
     * Plays a fade on any clicked view; only ok_button starts work. Any exception shows
     * failureDialog, or opens the menu if the dialogs have not been built yet.
     */
    public void onClick(View view) {
        try {

            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            view.startAnimation(myFadeInAnimation);


            int vid = view.getId();
            if (vid == R.id.ok_button) {
                // With a listener, the settings dialog decides; its onOk callback reaches
                // startProcessing through this class.
                if (listener != null) {
                    ExecutionSettingsDialog executionSettingsDialog =
                            new ExecutionSettingsDialog(this, listener);
                    executionSettingsDialog.show();
                } else {
                    startProcessing();
                }
            }
        } catch (Exception e) {
            if (failureDialog == null) {
                startActivity(new Intent(this, MenuActivity.class));
            } else {
                failureDialog.show();
            }
        }


    }


    /**
     * Suspending the video view before destruction releases its player.
     */
    @Override
    protected void onDestroy() {

        if (getVideoView() != null) {
            getVideoView().suspend();
        }
        super.onDestroy();
    }


    /**
     * Failure path. It clears notifications, stores the message for the bug report, dismisses the
     * progress dialog and picks a dialog on the UI thread. notificationManager may still be null
     * here, and the catch absorbs that.
     */
    @Override
    public void onFailure(final String errorMessage) {

        try {
            notificationManager.cancelAll();
            Answers.getInstance().logCustom(new CustomEvent("AbstractVideoActivity Failure")
                    .putCustomAttribute("Class Name", hostActivity.getLocalClassName()));
        } catch (Exception e) {
            // wont care, its just a notification

        }
        this.errorMessage = errorMessage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    processDialog.dismiss();
                } catch (Exception ignored) {

                }
                try {
                    // The flags are checked in a fixed order (out of memory, no space, unsupported
                    // audio codec), so the first one set picks the message. Only when none is set
                    // does the generic errorDialog appear, with its option to send a report.
                    if (EncodeState.outOfMemory) {

                        try {

                            Answers.getInstance().logCustom(new CustomEvent("AbstractVideoActivity Failure")
                                    .putCustomAttribute("Type", "outOfMemory")
                                    .putCustomAttribute("Class Name", hostActivity.getLocalClassName()));
                        } catch (Exception e) {

                        }

                        failureDialog.setMessage(getString(R.string.outOfMemory));
                        failureDialog.show();
                    } else if (EncodeState.noSpaceError) {
                        try {

                            Answers.getInstance().logCustom(new CustomEvent("AbstractVideoActivity Failure")
                                    .putCustomAttribute("Type", "noSpaceError")
                                    .putCustomAttribute("Class Name", hostActivity.getLocalClassName()));
                        } catch (Exception e) {

                        }

                        failureDialog.setMessage(getString(R.string.noSpaceError));
                        failureDialog.show();


                    } else if (EncodeState.hasAmrNb) {
                        try {

                            Answers.getInstance().logCustom(new CustomEvent("AbstractVideoActivity Failure")
                                    .putCustomAttribute("Type", "hasAMRNB")
                                    .putCustomAttribute("Class Name", hostActivity.getLocalClassName()));
                        } catch (Exception e) {

                        }

                        failureDialog.setMessage(getString(R.string.hasAMRNB));
                        failureDialog.show();

                    } else {
                        if (errorDialog == null) {
                            return;
                        }
                        errorDialog.show();
                    }
                } catch (Exception ignored) {

                }


            }
        });
    }

    /**
     * Mirrors progress into notification id 2 against processDialog's max. It uses the builder and
     * manager fields that startProcessing's worker assigns.
     */
    @Override
    public void onProgress(int progress) {
        notificationBuilder.setProgress(processDialog.getMax(), progress, false);
        notificationManager.notify(2, notificationBuilder.build());
    }


    /**
     * Reshows the progress dialog when returning to a screen whose job is still running, for
     * example after the hide button moved the task to the back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            FfmpegRunner runner = FfmpegRunner.getInstance(hostActivity);

            if (runner.isRunning() && processDialog != null) {
                processDialog.show();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Shortcut for initDialogs with no settings listener, so the OK button starts processing
     * directly.
     */
    protected boolean init(Activity activity,
                           boolean isAudioSupported,
                           boolean isVolumeSupported,
                           boolean isVideoSupported) {

        return initDialogs(activity,
                isAudioSupported,
                isVolumeSupported,
                isVideoSupported,
                null);
    }

    /**
     * Sets up the screen and returns false when there is no source video to show. In that case the
     * menu has been opened and this activity finished, so the caller should stop its own setup.
     */
    protected boolean initDialogs(final Activity activity,
                                  boolean isAudioSupported,
                                  boolean isVolumeSupported,
                                  boolean isVideoSupported,
                                  ExecutionSettingsDialog.SettingsListener listener) {

        this.listener = listener;
        hostActivity = activity;
        // Reset so that a hide from an earlier job does not suppress readyDialog for this one.
        hidden = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Put Dialog on user screen
        AlertDialog.Builder builder;

        // The same builder variable is reused for each dialog; a new builder is created before
        // each one so settings do not carry over.
        builder = new AlertDialog.Builder(this);


        builder.setTitle(getString(R.string.notification_title))
                .setMessage(getString(R.string.video_ready));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                openNextScreen(activity);

            }
        });

        readyDialog = builder.create();
        // Not cancelable, so the only way out is OK, which always runs openNextScreen.
        readyDialog.setCancelable(false);


        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.upps));
        builder.setPositiveButton(R.string.send_error, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                errorDialog.dismiss();

                String appName = " ";
                String appVersion = " ";

                try {
                    PackageManager packageManager = getPackageManager();
                    ApplicationInfo applicationInfo = activity.getApplicationInfo();
                    int stringId = applicationInfo.labelRes;
                    // Uses the label resource when the app has one and the plain label otherwise.
                    // The report text joins name and version with no separator, then a space, the
                    // activity class name, a colon and the stored errorMessage.
                    appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : activity.getString(stringId);
                    appVersion = packageManager.getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }


                // SENDTO with a mailto URI limits the choice to mail apps. The resolveActivity
                // check skips startActivity when no such app exists, so no exception is raised.
                Intent mail = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                mail.setData(Uri.parse("mailto:bugreports@mail.example"));
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug));
                mail.putExtra(Intent.EXTRA_TEXT, appName + appVersion + " " + activity.getClass().getName() + ":" + errorMessage);


                if (mail.resolveActivity(getPackageManager()) != null) {
                    startActivity(mail);
                }

            }
        });
        builder.setNegativeButton(R.string.dont_send_error, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                errorDialog.dismiss();
            }
        });
        errorDialog = builder.create();
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.upps));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                failureDialog.dismiss();

            }
        });

        failureDialog = builder.create();


        // Create processDialog
        processDialog = new DoubleProgressDialog(activity);
        processDialog.setTitle(getString(R.string.video_process_title));
        processDialog.setMessage(getString(R.string.processing_video));
        processDialog.setIndeterminate(false);
        processDialog.setCancelable(false);
        processDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel stops the runner and resets the shared command state, so the next
                        // screen starts fresh. The screen is left before the runner stops, so the
                        // job's worker, seeing it finishing, starts no further pass.
                        FfmpegRunner runner = FfmpegRunner.getInstance(activity);

                        dialog.dismiss();
                        // Temp files are deleted before leaving, and the runner is told to stop
                        // only after navigation has started.
                        FfmpegCommands.deleteTempFiles();
                        try {
                            notificationManager.cancelAll();
                            Answers.getInstance().logCustom(new CustomEvent("AbstractVideoActivity Cancelled")
                                    .putCustomAttribute("Class Name", activity.getLocalClassName()));
                        } catch (Exception e) {
                            // wont care, its just a notification

                        }
                        NavUtils.navigateUpFromSameTask(activity);
                        runner.cancel();

                    }
                });

        processDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.hide_notify), new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // hidden stops onSuccess from showing readyDialog; the job keeps running
                        // and the notification remains.
                        hidden = true;
                        try {
                            Answers.getInstance().logCustom(new CustomEvent("AbstractVideoActivity Hided")
                                    .putCustomAttribute("Class Name", activity.getLocalClassName()));
                        } catch (Exception e) {

                        }
                        moveTaskToBack(true);

                    }
                });


        if (isVideoSupported) {
            // A null, empty or whitespace-only source path counts as missing.
            if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getSourcePath().trim().length() == 0) {
                startActivity(new Intent(this, MenuActivity.class));
                finish();
                return false;
            }

            getVideoView().setVideoPath(FfmpegCommands.getSourcePath());
            getVideoView().requestFocus();

            if (isAudioSupported) {
                getVideoView().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The muted flag is read when the player becomes prepared, so changes take
                        // effect on the next preparation.
                        if (muted) {
                            mp.setVolume(0, 0);
                        }
                        mp.start();

                    }
                });
            }


            // The controller is created once per instance; later calls keep the existing one.
            if (isAudioSupported && this.mediaController == null) {
                this.mediaController = new MediaController(activity);
                getVideoView().setMediaController(mediaController);
                mediaController.show();
            }
        }

        return true;
    }


    @Override
    public void onCancel() {

    }

    /**
     * Confirming the settings dialog starts the job just as OK does without a listener.
     */
    @Override
    public void onOk() {
        startProcessing();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onPro() {
        startActivity(new Intent(this, BillingActivity.class));
    }


    /**
     * Subclass hook: when false, startProcessing only logs and sets the result, without running
     * any job.
     */
    protected boolean isProcessingEnabled() {
        return true;
    }

    /**
     * Job start. It logs, marks the result OK, pauses playback, sizes the progress bar, lets the
     * subclass prepare its output, shows the dialog, and runs processVideo on a new thread. Any
     * exception from that thread goes to onFailure with the exception's message.
     */
    protected void startProcessing() {

        try {
            Answers.getInstance().logCustom(new CustomEvent("AbstractVideoActivity Started")
                    .putCustomAttribute("Class Name", hostActivity.getLocalClassName()));
        } catch (Exception e) {

        }


        setResult(Activity.RESULT_OK);

        if (isProcessingEnabled()) {

            if (getVideoView() != null) {
                getVideoView().pause();
            }

            int i = FfmpegCommands.itemCount();
            int previousPartLength = 0;

            // With no queued items, the length comes from the current item's duration in seconds,
            // or 0 when there is none; otherwise it comes from FfmpegCommands.totalLength for all
            // items.
            if (i == 0) {
                if (FfmpegCommands.getCurrentItem() != null) {
                    previousPartLength = FfmpegCommands.getCurrentItem().getDurationSeconds();
                }

            } else {
                previousPartLength = FfmpegCommands.totalLength(FfmpegCommands.itemCount(), 0);
            }
            // Each second of input counts as 100 progress units, plus the subclass offset; for
            // example 12 seconds with an offset of 50 gives a max of 1250.
            processDialog.setMax((100 * previousPartLength) + getProgressOffset());
            processDialog.setProgress(1);


            // prepareOutput runs on the calling thread before the dialog appears, while
            // processVideo runs later on the worker.
            prepareOutput();

            processDialog.show();


            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        processVideo();
                        // Cancelled during a conversion pass: the job ended without its final pass.
                        if (isFinishing()) return;

                        // After processVideo returns, the ongoing progress notification is built
                        // with id 2. It has no sound and no tap action.
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher46);

                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(BaseVideoActivity.this);
                        notificationBuilder
                                .setOngoing(true)
                                .setContentTitle("Melterix")
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentText(getResources().getString(R.string.processing_image))
                                .setSmallIcon(R.mipmap.ic_play_circle_outline_white_24dp)
                                .setLargeIcon(icon)
                                .setTicker(getResources().getString(R.string.processing_image))
                                .setContentIntent(null).setProgress(processDialog.getMax(), 0, false);
                        notificationBuilder.setSound(null);

                        // Channel C2 uses low importance and no sound, unlike channel C1 for the
                        // completion notice.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            String channelId = "C2";
                            notificationBuilder.setChannelId(channelId);
                            NotificationChannel channel = new NotificationChannel(
                                    channelId,
                                    "Melterix",
                                    NotificationManager.IMPORTANCE_LOW);
                            channel.setSound(null, null);
                            // Configure the notification channel.

                            notificationManager.createNotificationChannel(channel);
                        }
                        Notification n = notificationBuilder.build();
                        notificationManager.notify(2, n);
                    } catch (Exception e) {
                        onFailure(e.getMessage());
                    }

                }
            }).start();

        }

    }

    /**
     * Runs on the worker thread started by startProcessing; an IOException it throws is reported
     * through onFailure.
     */
    public abstract void processVideo() throws IOException;

    public abstract int getProgressOffset();

    public abstract void prepareOutput();


    /**
     * Downloads one remote sticker to a given path. doInBackground returns null on success or
     * cancellation and an error text otherwise.
     */
    class StickerDownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private DoubleProgressDialog progressDialog;
        String path;
        boolean finished = false;


        public StickerDownloadTask(Context context, DoubleProgressDialog progressDialog, String path) {
            this.context = context;
            this.progressDialog = progressDialog;
            this.path = path;

        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 reply is returned as an error text before anything is written, so
                    // markFinished deletes the path.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(path);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Streams are closed and the connection dropped on every exit, including the error
                // returns.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        protected void markFinished(String result) {
            // A failed download leaves no file behind, so the job fails instead of using it.
            if (result != null) new File(path).delete();
            finished = true;
        }

        /**
         * Drives the progress dialog's secondary bar on a 0 to 100 scale, and only while that
         * dialog is showing.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setSecondaryMax(100);
                progressDialog.setSecondaryProgress(progress[0]);
            }
        }

        /**
         * The finished flag turns true only in onPostExecute via markFinished. The wait loop in
         * saveStickers polls this method before it reads the downloaded file.
         */
        public boolean isFinished() {
            return finished;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            updateProgress(values);
        }

        /**
         * The finished flag is set only here, on the UI thread, after the result has been checked.
         */
        @Override
        protected void onPostExecute(String result) {
            markFinished(result);
        }

    }


    /**
     * Requires bindViews to have run for stickerPanel; the live panel may be absent from the
     * layout.
     */
    void hideStickerPanels() {
        stickerPanel.setVisibility(View.INVISIBLE);
        if (liveStickerPanel != null) {
            liveStickerPanel.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Frees every sticker's bitmap but leaves the views in stickerViews and previewRoot, so it
     * belongs at teardown. It then asks the runtime to collect garbage; exceptions are ignored.
     */
    void releaseStickers() {
        try {
            if (stickerViews != null) {
                for (View view : stickerViews) {
                    if (view instanceof StickerView) {
                        StickerView stickerView = (StickerView) view;
                        stickerView.recycleBitmap();

                    }
                }
            }
            System.gc();
        } catch (Exception ignored) {

        }
    }

    /**
     * Must be called after the layout is set. It finds the grids and panels, starts a fresh
     * stickerViews list that drops any earlier stickers, and installs the click handlers.
     */
    public void bindViews() {

        stickerGrid = (GridView) findViewById(R.id.gridview);
        liveStickerGrid = (GridView) findViewById(R.id.live_gridview);
        stickerPanel = findViewById(R.id.sticker_panel);
        liveStickerPanel = findViewById(R.id.live_sticker_panel);


        previewRoot = (FrameLayout) findViewById(R.id.preview_root);

        stickerViews = new ArrayList<View>();


        // Decodes the tapped asset again and adds it as a local sticker; read failures are
        // ignored.
        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // read image stream from asset folder
                    InputStream ims = getAssets().open(assetFolder + "/" + stickerFiles[pos]);
                    // set input stream as image bitmap
                    Bitmap bitmap = BitmapFactory.decodeStream(ims);
                    ims.close();
                    StickerView stickerView = new StickerView(BaseVideoActivity.this, previewRoot.getWidth(), previewRoot.getHeight());
                    stickerView.setLocalImageResource(bitmap);
                    addSticker(stickerView);
                } catch (IOException e) {
                }

            }
        });

        // The live grid is optional in the layout, so its handler is installed only when the grid
        // exists.
        if (liveStickerGrid != null) {
            liveStickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                    // title holds the still image URL and mimeType the original URL, as filled in
                    // loadGiphyStickers. The still image is downloaded off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The still frame is fetched on a worker thread. The sticker is then
                            // created on the UI thread with that bitmap and the original URL,
                            // which saveStickers later downloads.
                            final Bitmap bitmap = BitmapUtils.loadFromUrl(gifStickers.get(pos).getStillUrl());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StickerView stickerView = new StickerView(BaseVideoActivity.this, previewRoot.getWidth(), previewRoot.getHeight());
                                    stickerView.setNetworkSticker(bitmap, gifStickers.get(pos).getDownloadUrl());
                                    addSticker(stickerView);
                                }
                            });
                        }
                    }).start();
                }
            });
        }


        // Indeterminate and not cancelable; StickerLoaderThread's handler dismisses it once the
        // live grid is filled.
        progressDialog = new ProgressDialog(BaseVideoActivity.this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing_image));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

    }

}
