/*
 * Turns the ImageSession's original image into a square with BitmapUtils.makeSquareWithBlur at
 * 1080 pixels, previews it, and commits it when OK is pressed. Committing replaces the session's
 * original bitmap, saves it and opens ImageEditorActivity. Back and home show an already loaded
 * interstitial, whose close navigates up. Without an original bitmap it opens MenuActivity and
 * finishes.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.BitmapUtils;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

public class ImageConvertInstagramActivity extends android.support.v7.app.AppCompatActivity {
    private ImageView previewView;
    InterstitialAd interstitialAd;
    /**
     * Size passed to makeSquareWithBlur for both the preview and the committed image.
     */
    private static int instagramSize = 1080;

    private void convertForInstagram() {
        // The square is built again from the still-unchanged original instead of reusing the
        // preview bitmap.
        Bitmap instagramSizedImage = BitmapUtils.makeSquareWithBlur(this, ImageSession.getInstance().getOriginalBitmap(), instagramSize);
        // The square replaces the original, so later editors work on it; the save call then reads
        // it back from the session.
        ImageSession.getInstance().setOriginalBitmap(instagramSizedImage);
        ImageSession.getInstance().saveImage(this, ImageSession.getInstance().getOriginalBitmap());
        this.startActivity(new Intent(this, ImageEditorActivity.class));
    }

    @Override
    public void onBackPressed() {
        // If the interstitial is ready, it is shown instead of leaving; otherwise NavUtils.navigateUpFromSameTask(this) runs
        // directly.
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok_button) {
            this.convertForInstagram();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.image_convert_instagram_activity);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (ImageSession.getInstance().getOriginalBitmap() == null) {
            Intent intent = new Intent(this, MenuActivity.class);
            this.startActivity(intent);
            this.finish();
        } else {
            this.previewView = (ImageView) this.findViewById(R.id.image_instagram_view);
            // The preview is computed once here; nothing is stored in the session until OK.
            this.previewView.setImageBitmap(BitmapUtils.makeSquareWithBlur(this, ImageSession.getInstance().getOriginalBitmap(), instagramSize));
            MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

            interstitialAd = new InterstitialAd(this.getApplicationContext());
            interstitialAd.setAdUnitId(this.getString(R.string.back_button_unit_id));
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the ad completes the navigation it delayed.
                    NavUtils.navigateUpFromSameTask(ImageConvertInstagramActivity.this);
                }
            });
            MediaHelper.showInterstitial(this, interstitialAd);

            try {
                Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "ImageInstagram"));
            } catch (Exception e) {
                ;
            }
        }
    }

    @Override
    protected void onDestroy() {
        this.previewView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A loaded ad is shown and the event consumed; its close handler then navigates up.
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
