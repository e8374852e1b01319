/*
 * Captures a burst of camera stills while the record button is held and turns them into an image
 * sequence for the encoder. The front camera is opened and previewed in onCreate; the camera
 * buttons swap facing by releasing the camera and reopening through configureCamera. Holding the
 * button starts a 500 ms timer whose ticks, run on the UI thread, take one picture at a time.
 * readyToCapture is the handshake with the picture callback, which decodes each JPEG into the
 * frames list. Releasing the button, reaching maxFrames or running out of memory sets
 * stopRequested and calls startProcessing. processVideo then saves the frames as numbered PNGs and
 * encodes them at the picked fps.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Toast;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tr.com.ea.a.mm.R;

import melterix.util.CameraPreview;
import melterix.util.StorageUtils;

public class GifCamcorderActivity extends BaseVideoActivity {

	// ------------------------------------------------------------------------

	ImageButton backCameraButton;
	ImageButton frontCameraButton;
	ImageButton recordButton;
	/**
	 * Rotation returned by CameraPreview.attachCamera. It is passed to the encoder, taken from 360
	 * for the front camera.
	 */
	private int cameraRotation;
	NumberPicker fpsPicker;
	NumberPicker frameCountPicker;

	// ------------------------------------------------------------------------

	private Camera camera;
	private CameraPreview cameraPreview;
	/**
	 * Tells configureCamera which camera to open. The find methods also set it whenever they find
	 * a match.
	 */
	private boolean useFrontCamera = true;
	private Context context;
	private Camera.PictureCallback pictureCallback;
	/**
	 * Decoded frames in capture order; each index becomes the PNG file number. Cleared on back, on
	 * create and after encoding.
	 */
	private List<Bitmap> frames = new ArrayList<Bitmap>();
	/**
	 * True while no picture is in flight. A tick clears it before takePicture and the callback
	 * sets it again, so at most one capture runs at a time.
	 */
	private boolean readyToCapture;
	/**
	 * Once true, touches are ignored and the frame-limit check on each tick no longer fires.
	 */
	private boolean stopRequested;

	Timer captureTimer;
	TimerTask captureTask;
	/**
	 * Rate handed to the encoder, pickable from 2 to 10. Capture itself follows the fixed 500 ms
	 * tick.
	 */
	int fps = 5;
	int maxFrames = 10;

	// ------------------------------------------------------------------------

	private int findFrontCameraId() {
		// Returns -1 when no front-facing camera exists. Finding one also sets useFrontCamera to
		// true.
		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				useFrontCamera = true;
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	// ------------------------------------------------------------------------

	private int findBackCameraId() {
		// Same as findFrontCameraId for the back camera: returns -1 when none exists, and a match
		// sets useFrontCamera to false.
		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				useFrontCamera = false;
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	// ------------------------------------------------------------------------

	private Camera.PictureCallback createPictureCallback() {
		return new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					if (data != null) {
						// Each frame is kept as a full decoded bitmap, so memory grows with every
						// capture. An OutOfMemoryError ends the recording below.
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						frames.add(bitmap);
					}
					cameraPreview.setBackgroundResource(R.drawable.unselectedborder);
					readyToCapture = true;
				} catch (OutOfMemoryError error) {
					// Recording stops and the frames kept so far are processed. readyToCapture
					// stays false, so later ticks take no more pictures.
					stopRequested = true;
					startProcessing();
					cameraPreview.setBackgroundResource(R.drawable.unselectedborder);
				}
			}
		};
	}

	// ------------------------------------------------------------------------

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	// ------------------------------------------------------------------------

	private boolean hasCamera(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			return false;
		}
	}

	// ------------------------------------------------------------------------

	private void startPreview() {
		try {
			cameraPreview = (CameraPreview) findViewById(R.id.cameraView);
			// A RuntimeException while opening or attaching the front camera ends in the toast
			// below.
			int cameraId = findFrontCameraId();

			camera = Camera.open(cameraId);
			// attachCamera receives the camera id and returns the rotation used at encode time.
			cameraRotation = cameraPreview.attachCamera(camera, this, cameraId);
			pictureCallback = createPictureCallback();
			cameraPreview.startCameraPreview(camera);
		} catch (RuntimeException e) {
			Toast.makeText(context, "Fail to connect to camera service!", Toast.LENGTH_LONG).show();
		}
	}

	// ------------------------------------------------------------------------

	public void configureCamera() {
		int cameraId = -1;
		Camera.Parameters parameters;
		Camera.Size previewSize;
		Camera.Size pictureSize;
		if (useFrontCamera) {
			cameraId = findFrontCameraId();
		} else {
			cameraId = findBackCameraId();
		}
		// No camera with the wanted facing exists, so this returns and camera stays null; both
		// callers release the old camera just before.
		if (cameraId < 0) {
			return;
		}

		camera = Camera.open(cameraId);
		parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		previewSize = parameters.getPreviewSize();
		for (Camera.Size size : sizes) {
			// Takes the first supported size with either side equal to 640, or else keeps the
			// current size. The picture size below uses the same rule.
			if (size.width == 640 || size.height == 640) {
				previewSize = size;
				break;
			}
		}
		parameters.setPreviewSize(previewSize.width, previewSize.height);

		sizes = parameters.getSupportedPictureSizes();
		pictureSize = parameters.getPictureSize();
		for (Camera.Size size : sizes) {
			if (size.width == 640 || size.height == 640) {
				pictureSize = size;
				break;
			}
		}
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		// Low JPEG quality keeps the data delivered to the picture callback small.
		parameters.setJpegQuality(40);
		cameraRotation = cameraPreview.attachCamera(camera, this, cameraId);
		camera.setParameters(parameters);
		pictureCallback = createPictureCallback();
		cameraPreview.startCameraPreview(camera);
	}

	// ------------------------------------------------------------------------

	@Override
	public VideoView getVideoView() {
		return null;
	}

	// ------------------------------------------------------------------------

	public void onBackCameraClick(View view) {
		backCameraButton.setVisibility(View.GONE);
		frontCameraButton.setVisibility(View.VISIBLE);
		useFrontCamera = false;
		releaseCamera();
		// configureCamera reads useFrontCamera, so the flag is set before this call.
		configureCamera();
	}

	// ------------------------------------------------------------------------

	public void onBackClick(View view) {
		frames.clear();
		releaseCamera();
		NavUtils.navigateUpFromSameTask(this);
	}

	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gif_camcorder_activity);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init(this, false, true, false);
		context = this;

		backCameraButton = (ImageButton) findViewById(R.id.back_camera_button);
		frontCameraButton = (ImageButton) findViewById(R.id.front_camera_button);
		recordButton = (ImageButton) findViewById(R.id.record_button);
		stopRequested = false;
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// After a stop every touch is consumed and ignored. The timer is already
				// cancelled, and a cancelled java.util.Timer cannot be scheduled again.
				if (stopRequested) {
					return true;
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Takes the first picture on press, then tries again every 500 ms while the
					// button is held.
					captureTimer.schedule(captureTask, 0, 500);
					break;
				case MotionEvent.ACTION_UP:
					captureTimer.cancel();
					// Clearing readyToCapture keeps a tick already posted from taking another
					// picture.
					readyToCapture = false;
					stopRequested = true;
					startProcessing();
					break;
				}
				return true;
			}
		});

		// Starts ready, so the first tick after a press takes a picture at once.
		readyToCapture = true;
		frames.clear();
		useFrontCamera = true;
		startPreview();

		captureTask = new TimerTask() {

			@Override
			public void run() {
				// Timer ticks run on a background thread. The work is posted to the UI thread, so
				// the flags and frame list are handled on the same thread as the touch handler.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Hitting the frame limit before a stop request cancels the timer and
						// processes once. readyToCapture is cleared, so no picture is taken on this
						// tick; a tick after a stop does nothing.
						if (frames.size() >= maxFrames && !stopRequested) {
							captureTimer.cancel();
							readyToCapture = false;
							stopRequested = true;
							startProcessing();
						}
						if (readyToCapture) {
							readyToCapture = false;
							cameraPreview.setBackgroundResource(R.drawable.camera_recording_border);
							try {
								camera.takePicture(null, null, pictureCallback);
							} catch (Exception e) {
								// the next tick tries again
								readyToCapture = true;
							}
						}
					}
				});
			}
		};
		// A daemon timer, so its thread does not keep the process alive.
		captureTimer = new Timer(true);

		fpsPicker = (NumberPicker) findViewById(R.id.camera_fps);
		fpsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				fps = newVal;
			}
		});
		frameCountPicker = (NumberPicker) findViewById(R.id.camera_frame);
		frameCountPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				maxFrames = newVal;
			}
		});

		fpsPicker.setMinValue(2);
		fpsPicker.setMaxValue(10);
		fpsPicker.setValue(fps);
		fpsPicker.clearFocus();
		fpsPicker.setWrapSelectorWheel(true);

		frameCountPicker.setMinValue(5);
		frameCountPicker.setMaxValue(10);
		frameCountPicker.setValue(maxFrames);
		frameCountPicker.clearFocus();
		frameCountPicker.setWrapSelectorWheel(true);
		try {
			Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "GifCamcorder"));
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		// Cancels the timer so no tick runs against a released camera.
		if (captureTimer != null) captureTimer.cancel();
		releaseCamera();
		super.onDestroy();
	}

	// ------------------------------------------------------------------------

	public void onFrontCameraClick(View view) {
		backCameraButton.setVisibility(View.VISIBLE);
		frontCameraButton.setVisibility(View.GONE);
		useFrontCamera = true;
		releaseCamera();
		configureCamera();
	}

	// ------------------------------------------------------------------------

	@Override
	protected void onPause() {
		super.onPause();
		// Released on pause; onResume reopens the camera when camera is null.
		releaseCamera();
	}

	// ------------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (!hasCamera(context)) {
				Toast.makeText(context, "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
				finish();
			}

			if (camera == null) {
				// Reopens only when findFrontCameraId returns an index above 0, which also makes
				// configureCamera open the front camera. Otherwise the one-camera toast shows and
				// no camera is opened.
				if (findFrontCameraId() > 0) {
					releaseCamera();
					configureCamera();
				} else {
					Toast.makeText(context, "Sorry, your phone has only one camera!", Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			// Any exception during the check or the reopening sends the user to the menu.
			startActivity(new Intent(this, MenuActivity.class));
			return;
		}
	}

	// -------------------------------------------------------------------------

	@Override
	protected boolean isProcessingEnabled() {
		return frames.size() > 0;
	}

	// -------------------------------------------------------------------------

	@Override
	public void processVideo() {
		processDialog.setProgress(100);
		for (int i = 0; i < frames.size(); i++) {
			// Files are named img-melterix0.png, img-melterix1.png and so on, matching the %d
			// pattern given to the encoder. Progress rises by 100 per saved frame.
			FfmpegCommands.addTempFile(StorageUtils.saveBitmapAs(frames.get(i), "img-melterix" + i + ".png", this));
			// With 3 frames, progress moves 100, 200, 300, 400, ending at getProgressOffset's
			// (3+1)*100 = 400 before encoding starts.
			processDialog.setProgress(100 * (i + 2));
		}
		// For the front camera the rotation is taken from 360, so 90 becomes 270. The back camera
		// passes it unchanged.
		FfmpegCommands.encodeImageSequence(this, processDialog, this, StorageUtils.getAppPicturesDir(this) + "/img-melterix%d.png", fps, useFrontCamera ? 360 - cameraRotation : cameraRotation, getProgressOffset());
		// Cleared only after getProgressOffset has been read above, because that value depends on
		// the list size.
		frames.clear();
	}

	// ------------------------------------------------------------------------

	@Override
	public int getProgressOffset() {
		// One 100 step for the start plus one per frame, which is the value processVideo's own
		// progress ends at.
		return (frames.size() + 1) * 100;
	}

	// ------------------------------------------------------------------------

	@Override
	public void prepareOutput() {
		// Leaves frames*100 more above the offset; with 10 frames the max is 1000 + 1100 = 2100.
		// It reads the list size, so it gives this range only while the frames are still held.
		processDialog.setMax(frames.size() * 100 + getProgressOffset());
	}

	// ------------------------------------------------------------------------

}
