/*
 * Runs each picture tool the way a user would, on TestMedia.blocks: four coloured 80x60 quarters
 * of a 160x120 image. open puts the blocks into the shared ImageSession before building the
 * screen. ok presses OK, checks that the editor opens, and decodes the saved file, which must
 * equal the session's new original. Tools with a background worker are synchronised by
 * awaitWorker, which waits for the worker's progress dialog to close. Geometric checks sample
 * points whose expected colours follow from scaling the 160x120 layout, and bounds measures where
 * a colour landed.
 */
package tr.com.ea.a.a.mm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static melterix.TestMedia.BL;
import static melterix.TestMedia.BR;
import static melterix.TestMedia.TL;
import static melterix.TestMedia.blocks;
import static melterix.TestMedia.near;
import static tr.com.ea.a.a.mm.TestScreens.drag;
import static tr.com.ea.a.a.mm.TestScreens.slide;
import static tr.com.ea.a.a.mm.TestScreens.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import tr.com.ea.a.mm.R;

import melterix.TestMedia;
import melterix.util.ImageSession;
import melterix.util.StickerView;

/** Each picture tool run as a user runs it on a picture of four coloured blocks; the saved file checked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsTest {

    private static <T extends Activity> T open(Class<T> tool) {
        // Every tool starts from the same fresh blocks picture, even when a test opens a tool
        // twice.
        ImageSession.getInstance().setOriginalBitmap(blocks());
        return Robolectric.buildActivity(tool).setup().get();
    }

    /** Presses OK; the editor opens on the saved file, which is returned. */
    private static Bitmap ok(Activity tool) throws Exception {
        tool.findViewById(R.id.ok_button).performClick();
        assertEquals(ImageEditorActivity.class.getName(),
                shadowOf(tool).getNextStartedActivity().getComponent().getClassName());
        // OK must save the result and also make it the session's original, so the two compare
        // equal.
        Bitmap saved = TestMedia.decode(ImageSession.getInstance().getSavedPath());
        assertTrue(saved.sameAs(ImageSession.getInstance().getOriginalBitmap()));
        return saved;
    }

    /** Waits until the screen's worker has shown its result (its progress dialog closes). */
    private static void awaitWorker() throws InterruptedException {
        // The dialog is captured once, so the worker's dialog must already be the latest one when
        // this is called.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing as "WxH" strings puts both sizes in any failure message.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void assertColor(int expected, int actual) {
        // Allows the tolerance of 3 used by TestMedia.near and requires full opacity.
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                near(expected, actual, 3) && Color.alpha(actual) == 255);
    }

    private static int mix(int color, double share, int other) {
        // Linear per-channel blend, truncated toward zero. With share 0.3 and white, each channel
        // becomes 0.7·c + 76.5, so a channel of 100 gives 146.
        return Color.rgb((int) (Color.red(color) * (1 - share) + Color.red(other) * share),
                (int) (Color.green(color) * (1 - share) + Color.green(other) * share),
                (int) (Color.blue(color) * (1 - share) + Color.blue(other) * share));
    }

    /** left, top, right, bottom of the pixels near color. */
    private static int[] bounds(Bitmap bitmap, int color) {
        // Starts inverted at {width, height, -1, -1} so the first match sets all four bounds. If
        // nothing matches, the result has negative extent.
        int[] b = {bitmap.getWidth(), bitmap.getHeight(), -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (near(color, bitmap.getPixel(x, y), 10)) {
                    b = new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y)};
                }
            }
        }
        return b;
    }

    @Test
    public void brightnessSliderLightensTheSavedPicture() throws Exception {
        ImageBrightnessActivity screen = open(ImageBrightnessActivity.class);
        // Setting the slider to 150 lightens the picture; the two sampled quarters must come out
        // at the listed colours.
        slide(screen, R.id.slider, 150);
        Bitmap saved = ok(screen);
        assertSize(160, 120, saved);
        assertColor(Color.rgb(255, 140, 140), saved.getPixel(40, 30));
        assertColor(Color.rgb(140, 140, 255), saved.getPixel(40, 90));
    }

    @Test
    public void everyFilterChangesThePictureAndItsStrengthMatters() throws Exception {
        ImageFilterActivity screen = open(ImageFilterActivity.class);
        awaitWorker();
        Bitmap original = ImageSession.getInstance().getOriginalBitmap();
        // For every filter button the result must differ from the original. It must also differ
        // again once the slider moves to 90, proving the strength is used.
        for (int id : ImageFilterActivity.commandIds) {
            String name = screen.getResources().getResourceEntryName(id);
            screen.findViewById(id).performClick();
            awaitWorker();
            Bitmap normal = ImageSession.getInstance().getProcessedBitmap();
            assertFalse(name, normal.sameAs(original));
            slide(screen, R.id.slider, 90);
            awaitWorker();
            assertFalse(name + " at 90", ImageSession.getInstance().getProcessedBitmap().sameAs(normal));
        }
        // The test ends on invert so the saved colours can be checked exactly.
        screen.findViewById(R.id.invertColorCommand).performClick();
        awaitWorker();
        Bitmap saved = ok(screen);
        assertColor(Color.rgb(55, 215, 215), saved.getPixel(40, 30));
        assertColor(Color.rgb(25, 25, 195), saved.getPixel(120, 90));
    }

    @Test
    public void cropKeepsTheChosenBlock() throws Exception {
        ImageCropActivity screen = open(ImageCropActivity.class);
        View view = screen.findViewById(R.id.image_view);
        int w = view.getWidth(), h = view.getHeight();
        // the selection starts on the middle 80%: its top-left corner dragged to the middle
        drag(view, w * 0.1f, h * 0.1f, w * 0.5f, h * 0.5f);
        // The selection spans 10%–90% and its top-left corner moves to 50%, leaving 40% of each
        // side: 0.4·160 = 64 by 0.4·120 = 48. That is all bottom-right block, so both corners are
        // BR.
        Bitmap saved = ok(screen);
        assertEquals(64, saved.getWidth(), 2);
        assertEquals(48, saved.getHeight(), 2);
        for (int[] p : new int[][] {{0, 0}, {saved.getWidth() - 1, saved.getHeight() - 1}}) {
            assertEquals(BR, saved.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void rotateByButtonsAndByFreeAngle() throws Exception {
        ImageRotateActivity screen = open(ImageRotateActivity.class);
        screen.findViewById(R.id.rotate_right_button).performClick();
        screen.findViewById(R.id.rotate_right_button).performClick();
        screen.findViewById(R.id.rotate_left_button).performClick();
        // Right, right, left nets a single quarter turn clockwise.
        Bitmap saved = ok(screen);
        // a quarter turn clockwise: the top-left block goes to the top right
        assertSize(120, 160, saved);
        // Rotating 160x120 gives 120x160. The top-left quarter's centre lands at (90,40) and the
        // bottom-right quarter's centre at (30,120).
        assertEquals(TL, saved.getPixel(90, 40));
        assertEquals(BR, saved.getPixel(30, 120));

        // Reopened so the free angle starts again from the unrotated blocks.
        screen = open(ImageRotateActivity.class);
        slide(screen, R.id.slider, 225);   // 45 degrees
        saved = ok(screen);
        // A 45° turn of 160x120 needs (160+120)·cos 45° ≈ 198 on each side. The uncovered corners
        // stay transparent.
        assertSize(198, 198, saved);
        assertEquals(0, Color.alpha(saved.getPixel(2, 2)));
        assertEquals(TL, saved.getPixel(99, 50));
        assertEquals(BR, saved.getPixel(99, 148));
    }

    @Test
    public void stickersAreDrawnAtTheirPlaceSizeAndAngle() throws Exception {
        ImageStickerActivity screen = open(ImageStickerActivity.class);
        // Idling lets layout finish, so the container and decor view have real sizes.
        shadowOf(getMainLooper()).idle();
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.sticker_content_root);
        View root = screen.getWindow().getDecorView();
        // The screenshot bitmap only serves as a drawing target; the pixels drawn into it are
        // never read.
        Bitmap screenShot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        float cx = container.getWidth() / 2f, cy = container.getHeight() / 2f;

        // a round red sticker (a 64x64 asset shown at twice that), moved to a place and shrunk by its corner to 3/4
        screen.findViewById(R.id.sticker1).performClick();
        ((GridView) screen.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // The first added sticker is child 1 of the container.
        View sticker = container.getChildAt(1);
        float x = cx - 100, y = cy - 60;
        drag(sticker, cx, cy, x, y);
        shadowOf(getMainLooper()).idle();
        root.draw(new Canvas(screenShot));   // drawing places the corner handles
        // The asset is shown at 128 px, so its corner sits 64 px from the sticker's centre.
        // Pulling the corner to 48 px scales it to 3/4, giving 96 px, which is the size checked
        // below.
        drag(sticker, x + 64, y + 64, x + 48, y + 48);

        // a text sticker, half the screen wide, turned 45 degrees clockwise by its corner
        screen.insertTextMode(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.writeTextWidget)).setText("MMMM");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        StickerView text = (StickerView) container.getChildAt(2);
        // half is a quarter of the container width, meaning half the width of a sticker that is
        // half the screen wide. halfHeight keeps the text bitmap's aspect ratio.
        float half = cx / 2, halfHeight = text.getBitmap().getHeight() * half / text.getBitmap().getWidth();
        root.draw(new Canvas(screenShot));
        // the bottom-right corner moved 45 degrees around the centre
        double cos = Math.cos(Math.PI / 4), sin = Math.sin(Math.PI / 4);
        // Moves the corner at offset (half, halfHeight) to that offset rotated by 45°: x' =
        // half·cos − halfHeight·sin, y' = half·sin + halfHeight·cos.
        drag(text, cx + half, cy + halfHeight, (float) (cx + half * cos - halfHeight * sin),
                (float) (cy + half * sin + halfHeight * cos));

        Bitmap saved = ok(screen);
        // The inverted image matrix maps screen points into picture pixels, so the drop points can
        // be compared with the saved bitmap.
        Matrix toPicture = new Matrix();
        ((ImageView) screen.findViewById(R.id.image)).getImageMatrix().invert(toPicture);
        float[] place = {x, y, cx, cy};
        toPicture.mapPoints(place);
        // the asset's round 59 px of 64, at 96 px on the screen
        int[] red = bounds(saved, 0xFFF44336);
        assertEquals(place[0], (red[0] + red[2]) / 2f, 1.5);
        assertEquals(place[1], (red[1] + red[3]) / 2f, 1.5);
        // The round part is 96·59/64 = 88.5 screen px across, mapped into picture scale.
        assertEquals(toPicture.mapRadius(96 * 59 / 64f), red[2] - red[0], 2);
        int[] orange = bounds(saved, 0xFFFF7F00);
        assertEquals(place[2], (orange[0] + orange[2]) / 2f, 2);
        assertEquals(place[3], (orange[1] + orange[3]) / 2f, 2);
        // the line of text runs from top left to bottom right
        int[] quarters = new int[2];
        // Pixels where (dx·dy) > 0 lie in the top-left or bottom-right quadrants around the
        // sticker centre. Requiring four times more there than in the other two quadrants shows
        // the text runs along that diagonal.
        for (int py = orange[1]; py <= orange[3]; py++) {
            for (int px = orange[0]; px <= orange[2]; px++) {
                if (near(0xFFFF7F00, saved.getPixel(px, py), 10)) quarters[(px - place[2]) * (py - place[3]) > 0 ? 0 : 1]++;
            }
        }
        assertTrue(Arrays.toString(quarters), quarters[0] > 4 * quarters[1]);
    }

    /** Both fingers on the sticker's vertical centre line, half apart from its centre (500, 500). */
    private static MotionEvent pinch(int action, float half) {
        // Two pointers with ids 0 and 1, both at x = 500, one half above and one half below y =
        // 500.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            at[i].x = 500;
            at[i].y = 500 + (i == 0 ? -half : half);
        }
        return MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aStickerTurnedAQuarterByItsCornerStillShrinksByPinch() {
        // Laid out at its full 1000x1000, so touch coordinates equal view coordinates.
        StickerView sticker = new StickerView(open(ImageStickerActivity.class), 1000, 1000);
        sticker.layout(0, 0, 1000, 1000);
        Bitmap red = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        sticker.setLocalImageResource(red);   // 200x100 around (500, 500)
        Bitmap shown = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(shown));
        // the bottom-right corner a quarter turn around the centre
        drag(sticker, 600, 550, 450, 600);
        shown.eraseColor(0);
        sticker.draw(new Canvas(shown));
        int[] turned = bounds(shown, Color.RED);
        // After the quarter turn the 200x100 sticker covers 100 across and 200 down, within 4 px.
        assertEquals(100, turned[2] - turned[0], 4);
        assertEquals(200, turned[3] - turned[1], 4);

        // The second finger goes down as pointer index 1, 400 px from the first. The move brings
        // them to 200 px apart, which halves the span, so the turned sticker must shrink below its
        // 200 px height.
        sticker.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        sticker.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
        shown.eraseColor(0);
        sticker.draw(new Canvas(shown));
        int[] pinched = bounds(shown, Color.RED);
        assertTrue(Arrays.toString(pinched), pinched[3] - pinched[1] < 195);
    }

    @Test
    public void noCropFitsThePictureInTheChosenAspectAndSize() throws Exception {
        ImageConvertNoCropActivity screen = open(ImageConvertNoCropActivity.class);
        // 16:9 at 720p gives 1280x720. The 4:3 picture is scaled by 6 to 960x720 and centred from
        // x = 160 to 1120, so (400,180) falls in the top-left block and (880,540) in the
        // bottom-right block. (20,20) lies outside the picture, on the blurred copy.
        screen.findViewById(R.id.scale169Button).performClick();
        screen.findViewById(R.id.hd_720).performClick();
        Bitmap saved = ok(screen);
        assertSize(1280, 720, saved);
        // 960x720 in the middle, on a blurred copy
        assertColor(TL, saved.getPixel(400, 180));
        assertColor(BR, saved.getPixel(880, 540));
        assertColor(TL, saved.getPixel(20, 20));
    }

    @Test
    public void instagramSquaresThePictureOnABlurredCopy() throws Exception {
        // Scaled by 6.75 to 1080x810 and centred vertically from y = 135. (270,337) is inside the
        // top-left block, and (810,742) is inside the bottom-right block, which spans y 540–945.
        // The corners come from the blurred copy that fills the square.
        Bitmap saved = ok(open(ImageConvertInstagramActivity.class));
        assertSize(1080, 1080, saved);
        assertColor(TL, saved.getPixel(270, 337));
        assertColor(BR, saved.getPixel(810, 742));
        assertColor(TL, saved.getPixel(20, 20));
        assertColor(BL, saved.getPixel(20, 1060));
    }

    @Test
    public void frameMasksTheSquaredPictureTransparentOrAsFrame() throws Exception {
        ImageFrameActivity screen = open(ImageFrameActivity.class);
        // The first result uses the default heart mask. Its corner mixes 30% white into the
        // top-left colour, while (400,300) keeps the picture unchanged.
        awaitWorker();
        // first the white heart, mixed in
        Bitmap heart = ImageSession.getInstance().getProcessedBitmap();
        assertSize(1080, 1080, heart);
        assertColor(mix(TL, 0.3, Color.WHITE), heart.getPixel(20, 20));
        assertColor(TL, heart.getPixel(400, 300));

        // Frame mode, then a mask family whose button reveals its mask bar, then one mask from
        // that bar. The saved corner takes a fixed frame colour.
        screen.findViewById(R.id.frame).performClick();
        awaitWorker();
        screen.findViewById(R.id.vm_bulut_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vm_bulut_mask_bar).getVisibility());
        screen.findViewById(R.id.vm_bulut_2_button).performClick();
        awaitWorker();
        Bitmap saved = ok(screen);
        assertSize(1080, 1080, saved);
        assertColor(0xFF8BC34A, saved.getPixel(20, 20));
        assertColor(BL, saved.getPixel(422, 591));

        // leaving while a mask is drawn
        ActivityController<ImageFrameActivity> leaving = Robolectric.buildActivity(ImageFrameActivity.class).setup();
        // The click starts the mask worker, and the activity is torn down before the worker
        // finishes. The test only requires that its dialog still closes without an error.
        leaving.get().findViewById(R.id.vm_bulut_2_button).performClick();
        leaving.pause().stop().destroy();
        awaitWorker();
    }
}
