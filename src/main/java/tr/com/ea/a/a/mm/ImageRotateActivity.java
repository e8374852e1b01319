/*
 * Rotates the shared ImageSession image and previews it, either in quarter turns from two buttons
 * or freely from a slider. The buttons keep angle within 0 to 359 and move the slider to the
 * matching position, while the slider sets angle from its progress. oppositeProgress and
 * oppositeAngle convert between the two with a 180 shift, so progress 180 means angle 0. Each
 * change applies a BitmapRotator to the session on the UI thread and shows the processed bitmap,
 * and OK saves and opens ImageEditorActivity.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import tr.com.ea.a.mm.R;

import melterix.filter.BitmapRotator;
import melterix.util.ImageSession;
import melterix.util.MediaHelper;

/**
 * Resmi sağa sola döndürür ve önizlemesini gösterir.
 */

public class ImageRotateActivity extends AppCompatActivity {

	private ImageView imageView;
	private SeekBar rotateSlider;
	private ImageButton rotateLeftButton;
	private ImageButton rotateRightButton;

	InterstitialAd interstitialAd;

	private ImageSession imageEditor;
	/**
	 * Current rotation in degrees, shared by the button path and the slider path.
	 */
	private int angle = 0;

	private View.OnClickListener leftClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 270 acts as a quarter turn the other way, because rotateBy reduces the sum modulo
			// 360.
			rotateBy(270);
		}
	};

	private View.OnClickListener rightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rotateBy(+90);
		}
	};

	private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
		private boolean isSliderTouched(SeekBar seekBar, boolean fromUser) {
			// Ignores programmatic changes such as the setProgress in rotateBy, which arrive with
			// fromUser false, so a button press does not also trigger applyRotation.
			return fromUser && seekBar.getId() == rotateSlider.getId();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if (isSliderTouched(seekBar, fromUser)) {
				applyRotation();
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
	 * Shifts a value by half a turn: values above 180 lose 180, values below gain 180, and 180
	 * itself maps to 0, so 90 gives 270 and 270 gives 90. For inputs from 0 to 359, applying it
	 * twice returns the input.
	 */
	private int oppositeAngle(int value) {
		if (value > 180) {
			return value - 180;
		} else if (value < 180) {
			return value + 180;
		}
		return 0;
	}

	/**
	 * Same mapping as oppositeAngle, used in the angle-to-progress direction.
	 */
	private int oppositeProgress(int value) {
		if (value > 180) {
			return value - 180;
		} else if (value < 180) {
			return value + 180;
		}
		return 0;
	}

	/**
	 * Example: from angle 0, a left press gives (0 + 270) % 360 = 270 and slider progress 90; a
	 * right press after that gives 360 % 360 = 0 and progress 180.
	 */
	private void rotateBy(int degrees) {
		BitmapRotator bitmapRotator = new BitmapRotator();
		angle = (angle + degrees) % 360;
		bitmapRotator.setAngle(angle);
		rotateSlider.setProgress(oppositeProgress(angle));
		imageEditor.applyEffect(bitmapRotator);
		imageView.setImageBitmap(imageEditor.getProcessedBitmap());
	}

	private void initViews() {
		imageEditor = ImageSession.getInstance();

		imageView = (ImageView) findViewById(R.id.image_view);

		rotateSlider = (SeekBar) findViewById(R.id.slider);
		rotateSlider.setOnSeekBarChangeListener(sliderListener);

		rotateLeftButton = (ImageButton) findViewById(R.id.rotate_left_button);

		rotateRightButton = (ImageButton) findViewById(R.id.rotate_right_button);
		rotateLeftButton.setOnClickListener(leftClickListener);
		rotateRightButton.setOnClickListener(rightClickListener);

		showImage();
	}

	private void showImage() {
		imageView.setImageBitmap(imageEditor.getOriginalBitmap());
	}

	/**
	 * The slider progress is converted with oppositeAngle before use, so progress 180 applies
	 * angle 0 and progress 90 applies 270; the rotator gets that converted angle through setAngle.
	 */
	private void applyRotation() {
		BitmapRotator bitmapRotator = new BitmapRotator(
				rotateSlider.getProgress());
		angle = oppositeAngle(rotateSlider.getProgress());
		bitmapRotator.setAngle(angle);
		imageEditor.applyEffect(bitmapRotator);
		imageView.setImageBitmap(imageEditor.getProcessedBitmap());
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

		if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
			this.interstitialAd.show();
		} else {
			NavUtils.navigateUpFromSameTask(this);
		}
	}

	public void onClick(View v) {

		if (v.getId() == R.id.ok_button) {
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
		setContentView(R.layout.image_rotate_editor);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Without an original bitmap there is nothing to rotate, so the user goes back to
		// MenuActivity before initViews reads the image.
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
				NavUtils.navigateUpFromSameTask(ImageRotateActivity.this);
			}
		});
		
		MediaHelper.showInterstitial(this, this.interstitialAd);

		try
		{
			Answers.getInstance().logCustom(
					new CustomEvent("EditorActivity")
							.putCustomAttribute("Page", "ImageRotate"));
		}
		catch (Exception ignored) { }
	}

	@Override
	protected void onDestroy() {
		// Cleared when the screen is destroyed.
		imageView = null;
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
