/*
 * Turns a bitmap grey by replacing each pixel's red, green and blue with one weighted sum of them,
 * keeping alpha. apply derives the three weights once from the constant luma weights and strength,
 * then copies the pixels, computes and clamps the sum per pixel, and writes a new ARGB_8888
 * bitmap.
 */
package melterix.filter;

import android.graphics.Bitmap;

public class GrayscaleFilter extends ImageFilter {

    /**
     * These are the Rec. 601 luma weights. They sum to 1.0 only at strength 50; elsewhere c is
     * clamped to 0..255.
     */
    final double redWeight = 0.299;
    final double greenWeight = 0.587;
    final double blueWeight = 0.114;

    public GrayscaleFilter() {
    }

    public Bitmap apply(Bitmap image) {
        // Each weight moves by (50 - strength) / 25. At strength 45 this adds 0.2 to every weight,
        // so the weights sum to 1.6 and a pixel of 100, 100, 100 becomes 160.
        double red = this.redWeight + Float.valueOf(50 - strength) / Float.valueOf(25);
        double green = this.greenWeight + Float.valueOf(50 - strength) / Float.valueOf(25);
        double blue = this.blueWeight + Float.valueOf(50 - strength) / Float.valueOf(25);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int R, G, B, Alpha, c, index;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                index = y * width + x;
                Alpha = (pixels[index] >> 24) & 0xff;
                R = (pixels[index] >> 16) & 0xff;
                G = (pixels[index] >> 8) & 0xff;
                B = pixels[index] & 0xff;
                // The cast truncates toward zero before the clamp.
                c = (int) ((R * red) + (G * green) + (B * blue));
                c = Math.max(0, Math.min(255, c));
                R = G = B = c;
                pixels[index] = (Alpha << 24) | (R << 16) | (G << 8) | B;
            }
        }
        Bitmap grayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        grayscale.setPixels(pixels, 0, width, 0, 0, width, height);
        return grayscale;
    }
}
