/*
 * Applies a per-channel power curve to a bitmap through three 256-entry lookup tables built on
 * each call from the stored gammas shifted by strength. Each table maps level i to round(255 * (i
 * / 255)^(1 / gamma)), capped at 255. Each pixel's red, green and blue are replaced through their
 * tables while alpha is kept; the no-argument constructor uses 0.6 for all three channels.
 */
package melterix.filter;

import android.graphics.Bitmap;

public class GammaFilter extends ImageFilter{

    /**
     * levelCount bounds the table loop and has to match the literal table size of 256.
     */
    final int levelCount = 256;
    final double maxValue = 255d;
    final int maxIndex = 255;
    final double baseGamma = 1d;

    private double redGamma, greenGamma, blueGamma;

    public GammaFilter() {
        redGamma = 0.6;
        greenGamma = 0.6;
        blueGamma = 0.6;
    }

    public GammaFilter(double red, double green, double blue) {
        redGamma = red;
        greenGamma = green;
        blueGamma = blue;
    }

    public Bitmap apply(Bitmap image) {
        // The shift is (50 - strength) / 200: strength 50 keeps the stored 0.6, strength 0 gives
        // 0.85 and strength 100 gives 0.35.
        double redGamma = this.redGamma + Double.valueOf(50 - strength) / 200;
        double greenGamma = this.greenGamma + Double.valueOf(50 - strength) / 200;
        double blueGamma = this.blueGamma + Double.valueOf(50 - strength) / 200;

        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int r, g, b, a, index = 0;
        int[] gammaR = new int[256];
        int[] gammaG = new int[256];
        int[] gammaB = new int[256];
        // Worked value at gamma 0.6: i = 128 gives 0.502, which raised to 1 / 0.6 is about 0.317;
        // times 255 plus 0.5 is 81.3, truncated to 81, so midtones darken. i = 0 and i = 255 stay
        // 0 and 255.
        for (int i = 0; i < levelCount; ++i) {
            double arg = i / maxValue;
            gammaR[i] = (int) (Math.min(maxIndex,
                    (int) ((maxValue * Math.pow(arg, baseGamma / redGamma)) + 0.5)));
            gammaG[i] = (int) (Math.min(maxIndex,
                    (int) ((maxValue * Math.pow(arg, baseGamma / greenGamma)) + 0.5)));
            gammaB[i] = (int) (Math.min(maxIndex,
                    (int) ((maxValue * Math.pow(arg, baseGamma / blueGamma)) + 0.5)));
        }

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                index = y * width + x;
                a = (pixels[index] >> 24) & 0xff;
                r = (pixels[index] >> 16) & 0xff;
                g = (pixels[index] >> 8) & 0xff;
                b = pixels[index] & 0xff;

                // Each channel is masked to 0..255, so it always indexes inside its table.
                pixels[index] = (a << 24) | (gammaR[r] << 16) | (gammaG[g] << 8) | gammaB[b];
            }
        }

        Bitmap grayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        grayscale.setPixels(pixels, 0, width, 0, 0, width, height);
        return grayscale;
    }

}
