/*
 * Central editor screen. It shows the current ImageSession bitmap and sends each tool button to
 * its own activity. It can share the session's saved file and can replace the image with one
 * picked through PictureSelectionActivity. onCreate first takes in an image passed by another app
 * through ACTION_SEND or ACTION_VIEW; if the session still has no bitmap after that, it goes to
 * MenuActivity and finishes. The share intent is built only when the session has a non-blank saved
 * path, and in all other cases the share button is hidden, so shareImage only runs with a prepared
 * intent.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;

import tr.com.ea.a.mm.R;

import melterix.util.BitmapUtils;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

public class ImageEditorActivity extends AppCompatActivity{
    private ImageView editorView;
    Intent shareIntent;

    /**
     * Builds the ACTION_SEND intent once in onCreate from the saved file's Uri; shareImage later
     * wraps it in a chooser.
     */
    private void prepareShareIntent(Uri storageUri)
    {
        this.shareIntent = new Intent();
        this.shareIntent.setAction(Intent.ACTION_SEND);
        this.shareIntent.putExtra(Intent.EXTRA_STREAM, storageUri);
        this.shareIntent.putExtra(Intent.EXTRA_TEXT, "Created By #Melterix");
        this.shareIntent.setType("image/*");
    }

    private void resetState()
    {
    }

    private void openActivity(Class activityClass)
    {
        startActivity(new Intent(this, activityClass));
    }

    private void openStickers()
    {
        openActivity(ImageStickerActivity.class);
    }

    private void openTextEditor()
    {
        openActivity(ImageStickerActivity.class);
    }

    private void openCrop()
    {
        openActivity(ImageCropActivity.class);
    }

    private void openBrightness()
    {
        openActivity(ImageBrightnessActivity.class);
    }

    private void openFilters()
    {
        openActivity(ImageFilterActivity.class);
    }

    private void openRotate()
    {
        openActivity(ImageRotateActivity.class);
    }

    /**
     * Adds 5 to the stored rate counter, where a missing value counts as 1 and so becomes 6, then
     * logs the share and opens the chooser. Failures in the counter or logging steps are ignored
     * so that sharing still happens.
     */
    public void shareImage()
    {
        try
        {
            SharedPreferences userData = PreferenceManager.getDefaultSharedPreferences(this);
            int oldValue = userData.getInt(MenuActivity.rateCounterKey, 1);
            SharedPreferences.Editor prefEditor = userData.edit();
            prefEditor.putInt(MenuActivity.rateCounterKey, oldValue + 5);
            // commit writes synchronously, so the new count is stored before the chooser opens.
            prefEditor.commit();
        }
        catch (Exception e) {}
        try
        {
            Answers.getInstance().logShare(new ShareEvent().putContentType("Picture"));
        }
        catch (Exception e) {}
        // shareIntent is set only in onCreate's saved-path branch, and only that branch leaves the
        // share button visible.
        startActivity(Intent.createChooser(this.shareIntent, getText(R.string.share)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            // Only request code 0, started from the folder menu item, with RESULT_OK is
            // handled. The picked file is loaded into the session and a new ImageEditorActivity is
            // opened in place of this one to show it. Any failure is swallowed.
            if ((resultCode == RESULT_OK) && (requestCode == 0))
            {
                Intent intent = new Intent(this, ImageEditorActivity.class);
                File imgFile = new File(PictureSelectionActivity.getSelectedPicture());

                Uri resultUri = Uri.fromFile(imgFile);
                Bitmap bitmap = BitmapUtils.loadScaledBitmap(this, resultUri);
                ImageSession.getInstance().setOriginalBitmap(bitmap);

                startActivity(intent);
                finish();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Clears the view reference and navigates up without calling super.
     */
    @Override
    public void onBackPressed()
    {
        this.editorView = null;
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_image_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Request code 0 here is the only code onActivityResult handles; MULTI_SELECTION false
        // asks the picker for a single file.
        if (id == R.id.folder)
        {
            Intent intent = new Intent(this, PictureSelectionActivity.class);
            intent.putExtra("MULTI_SELECTION", false);
            startActivityForResult(intent, 0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_editor_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.editorView = (ImageView) findViewById(R.id.image_editor_view);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // image shared or opened from another app
        if (((Intent.ACTION_SEND.equals(action)) || (Intent.ACTION_VIEW.equals(action))) && (type != null) && (type.startsWith("image/"))) {
            // SEND passes the image in EXTRA_STREAM and VIEW usually passes it as data, so the
            // data Uri is the fallback.
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if(imageUri ==null) {
                imageUri = intent.getData();
            }
            if (imageUri != null) {
                try {
                    Bitmap sharedImage = BitmapUtils.loadScaledBitmap(this, imageUri);
                    ImageSession.getInstance().setOriginalBitmap(sharedImage);
                }catch (Exception e){

                }
            }
        }

        // Covers both a plain launch with an empty session and an incoming image that failed to
        // decode, whose exception was swallowed above.
        if(ImageSession.getInstance().getOriginalBitmap() == null) {
            Intent intentMenu = new Intent(this, MenuActivity.class);
            startActivity(intentMenu);
            finish();
            return;
        }

        resetState();
        this.editorView.setImageBitmap(ImageSession.getInstance().getOriginalBitmap());
        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // allow sharing file:// URIs
            try
            {
                // The method is looked up by name through reflection. If the lookup or the call
                // fails, the stack trace is printed and onCreate carries on.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure", new Class[0]);
                m.invoke(null, new Object[0]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // A null or whitespace-only saved path means nothing has been written yet, so the share
        // button is hidden.
        if ((ImageSession.getInstance().getSavedPath() != null) && (ImageSession.getInstance().getSavedPath().trim().length() > 0)) {
            File imageFile = new File(ImageSession.getInstance().getSavedPath());
            Uri uri = Uri.fromFile(imageFile);
            prepareShareIntent(uri);
        } else {
            LinearLayout shareButtonLayout = (LinearLayout)findViewById(R.id.picture_share_layout);
            shareButtonLayout.setVisibility(View.GONE);
        }

        // Analytics failures are ignored.
        try {
            Answers.getInstance().logCustom(new CustomEvent("MenuActivity")
                    .putCustomAttribute("Page", "ImageEditor"));
        }catch (Exception e)
        {

        }
    }

    @Override
    protected void onDestroy() {
        this.editorView = null;
        super.onDestroy();
    }

    /**
     * Routes each tool button to its screen; any other id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rotate_button:{
                openRotate();
            }break;
            case R.id.filters_button:{
                openFilters();
            }break;
            case R.id.brightness_button:{
                openBrightness();
            }break;
            case R.id.picture_share_button:{
                shareImage();
            }break;
            case R.id.crop_button: {
                openCrop();
            }break;
            case R.id.no_crop_button: {
                openActivity(ImageConvertNoCropActivity.class);
            }break;
            case R.id.sticker_button:{
                openStickers();
            }break;
            case R.id.text_button:{
                openTextEditor();
            }break;
        }
    }
}
