/*
 * Covers the three ways a GIF gets made: from picked pictures, from the camera while record is
 * held, and by joining GIFs. Inputs are made with ffmpeg's lavfi sources, and the camera is
 * replaced by HostCamera, which hands back a JPEG the test sets. Each screen's static input lists
 * are cleared or filled before it is built, since the screens read them. The outputs are probed
 * through TestMedia for frame count, duration, size and sampled colours.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import melterix.TestMedia;
import melterix.ffmpeg.FrameCallback;
import melterix.util.DoubleProgressDialog;
import tr.com.ea.a.mm.R;

/** GIFs made from pictures, from the camera, and joined from GIFs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestMedia.ProbingRetriever.class, GifCreateTest.HostCamera.class})
public class GifCreateTest {
    // A fresh folder per test holds the inputs ffmpeg makes.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The host's camera: each picture is the JPEG that the test gives it. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow itself; the test sets the bytes on the
         * class before the screen takes a picture.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Only the JPEG callback is called, at once and with a null camera; the shutter and
            // raw callbacks are never called.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    /** A picture (one frame) or a 1 s GIF from a lavfi source. */
    String make(String name, String source) throws Exception {
        String path = new File(folder.getRoot(), name).getPath();
        // Names ending in .gif get 10 frames, all others a single frame; ffmpeg picks the output
        // format from the extension.
        TestMedia.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-frames:v",
                name.endsWith(".gif") ? "10" : "1", path);
        return path;
    }

    static int center(Bitmap b) {
        // Samples the centre pixel by integer division, e.g. (40,30) in an 80x60 picture.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void picturesPickedBecomeAGifAtTheChosenRate() throws Exception {
        // selectedPictures and the create screen's pictures are static, so both are cleared before
        // three 80x60 red, green and blue pictures are queued.
        PictureSelectionActivity.selectedPictures.clear();
        for (String c : Arrays.asList("red", "green", "blue")) {
            PictureSelectionActivity.selectedPictures.add(make(c + ".png", "color=c=" + c + ":s=80x60"));
        }
        GifCreateFromPicturesActivity.clearPictures();
        GifCreateFromPicturesActivity screen = Robolectric.buildActivity(GifCreateFromPicturesActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridview);
        // Tapping the first grid cell must open the picker in multi-selection mode; its result
        // carries an empty intent, because the pictures travel through the static list.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(PictureSelectionActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("MULTI_SELECTION", false));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
        // The frame-rate slider is set to 2 pictures a second.
        TestScreens.slide(screen, R.id.fps_slider, 2);

        String out = TestScreens.ok(screen);
        // Three pictures and the last one again, at 2 a second.
        assertEquals(4, TestMedia.frames(out));
        // Four frames at 2 a second last 2.0 s; the frame at 1.5 s is the fourth, the repeated
        // blue picture, checked by strong blue and little red.
        assertEquals(2.0, TestMedia.duration(out), 0.05);
        assertTrue(TestMedia.red(center(TestMedia.frame(out, 0))));
        int last = center(TestMedia.frame(out, 1.5));
        assertTrue(Color.blue(last) > 200 && Color.red(last) < 80);
    }

    @Test
    public void holdingRecordTakesPicturesForAGif() throws Exception {
        // The camera's pictures are one 160x120 landscape JPEG of the lavfi test pattern.
        HostCamera.jpeg = Files.readAllBytes(new File(make("cam.jpg", "testsrc=size=160x120")).toPath());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        // Two cameras are registered, back at index 0 turned 90 and front at index 1 turned 270,
        // and the camera feature is declared so the screen finds them.
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        GifCamcorderActivity screen = Robolectric.buildActivity(GifCamcorderActivity.class).setup().get();
        NumberPicker fps = screen.findViewById(R.id.camera_fps), count = screen.findViewById(R.id.camera_frame);
        // The listeners are called directly with old and new values: frame rate 5 to 4, picture
        // count 10 to 5.
        shadowOf(fps).getOnValueChangeListener().onValueChange(fps, 5, 4);
        shadowOf(count).getOnValueChangeListener().onValueChange(count, 10, 5);
        View record = screen.findViewById(R.id.record_button);
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Held until the fifth picture stops the recording.
        // The main looper's posted work is run a task at a time: the job that the fifth picture starts may
        // end within one idle() on a loaded machine, and its progress dialog is to be seen showing.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 1500 rounds, so at most about 30 s of 20 ms sleeps, before the loop gives up.
        for (int i = 0; i < 1500 && !screen.processDialog.isShowing(); i++) {
            if (main.isIdle()) Thread.sleep(20);
            else main.runOneTask();
        }
        // The release comes 5 s after the press in event time, once recording has stopped.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 5, 5, 0));

        String out = TestScreens.done(screen, GifEditorActivity.class);
        assertEquals(out, GifEditorActivity.getGifPath());
        assertEquals(5, TestMedia.frames(out));
        // Five frames at 4 a second last 1.25 s.
        assertEquals(1.25, TestMedia.duration(out), 0.05);
        // The front camera's landscape pictures turned upright, fitted in 640x640.
        assertEquals("480x640", TestMedia.size(out));
    }

    @Test
    public void joinGifsJoinsTheSelectedGifsOneAfterTheOther() throws Exception {
        // joinGifs reads its inputs from the static getGifPaths list, so it is cleared before the
        // two GIFs are added.
        FfmpegCommands.getGifPaths().clear();
        // A landscape 160x120 test-pattern GIF and a portrait 120x160 red one, each 10 frames at
        // 10 fps, so 1 s long.
        FfmpegCommands.getGifPaths().add(make("a.gif", "testsrc=size=160x120:rate=10"));
        FfmpegCommands.getGifPaths().add(make("b.gif", "color=c=red:s=120x160:r=10"));
        final String[] result = new String[2];
        // The callback stores the path or the failure message in the array, since it runs later on
        // the job; progress and messages are ignored.
        FfmpegCommands.joinGifs(RuntimeEnvironment.getApplication(),
                new DoubleProgressDialog(RuntimeEnvironment.getApplication()), new FrameCallback() {
                    public void onSuccess(String path) {
                        result[0] = path;
                    }

                    public void onFailure(String message) {
                        result[1] = message;
                    }

                    public void onProgress(int progress) {
                    }

                    public void onMessage(String message) {
                    }
                }, 0, "");
        // After the job ends, the test still waits until one of the two slots is filled.
        TestMedia.awaitJob();
        TestScreens.waitFor(() -> result[0] != null || result[1] != null);
        assertEquals(null, result[1]);
        String out = result[0];
        assertEquals(FfmpegCommands.getOutputPath(), out);
        assertEquals("gif", TestMedia.probe(out, "stream=codec_name"));
        assertEquals("640x640", TestMedia.size(out));
        // 10 + 10 frames fill a 640x640 output holding both shapes; a non-red first frame and a
        // red frame at 1.9 s show the inputs joined in list order.
        assertEquals(20, TestMedia.frames(out));
        assertTrue(!TestMedia.red(center(TestMedia.frame(out, 0))));
        assertTrue(TestMedia.red(center(TestMedia.frame(out, 1.9))));
    }
}
