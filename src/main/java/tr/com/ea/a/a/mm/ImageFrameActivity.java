/*
 * Lays a mask image over the shared ImageSession picture and previews the result. The user chooses
 * a mask category, which reveals that category's bar of masks, then picks a mask from the bar,
 * which is resolved to a mipmap resource by its view name, and picks transparent or frame mode.
 * Each mask or mode change builds a new MaskFilter from maskResId, maskMode, imageSize and
 * context, and runs it through ImageSession on a background thread while a progress dialog is
 * shown. The screen starts with vm_kalp_1 in transparent mode, and OK saves and opens
 * ImageEditorActivity.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.filter.MaskFilter;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

/**
 * Fotoğrafa çerçeve ekler ve önizlemesini gösterir.
 *
 */

public class ImageFrameActivity extends AppCompatActivity {

	private ImageView pictureView;

	/**
	 * Size passed to every MaskFilter; being static, it is shared by all instances of this
	 * activity.
	 */
	private static int imageSize = 1080;

	/**
	 * Mipmap resource id of the mask currently applied.
	 */
	private int maskResId;

	/**
	 * 1 for transparent mode and 2 for frame mode, as set by maskTransparencyChanged and onCreate.
	 */
	private int maskMode;

	InterstitialAd interstitialAd;

	private ProgressDialog progressDialog;

	/**
	 * Set in onCreate before the first applyMask, because the worker thread passes it to
	 * MaskFilter.
	 */
	private Context context;

	/**
	 * Builds a fresh MaskFilter from the current fields on a background thread and applies it to
	 * the session, then shows the processed bitmap on the UI thread.
	 */
	private void applyMask() {
		if (progressDialog != null) {
			progressDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				MaskFilter maskFilter = new MaskFilter(maskResId, maskMode,
						imageSize, context);
				ImageSession.getInstance().applyEffect(maskFilter);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// pictureView is null once the screen is destroyed
						if (pictureView != null) pictureView.setImageBitmap(ImageSession.getInstance()
								.getProcessedBitmap());
						// Dismisses the dialog whether or not the preview was updated.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}
	

	private void saveAndExit() {
		ImageSession.getInstance().saveImage(this, null);

		Intent intent = new Intent(this, ImageEditorActivity.class);
		startActivity(intent);
	}

	/**
	 * Hides all four mask bars and gives all four category layouts the unselected background;
	 * callers then reveal and highlight a single one.
	 */
	public void hideMaskBars() {
		((LinearLayout) findViewById(R.id.vm_yuvarlak_mask_bar)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.vm_bulut_mask_bar)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.vm_kalp_mask_bar)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.vm_konusmabalonu_mask_bar)).setVisibility(View.GONE);

		((LinearLayout) findViewById(R.id.create_masked_kalp_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
		((LinearLayout) findViewById(R.id.create_masked_bulut_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
		((LinearLayout) findViewById(R.id.create_masked_konusmabalonu_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
		((LinearLayout) findViewById(R.id.create_masked_yuvarlak_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

	}

	/**
	 * Backgrounds of the two mode buttons. They are assigned in onCreate, so the mode handler
	 * needs onCreate to have finished.
	 */
	LinearLayout frameLayout;
	LinearLayout transparentLayout;

	/**
	 * Click handler for the frame and transparent buttons. It sets maskMode, swaps which mode
	 * layout is highlighted and applies the mask again; any other id only applies the mask again.
	 */
	public void maskTransparencyChanged(View sender) {
		Animation aniFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		sender.startAnimation(aniFadeIn);
		switch (sender.getId()) {
			case R.id.frame:
				// frame mode
				maskMode = 2;
				transparentLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
				frameLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
				break;
			case R.id.transparent:
				// transparent mode
				maskMode = 1;
				transparentLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
				frameLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
				break;
		}
		applyMask();
	}

	/**
	 * Click handler for the mask buttons. It derives a mipmap name from the resource name of the
	 * button's id and applies the mask again using it.
	 */
	public void pictureMaskChanged(View sender) {
		Animation aniFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

		sender.startAnimation(aniFadeIn);
		String name = sender.getResources().getResourceName(sender.getId());
		// Stripping the suffix and the package prefix leaves the entry name; for example
		// "tr.com.ea.a.a.mm:id/vm_kalp_1_button" becomes "vm_kalp_1".
		name = name.replace("_button", "");
		name = name.replace("tr.com.ea.a.a.mm:id/", "");

		// getIdentifier returns 0 when no mipmap has that name.
		maskResId = getResources().getIdentifier(name, "mipmap",
				getPackageName());
		applyMask();
	}

	/**
	 * Click handler for the mask category buttons. It shows only the bar belonging to the category
	 * and highlights the button's parent layout.
	 */
	public void pictureMaskFormatChanged(View sender) {
		LinearLayout selectedMaskTypeLayout = (LinearLayout) sender.getParent();
		Animation aniFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		selectedMaskTypeLayout.startAnimation(aniFadeIn);

		String name = sender.getResources().getResourceName(sender.getId());
		// Here the package prefix is kept. getIdentifier accepts a fully qualified
		// "package:type/entry" name, and "_mask_bar" is appended to the entry at the end of that
		// name.
		name = name.replace("_button", "");

		this.hideMaskBars();

		int maskBarResId = getResources().getIdentifier(name + "_mask_bar", "id", getPackageName());
		findViewById(maskBarResId).setVisibility(View.VISIBLE);
		selectedMaskTypeLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
	}

	@Override
	public void onBackPressed() {
		if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
			this.interstitialAd.show();
		} else {
			NavUtils.navigateUpFromSameTask(this);
		}
	}

	/**
	 * Only the OK button is handled here; the mask and mode buttons have their own handlers.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.ok_button) {
			saveAndExit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_frame_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		context = this;

		// Without an original bitmap there is nothing to mask, so the user goes back to
		// MenuActivity before any view is set up.
		if(ImageSession.getInstance().getOriginalBitmap() == null) {
			startActivity(new Intent(this, MenuActivity.class));
			finish();
			return;
		}

		// Starting state: the vm_kalp category is highlighted with its bar visible, the mask is
		// vm_kalp_1 and the mode is transparent, matching the highlight set on the mode layouts
		// below.
		hideMaskBars();
		((LinearLayout) findViewById(R.id.create_masked_kalp_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
		((LinearLayout) findViewById(R.id.vm_kalp_mask_bar)).setVisibility(View.VISIBLE);

		maskResId = R.mipmap.vm_kalp_1;
		// transparent mode
		maskMode = 1;

		pictureView = (ImageView) findViewById(R.id.picture);
		// The dialog must exist before applyMask runs, because applyMask shows it only when it is
		// non-null.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage(getString(R.string.processing_image));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Called before frameLayout and transparentLayout are bound; applyMask does not read them.
		applyMask();

		frameLayout = (LinearLayout) findViewById(R.id.frame_layout);
		transparentLayout = (LinearLayout) findViewById(R.id.transparent_layout);

		// Transparent is highlighted to match maskMode 1 set above.
		transparentLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
		frameLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

		this.interstitialAd = new InterstitialAd(getApplicationContext());
		this.interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
		this.interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				NavUtils.navigateUpFromSameTask(ImageFrameActivity.this);
			}
		});
		MediaHelper.showInterstitial(this, this.interstitialAd);
		// Analytics failures are swallowed so they cannot stop the screen from opening.
		try
		{
			Answers.getInstance().logCustom(
					new CustomEvent("EditorActivity")
							.putCustomAttribute("Page", "ImageFrame"));
		}
		catch (Exception ignored) { }
	}

	@Override
	protected void onDestroy() {
		// Cleared so a mask run that finishes after destruction skips updating the preview.
		pictureView = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is consumed here only when an interstitial is shown; its onAdClosed listener then
		// navigates up.
		switch (item.getItemId()) {
			case android.R.id.home:

				if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
					this.interstitialAd.show();
					return true;
				}
				else
				{
					return super.onOptionsItemSelected(item);
				}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
