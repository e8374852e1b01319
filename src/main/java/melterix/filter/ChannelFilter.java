/*
 * Boosts one colour channel of a bitmap by an integer factor taken from strength, choosing the
 * channel by comparing channelMask with Color.RED, GREEN or BLUE. apply unpacks each ARGB pixel
 * from a copied array, scales the chosen channel, clamps it to 0..255, repacks it and writes the
 * array into a new ARGB_8888 bitmap; any other mask value copies the pixels unchanged.
 */
package melterix.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ChannelFilter extends ImageFilter {

    private int channelMask;
    private int intensity;

    public ChannelFilter(int channelMask) {
        this.channelMask = channelMask;
    }

    public Bitmap apply(Bitmap image) {
        // Integer division: strength 50 gives intensity 2 and a factor of 3, so a red of 60
        // becomes 180 and 100 becomes 300, clamped to 255; strengths 0..19 give factor 1.
        intensity = strength / 20;
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int r, g, b, a;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The loop walks column by column, but the index is row-major to match the width
                // stride used by getPixels.
                int p = (y * width + x);
                a = (pixels[p] >> 24) & 0xff;
                r = (pixels[p] >> 16) & 0xff;
                g = (pixels[p] >> 8) & 0xff;
                b = pixels[p] & 0xff;
                if (channelMask == Color.RED) {
                    r *= intensity + 1;
                    if (r < 0)
                        r = 0;
                    else if (r > 255)
                        r = 255;
                } else if (channelMask == Color.GREEN) {
                    g *= intensity + 1;
                    if (g < 0)
                        g = 0;
                    else if (g > 255)
                        g = 255;
                } else if (channelMask == Color.BLUE) {
                    b *= intensity + 1;
                    if (b < 0)
                        b = 0;
                    else if (b > 255)
                        b = 255;
                }
                pixels[p] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap grayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        grayscale.setPixels(pixels, 0, width, 0, 0, width, height);
        return grayscale;
    }
}
