/*
 * Scales the red, green and blue channels of a bitmap by per-channel gains, each shifted by the
 * inherited strength, and leaves alpha as it is. apply copies the pixels, multiplies and truncates
 * each channel, clamps it to 0..255 and writes the result into a new ARGB_8888 bitmap; the
 * no-argument constructor sets every gain to 1.
 */
package melterix.filter;

import android.graphics.Bitmap;

public class ColorGainFilter extends ImageFilter {

    private double redGain;
    private double greenGain;
    private double blueGain;

    public ColorGainFilter() {
        redGain = 1;
        greenGain = 1;
        blueGain = 1;
    }

    public ColorGainFilter(double red, double green, double blue) {
        this.redGain = red;
        this.greenGain = green;
        this.blueGain = blue;
    }

    public Bitmap apply(Bitmap image) {
        // The shift is (50 - strength) / 50: strength 50 adds 0, strength 0 adds 1 and strength
        // 100 subtracts 1, so with gain 1 a red of 100 becomes 200 at strength 0 and 0 at strength
        // 100.
        double redGain = this.redGain + Double.valueOf(50 - strength) / 50;
        double greenGain = this.greenGain + Double.valueOf(50 - strength) / 50;
        double blueGain = this.blueGain + Double.valueOf(50 - strength) / 50;
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int R, G, B, a, index = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                index = y * width + x;
                a = (pixels[index] >> 24) & 0xff;
                R = (pixels[index] >> 16) & 0xff;
                G = (pixels[index] >> 8) & 0xff;
                B = pixels[index] & 0xff;
                // The cast truncates, so 3 * 1.5 gives 4, not 5.
                R = (int) (R * redGain);
                G = (int) (G * greenGain);
                B = (int) (B * blueGain);
                if (R < 0)
                    R = 0;
                else if (R > 255)
                    R = 255;
                if (G < 0)
                    G = 0;
                else if (G > 255)
                    G = 255;
                if (B < 0)
                    B = 0;
                else if (B > 255)
                    B = 255;
                pixels[index] = (a << 24) | (R << 16) | (G << 8) | B;
            }
        }
        Bitmap grayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        grayscale.setPixels(pixels, 0, width, 0, 0, width, height);
        return grayscale;
    }

}
