/*
 * Pairs two events that can come in either order, a camera handed in and the surface being
 * created, and starts the preview on whichever comes second; camera and surfaceReady record the
 * first. attachCamera only sets the display orientation for the given camera id and does not start
 * the preview.
 */
package melterix.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows a camera's live picture. The preview starts once both the camera has been given and the
 * surface exists, whichever comes last.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private boolean surfaceReady;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Turns the preview upright for the screen's current rotation and returns that angle
     * (clockwise degrees). The back camera's pictures need the same turn; the front camera's
     * preview is mirrored, so its pictures need 360 minus it, as GifCamcorderActivity gives the
     * encoder.
     */
    public int attachCamera(Camera camera, Activity activity, int cameraId) {
        this.camera = camera;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation answers 0 to 3 quarter turns, so this gives 0, 90, 180 or 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the turn is reversed. Example: orientation 270 in
            // portrait gives (360 - 270) % 360 = 90.
            rotation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Example: a back camera with orientation 90 gives 90 in portrait and 0 at screen
            // rotation 90.
            rotation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(rotation);
        return rotation;
    }

    public void startCameraPreview(Camera camera) {
        this.camera = camera;
        // Without a surface the camera is only kept, and surfaceCreated starts the preview later.
        if (surfaceReady) {
            showPreview();
        }
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // The camera was released or is busy; the screen opens it again on resume.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A later startCameraPreview then waits for the next surfaceCreated instead of drawing
        // onto a surface that is gone.
        surfaceReady = false;
    }

}
