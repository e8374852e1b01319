/*
 * Follows the shared ImageSession from getInstance through setting an original, applying effects,
 * saving and replacing the picture. Because one instance holds the original, the processed picture
 * and the saved path, each is checked right after the call that should change it.
 */
package melterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static melterix.TestMedia.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import melterix.filter.BitmapRotator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSessionTest {

    @Test
    public void effectsStartFromTheOriginalAndSavingMakesANewOriginal() throws IOException {
        ImageSession session = ImageSession.getInstance();
        Bitmap red = picture(Color.RED, 4, 2);
        session.setOriginalBitmap(red);
        // OK without an effect saves the processed picture, which must be the original then
        assertSame(red, session.getProcessedBitmap());

        BitmapRotator quarterTurn = new BitmapRotator(90);
        // Two quarter turns leave the 4x2 picture 2 wide only because each effect starts again
        // from the original, giving one quarter turn and not a half turn.
        session.applyEffect(quarterTurn);
        session.applyEffect(quarterTurn);
        assertEquals(2, session.getProcessedBitmap().getWidth());
        assertSame(red, session.getOriginalBitmap());

        // The saved file is the processed 2x4 picture; pixel (1,3) exists only in that portrait
        // shape.
        session.saveImage(RuntimeEnvironment.getApplication(), null);
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(session.getSavedPath())) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertEquals(2, saved.getWidth());
        assertEquals(4, saved.getHeight());
        assertEquals(Color.RED, saved.getPixel(1, 3));
        // Saving made the saved picture the new original, so one more quarter turn of the 2x4
        // gives a width of 4.
        session.applyEffect(quarterTurn);
        assertEquals(4, session.getProcessedBitmap().getWidth());

        // a new picture must not be shared under the last one's file
        session.setOriginalBitmap(picture(Color.BLUE, 3, 3));
        assertNull(session.getSavedPath());
    }
}
