/*
 * Builds a colour matrix in which each channel keeps part of itself and takes the rest from the
 * pixel's grey, scaled by the fully saturated, full-value colour of the hue.
 */
package melterix.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;

/**
 * Tints the picture toward the colour of the given hue (degrees: 0 red, 120 green, 240 blue),
 * keeping each pixel's brightness.
 */
public class TintFilter extends ImageFilter {

    private int hue;

    public TintFilter(int hue) {
        this.hue = hue;
    }

    public Bitmap apply(Bitmap image) {
        // Strength is the share of the tint: half at 50, none at 0, all of it at 100. Each
        // channel becomes (1 - share) * itself + share * grey * the tint's channel.
        float share = Math.max(0, Math.min(100, strength)) / 100f;
        int tint = Color.HSVToColor(new float[] { hue, 1f, 1f });
        float[] values = new float[20];
        int[] tintChannels = { Color.red(tint), Color.green(tint), Color.blue(tint) };
        for (int row = 0; row < 3; row++) {
            float weight = share * tintChannels[row] / 255f;
            values[row * 5] = 0.299f * weight;
            values[row * 5 + 1] = 0.587f * weight;
            values[row * 5 + 2] = 0.114f * weight;
            // row * 6 is the diagonal entry row * 5 + row, set just above; adding rather than
            // assigning keeps its grey weight. Example: hue 0 at strength 50 makes the red
            // diagonal 0.1495 + 0.5 = 0.6495, while green and blue keep only half of themselves.
            values[row * 6] += 1 - share;
        }
        // Index 18 is alpha's own entry, so alpha is kept; the offsets in the fifth column stay 0.
        values[18] = 1;
        return applyColorMatrix(image, new ColorMatrix(values));
    }

}
