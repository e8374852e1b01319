/*
 * Previews the GIF with Glide and lets the user choose between a plain reverse and a boomerang,
 * then hands the GIF path and the choice to FfmpegCommands.reverseVideo. reverseMode holds the
 * choice. reverseChanged sets it and swaps the highlight colours of the two option layouts, and
 * prepareOutput sizes the progress bar from it. Without a GIF path the screen opens the menu
 * instead.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;

public class GifReverseActivity extends BaseVideoActivity {
    private ImageView imageView;
    LinearLayout reverseLayout, boomerangLayout;
    InterstitialAd interstitialAd;

    /**
     * 1 means reverse and 2 means boomerang. The value goes unchanged to FfmpegCommands and also
     * decides the progress maximum.
     */
    int reverseMode = 1;

    /**
     * Returns null because the GIF is shown in an ImageView, not in a video view.
     */
    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gif_reverse_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // With no GIF, the menu opens and this screen finishes with imageView null.
        if (GifEditorActivity.getGifPath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        } else {

            imageView = (ImageView) findViewById(R.id.gif_view);

            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);

            Glide
                    .with(this)
                    .load(GifEditorActivity.getGifPath())
                    .into(imageViewTarget);

            init(this, false, false, false);

            // Reset to reverse so the mode agrees with the reverse layout, which is highlighted
            // just below.
            reverseMode = 1;
            reverseLayout = (LinearLayout) findViewById(R.id.reverse_layout);
            boomerangLayout = (LinearLayout) findViewById(R.id.boomerang_layout);

            reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
            boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

            MediaHelper.showBanner(this,
                    (AdView) findViewById(R.id.adView));

            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {

                }
            });

            MediaHelper.showInterstitial(this, interstitialAd);

            // Analytics errors are swallowed so they cannot stop the screen from finishing setup.
            try {
                Answers.getInstance()
                        .logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page",
                                "GifReverse"));
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // imageView is bound only when onCreate found a path, so a null view means setup was
        // skipped.
        if (GifEditorActivity.getGifPath() == null || imageView == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        }
    }

    @Override
    public void processVideo() {
        // Progress starts at 100, while the offset passed to reverseVideo is getProgressOffset,
        // which is 200.
        processDialog.setProgress(100);

        FfmpegCommands.reverseVideo(this, processDialog, this, getProgressOffset(), GifEditorActivity.getGifPath(), reverseMode);
    }

    @Override
    public int getProgressOffset() {
        return 200;
    }

    /**
     * Fades in the parent of the tapped view, then uses the view's id to set reverseMode,
     * highlight the chosen layout and dim the other. Any id other than reverse or boomerang still
     * gets the fade, but the mode and colours stay as they were.
     */
    public void reverseChanged(View view) {
        Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        ((LinearLayout) view.getParent()).startAnimation(fadeIn);

        switch (view.getId()) {
            case R.id.reverse:
                reverseMode = 1;
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;

            case R.id.boomerang:
                reverseMode = 2;
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
        }
    }

    @Override
    public void prepareOutput() {
        // The bar's maximum is the offset plus 10 for reverse or 20 for boomerang, so 210 or 220.
        long addProgress = 10L;

        // Any mode other than 2 keeps the extra amount at 10.
        if (reverseMode == 2) {
            addProgress = 20L;
        }

        // The long is cast back to int for setMax; the sum is only 210 or 220.
        processDialog.setMax((int) addProgress + getProgressOffset());

        // The interstitial appears only if it has finished loading; otherwise output preparation
        // goes on without it.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
