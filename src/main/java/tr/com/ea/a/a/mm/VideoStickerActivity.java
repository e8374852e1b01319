/*
 * Lets the user place stickers on the current video: typed text through WriteTextDialog, asset
 * stickers chosen by folder, and a set loaded on a separate thread. The video loops as a preview,
 * and processing is offered only once at least one sticker view exists. On processing, the
 * stickers are saved with the thumbnail's width and height and then released. The sticker list is
 * then handed to FfmpegCommands.overlayGifsWithAudio along with the source path. Sticker views,
 * panels, asset loading and saving are inherited, and this class drives them from onClick and the
 * back key.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;
import melterix.util.Transcoder;
import melterix.util.WriteTextDialog;
import melterix.util.WriteTextDialog.BitmapCallback;

public class VideoStickerActivity extends BaseVideoActivity implements BitmapCallback{
    VideoView videoView;
    private static int stickerIndex= 1;
    WriteTextDialog stickerDialog;
    InterstitialAd interstitialAd;

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    protected boolean isProcessingEnabled(){
        // At least one placed sticker is needed before processing can start.
        return stickerViews.size()> 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_sticker_activity);
        // Without a source path or current item, the screen goes back to the menu before any
        // setup.
        if(FfmpegCommands.getSourcePath()== null || FfmpegCommands.getCurrentItem()== null){
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        super.init(this, false, true, true);
        bindViews();
        videoView= getVideoView();
        // The preview starts from the first frame, and playback begins once the player is
        // prepared.
        videoView.seekTo(0);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });

        MediaHelper.showInterstitial(this, interstitialAd);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        MediaHelper.showBanner(this,mAdView);


        try {
            //Crashlytics
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoSticker"));
        } catch (Exception e) { }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting on completion makes the preview loop.
                videoView.start();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // With a sticker panel open, back closes the panel instead of leaving; otherwise stickers
        // are released before the screen goes.
        if (stickerPanel!= null && stickerPanel.getVisibility()== View.VISIBLE){
            hideStickerPanels();
        } else {
            releaseStickers();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseStickers();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Checked again on every resume, so if the shared source path has been cleared in the
        // meantime, the screen returns to the menu.
        if(FfmpegCommands.getSourcePath()== null){
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        }
    }

    @Override
    public void processVideo(){
        processDialog.setProgress(100);
        MediaHelper.convertAll(processDialog, this);
        // The size given for the saved stickers comes from the thumbnail of Transcoder's current
        // item.
        saveStickers(Transcoder.getCurrentItem().getThumbnail().getWidth(), Transcoder.getCurrentItem().getThumbnail().getHeight());
        // Stickers are saved before they are released, and the saved list is what the overlay call
        // uses.
        releaseStickers();
        FfmpegCommands.overlayGifsWithAudio(this, processDialog, this, FfmpegCommands.getSourcePath(), getProgressOffset(), stickerList);
    }

    @Override
    public int getProgressOffset(){
        return 100;
    }

    @Override
    public void prepareOutput(){
        // The maximum is 100 per second of video plus the offset of 100, e.g. 20 seconds gives
        // 2100.
        processDialog.setMax(100* FfmpegCommands.getCurrentItem().getDurationSeconds()+ this.getProgressOffset());
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public void onTextButtonClicked(View view) {
        // A new dialog is made per tap, with this activity as both its context and its bitmap
        // callback.
        stickerDialog = new WriteTextDialog(this, this);
        stickerDialog.show();

    }

    public void onGiphyButtonClicked(View view) {
        // The progress dialog is shown before the loader thread starts, so it is up while the
        // thread runs.
        progressDialog.show();
        StickerLoaderThread thread= new StickerLoaderThread();
        thread.start();
    }

    @Override
    public void onClick(View view){
        String path;
        switch (view.getId()) {
            // The OK button starts the processing flow.
            case R.id.ok_button:
                startProcessing();
                break;
            case R.id.sticker_panel_close:
            case R.id.live_sticker_panel_close:
                hideStickerPanels();
                break;
            case R.id.sticker1:
                path = "sticker1";
                // loadStickerAssets takes no argument, so the folder has to be in assetFolder
                // first; the sticker buttons differ only in the folder name.
                assetFolder = path;
                loadStickerAssets();
                break;
            case R.id.sticker2:
                path= "sticker2";
                assetFolder = path;
                loadStickerAssets();
                break;
            case R.id.sticker3:
                path= "sticker3";
                assetFolder = path;
                loadStickerAssets();
                break;
            case R.id.sticker4:
                path= "sticker4";
                assetFolder = path;
                loadStickerAssets();
                break;
            case R.id.sticker5:
                path = "sticker5";
                assetFolder = path;
                loadStickerAssets();
                break;
        }
    }
}
