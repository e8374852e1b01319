/*
 * Lets the user pick one of nineteen preset filters for the shared ImageSession image, with a
 * 96x96 thumbnail of each preset and a full-size preview of the chosen one. A tap on a thumbnail
 * goes through onClick to createEffect, which builds the filter, highlights its layout, scrolls it
 * into view and resets the slider. applyEffect then runs the filter on a background thread and
 * posts the processed bitmap back. The slider only changes the strength of the current filter and
 * applies it again. The OK button saves the session image and opens ImageEditorActivity, while
 * back and up show a loaded interstitial before navigating up.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.filter.BlurFilter;
import melterix.filter.ChannelFilter;
import melterix.filter.ColorGainFilter;
import melterix.filter.GammaFilter;
import melterix.filter.GrayscaleFilter;
import melterix.filter.ImageFilter;
import melterix.filter.InvertFilter;
import melterix.filter.MirrorFilter;
import melterix.filter.PosterizeFilter;
import melterix.filter.RoundMaskFilter;
import melterix.filter.SepiaFilter;
import melterix.filter.TintFilter;
import melterix.util.BitmapUtils;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

/**
 * Fotoğrafa etki uygular ve önizlemesini gösterir.
 */

public class ImageFilterActivity extends AppCompatActivity {

	private ImageSession imageEditor;

	private ImageView imageView;

	private ProgressDialog progressDialog;

	private SeekBar slider;

	/**
	 * Filter currently chosen, read by the slider listener and by the worker thread. It is null
	 * until the first onClick, or after onClick gets an id that has no case in createEffect.
	 */
	private ImageFilter effect;

	private View clickedView;

	private View selectedLayout;

	/**
	 * Layout highlighted before the current one, kept so selectLayout can reset its border; null
	 * until the first selection.
	 */
	private View previousLayout;

	InterstitialAd interstitialAd;

	/**
	 * Applies the current filter again whenever the user drags the slider.
	 */
	private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {

		private boolean isSliderTouched(SeekBar seekBar, boolean fromUser) {
			// Programmatic setProgress calls, such as the reset to 50 in createEffect, arrive with
			// fromUser false and are ignored here, so they do not start a second filter run.
			return fromUser && seekBar.getId() == slider.getId();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			if (isSliderTouched(seekBar, fromUser) && effect != null) {
				// Progress 0 is raised to 1 so the strength passed to the filter is never zero;
				// for example progress 0 gives strength 1 and 37 stays 37.
				int newValue = progress == 0 ? 1 : progress;
				effect.setStrength(newValue);
				applyEffect();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};

	/**
	 * Maps a command view id to a new filter with its preset parameters. As side effects it moves
	 * the selection border to the matching layout, scrolls that layout into view and resets the
	 * slider to 50. It returns null for an id with no case.
	 */
	private ImageFilter createEffect(int commandId) {
		ImageFilter result = null;
		slider.setProgress(50);

		switch (commandId) {
			case R.id.gaussianBlurCommand:
				selectLayout(R.id.gaussianBlurLayout);
				result = new BlurFilter();
				break;
			case R.id.grayscaleCommand:
				selectLayout(R.id.grayscaleLayout);
				result = new GrayscaleFilter();
				break;
			case R.id.tintCommand:
				selectLayout(R.id.tintLayout);
				result = new TintFilter(0);
				break;
			case R.id.blackFrameCommand:
				selectLayout(R.id.blackFrameLayout);
				result = new RoundMaskFilter();
				break;
			case R.id.sepiaCommand1:
				selectLayout(R.id.sepia1Layout);
				result = new SepiaFilter(2, 1, 0, 20);
				break;
			case R.id.sepiaCommand2:
				selectLayout(R.id.sepia2Layout);
				result = new SepiaFilter(2, 2, 0, 20);
				break;
			case R.id.sepiaCommand3:
				selectLayout(R.id.sepia3Layout);
				result = new SepiaFilter(1.62, 0.78, 1.21, 20);
				break;
			case R.id.sepiaCommand4:
				selectLayout(R.id.sepia4Layout);
				result = new SepiaFilter(1.62, 1.28, 1.01, 45);
				break;
			case R.id.colorFilterCommand1:
				selectLayout(R.id.colorFilter1Layout);
				result = new ColorGainFilter(1.1, 0.7, 0.7);
				break;
			case R.id.colorFilterCommand2:
				selectLayout(R.id.colorFilter2Layout);
				result = new ColorGainFilter(0.7, 1.1, 0.7);
				break;
			case R.id.colorFilterCommand3:
				selectLayout(R.id.colorFilter3Layout);
				result = new ColorGainFilter(0.7, 0.7, 1.1);
				break;
			case R.id.colorFilterCommand4:
				selectLayout(R.id.colorFilter4Layout);
				result = new ColorGainFilter(1.3,1.1,0.8);
				break;
			case R.id.decreaseColorDepthCommand:
				selectLayout(R.id.decreaseColorDepthLayout);
				result = new PosterizeFilter(128);
				break;
			case R.id.gammaCorrectionCommand:
				selectLayout(R.id.gammaCorrectionLayout);
				result = new GammaFilter(0.6,0.5,0.7);
				break;
			case R.id.invertColorCommand:
				selectLayout(R.id.invertColorLayout);
				result = new InvertFilter();
				break;
			case R.id.colorBoostCommandBlue:
				selectLayout(R.id.colorBoostBlueLayout);
				result = new ChannelFilter(0xff0000ff);
				break;
			case R.id.colorBoostCommandGreen:
				selectLayout(R.id.colorBoostGreenLayout);
				result = new ChannelFilter(0xff00ff00);
				break;
			case R.id.colorBoostCommandRed:
				selectLayout(R.id.colorBoostRedLayout);
				result = new ChannelFilter(0xffff0000);
				break;
			case R.id.mirrorCommand:
				selectLayout(R.id.mirrorLayout);
				result = new MirrorFilter();
				break;
		}
		// Every id in commandIds has a case above, so loadThumbnails never calls apply on null.
		return result;
	}

	/**
	 * Ids of the thumbnail views, each also a case in createEffect; loadThumbnails walks this
	 * array to render the previews.
	 */
	public static final Integer[] commandIds = new Integer[] {
			R.id.gaussianBlurCommand, R.id.grayscaleCommand, R.id.tintCommand,
			R.id.blackFrameCommand, R.id.colorBoostCommandRed,
			R.id.colorBoostCommandGreen, R.id.colorBoostCommandBlue,
			R.id.colorFilterCommand1, R.id.colorFilterCommand2,
			R.id.colorFilterCommand3, R.id.colorFilterCommand4,
			R.id.decreaseColorDepthCommand, R.id.gammaCorrectionCommand,
			R.id.invertColorCommand, R.id.mirrorCommand, R.id.sepiaCommand1,
			R.id.sepiaCommand2, R.id.sepiaCommand3, R.id.sepiaCommand4 };

	/**
	 * Moves the selected border from the previous layout to the one with this id, then scrolls the
	 * bottom strip so that layout sits in the middle of the screen.
	 */
	private void selectLayout(int id) {

		this.selectedLayout = findViewById(id);
		this.selectedLayout.setBackgroundResource(R.drawable.selectedborder);
		if (this.previousLayout != null) {
			this.previousLayout.setBackgroundResource(R.drawable.unselectedborder);
		}
		this.previousLayout = selectedLayout;

		HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.bottom_options);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// Offset that centres the layout. For example, a screen width of 1080 and a layout width
		// of 200 give an offset of 440, so the scroll goes to left - 440.
		int offset = (width - selectedLayout.getWidth())/2;
		sv.smoothScrollTo(selectedLayout.getLeft()-offset, selectedLayout.getTop());

	}

	/**
	 * Binds the views, builds the progress dialog and wires the slider. It must run after
	 * setContentView and only once the session has an original bitmap, since loadThumbnails reads
	 * it.
	 */
	private void initViews() {
		imageEditor = ImageSession.getInstance();
		imageView = (ImageView) findViewById(R.id.image_view);

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage(getString(R.string.processing_image));
		progressDialog.setIndeterminate(true);
		// The user cannot cancel the dialog; only the worker's UI callback in applyEffect
		// dismisses it.
		progressDialog.setCancelable(false);

		slider = (SeekBar) findViewById(R.id.slider);
		slider.setOnSeekBarChangeListener(sliderListener);
		loadThumbnails();
	}

	/**
	 * Shows the original image, then renders every preset onto one shared 96x96 copy. Each
	 * createEffect call here also moves the selection, so the final onClick on colorFilterCommand4
	 * decides which preset starts selected and applied.
	 */
	private void loadThumbnails() {

		imageView.setImageBitmap(imageEditor.getOriginalBitmap());
		Bitmap smallBitmap = BitmapUtils.resizeBitmap(
				imageEditor.getOriginalBitmap(), 96, 96, false);

		for (int commandId : commandIds) {
			((ImageView) findViewById(commandId)).setImageBitmap(createEffect(
					commandId).apply(smallBitmap));
		}
		onClick(findViewById(R.id.colorFilterCommand4));
	}

	/**
	 * Runs the current filter off the UI thread while the progress dialog is shown, then shows the
	 * result on the UI thread.
	 */
	private void applyEffect() {
		if (progressDialog != null) {
			progressDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (effect != null) {
					// Locking on the activity makes runs started by quick slider moves apply to
					// the session one after another rather than at the same time.
					synchronized (ImageFilterActivity.this) {
						ImageSession.getInstance().applyEffect(effect);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// onDestroy clears imageView, so a run that finishes after the screen has
						// closed sends the user to MenuActivity instead of updating the preview.
						if(isDestroyed() || imageView == null || progressDialog == null)
						{
							Intent intent = new Intent(ImageFilterActivity.this, MenuActivity.class);
							startActivity(intent);
						}
						else
						{
							// This branch is the only place the dialog that the run opened gets
							// dismissed.
							imageView.setImageBitmap(imageEditor.getProcessedBitmap());
							progressDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Writes the session image through ImageSession and opens ImageEditorActivity; this activity
	 * is not finished here.
	 */
	private void saveAndExit() {
		imageEditor.saveImage(this, null);

		Intent intent = new Intent(this, ImageEditorActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {

		// A loaded interstitial is shown first, and its onAdClosed listener set in onCreate does
		// the navigation up instead.
		if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
			this.interstitialAd.show();
		} else {
			NavUtils.navigateUpFromSameTask(this);
		}
	}

	/**
	 * Handler for the thumbnail views and the OK button; any id other than ok_button is treated as
	 * a filter choice.
	 */
	public void onClick(View v) {
		clickedView = v;
		if (clickedView.getId() != R.id.ok_button) {
			effect = createEffect(clickedView.getId());
			applyEffect();
		} else {
			saveAndExit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is added, so this call and the
		// fullscreen flags come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_filter_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Without an original bitmap in the session there is nothing to filter, so the user goes
		// back to MenuActivity before any view that reads the image is set up.
		if(ImageSession.getInstance().getOriginalBitmap() == null) {
			startActivity(new Intent(this, MenuActivity.class));
			finish();
			return;
		}

		initViews();
		MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

		this.interstitialAd = new InterstitialAd(getApplicationContext());
		this.interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
		this.interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				NavUtils.navigateUpFromSameTask(ImageFilterActivity.this);
			}
		});

		MediaHelper.showInterstitial(this, this.interstitialAd);

		// Analytics failures are swallowed so they cannot stop the screen from opening.
		try
		{
			Answers.getInstance().logCustom(
					new CustomEvent("EditorActivity")
							.putCustomAttribute("Page", "ImageFilter"));
		}
		catch (Exception ignored) { }
	}

	@Override
	protected void onDestroy() {
		// Cleared so the pending worker callback in applyEffect can tell that the screen is gone.
		imageView = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is consumed here only when an interstitial is shown; otherwise the default up
		// handling runs.
		switch (item.getItemId()) {
			case android.R.id.home:

				if (this.interstitialAd != null && this.interstitialAd.isLoaded())
				{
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
