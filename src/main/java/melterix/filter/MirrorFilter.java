/*
 * Reads all pixels into one array, overwrites the columns right of the axis with their
 * reflections, and writes the array to a new bitmap.
 */
package melterix.filter;

import android.graphics.Bitmap;

/**
 * Mirrors the left part of the picture onto the right part. Strength places the mirror line:
 * 50 is the middle, lower values move it left and higher values right.
 */
public class MirrorFilter extends ImageFilter {

    public MirrorFilter() {
    }

    public Bitmap apply(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Clamped to 1..width, so strength 0 or below still keeps one column, and 100 or above
        // leaves the picture unchanged. For example, width 200 at strength 30 gives axis 60.
        int axis = Math.max(1, Math.min(width, width * strength / 100));
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            // With axis 60, column 119 shows column 0, and every column from 120 onward repeats
            // column 0.
            for (int x = axis; x < width; x++) {
                // Column axis+k shows column axis-1-k; past the left edge the first column repeats.
                pixels[y * width + x] = pixels[y * width + Math.max(0, 2 * axis - 1 - x)];
            }
        }
        Bitmap mirrored = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mirrored.setPixels(pixels, 0, width, 0, 0, width, height);
        return mirrored;
    }

}
