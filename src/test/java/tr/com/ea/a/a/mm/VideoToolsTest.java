/*
 * Runs each editor tool on generated clips and checks the video, GIF or picture it produces. A
 * test sets the source with current or pick, opens the tool with open, works its controls, then
 * runToEditor waits for the job, checks that the progress bar ended full, presses the ready button
 * and confirms that the editor opens on the output. Results are compared with the source by size,
 * stream list, duration and pixel difference between decoded frames, with thresholds loose enough
 * for re-encoding. FfmpegCommands' paths, EncodeState's flags and the paid flag are static and
 * shared across screens, so some tests set them before opening a screen.
 */
package tr.com.ea.a.a.mm;

import static melterix.TestMedia.diff;
import static melterix.TestMedia.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.ea.a.a.mm.TestScreens.assertBackWithoutJob;
import static tr.com.ea.a.a.mm.TestScreens.awaitReady;
import static tr.com.ea.a.a.mm.TestScreens.current;
import static tr.com.ea.a.a.mm.TestScreens.drag;
import static tr.com.ea.a.a.mm.TestScreens.open;
import static tr.com.ea.a.a.mm.TestScreens.pick;
import static tr.com.ea.a.a.mm.TestScreens.pressReady;
import static tr.com.ea.a.a.mm.TestScreens.range;
import static tr.com.ea.a.a.mm.TestScreens.slide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;

import tr.com.ea.a.mm.R;

import melterix.TestMedia;
import melterix.billing.BillingService;
import melterix.ffmpeg.EncodeState;
import melterix.util.CropImageView;
import melterix.util.ImageSession;

/** Each tool of the video editor run as a user runs it on a real clip; the result opens in the next editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestMedia.ProbingRetriever.class)
public class VideoToolsTest {
    /**
     * Each test gets a fresh directory for its clips and results.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A 4 s clip with a tone, coded as phone cameras do (no B-frames, a key frame every second), picked as in a
     * newly started app: the first job runs the conversion pass, and the tools that cut by stream copy cut after it.
     */
    String keyframed(String name) throws Exception {
        // The extra arguments go to the encoder; pick's returned path is kept for frame
        // comparisons.
        return pick(TestMedia.clip(tmp.getRoot(), name, 4, 160, 120, true, "-g", "10", "-bf", "0"));
    }

    /** The mean loudness of the file's sound in dB, as ffmpeg's volumedetect measures it. */
    static double meanVolume(String path) throws Exception {
        // "-f null -" decodes the whole file without writing one, and volumedetect prints its
        // figures in the output that run returns.
        String out = TestMedia.run("ffmpeg", "-i", path, "-af", "volumedetect", "-f", "null", "-");
        // (?s) lets .* cross line breaks, so the whole output collapses to the figure after
        // mean_volume:; if that line is missing the text stays whole and parseDouble throws.
        return Double.parseDouble(out.replaceAll("(?s).*mean_volume: (\\S+) dB.*", "$1"));
    }

    /** runJob, and the primary bar ends full: the final pass starts at the offset and runs the result's length. */
    static Intent runJobToFullBar(BaseVideoActivity screen) throws Exception {
        awaitReady(screen);
        // The maximum counts hundredths of a second: a 2 s result with no offset should give 200,
        // within 25.
        int max = screen.processDialog.getMax();
        assertEquals(screen.getProgressOffset() + 100 * TestMedia.duration(FfmpegCommands.getOutputPath()), max, 25);
        // The bar must reach at least 90% of its maximum, so the final pass is reported to its
        // end.
        assertTrue(screen.processDialog.getProgress() >= 0.9 * max);
        return pressReady(screen);
    }

    /** Runs the job and checks that its result is the editor's new video. */
    static String runToEditor(BaseVideoActivity screen) throws Exception {
        Intent next = runJobToFullBar(screen);
        assertEquals(VideoEditorActivity.class.getName(), next.getComponent().getClassName());
        String out = FfmpegCommands.getSourcePath();
        // Source and output are the same path, so the next editor works on the job's result.
        assertEquals(out, FfmpegCommands.getOutputPath());
        return out;
    }

    static Bitmap scaled(Bitmap picture) {
        // 640x480 matches the GIF output, so source frames are scaled up before comparing.
        return scaled(picture, 640, 480);
    }

    static Bitmap scaled(Bitmap picture, int width, int height) {
        // Filtering smooths the scaling, which keeps pixel differences low.
        return Bitmap.createScaledBitmap(picture, width, height, true);
    }

    /** Clicks the button that shows this text (buttons wired by android:onClick without an id). */
    static void clickText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searching the decor view covers the whole window; get(0) throws if no view shows the
        // text.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void muteDropsTheSound() throws Exception {
        current(tmp, "mute.mp4");
        String out = runToEditor(open(VideoMuteActivity.class));
        assertEquals("video", TestMedia.probe(out, "stream=codec_type"));
        // Dropping the sound keeps the 2 s length.
        assertEquals(2.0, TestMedia.duration(out), 0.15);
    }

    @Test
    public void resizeScalesByTheSlider() throws Exception {
        current(tmp, "resize.mp4");
        VideoResizeActivity screen = open(VideoResizeActivity.class);
        // The slider at 50 halves 160x120 to 80x60.
        slide(screen, R.id.slider, 50);
        String out = runToEditor(screen);
        assertEquals("80x60", TestMedia.size(out));
        assertTrue(TestMedia.probe(out, "stream=codec_type").contains("audio"));
    }

    @Test
    public void rotateTurnsTheVideoOrGoesBackUnchanged() throws Exception {
        String path = current(tmp, "rotate.mp4");
        VideoRotateActivity screen = open(VideoRotateActivity.class);
        screen.findViewById(R.id.rotate_right_button).performClick();
        // postRotate(90) turns clockwise in screen coordinates, as the rotate-right button should.
        Matrix clockwise = new Matrix();
        clockwise.postRotate(90);
        // the preview (the thumbnail, the middle frame) and the result turn the same way
        Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        // The preview must match the 1 s frame turned clockwise; the encoded result below gets a
        // looser threshold of 10.
        assertTrue(diff(Bitmap.createBitmap(TestMedia.frame(path, 1), 0, 0, 160, 120, clockwise, false), preview) < 3);
        String out = runToEditor(screen);
        // A quarter turn swaps width and height.
        assertEquals("120x160", TestMedia.size(out));
        assertTrue(diff(Bitmap.createBitmap(TestMedia.frame(path, 0), 0, 0, 160, 120, clockwise, false), TestMedia.frame(out, 0)) < 10);

        // Going back without a job must leave the previous result as the source.
        assertBackWithoutJob(open(VideoRotateActivity.class), VideoEditorActivity.class);
        assertEquals(out, FfmpegCommands.getSourcePath());
    }

    @Test
    public void cropCutsTheDrawnRectangle() throws Exception {
        String path = current(tmp, "crop.mp4");
        VideoCropActivity screen = open(VideoCropActivity.class);
        CropImageView view = (CropImageView) screen.findViewById(R.id.image_view);
        // the 160x120 picture fills the 320x366 view; its left edge dragged from 32 to 36 is x 18 in the video
        assertEquals(320, view.getWidth());
        // The drag stays on one row and moves only the left edge.
        drag(view, 32, 180, 36, 180);
        String out = runToEditor(screen);
        assertEquals("126x94", TestMedia.size(out));
        // The result must match the source's 126x94 region starting at (18, 12).
        assertTrue(diff(Bitmap.createBitmap(TestMedia.frame(path, 0), 18, 12, 126, 94), TestMedia.frame(out, 0)) < 10);
    }

    @Test
    public void stickerLaysAssetAndTextStickersOverTheVideoKeepingItsSound() throws Exception {
        current(tmp, "sticker.mp4");
        VideoStickerActivity screen = open(VideoStickerActivity.class);
        screen.findViewById(R.id.sticker1).performClick();
        // sticker1 opens the sticker set, and its first item adds an asset sticker.
        screen.stickerGrid.performItemClick(null, 0, 0);
        clickText(screen, "Text");
        AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.writeTextWidget)).setText("Hi");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs posted work, so both stickers exist before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.stickerViews.size());
        String out = runToEditor(screen);
        assertEquals("160x120", TestMedia.size(out));
        assertEquals("video\naudio", TestMedia.probe(out, "stream=codec_type"));
        // The tight 0.05 s tolerance shows the overlay keeps the length.
        assertEquals(2.0, TestMedia.duration(out), 0.05);
        // the red sticker lies in the middle of the picture
        assertTrue(near(0xF44336, TestMedia.frame(out, 1).getPixel(80, 60), 63));
    }

    /** A 40 minute clip, one frame a second, picked. */
    private String fortyMinutes() throws Exception {
        // 2400 s at one frame a second gives 2400 tiny frames; the ultrafast preset keeps
        // generation short.
        return pick(TestMedia.clip(tmp.getRoot(), "long.mp4", 2400, 32, 32, false, "-r", "1", "-preset", "ultrafast"));
    }

    @Test
    public void trimCutsStartToEnd() throws Exception {
        String path = keyframed("trim.mp4");
        VideoTrimActivity screen = open(VideoTrimActivity.class);
        // 10..25 in tenths cuts 1.0 s to 2.5 s, 1.5 s in all.
        range(screen.findViewById(R.id.video_seek_bar), 10, 25);
        String out = runToEditor(screen);
        assertEquals(1.5, TestMedia.duration(out), 0.05);
        // The first output frame matches the source at 1.0 s, where the cut begins.
        assertTrue(diff(TestMedia.frame(path, 1.0), TestMedia.frame(out, 0)) < 3);

        // past 36 minutes the preview still plays the chosen part
        fortyMinutes();
        screen = open(VideoTrimActivity.class);
        // 22000..22100 in tenths is 2200 s to 2210 s, about 36.7 minutes in, so the preview lasts
        // 10 s, 10000 ms.
        range(screen.findViewById(R.id.video_seek_bar), 22000, 22100);
        assertEquals(10000, screen.clippingSource.durationMs(screen));
    }

    @Test
    public void captureOpensTheFrameAtTheSlidersSecondInTheImageEditor() throws Exception {
        String path = current(tmp, "capture.mp4");
        Bitmap second = TestMedia.frame(path, 1);
        // The shadow keys frames by microseconds: 1,000,000 µs is 1 s.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, second);
        VideoImageCaptureActivity screen = open(VideoImageCaptureActivity.class);
        slide(screen, R.id.slider, 1);
        screen.findViewById(R.id.ok_button).performClick();
        assertEquals(ImageEditorActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The image session holds the same bitmap and has written a non-empty file.
        assertTrue(ImageSession.getInstance().getOriginalBitmap().sameAs(second));
        assertTrue(new File(ImageSession.getInstance().getSavedPath()).length() > 0);

        // in a 40 minute video the slider still asks for its own second
        String long40 = fortyMinutes();
        Bitmap late = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        late.eraseColor(Color.GREEN);
        // 2200 s is 2,200,000,000 µs, past int's maximum of 2,147,483,647, so the long literal
        // keeps the product from overflowing.
        ShadowMediaMetadataRetriever.addFrame(long40, 2200L * 1000 * 1000, late);
        screen = open(VideoImageCaptureActivity.class);
        slide(screen, R.id.slider, 2200);
        // The screen shows the green frame, so the slider's full second reached the retriever.
        assertTrue(late.sameAs(screen.currentBitmap));
    }

    @Test
    public void speedChangesThePace() throws Exception {
        current(tmp, "speed.mp4");
        VideoSpeedActivity screen = open(VideoSpeedActivity.class);
        // The slider at 10 brings the 2 s clip to about 1 s.
        slide(screen, R.id.speed_slider, 10);
        String out = runToEditor(screen);
        assertEquals(1.0, TestMedia.duration(out), 0.25);
        assertTrue(TestMedia.probe(out, "stream=codec_type").contains("audio"));
    }

    @Test
    public void gifOfATrimmedFasterBoomerangWithAStickerAndTheWatermark() throws Exception {
        // An unpaid user gets the watermark checked below.
        BillingService.setPaidForTest(false);
        String path = keyframed("gif.mp4");
        VideoConvertGifActivity screen = open(VideoConvertGifActivity.class);
        // 10..30 in tenths keeps 1.0 s to 3.0 s.
        range(screen.findViewById(R.id.video_seek_bar), 10, 30);
        screen.findViewById(R.id.speed_button).performClick();
        slide(screen, R.id.speed_slider, 10);
        screen.findViewById(R.id.boomerang_button).performClick();
        screen.findViewById(R.id.boomerang).performClick();
        screen.findViewById(R.id.emoji_button).performClick();
        screen.findViewById(R.id.sticker1).performClick();
        screen.stickerGrid.performItemClick(null, 0, 0);
        Intent next = runJobToFullBar(screen);
        assertEquals(GifEditorActivity.class.getName(), next.getComponent().getClassName());
        String out = GifEditorActivity.getGifPath();
        assertTrue(out.endsWith(".gif"));
        // 2 s at 2x from 1.0 s, forward and back, fitted into 640x640
        assertEquals(2.0, TestMedia.duration(out), 0.1);
        assertEquals("640x480", TestMedia.size(out));
        Bitmap first = TestMedia.frame(out, 0);
        // The first frame is closer to the source at 1.0 s than at 0 s, so the trim start holds.
        assertTrue(diff(scaled(TestMedia.frame(path, 1.0)), first) < diff(scaled(TestMedia.frame(path, 0)), first));
        assertTrue(near(0xF44336, first.getPixel(320, 240), 63));
        // the unpaid user's watermark in the bottom right corner
        assertTrue(near(0x7C55C0, first.getPixel(640 - 84, 480 - 28), 63));

        // The same clip is picked again for a second job.
        pick(path);
        EncodeState.completed = EncodeState.ready = true;   // as the first job leaves them
        screen = open(VideoConvertGifActivity.class);
        // 1.0 s to 2.0 s gives a 1 s GIF.
        range(screen.findViewById(R.id.video_seek_bar), 10, 20);
        screen.findViewById(R.id.reverse).performClick();
        runJobToFullBar(screen);
        out = GifEditorActivity.getGifPath();
        assertEquals(1.0, TestMedia.duration(out), 0.1);
        Bitmap reversed = TestMedia.frame(out, 0);
        // Reversed, the first frame is closer to the source at 1.9 s than at 1.0 s.
        assertTrue(diff(scaled(TestMedia.frame(path, 1.9)), reversed) < diff(scaled(TestMedia.frame(path, 1.0)), reversed));
    }

    @Test
    public void toMp4MakesAnH264AacMp4KeepingAMonoSound() throws Exception {
        // The .mov must come out as an .mp4 with h264 video followed by aac audio.
        pick(TestMedia.clip(tmp.getRoot(), "tomp4.mov", 2, 160, 120, false));
        String out = runToEditor(open(VideoToMp4Activity.class));
        assertTrue(out.endsWith(".mp4"));
        assertEquals("h264\naac", TestMedia.probe(out, "stream=codec_name"));

        pick(TestMedia.clip(tmp.getRoot(), "mono.webm", 2, 160, 120, true, "-ac", "1"));
        out = runToEditor(open(VideoToMp4Activity.class));
        assertEquals("h264\naac", TestMedia.probe(out, "stream=codec_name"));
        // A mean loudness above −30 dB shows the mono sound survives the conversion.
        assertTrue(meanVolume(out) > -30);
    }

    @Test
    public void reverseAndBoomerang() throws Exception {
        String path = current(tmp, "reverse.mp4");
        String out = runToEditor(open(VideoReverseActivity.class));
        assertEquals(2.0, TestMedia.duration(out), 0.05);
        // The first output frame matches the source near its end, so the clip runs backwards with
        // its sound kept.
        assertTrue(diff(TestMedia.frame(path, 1.9), TestMedia.frame(out, 0)) < 3);
        assertTrue(TestMedia.probe(out, "stream=codec_type").contains("audio"));

        VideoReverseActivity screen = open(VideoReverseActivity.class);
        screen.findViewById(R.id.boomerang).performClick();
        out = runToEditor(screen);
        // Forward then back doubles 2 s to 4 s.
        assertEquals(4.0, TestMedia.duration(out), 0.1);
    }

    @Test
    public void noCropFitsTheVideoOnABlurredBackground() throws Exception {
        String path = current(tmp, "nocrop.mp4");
        VideoConvertNoCropActivity screen = open(VideoConvertNoCropActivity.class);
        // 16:9 at 360 lines gives a 640x360 result.
        screen.findViewById(R.id.scale169Button).performClick();
        screen.findViewById(R.id.sd_360).performClick();
        String out = runToEditor(screen);
        assertEquals("640x360", TestMedia.size(out));
        assertEquals("video\naudio", TestMedia.probe(out, "stream=codec_type"));
        // 160x120 fitted to 480x360 in the middle, beside it the blurred picture, not black bars
        Bitmap frame = TestMedia.frame(out, 0);
        // 160x120 scaled to 360 high is 480x360, centred at (640 − 480) / 2 = 80.
        assertTrue(diff(scaled(TestMedia.frame(path, 0), 480, 360), Bitmap.createBitmap(frame, 80, 0, 480, 360)) < 10);
        int side = frame.getPixel(20, 180);
        // A colour sum above 150 shows the side holds picture, not black.
        assertTrue(Color.red(side) + Color.green(side) + Color.blue(side) > 150);
    }
}
