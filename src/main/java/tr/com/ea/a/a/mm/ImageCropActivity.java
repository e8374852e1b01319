/*
 * Crops the session image. A CropImageView shows the original bitmap, and the OK button turns its
 * selection rectangle from view coordinates into bitmap pixels. The rectangle is then clamped to
 * the bitmap with a 2-pixel margin and its far edges are made even. The resulting CropFilter is
 * applied to ImageSession and saved before ImageEditorActivity is opened. Without a session bitmap
 * the screen sends the user to MenuActivity. Back and the toolbar home button show the
 * interstitial when it is loaded and otherwise navigate up.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.filter.CropFilter;
import melterix.util.CropImageView;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

public class ImageCropActivity extends AppCompatActivity
{
    /**
     * Assigned in initViews; the variable of the same name inside onCreate is a separate local.
     */
    private ImageSession sharedImage;
    private CropImageView cropView;
    InterstitialAd backAd;


    private void initViews()
    {
        this.sharedImage = ImageSession.getInstance();

        this.cropView = (CropImageView)findViewById(R.id.image_view);

        showBitmap();
    }

    private void showBitmap()
    {
        cropView.setImageBitmap(sharedImage.getOriginalBitmap());
    }

    /**
     * The crop must finish before the editor starts, because the editor reads the updated session
     * image.
     */
    private void applyCropAndContinue()
    {
        cropImage();

        Intent intent = new Intent(this,ImageEditorActivity.class);

        startActivity(intent);
    }

    /**
     * Scales with the whole view's size, so the mapping matches only when the bitmap fills the
     * view. Example: bitmap 2000x1000 in a 1000x500 view gives scale 2; ROI (0,10,999,200) becomes
     * (0,20,1998,400), x is raised to 2, x+w = 2000 is not over 2000, both far edges are even, so
     * the crop is (2,20,1998,400).
     */
    private void cropImage()
    {
        // map the on-screen selection to bitmap coordinates
        float scaleX = (float) sharedImage.getOriginalBitmap().getWidth() / this.cropView.getWidth();
        float scaleY = (float) sharedImage.getOriginalBitmap().getHeight() / this.cropView.getHeight();

        int x = (int) (this.cropView.getRoiX()  * scaleX);
        int y = (int) (this.cropView.getRoiY()  * scaleY);
        int w = (int) (this.cropView.getRoiWidth() * scaleX);
        int h = (int) (this.cropView.getRoiHeight()* scaleY);

        // keep the region inside the bitmap with a small margin
        if(x < 2){
            x = 2;
        }
        if(y <2){
            y = 2;
        }
        // Triggers only when the far edge passes the bitmap, leaving 2 pixels spare: width 2000,
        // x=10, w=2000 gives w = 1988, ending at 1998.
        if(x + w > sharedImage.getOriginalBitmap().getWidth()){
            w = sharedImage.getOriginalBitmap().getWidth() - x - 2;
        }
        if(y + h > sharedImage.getOriginalBitmap().getHeight()){
            h = sharedImage.getOriginalBitmap().getHeight() - y - 2;
        }

        // keep the far edges on even coordinates
        if((x + w) % 2 ==1){
            w = w - 1;
        }
        if((y + h) % 2 ==1){
            h = h - 1;
        }

        CropFilter crop = new CropFilter(x,y,w,h);

        // The effect is applied to the session first, and then the session is saved with no bitmap
        // argument.
        sharedImage.applyEffect(crop);
        sharedImage.saveImage(this, null);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes either to backAd or up. The AdListener set in onCreate also goes up, so
        // both paths end the same way.
        if (this.backAd != null && this.backAd.isLoaded()) {
            this.backAd.show();
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:{
                applyCropAndContinue();
            }break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_crop_editor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

       // Exits before initViews when the session is empty, so showBitmap is never given a null
       // original bitmap.
       ImageSession sharedImage = ImageSession.getInstance();
        if(sharedImage.getOriginalBitmap() == null) {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        initViews();

        // The ad is set up only after the views exist. Its close listener navigates up, so once
        // the ad is dismissed the user leaves this screen just as when no ad is shown.
        this.backAd = new InterstitialAd(getApplicationContext());
        this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.backAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                NavUtils.navigateUpFromSameTask(ImageCropActivity.this);
            }
        });
        MediaHelper.showInterstitial(this, this.backAd);

        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity")
                    .putCustomAttribute("Page", "ImageCrop"));
        }catch (Exception e)
        {

        }
    }

    @Override
    protected void onDestroy() {
        cropView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Matches onBackPressed: a loaded ad is shown and the event is consumed; otherwise default
        // handling takes over.
        if (item.getItemId() == android.R.id.home)
        {
            if (this.backAd != null && this.backAd.isLoaded())
            {
                this.backAd.show();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }
}
