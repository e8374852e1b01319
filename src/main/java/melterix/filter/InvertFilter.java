/*
 * Inverts each colour channel with a colour matrix, and strength shifts the result lighter or
 * darker.
 */
package melterix.filter;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

public class InvertFilter extends ImageFilter {

    public InvertFilter() {
    }

    public Bitmap apply(Bitmap image) {
        // Strength 50 gives the plain negative; like the gain filters, lower strengths brighten
        // and higher ones darken, by 2 per step. Alpha is carried over unchanged.
        float offset = 255 + (50 - strength) * 2;
        // Example: a channel of 100 becomes 155 at strength 50; at strength 40 the offset is 275,
        // giving 175.
        return applyColorMatrix(image, new ColorMatrix(new float[] {
                -1, 0, 0, 0, offset,
                0, -1, 0, 0, offset,
                0, 0, -1, 0, offset,
                0, 0, 0, 1, 0 }));
    }

}
