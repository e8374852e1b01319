/*
 * Builds each dialog on a Robolectric activity, shows it, presses its positive button through
 * pressOk, and checks what its callback received or what its views show.
 */
package melterix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import tr.com.ea.a.mm.R;

/** TimePickerDialog, WriteTextDialog and DoubleProgressDialog, used as the editing screens use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilDialogsTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets a freshly set-up activity
     * to host its dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before the assertions read the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timePickerReturnsTheTimeThatWasSet() {
        int[] got = new int[4];
        TimePickerDialog dialog = new TimePickerDialog(activity,
                (view, h, m, s, t) -> { got[0] = h; got[1] = m; got[2] = s; got[3] = t; }, 0, 0, 0, 0);
        dialog.setTime(1, 2, 3, 4);
        dialog.show();
        pressOk(dialog);
        assertArrayEquals(new int[] {1, 2, 3, 4}, got);
    }

    @Test
    public void writeTextHandsBackTheTypedTextOnly() {
        List<Bitmap> got = new ArrayList<>();
        WriteTextDialog dialog = new WriteTextDialog(activity, got::add);
        dialog.show();
        WriteTextWidget widget = dialog.findViewById(R.id.writeTextWidget);
        // Text made only of spaces must give no callback at all, which the empty list confirms.
        widget.setText("   ");
        pressOk(dialog);
        assertEquals(0, got.size());

        // The same dialog and widget are shown again, so the second press checks that the dialog
        // still works after an earlier OK.
        dialog.show();
        widget.setText("Hello");
        pressOk(dialog);
        assertEquals(1, got.size());
        Bitmap text = got.get(0);
        assertTrue(text.getWidth() > 200);
        int inked = 0;
        // Counting pixels of the exact orange shows the text was drawn in that colour, and the
        // corner's zero alpha shows the default background is transparent.
        for (int x = 0; x < text.getWidth(); x++)
            for (int y = 0; y < text.getHeight(); y++)
                if (text.getPixel(x, y) == Color.parseColor("#FF7F00")) inked++;
        assertTrue("text pixels " + inked, inked > 50);
        assertEquals(0, Color.alpha(text.getPixel(0, 0)));

        TextStyle white = new TextStyle();
        white.setText("Hello");
        white.setBackgroundColor(Color.WHITE);
        // A style with a white background, in contrast, fills the corner.
        assertEquals(Color.WHITE, TextBitmapRenderer.renderText(white).getPixel(0, 0));
    }

    @Test
    public void progressSetBeforeTheDialogShowsIsOnItsBar() {
        DoubleProgressDialog dialog = new DoubleProgressDialog(activity);
        dialog.setMax(300);
        // Max and progress are set before show; 150 of 300 must reach the bar and read 50% once
        // the dialog's views exist.
        dialog.setProgress(150);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(150, ((android.widget.ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
        assertEquals("50%", ((android.widget.TextView) dialog.findViewById(R.id.progress_percent)).getText().toString());
    }
}
