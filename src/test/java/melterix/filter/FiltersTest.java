package melterix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each filter as the filter screen builds it, applied to a small bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {

    private static Bitmap fill(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void assertRgb(int r, int g, int b, int pixel) {
        assertEquals(Color.rgb(r, g, b), pixel | 0xff000000);
    }

    @Test
    public void blurSpreadsAPointOverItsNeighbours() {
        Bitmap src = fill(5, Color.BLACK);
        src.setPixel(2, 2, Color.WHITE);
        Bitmap out = new BlurFilter().apply(src);
        int point = Color.red(out.getPixel(2, 2));
        int neighbour = Color.red(out.getPixel(1, 1));
        assertTrue("point dimmed: " + point, point < 255);
        assertTrue("neighbour lit: " + neighbour, neighbour > 0 && neighbour < 255);
    }

    @Test
    public void brightnessLightens() {
        int r = Color.red(new BrightnessFilter(50).apply(fill(4, Color.rgb(100, 100, 100))).getPixel(1, 1));
        assertTrue("red " + r, r > 190);
    }

    @Test
    public void channelBoostRaisesOnlyItsChannel() {
        assertRgb(150, 50, 50, new ChannelFilter(0xffff0000).apply(fill(4, Color.rgb(50, 50, 50))).getPixel(1, 1));
    }

    @Test
    public void colorGainScalesEachChannel() {
        assertRgb(110, 70, 70, new ColorGainFilter(1.1, 0.7, 0.7).apply(fill(4, Color.rgb(100, 100, 100))).getPixel(1, 1));
    }

    @Test
    public void cropKeepsTheRectangle() {
        Bitmap src = fill(4, Color.BLACK);
        src.setPixel(1, 1, Color.RED);
        Bitmap out = new CropFilter(1, 1, 2, 2).apply(src);
        assertEquals(2, out.getWidth());
        assertEquals(2, out.getHeight());
        assertEquals(Color.RED, out.getPixel(0, 0));
    }

    @Test
    public void gammaDarkensMidtonesAndKeepsWhite() {
        GammaFilter gamma = new GammaFilter(0.6, 0.5, 0.7);
        int mid = gamma.apply(fill(4, Color.rgb(128, 128, 128))).getPixel(1, 1);
        assertTrue(Color.red(mid) < 128 && Color.green(mid) < Color.red(mid) && Color.blue(mid) > Color.red(mid));
        assertEquals(Color.WHITE, gamma.apply(fill(4, Color.WHITE)).getPixel(1, 1));
    }

    @Test
    public void grayscaleGivesGrayAtEverySliderPosition() {
        for (int strength : new int[] {50, 25, 90}) {
            GrayscaleFilter gray = new GrayscaleFilter();
            gray.setStrength(strength);
            int p = gray.apply(fill(4, Color.rgb(200, 10, 10))).getPixel(1, 1);
            assertEquals("strength " + strength, Color.rgb(Color.red(p), Color.red(p), Color.red(p)), p);
        }
    }

    @Test
    public void posterizeRoundsToFewLevels() {
        assertRgb(127, 0, 255, new PosterizeFilter(128).apply(fill(4, Color.rgb(100, 10, 200))).getPixel(1, 1));
    }

    @Test
    public void roundMaskClearsTheCornersOnly() {
        Bitmap out = new RoundMaskFilter().apply(fill(100, Color.RED));
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        assertEquals(0, Color.alpha(out.getPixel(97, 97)));
        assertEquals(Color.RED, out.getPixel(50, 50));
    }
}
