/*
 * Collects one video and one picture for a valentine video. A picked video is wrapped by
 * FileUtil.createVideoItem, stored in FfmpegCommands slot 0, and also becomes the source path. A
 * picked picture is scaled and cropped to a square and kept in pictureBitmap. refreshPreviews
 * redraws both previews from that state after each pick and on create. processVideo and
 * prepareOutput have empty bodies here, and videoFormatChanged opens other creator screens.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.IOException;

import tr.com.ea.a.mm.R;
import melterix.util.BitmapUtils;
import melterix.util.FileUtil;
import melterix.util.TimeUtils;

public class VideoCreateValentineActivity extends BaseVideoActivity {
    ImageView videoImageView;
    ImageView pictureImageView;
    /**
     * Null until a picture is picked; isProcessingEnabled requires it to be set.
     */
    Bitmap pictureBitmap = null;

    private void startImagePick() {
        // Request code 0 marks a picture pick in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
    }

    private void refreshPreviews() {
        // Checks both the item count and slot 0, since the slot can be empty even when the count
        // is not zero.
        if (FfmpegCommands.itemCount() > 0 && FfmpegCommands.getItem(0) != null) {
            this.videoImageView.setImageBitmap(FfmpegCommands.getItem(0).getThumbnail());
            ((TextView) findViewById(R.id.secondTextView)).setText(TimeUtils.formatHms(FfmpegCommands.getItem(0).getDurationSeconds()));
            ((ImageView) findViewById(R.id.changeVideoIcon)).setVisibility(View.VISIBLE);
        }
        if (this.pictureBitmap != null) {
            this.pictureImageView.setImageBitmap(this.pictureBitmap);
            ((ImageView) findViewById(R.id.changePictureIcon)).setVisibility(View.VISIBLE);
        }
    }

    private void startVideoPick() {
        // Request code 2 marks a video pick in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 2);
    }

    public VideoView getVideoView() {
        return null;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        // If loading fails the IOException is swallowed and the earlier picture,
                        // if any, stays.
                        this.pictureBitmap = BitmapUtils.cropToSquare(BitmapUtils.loadScaledBitmap(this, Uri.parse(data.toUri(0))));
                        refreshPreviews();
                        return;
                    } catch (IOException e) {
                        return;
                    }
                case 2:
                    FileUtil.createVideoItem(this, Uri.parse(data.toUri(0)));
                    // The new item goes into slot 0 and replaces any video picked before.
                    FfmpegCommands.setVideo(0, FileUtil.createVideoItem(this, Uri.parse(data.toUri(0))).getPath());
                    // The frame screen works on the current video, so the pick becomes it too.
                    FfmpegCommands.setSourcePath(FfmpegCommands.getItem(0).getPath());
                    refreshPreviews();
                    return;
                default:
                    return;
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_create_valentine_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init(this, false, false, false);
        // FfmpegCommands is used through static calls and so outlives this screen; clearPaths runs
        // before the first refreshPreviews.
        FfmpegCommands.clearPaths();
        this.videoImageView = (ImageView) findViewById(R.id.video);
        this.pictureImageView = (ImageView) findViewById(R.id.picture);
        this.videoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VideoCreateValentineActivity.this.startVideoPick();
            }
        });
        this.pictureImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VideoCreateValentineActivity.this.startImagePick();
            }
        });
        this.pictureBitmap = null;
        refreshPreviews();
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoValentine"));
        } catch (Exception e) {
        }
    }

    protected boolean isProcessingEnabled() {
        // Both a video and a picture are required; otherwise a long toast explains why.
        if (FfmpegCommands.itemCount() >= 1 && this.pictureBitmap != null) {
            return true;
        }
        Toast.makeText(this, getString(R.string.valentineValidation), Toast.LENGTH_LONG).show();
        return false;
    }

    public void processVideo() {
    }

    public int getProgressOffset() {
        return 0;
    }

    public void prepareOutput() {
    }

    /**
     * Fades the clicked button's parent, which must be a LinearLayout or the cast throws, then
     * opens the screen for that button's id. Unknown ids only play the fade.
     */
    public void videoFormatChanged(View view) {
        ((LinearLayout) view.getParent()).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        switch (view.getId()) {
            case R.id.bulk_button:
                startActivity(new Intent(this, VideoCreateMergeActivity.class));
                return;
            case R.id.celebration_button:
                startActivity(new Intent(this, VideoCreateCollageActivity.class));
                return;
            case R.id.masked_button:
                startActivity(new Intent(this, VideoCreateFrameActivity.class));
                return;
            case R.id.mosaic_button:
                startActivity(new Intent(this, VideoJoinMosaicActivity.class));
                return;
            default:
                return;
        }
    }
}
