/*
 * Builds one colour matrix whose three colour rows compute the same grey and differ only in their
 * added constant, so the tint is a fixed shift per channel.
 */
package melterix.filter;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Turns the picture grey and then adds depth times each channel's weight to that channel, e.g.
 * (2, 1, 0, 20) adds 40 to red and 20 to green for the classic brown.
 */
public class SepiaFilter extends ImageFilter {

    private double redWeight;
    private double greenWeight;
    private double blueWeight;
    private int depth;

    public SepiaFilter(double red, double green, double blue, int depth) {
        this.redWeight = red;
        this.greenWeight = green;
        this.blueWeight = blue;
        this.depth = depth;
    }

    public Bitmap apply(Bitmap image) {
        // The given depth is used unchanged at strength 50; every 2 steps above or below add or
        // take away 1.
        double depth = this.depth + (strength - 50) / 2.0;
        // Example: depth 20 at strength 60 becomes 25, so with weights (2, 1, 0) red gains 50,
        // green 25 and blue nothing; alpha passes through.
        return applyColorMatrix(image, new ColorMatrix(new float[] {
                0.299f, 0.587f, 0.114f, 0, (float) (depth * redWeight),
                0.299f, 0.587f, 0.114f, 0, (float) (depth * greenWeight),
                0.299f, 0.587f, 0.114f, 0, (float) (depth * blueWeight),
                0, 0, 0, 1, 0 }));
    }

}
