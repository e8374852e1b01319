/*
 * Applies each picture filter and BitmapRotator to tiny single-colour bitmaps made by
 * TestMedia.picture and checks chosen pixels against values worked out by hand. NATIVE graphics
 * mode makes Robolectric run the real Canvas and Bitmap drawing, so pixel reads reflect what was
 * actually drawn.
 */
package melterix.filter;

import static melterix.TestMedia.near;
import static melterix.TestMedia.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tr.com.ea.a.mm.R;

/** Each filter and the rotator as the picture screens build them, applied to a small bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {

    private static void assertRgb(int r, int g, int b, int pixel) {
        // OR-ing in full alpha compares only red, green and blue, so a result with any alpha
        // passes if its colour is right.
        assertEquals(Color.rgb(r, g, b), pixel | 0xff000000);
    }

    @Test
    public void blurSpreadsAPointOverItsNeighbours() {
        Bitmap src = picture(Color.BLACK, 5, 5);
        // One white point in black: blurring must both dim it and light its diagonal neighbour.
        src.setPixel(2, 2, Color.WHITE);
        Bitmap out = new BlurFilter().apply(src);
        int point = Color.red(out.getPixel(2, 2));
        int neighbour = Color.red(out.getPixel(1, 1));
        assertTrue("point dimmed: " + point, point < 255);
        assertTrue("neighbour lit: " + neighbour, neighbour > 0 && neighbour < 255);
    }

    @Test
    public void brightnessLightens() {
        int r = Color.red(new BrightnessFilter(50).apply(picture(Color.rgb(100, 100, 100), 4, 4)).getPixel(1, 1));
        // Above 190, more than adding 50 to a channel of 100 would give.
        assertTrue("red " + r, r > 190);
    }

    @Test
    public void channelBoostRaisesOnlyItsChannel() {
        // 0xffff0000 names red: red 50 rises to 150 while green and blue stay 50.
        assertRgb(150, 50, 50, new ChannelFilter(0xffff0000).apply(picture(Color.rgb(50, 50, 50), 4, 4)).getPixel(1, 1));
    }

    @Test
    public void colorGainScalesEachChannel() {
        // Gains multiply: 100 × 1.1 = 110 red, 100 × 0.7 = 70 green and blue.
        assertRgb(110, 70, 70, new ColorGainFilter(1.1, 0.7, 0.7).apply(picture(Color.rgb(100, 100, 100), 4, 4)).getPixel(1, 1));
    }

    @Test
    public void cropKeepsTheRectangle() {
        Bitmap src = picture(Color.BLACK, 4, 4);
        src.setPixel(1, 1, Color.RED);
        // The red pixel at (1, 1) becomes the 2x2 result's (0, 0).
        Bitmap out = new CropFilter(1, 1, 2, 2).apply(src);
        assertEquals(2, out.getWidth());
        assertEquals(2, out.getHeight());
        assertEquals(Color.RED, out.getPixel(0, 0));
    }

    @Test
    public void gammaDarkensMidtonesAndKeepsWhite() {
        GammaFilter gamma = new GammaFilter(0.6, 0.5, 0.7);
        int mid = gamma.apply(picture(Color.rgb(128, 128, 128), 4, 4)).getPixel(1, 1);
        // Gamma differs per channel: mid grey 128 ends with red below 128, green below red and
        // blue above it, while 255 stays 255.
        assertTrue(Color.red(mid) < 128 && Color.green(mid) < Color.red(mid) && Color.blue(mid) > Color.red(mid));
        assertEquals(Color.WHITE, gamma.apply(picture(Color.WHITE, 4, 4)).getPixel(1, 1));
    }

    @Test
    public void grayscaleGivesGrayAtEverySliderPosition() {
        for (int strength : new int[] {50, 25, 90}) {
            // A new filter per strength, so each position is tested from the same starting state.
            GrayscaleFilter gray = new GrayscaleFilter();
            gray.setStrength(strength);
            int p = gray.apply(picture(Color.rgb(200, 10, 10), 4, 4)).getPixel(1, 1);
            // Gray means equal channels, whatever strength the slider gives.
            assertEquals("strength " + strength, Color.rgb(Color.red(p), Color.red(p), Color.red(p)), p);
        }
    }

    @Test
    public void posterizeRoundsToFewLevels() {
        // With 128 the channels 100, 10 and 200 land on 127, 0 and 255.
        assertRgb(127, 0, 255, new PosterizeFilter(128).apply(picture(Color.rgb(100, 10, 200), 4, 4)).getPixel(1, 1));
    }

    @Test
    public void roundMaskClearsTheCornersOnly() {
        // (0, 0) and (97, 97) lie in the 100x100 square but about 71 and 66 pixels from its
        // centre, and both must be cleared; (50, 50) keeps the red.
        Bitmap out = new RoundMaskFilter().apply(picture(Color.RED, 100, 100));
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        assertEquals(0, Color.alpha(out.getPixel(97, 97)));
        assertEquals(Color.RED, out.getPixel(50, 50));
    }

    @Test
    public void rotatorTurnsClockwiseIntoNewBitmap() {
        Bitmap red = picture(Color.RED, 4, 2);
        red.setPixel(0, 0, Color.BLUE);
        // Clockwise by 90: the 4x2 becomes 2x4, the top-left blue moves to the top-right (1, 0)
        // and the bottom-right red to the bottom-left (0, 3).
        Bitmap turned = new BitmapRotator(90).rotate(red);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertEquals(Color.BLUE, turned.getPixel(1, 0));
        assertEquals(Color.RED, turned.getPixel(0, 3));

        BitmapRotator rotator = new BitmapRotator();
        rotator.setAngle(360);
        Bitmap same = rotator.apply(red);
        // A full turn still returns a new bitmap with the pixels in place.
        assertNotSame(red, same);
        assertEquals(Color.BLUE, same.getPixel(0, 0));
        assertEquals(Color.RED, same.getPixel(3, 1));
        // 45 degrees: the bounds grow and the corners stay transparent.
        Bitmap tilted = new BitmapRotator(45).rotate(picture(Color.RED, 10, 10));
        // The 10x10 square's diagonal is 10 × √2 ≈ 14.1, so the turned bounds are 14 wide; the
        // centre (7, 7) stays red.
        assertEquals(14, tilted.getWidth());
        assertEquals(0, Color.alpha(tilted.getPixel(0, 0)));
        assertEquals(Color.RED, tilted.getPixel(7, 7));
    }

    @Test
    public void colourFiltersChangeColoursAsNamed() {
        Bitmap red = picture(Color.RED, 2, 2);
        // Inverting (255, 0, 0) gives (0, 255, 255), cyan.
        assertEquals(Color.CYAN, new InvertFilter().apply(red).getPixel(1, 1));

        // sepia: the red goes grey-brown, red over green over blue
        assertTrue(near(Color.rgb(116, 96, 76), new SepiaFilter(2, 1, 0, 20).apply(red).getPixel(0, 0), 2));

        // tint 0 (red): white gets half red at strength 50, all red at 100, nothing at 0
        TintFilter tint = new TintFilter(0);
        Bitmap white = picture(Color.WHITE, 2, 2);
        // At the default strength white keeps full red and gets about 128 green and blue.
        assertTrue(near(Color.rgb(255, 128, 128), tint.apply(white).getPixel(0, 0), 2));
        tint.setStrength(100);
        assertEquals(Color.RED, tint.apply(white).getPixel(0, 0));
        tint.setStrength(0);
        // Strength 0 leaves white unchanged.
        assertEquals(Color.WHITE, tint.apply(white).getPixel(0, 0));
    }

    @Test
    public void mirrorCopiesTheLeftHalfOntoTheRight() {
        Bitmap halves = picture(Color.BLUE, 4, 1);
        halves.setPixel(0, 0, Color.RED);
        halves.setPixel(1, 0, Color.GREEN);
        Bitmap mirrored = new MirrorFilter().apply(halves);
        // The left pixels red and green are mirrored: x 1 lands on x 2 and x 0 on x 3, while the
        // left half stays.
        assertEquals(Color.GREEN, mirrored.getPixel(2, 0));
        assertEquals(Color.RED, mirrored.getPixel(3, 0));
        assertEquals(Color.RED, mirrored.getPixel(0, 0));
    }

    @Test
    public void maskIsMixedInOrDrawnAsFrame() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // The mask's centre colour is the reference for both modes.
        int maskColor = mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2);
        Bitmap red = picture(Color.RED, 20, 10);

        // With 2 as the second argument the result is a 64x64 frame whose centre shows the mask,
        // not the picture.
        Bitmap framed = new MaskFilter(R.mipmap.ic_launcher, 2, 64, context).apply(red);
        assertEquals(64, framed.getWidth());
        assertEquals(64, framed.getHeight());
        assertEquals(maskColor, framed.getPixel(32, 32));

        int mixed = new MaskFilter(R.mipmap.ic_launcher, 1, 64, context).apply(red).getPixel(32, 32);
        // With 1 the picture is mixed 70% with 30% mask; the red picture has no green or blue, so
        // those channels are the mask's alone times 0.3.
        assertTrue(near(Color.rgb((int) Math.round(255 * 0.7 + Color.red(maskColor) * 0.3),
                (int) Math.round(Color.green(maskColor) * 0.3), (int) Math.round(Color.blue(maskColor) * 0.3)), mixed, 2));
    }
}
