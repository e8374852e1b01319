/*
 * Checks three BitmapUtils helpers under Robolectric's native graphics: framing a picture into
 * preset output sizes, laying out and filling collage cells, and resizing. Each test builds small
 * solid-colour bitmaps with TestMedia.picture, passes them through a helper and asserts the
 * result's size and the colours sampled at chosen points.
 */
package melterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static melterix.TestMedia.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void makeFramedFitsTheWholePictureIntoTheTableSize() {
        Context context = RuntimeEnvironment.getApplication();
        // {aspect, size, width, height}: 4:5@1080, 1:1@640, 4:3@720, 16:9@576, 21:9@288
        int[][] table = { { 0, 0, 1080, 1350 }, { 1, 2, 640, 640 }, { 2, 1, 960, 720 },
                { 3, 3, 1024, 576 }, { 4, 5, 672, 288 } };
        // A 40x20 blue picture with its left 20x20 half painted red, so where each colour lands
        // shows how the picture was placed.
        Bitmap halves = picture(Color.BLUE, 40, 20);
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) halves.setPixel(x, y, Color.RED);
        for (int[] row : table) {
            // The framed bitmap and tableWidth/tableHeight must give the same dimensions for each
            // row's aspect and size indices, so both paths read one table.
            Bitmap framed = BitmapUtils.makeFramed(context, halves, row[0], row[1]);
            assertEquals(row[2], framed.getWidth());
            assertEquals(row[3], framed.getHeight());
            assertEquals(row[2], BitmapUtils.tableWidth(row[0], row[1]));
            assertEquals(row[3], BitmapUtils.tableHeight(row[0], row[1]));
        }
        // portrait frame: the 2:1 picture spans the width, centred on a blurred band
        Bitmap framed = BitmapUtils.makeFramed(context, halves, 0, 2);
        // In the 640x640 frame a 2:1 picture spanning the width is 320 high, centred over rows
        // 160..480, so row 400 is inside it; x=5 falls in the red left half and x=635 in the blue
        // right half.
        assertEquals(Color.RED, framed.getPixel(5, 400));
        assertEquals(Color.BLUE, framed.getPixel(635, 400));
    }

    @Test
    public void collageCellsRingTheMontageCentre() {
        BitmapUtils.GridPosition[] cells = BitmapUtils.getGridPositions();
        assertEquals(28, cells.length);
        Set<String> distinct = new HashSet<String>();
        for (BitmapUtils.GridPosition cell : cells) {
            // Every cell lies on an 80-pixel grid no further than 560, which is an 8x8 grid over a
            // 640 montage; its border ring holds 8*4-4 = 28 cells, matching the count.
            assertEquals(0, cell.getX() % 80);
            assertEquals(0, cell.getY() % 80);
            assertTrue(cell.getX() <= 560 && cell.getY() <= 560);
            // outside the 480x480 clip area at (80, 80)
            assertTrue(cell.getX() == 0 || cell.getX() == 560 || cell.getY() == 0 || cell.getY() == 560);
            // The string key makes two cells at one position collapse, which the size check then
            // reports.
            distinct.add(cell.getX() + "," + cell.getY());
        }
        assertEquals(28, distinct.size());

        Bitmap collage = BitmapUtils.makeCollage(RuntimeEnvironment.getApplication(),
                Arrays.asList(picture(Color.RED, 30, 20), picture(Color.GREEN, 20, 30)));
        assertEquals(640, collage.getWidth());
        // Each sample is taken 40 pixels into an 80-pixel cell, at its centre: the first two cells
        // take the pictures in list order, and the third, with no picture left, stays black.
        assertEquals(Color.RED, collage.getPixel(cells[0].getX() + 40, cells[0].getY() + 40));
        assertEquals(Color.GREEN, collage.getPixel(cells[1].getX() + 40, cells[1].getY() + 40));
        assertEquals(Color.BLACK, collage.getPixel(cells[2].getX() + 40, cells[2].getY() + 40));
    }

    @Test
    public void resizeAlwaysGivesANewBitmap() {
        Bitmap red = picture(Color.RED, 8, 8);
        // A new bitmap comes back even at the same 8x8 size, so recycling it leaves the source
        // usable for the next resize.
        Bitmap same = BitmapUtils.resize(red, 8, 8);
        assertNotSame(red, same);
        same.recycle();
        // The bottom-right pixel of a 3x5 result must still carry the source colour.
        assertEquals(Color.RED, BitmapUtils.resize(red, 3, 5).getPixel(2, 4));
    }
}
