/*
 * Drives CropImageView's selection with touch drags and checks the rectangle it reports in view
 * pixels. The rectangle is then scaled by picture size over view size into a CropFilter, and the
 * cut must be exactly the picture's red block.
 */
package melterix.util;

import static org.junit.Assert.assertEquals;
import static melterix.TestMedia.picture;
import static tr.com.ea.a.a.mm.TestScreens.drag;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import melterix.filter.CropFilter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageViewTest {

    @Test
    public void draggedSelectionMapsToThePicture() {
        // a 400x200 picture shown in a 200x100 view: red in its top-left 240x140, blue elsewhere
        Bitmap picture = picture(Color.BLUE, 400, 200);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 140; y++) picture.setPixel(x, y, Color.RED);
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication(), null);
        view.setImageBitmap(picture);
        // The layout gives the view its 200x100 size, whose 2:1 shape matches the picture, so one
        // scale of 2 serves both axes; the assertions fix the starting selection's left edge and
        // height.
        view.layout(0, 0, 200, 100);
        assertEquals(20f, view.getRoiX(), 0.01f);
        assertEquals(80f, view.getRoiHeight(), 0.01f);

        drag(view, 180, 90, 140, 80);   // bottom-right corner in
        // The drag moves the resized selection by (-50, -50), which would pass the top-left edges,
        // so it is clamped to 0,0 with its 120x70 size kept.
        drag(view, 80, 45, 30, -5);     // move up-left, stopped by the view's edges
        assertEquals(0f, view.getRoiX(), 0.01f);
        assertEquals(0f, view.getRoiY(), 0.01f);
        assertEquals(120f, view.getRoiWidth(), 0.01f);
        assertEquals(70f, view.getRoiHeight(), 0.01f);

        // as ImageCropActivity maps it: picture size / view size per axis
        float scale = 400f / view.getWidth();
        // With a scale of 400/200 = 2, the selection 0,0,120,70 becomes 0,0,240,140, exactly the
        // red block, so its last pixel (239,139) must be red.
        Bitmap cropped = new CropFilter((int) (view.getRoiX() * scale), (int) (view.getRoiY() * scale),
                (int) (view.getRoiWidth() * scale), (int) (view.getRoiHeight() * scale)).apply(picture);
        assertEquals(240, cropped.getWidth());
        assertEquals(140, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(239, 139));
    }
}
