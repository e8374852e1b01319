/*
 * Editor screen for one GIF, whose path, file and size info live in static fields shared with the
 * GIF tool screens. setGifPath resets all three. The file and size are then built lazily from the
 * GIF itself, unless the picker sets the file. onCreate plays the GIF with Glide, or returns to
 * the menu when none is set, and each tool button opens its screen.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import tr.com.ea.a.mm.R;

import melterix.util.MediaFile;
import melterix.util.VideoInfo;

/**
 * Shows the current GIF and routes the tool buttons to their screens. The GIF is static, so the
 * tool screens read it from here.
 */
public class GifEditorActivity extends android.support.v7.app.AppCompatActivity {

    private static String gifPath;
    /**
     * Null until the picker sets it or getGifFile builds it.
     */
    private static MediaFile gifFile;
    private static VideoInfo gifInfo;

    /** A new GIF drops the file and info of the previous one. */
    public static void setGifPath(String path) {
        gifPath = path;
        gifFile = null;
        // A null path clears the info too, so getGifFile then returns null.
        gifInfo = path == null ? null : new GifInfo(path);
    }

    public static String getGifPath() {
        return gifPath;
    }

    public static void setGifFile(MediaFile file) {
        gifFile = file;
    }

    /** Set by the GIF picker; for other GIFs (downloads, results) built from the GIF's size. */
    public static MediaFile getGifFile() {
        if (gifFile == null && gifInfo != null) {
            // Built once and kept afterwards; its size comes from decoding the GIF's header
            // through GifInfo.
            gifFile = new MediaFile(gifPath, gifInfo.getWidth(), gifInfo.getHeight());
        }
        return gifFile;
    }

    public static VideoInfo getGifInfo() {
        return gifInfo;
    }

    /**
     * The video retriever reads no GIF, so size and first frame come from the bitmap decoder.
     */
    private static class GifInfo extends VideoInfo {
        /**
         * The first frame, decoded on the first request and kept afterwards.
         */
        private Bitmap frame;

        GifInfo(String path) {
            super(path);
        }

        /**
         * Decodes only the header, so no pixels are allocated; it still runs again on every size
         * call.
         */
        private BitmapFactory.Options bounds() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getPath(), options);
            return options;
        }

        @Override
        public int getWidth() {
            // The decoder reports -1 when the file cannot be read, and that becomes 0 here.
            return Math.max(bounds().outWidth, 0);
        }

        @Override
        public int getHeight() {
            return Math.max(bounds().outHeight, 0);
        }

        @Override
        public Bitmap getThumbnail() {
            if (frame == null) {
                // A failed decode leaves the frame null, so the next call tries again.
                frame = BitmapFactory.decodeFile(getPath());
            }
            return frame;
        }
    }

    /**
     * Each tool button opens its screen, and the screens take the GIF from the statics above.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_button:
                this.openActivity(GifCropActivity.class);
                break;
            case R.id.resize_button:
                this.openActivity(GifResizeActivity.class);
                break;
            case R.id.rotate_button:
                this.openActivity(GifRotateActivity.class);
                break;
            case R.id.speed_button:
                this.openActivity(GifSpeedActivity.class);
                break;
            case R.id.reverse_button:
                this.openActivity(GifReverseActivity.class);
                break;
            case R.id.sticker_button:
                this.openActivity(GifStickerActivity.class);
                break;
            case R.id.gif_nocrop_button:
                this.openActivity(GifConvertNoCropActivity.class);
                break;
            case R.id.gif_to_video_button:
                this.openActivity(GifConvertVideoActivity.class);
                break;
        }
    }

    private void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    @Override
    public void onBackPressed() {
        // Back goes up to the parent screen.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_editor_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a GIF the tools have no input, so the screen hands over to the menu and closes.
        if (getGifPath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        ImageView gifView = findViewById(R.id.gif_view);
        // Glide's drawable target plays an animated GIF instead of showing a still image.
        Glide.with(this).load(getGifPath()).into(new GlideDrawableImageViewTarget(gifView));
    }
}
