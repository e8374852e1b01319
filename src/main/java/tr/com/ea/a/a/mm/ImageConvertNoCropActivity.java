/*
 * Lets the user choose an aspect ratio and an output resolution for the session image without
 * cropping it, and shows a framed preview built by BitmapUtils.makeFramed. onCreate writes the
 * session's original bitmap to a temporary PNG, registers that path with FfmpegCommands and keeps
 * its Uri. Each ratio or resolution click updates one of the two index fields, then decodes that
 * file again and reframes it using both current indices, so the preview reflects the latest pair
 * of choices. onClick stores the shown preview in ImageSession and opens ImageEditorActivity, and
 * back, destroy and onClick each call FfmpegCommands.deleteTempFiles.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;

import java.io.File;

import tr.com.ea.a.mm.R;

import melterix.util.BitmapUtils;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;

public class ImageConvertNoCropActivity extends AppCompatActivity
{
    /**
     * Ratio button containers; videoDimensionFormatChanged resets all four to transparent and then
     * highlights the one whose button was clicked.
     */
    LinearLayout scale45Layout;
    LinearLayout scaleSquareLayout;
    LinearLayout scaleSquare43Layout;
    LinearLayout scale169Layout;
    ImageView    previewView;
    /**
     * File Uri of the temporary PNG, set once in onCreate and read by both selection handlers.
     */
    Uri imageUri;

    LinearLayout hd1080Layout;
    LinearLayout hd720Layout;
    LinearLayout sd640Layout;
    LinearLayout sd576Layout;

    /**
     * Both indices are passed straight to BitmapUtils.makeFramed. ratioIndex follows the buttons
     * scaleSquare45=0, scaleSquare=1, scaleSquare43=2, scale169=3. resolutionIndex follows
     * hd_1080=0, hd_720=1, sd_640=2, sd_576=3.
     */
    int ratioIndex = 1;
    int resolutionIndex = 0;



    /**
     * Used only inside a matched case of videoHDFormatChanged, so a click with any other id leaves
     * the current resolution highlight in place.
     */
    private void clearHdButtonBackgrounds(){
        hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
    }

    /**
     * Handles the four ratio buttons: fades in the clicked button's parent, moves the highlight
     * and sets ratioIndex, then rebuilds the preview. The four backgrounds are cleared before the
     * id is checked, whereas the resolution handler clears only once an id has matched.
     */
    public void videoDimensionFormatChanged(View v) {
        final LinearLayout scaleParent = (LinearLayout) v.getParent();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        scaleParent.startAnimation(animation);
        scale45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        try{
            switch (v.getId()) {
                case R.id.scaleSquare45Button: {
                    scale45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    ratioIndex = 0;
                }break;
                case R.id.scaleSquareButton: {
                    scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    ratioIndex = 1;
                }break;
                case R.id.scaleSquare43Button: {
                    scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    ratioIndex = 2;
                }break;
                case R.id.scale169Button: {
                    scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    ratioIndex = 3;
                }break;
            }

            // Decodes the unframed temp file each time, so framing always starts from the original
            // image and not from the preview already on screen. If decoding or framing throws, the
            // catch below leaves the old preview showing even though ratioIndex has already
            // changed.
            Bitmap b = BitmapUtils.loadScaledBitmap(this,imageUri);
            Bitmap result = BitmapUtils.makeFramed(this, b, ratioIndex,resolutionIndex);
            previewView.setImageBitmap(result);
        }catch(Exception ex){

        }
    }

    /**
     * Handles the four resolution buttons in the same way as the ratio handler, but it sets
     * resolutionIndex and leaves ratioIndex unchanged.
     */
    public void videoHDFormatChanged(View v) {
        final LinearLayout scaleParent = (LinearLayout) v.getParent();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        scaleParent.startAnimation(animation);
        try{
            switch (v.getId()) {
                case R.id.hd_1080:
                    clearHdButtonBackgrounds();
                    hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 0;
                    break;
                case R.id.hd_720:
                    clearHdButtonBackgrounds();
                    hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 1;
                    break;
                case R.id.sd_640:
                    clearHdButtonBackgrounds();
                    sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 2;
                    break;
                case R.id.sd_576:
                    clearHdButtonBackgrounds();
                    sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    resolutionIndex = 3;
                    break;
            }

            // Same rebuild as in the ratio handler, using the new resolutionIndex together with
            // the kept ratioIndex.
            Bitmap b = BitmapUtils.loadScaledBitmap(this,imageUri);
            Bitmap result = BitmapUtils.makeFramed(this, b, ratioIndex,resolutionIndex);
            previewView.setImageBitmap(result);
        }catch(Exception ex){

        }
    }

    /**
     * Does not call super; it clears the preview reference, calls FfmpegCommands.deleteTempFiles
     * and navigates up to the parent activity.
     */
    @Override
    public void onBackPressed() {
        this.previewView = null;
        // Pairs with the addTempFile call in onCreate; onDestroy makes the same call, so leaving
        // by back reaches it twice.
        FfmpegCommands.deleteTempFiles();
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onDestroy() {
        this.previewView = null;
        FfmpegCommands.deleteTempFiles();
        super.onDestroy();
    }

    /**
     * Continue action. The temp files are released first because the framed preview is already
     * held in memory as a bitmap. The cast assumes the ImageView holds a BitmapDrawable, and every
     * path through onCreate sets one with setImageBitmap.
     */
    public void onClick(View v) {
        FfmpegCommands.deleteTempFiles();
        Bitmap bitmap = ((BitmapDrawable)previewView.getDrawable()).getBitmap();
        // The framed preview, not the original, becomes the session image that ImageEditorActivity
        // shows.
        ImageSession.getInstance().saveImage(this, bitmap);
        Intent intent = new Intent(this, ImageEditorActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_convert_nocrop_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        scale45Layout = (LinearLayout)findViewById(R.id.scaleSquare45);
        scaleSquareLayout = (LinearLayout)findViewById(R.id.scaleSquare);
        scaleSquare43Layout = (LinearLayout)findViewById(R.id.scaleSquare43);
        scale169Layout = (LinearLayout)findViewById(R.id.scale169);

        hd1080Layout = (LinearLayout)findViewById( R.id.hd_1080_layout);
        hd720Layout = (LinearLayout)findViewById( R.id.hd_720_layout);
        sd640Layout = (LinearLayout)findViewById(R.id.sd_640_layout);
        sd576Layout = (LinearLayout)findViewById(R.id.sd_576_layout);

        // Defaults are square and index 0, and the two highlights set just below must match them.
        ratioIndex = 1;//square
        resolutionIndex = 0;

        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));


        // Unlike the other activities, this one does not check for a missing session bitmap before
        // saving it.
        Bitmap b = ImageSession.getInstance().getOriginalBitmap();
        // Each visit overwrites the same temp file; every preview render reads
        // from this path rather than from the in-memory bitmap.
        String dstPath =  StorageUtils.saveBitmapAs(b,"video_background.png", this);
        FfmpegCommands.addTempFile(dstPath);

        imageUri = Uri.fromFile(new File(dstPath));


        this.previewView = (ImageView) findViewById(R.id.image_instagram_view);
        try {
            // First render with the default indices; if it throws, the unframed bitmap is shown
            // instead, and onClick would then pass that bitmap to the session.
            Bitmap bm = BitmapUtils.loadScaledBitmap(this, imageUri);
            Bitmap result = BitmapUtils.makeFramed(this, bm, ratioIndex,resolutionIndex);
            previewView.setImageBitmap(result);
        }catch (Exception e){
            // fall back to the unframed original
            previewView.setImageBitmap(b);
        }

        MediaHelper.showBanner(this, (AdView)findViewById(R.id.adView));

        // Analytics failures are ignored so they cannot stop the screen from opening.
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity")
                    .putCustomAttribute("Page", "ImageNoCut"));
        }catch (Exception e)
        {

        }
    }

}
