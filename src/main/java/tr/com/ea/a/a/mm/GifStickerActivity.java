/*
 * Lets the user place stickers and text bitmaps over the chosen GIF and burns them in with
 * FfmpegCommands.addStickers. Placed views sit in the inherited stickerViews. processVideo saves
 * each StickerView's bitmap as a numbered PNG, pairs it with the GIF's width and height in a
 * StickerInfo and registers the file as temporary. Processing is enabled only while at least one
 * sticker view exists. If the GIF path is missing at creation, or the path or file is missing on
 * resume, it opens MenuActivity and finishes.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Iterator;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;
import melterix.util.StickerInfo;
import melterix.util.StickerView;
import melterix.util.StorageUtils;
import melterix.util.WriteTextDialog;

public class GifStickerActivity extends BaseVideoActivity implements WriteTextDialog.BitmapCallback {

    private ImageView stickerImageView;
    WriteTextDialog stickerDialog;
    InterstitialAd interstitialAd;
    /**
     * Static, so PNG names keep rising across instances. For example, two stickers give
     * sticker_1.png and sticker_2.png, and the next run starts at sticker_3.png.
     */
    private static int stickerCounter = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.gif_sticker_activity);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (GifEditorActivity.getGifPath() == null) {
            this.startActivity(new Intent(this, MenuActivity.class));
            this.finish();
        } else {
            this.init(this, false, true, false);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.bindViews();

            stickerImageView = (ImageView) findViewById(R.id.gifStickerImage);
            stickerImageView.setImageURI(Uri.fromFile(new File(GifEditorActivity.getGifPath())));

            interstitialAd = new InterstitialAd(this.getApplicationContext());
            interstitialAd.setAdUnitId(this.getString(R.string.back_button_unit_id));
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {

                }
            });
            MediaHelper.showInterstitial(this, interstitialAd);
            try {
                Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "GifSticker"));
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Opens a text dialog with this activity as its BitmapCallback, which receives the rendered
     * bitmap.
     */
    public void insertTextMode(View view) {
        this.stickerDialog = new WriteTextDialog(this, this);
        this.stickerDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stickers are released on destroy as well as on back, so both exits free them.
        this.releaseStickers();
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (GifEditorActivity.getGifPath() == null || GifEditorActivity.getGifFile() == null) {
            this.startActivity(new Intent(this, MenuActivity.class));
            this.finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sticker panel; only a later back releases the stickers and
        // leaves.
        if (stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            this.hideStickerPanels();
        } else {
            releaseStickers();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.ok_button: //Process Video
                this.startProcessing();
                break;
            case R.id.sticker_panel_close:
                this.hideStickerPanels();
                break;
            // Each sticker button sets the asset folder named after it, then loads that folder's
            // stickers.
            case R.id.sticker1: case R.id.sticker2: case R.id.sticker3: case R.id.sticker4: case R.id.sticker5:
                String folderId = "";
                switch(v.getId()) {
                    case R.id.sticker1:
                        folderId = "sticker1";
                        break;
                    case R.id.sticker2:
                        folderId = "sticker2";
                        break;
                    case R.id.sticker3:
                        folderId = "sticker3";
                        break;
                    case R.id.sticker4:
                        folderId = "sticker4";
                        break;
                    case R.id.sticker5:
                        folderId = "sticker5";
                        break;
                }
                assetFolder = folderId;
                loadStickerAssets();

                break;
        }
    }

    @Override
    protected boolean isProcessingEnabled() {
        // Processing stays disabled until at least one sticker view is placed.
        return this.stickerViews.size() > 0;
    }

    @Override
    public void processVideo() {
        processDialog.setProgress(100);
        // stickerList is rebuilt from scratch on every run, so stickers from earlier runs are not
        // sent twice.
        stickerList.clear();
        Iterator<View> iterator = stickerViews.iterator();

        while(iterator.hasNext()) {
            View v = iterator.next();
            // Only StickerView entries are exported; other views in stickerViews are skipped.
            if(v instanceof StickerView) {
                StickerView item = (StickerView) v;
                // Each sticker is placed relative to the GIF's own width and height, taken from
                // GifEditorActivity's file.
                StickerInfo info = new StickerInfo(GifEditorActivity.getGifFile().getWidth(), GifEditorActivity.getGifFile().getHeight(), item);
                // The post-increment names this file with the current counter, then advances it
                // for the next sticker.
                String path = StorageUtils.saveBitmapAs(item.getBitmap(), "sticker_" + stickerCounter++ + ".png", this);
                info.setStickerURL(path);
                // Registered as a temporary file with FfmpegCommands.
                FfmpegCommands.addTempFile(path);
                stickerList.add(info);
            }
        }
        FfmpegCommands.addStickers(this, processDialog, this, GifEditorActivity.getGifPath(), this.getProgressOffset(), stickerList);
    }

    @Override
    public int getProgressOffset() {
        return 100;
    }

    @Override
    public void prepareOutput() {
        // The maximum is 100 + 1000 = 1100, and processVideo sets progress to 100 before the
        // sticker job starts.
        this.processDialog.setMax(getProgressOffset() + 1000);
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();

        }
    }
}
