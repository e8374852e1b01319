/*
 * Runs each GIF editor tool screen on a GIF that gif() writes and registers as the editor's static
 * path, which the screens open. The test sets a screen's controls, and ok runs its job and returns
 * the output path. It then checks size, frame count, duration and sampled colours using diff and
 * red. Since ok also makes the output the editor's GIF, a test that needs the original again sets
 * the path back. Paid state is static in BillingService, so tests set it, and the @After method
 * clears it.
 */
package tr.com.ea.a.a.mm;

import static melterix.TestMedia.diff;
import static melterix.TestMedia.frames;
import static melterix.TestMedia.red;
import static melterix.TestMedia.streamDuration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.ea.a.a.mm.TestScreens.assertBackWithoutJob;
import static tr.com.ea.a.a.mm.TestScreens.drag;
import static tr.com.ea.a.a.mm.TestScreens.ok;
import static tr.com.ea.a.a.mm.TestScreens.range;
import static tr.com.ea.a.a.mm.TestScreens.slide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import melterix.TestMedia;
import melterix.billing.BillingActivity;
import melterix.billing.BillingService;
import melterix.util.CropImageView;
import melterix.util.WriteTextWidget;
import tr.com.ea.a.mm.R;

/** The GIF editor's tools, each run as a user runs it on a GIF made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestMedia.ProbingRetriever.class)
public class GifToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A test that fails while paid leaves no paid user to the next. */
    @After
    public void unpay() {
        // Paid state is static and outlives the test, so it is cleared even when an assertion
        // fails.
        BillingService.setPaidForTest(false);
    }

    /** A 160x120, 10 fps GIF of the given seconds: the lavfi test picture, or black with a red left quarter. */
    String gif(double seconds, boolean redLeft) throws Exception {
        // Every call rewrites the same in.gif and makes it the editor's GIF, so only the latest
        // input stays on disk.
        String path = new File(folder.getRoot(), "in.gif").getPath();
        String source = redLeft ? "color=c=black:s=160x120:r=10,drawbox=x=0:y=0:w=40:h=120:c=red:t=fill"
                : "testsrc=size=160x120:rate=10";
        // -t cuts the length: at 10 fps, 1 s gives 10 frames and 2 s gives 20.
        TestMedia.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-t", String.valueOf(seconds), path);
        GifEditorActivity.setGifPath(path);
        return path;
    }

    @Test
    public void cropKeepsTheDrawnRectangle() throws Exception {
        gif(1, true);
        GifCropActivity screen = Robolectric.buildActivity(GifCropActivity.class).setup().get();
        CropImageView view = screen.findViewById(R.id.image_view);
        // The selection's left edge is dragged past the red quarter; the GIF is stretched over the view.
        float edge = view.getRoiX();
        // The left edge is dragged from its current place to 30% of the view width at mid-height,
        // past the red quarter that fills 25% of the stretched GIF.
        drag(view, edge, view.getHeight() / 2f, view.getWidth() * 0.3f, view.getHeight() / 2f);
        // The view is stretched, so width and height are scaled separately, 160 over the view
        // width and 120 over the view height; the sizes may differ by 2 pixels.
        float scale = 160f / view.getWidth();
        int width = Math.round(view.getRoiWidth() * scale), height = Math.round(view.getRoiHeight() * 120f / view.getHeight());
        String out = ok(screen);
        String[] size = TestMedia.size(out).split("x");
        assertEquals(width, Integer.parseInt(size[0]), 2);
        assertEquals(height, Integer.parseInt(size[1]), 2);
        Bitmap first = TestMedia.frame(out, 0);
        // The left-edge pixel of the first cropped frame must not be red, and all 10 frames are
        // kept.
        assertTrue(!red(first.getPixel(0, first.getHeight() / 2)));
        assertEquals(10, frames(out));
    }

    @Test
    public void resizeScalesByTheSliderPercent() throws Exception {
        gif(1, false);
        GifResizeActivity screen = Robolectric.buildActivity(GifResizeActivity.class).setup().get();
        // 50% of 160x120 is 80x60.
        slide(screen, R.id.slider, 50);
        String out = ok(screen);
        assertEquals("80x60", TestMedia.size(out));
        assertEquals(10, frames(out));
    }

    @Test
    public void reverseAndBoomerang() throws Exception {
        String in = gif(2, false);
        // The input's frames at 0 s and 1.9 s are its first and last, the references for the order
        // checks.
        Bitmap last = TestMedia.frame(in, 1.9);
        Bitmap start = TestMedia.frame(in, 0);
        GifReverseActivity screen = Robolectric.buildActivity(GifReverseActivity.class).setup().get();
        String out = ok(screen);
        assertEquals(20, frames(out));
        Bitmap first = TestMedia.frame(out, 0);
        // The reversed GIF's first frame must be nearer the input's last frame than its first.
        assertTrue(diff(first, last) < diff(first, start));

        // The first run made its output the editor's GIF, so the original is set back before the
        // boomerang.
        GifEditorActivity.setGifPath(in);
        screen = Robolectric.buildActivity(GifReverseActivity.class).setup().get();
        screen.findViewById(R.id.boomerang).performClick();
        out = ok(screen);
        // A boomerang plays forward then back, 40 frames: the frame at 1.9 s is near the input's
        // end, and the one at 3.9 s is back near its start.
        assertEquals(40, frames(out));
        assertTrue(diff(TestMedia.frame(out, 1.9), last) < diff(TestMedia.frame(out, 1.9), start));
        assertTrue(diff(TestMedia.frame(out, 3.9), start) < diff(TestMedia.frame(out, 3.9), last));
    }

    @Test
    public void rotateTurnsByTheButtonStepsOrGoesBackUnchanged() throws Exception {
        gif(1, true);
        GifRotateActivity screen = Robolectric.buildActivity(GifRotateActivity.class).setup().get();
        screen.findViewById(R.id.rotate_right_button).performClick();
        String out = ok(screen);
        // A quarter turn makes 160x120 into 120x160; pixel (60,10) in the new top must be red and
        // (60,150) near the bottom not.
        assertEquals("120x160", TestMedia.size(out));
        // A quarter turn clockwise: the red left quarter is now the top.
        Bitmap first = TestMedia.frame(out, 0);
        assertTrue(red(first.getPixel(60, 10)));
        assertTrue(!red(first.getPixel(60, 150)));

        // A new rotate screen with no step pressed must go back to the editor without a job,
        // leaving the last output as the editor's GIF.
        assertBackWithoutJob(Robolectric.buildActivity(GifRotateActivity.class).setup().get(), GifEditorActivity.class);
        assertEquals(out, GifEditorActivity.getGifPath());
    }

    @Test
    public void speedChangesTheDuration() throws Exception {
        gif(2, false);
        GifSpeedActivity screen = Robolectric.buildActivity(GifSpeedActivity.class).setup().get();
        SeekBar slider = screen.findViewById(R.id.speed_slider);
        // The fastest step the slider offers: 1.6x (the command takes steps up to 8).
        slide(screen, R.id.speed_slider, slider.getMax());
        String out = ok(screen);
        // 2 s at 1.6x lasts 1.25 s, allowed 0.15 s either way.
        assertEquals(2 / 1.6, TestMedia.duration(out), 0.15);
    }

    @Test
    public void assetAndTextStickersAreDrawnOnEveryFrame() throws Exception {
        String in = gif(1, false);
        GifStickerActivity screen = Robolectric.buildActivity(GifStickerActivity.class).setup().get();
        // The first sticker set's first item is added, then a "Hi" text sticker through the latest
        // alert dialog's writing widget.
        screen.findViewById(R.id.sticker1).performClick();
        GridView grid = screen.findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        screen.insertTextMode(null);
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        ((WriteTextWidget) text.findViewById(R.id.writeTextWidget)).setText("Hi");
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String out = ok(screen);
        // Two stickers are kept with the size and frame count unchanged; both the first frame and
        // the one at 0.9 s differ from the input, so every frame carries them.
        assertEquals(2, screen.stickerList.size());
        assertEquals("160x120", TestMedia.size(out));
        assertEquals(10, frames(out));
        assertTrue(diff(TestMedia.frame(out, 0), TestMedia.frame(in, 0)) > 2);
        assertTrue(diff(TestMedia.frame(out, 0.9), TestMedia.frame(in, 0.9)) > 2);
    }

    @Test
    public void noCropFitsTheGifOnItsBackgroundAndHdOnlyForPaidUsers() throws Exception {
        gif(1, false);
        BillingService.setPaidForTest(false);
        GifConvertNoCropActivity screen = Robolectric.buildActivity(GifConvertNoCropActivity.class).setup().get();
        screen.findViewById(R.id.scaleSquare43Button).performClick();
        screen.findViewById(R.id.hd_720).performClick();
        String out = ok(screen);
        // With no payment the 4:3 HD choice gives 854x640, where a paid user gets 960x720 below.
        assertEquals("854x640", TestMedia.size(out));
        assertEquals(10, frames(out));

        // a 360 row size: 480x360 in the middle, beside it the blurred GIF, not black bars
        screen = Robolectric.buildActivity(GifConvertNoCropActivity.class).setup().get();
        screen.findViewById(R.id.scale169Button).performClick();
        screen.findViewById(R.id.sd_360).performClick();
        out = ok(screen);
        assertEquals("640x360", TestMedia.size(out));
        // Pixel (20,180) lies in the left band at mid-height; a channel sum above 150 shows it is
        // not a black bar.
        int side = TestMedia.frame(out, 0).getPixel(20, 180);
        assertTrue(Color.red(side) + Color.green(side) + Color.blue(side) > 150);

        BillingService.setPaidForTest(true);
        // The paid flag is set, and then the billing screen's buy handler is run before the next
        // screen is built.
        Robolectric.buildActivity(BillingActivity.class).setup().get().onBuy(null);
        screen = Robolectric.buildActivity(GifConvertNoCropActivity.class).setup().get();
        screen.findViewById(R.id.scaleSquare43Button).performClick();
        screen.findViewById(R.id.hd_720).performClick();
        out = ok(screen);
        assertEquals("960x720", TestMedia.size(out));
        BillingService.setPaidForTest(false);
    }

    /** Asset sticker, then music picked and trimmed to 0.5 .. 2.0 s, boomerang; unpaid, so watermarked. */
    @Test
    public void gifToVideoWithTrimmedMusicStickerAndWatermark() throws Exception {
        String in = gif(2, false);
        String tone = new File(folder.getRoot(), "tone.m4a").getPath();
        // The 3 s tone is registered with the retriever at 3000 ms, the duration the app reads for
        // it.
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", tone);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        BillingService.setPaidForTest(false);
        GifConvertVideoActivity screen = Robolectric.buildActivity(GifConvertVideoActivity.class).setup().get();
        screen.findViewById(R.id.sticker1).performClick();
        GridView grid = screen.findViewById(R.id.gridview);
        // The first item of the first sticker set is placed.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The music picker hands its choice back through the audio editor's state.
        screen.onMusicButtonClicked(null);
        AudioEditorActivity.setAudio(tone, 3000);
        // The picker's result carries an empty intent; the screen reads the tone from the state
        // setAudio left.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        range(screen.findViewById(R.id.music_seek_bar), 5, 20);
        screen.findViewById(R.id.boomerang).performClick();
        // ok is told to expect the video editor as the next screen.
        String out = ok(screen, VideoEditorActivity.class);
        assertEquals(1, screen.stickerList.size());
        // The probe lists one codec per stream, h264 video then aac audio.
        assertEquals("h264\naac", TestMedia.probe(out, "stream=codec_name"));
        assertEquals("160x120", TestMedia.size(out));
        // The trimmed music; ffmpeg 5.1's -shortest lets the re-encoded video run past it.
        assertEquals(1.5, streamDuration(out, "a:0"), 0.1);
        assertTrue(streamDuration(out, "v:0") >= 1.5);
        Bitmap first = TestMedia.frame(out, 0.1), source = TestMedia.frame(in, 0.1);
        // The watermark (the large logo at a third of the width) in the bottom right corner.
        int logo = first.getPixel(140, 108);
        assertEquals(0x7c, Color.red(logo), 30);
        assertEquals(0x55, Color.green(logo), 30);
        assertEquals(0xc0, Color.blue(logo), 30);
        // The sticker in the middle.
        assertTrue(diff(Bitmap.createBitmap(first, 60, 40, 40, 40), Bitmap.createBitmap(source, 60, 40, 40, 40)) > 20);
    }

    /** No music, reversed at 2.0x, for a paid user: no settings dialog, no watermark. */
    @Test
    public void gifToVideoReversedAtSpeed() throws Exception {
        String in = gif(2, false);
        BillingService.setPaidForTest(true);
        Robolectric.buildActivity(BillingActivity.class).setup().get().onBuy(null);
        GifConvertVideoActivity screen = Robolectric.buildActivity(GifConvertVideoActivity.class).setup().get();
        screen.findViewById(R.id.reverse).performClick();
        slide(screen, R.id.speed_slider, 10);
        String out = ok(screen, VideoEditorActivity.class);
        BillingService.setPaidForTest(false);
        // 20 frames at 0.05 s; the MP4 keeps the GIF's 10 fps, and Debian's ffmpeg 5.1 adds up to two frames.
        assertEquals(1.0, streamDuration(out, "v:0"), 0.25);
        Bitmap first = TestMedia.frame(out, 0);
        // The output's first frame must be nearer the input's last frame than its first, showing
        // the reverse.
        assertTrue(diff(first, TestMedia.frame(in, 1.9)) < diff(first, TestMedia.frame(in, 0)));
    }
}
