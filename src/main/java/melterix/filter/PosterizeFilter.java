/*
 * Reduces each colour channel of a bitmap to a few levels by rounding it to a multiple of a step,
 * keeping alpha. The step comes from the constructor, 128 by default, and is shifted by strength;
 * apply copies the pixels, rounds and clamps each channel, and writes a new ARGB_8888 bitmap.
 */
package melterix.filter;

import android.graphics.Bitmap;

public class PosterizeFilter extends ImageFilter {

    private int step;

    public PosterizeFilter() {
        step = 128;
    }

    public PosterizeFilter(int step) {
        this.step = step;
    }

    public Bitmap apply(Bitmap img) {
        // Strength 50 keeps the stored step, and each point below 50 widens it by one, so strength
        // 40 with the default step gives 138.
        int step = this.step + (50 - strength);
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pixels = new int[width * height];
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        int R, G, B, a, index = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                index = y * width + x;
                a = (pixels[index] >> 24) & 0xff;
                R = (pixels[index] >> 16) & 0xff;
                G = (pixels[index] >> 8) & 0xff;
                B = pixels[index] & 0xff;
                // Adding half a step and dropping the remainder rounds to a multiple, and the - 1
                // pulls the result just below it. With step 128, 30 gives -1 (clamped to 0), 100
                // gives 164 - 36 - 1 = 127, and 200 gives 255, leaving three levels.
                R = R + (step / 2);
                R = R - (R % step) - 1;
                G = G + (step / 2);
                G = G - (G % step) - 1;
                B = B + (step / 2);
                B = B - (B % step) - 1;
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
