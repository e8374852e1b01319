/*
 * Applies a 3x3 convolution to an Android bitmap. A filter object holds the kernel, the divisor
 * and the offset, and the static apply passes it, together with a brightness level, to convolve.
 * Convolve reads every pixel into one array and sets each colour channel to the kernel-weighted
 * sum over a 3x3 window, divided, shifted and clamped to 0..255. Alpha is kept from the source
 * pixel, and the array is copied into a new bitmap of the same size and config.
 */
package melterix.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionFilter {
    public double[][] kernel;
    public double divisor = 1.0;
    public double offset = 1.0;

    public ConvolutionFilter(int size) {
        kernel = new double[size][size];
    }
    /**
     * Copies only the top-left 3x3 entries, so both the given array and this kernel need at least
     * three rows and three columns, whatever size was passed to the constructor.
     */
    public void setKernel(double[][] kernel) {
        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 3; j++) {
            	this.kernel[i][j] = kernel[i][j];
            }
        }
    }
    public static Bitmap apply(Bitmap q, ConvolutionFilter convMatrix, int seekLevel) {
        return convolve(q, convMatrix,seekLevel);
    }

    private static Bitmap convolve(Bitmap q, ConvolutionFilter convMatrix, int seekLevel) {
        int width = q.getWidth();
        int height = q.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, q.getConfig());

        int[] pixels = new int[width * height];

        q.getPixels(pixels, 0, width, 0, 0, width, height);

        // The window spans x..x+2 and y..y+2, and its result is stored at the window's top-left
        // pixel. Stopping at width-2 and height-2 keeps the window inside the image, so the last
        // two rows and columns keep their source values.
        for (int y = 0; y < height - 2; y++) {
            for (int x = 0; x < width - 2; x++) {

                int index = y * width + x;

                int r = 0,g=0,b=0;

                // offset from the seek level, centered at 50
                int seekOffset = seekLevel - 50;

                int a = Color.alpha(pixels[index]);

                for (int kY = 0; kY < 3; kY++) {
                    for (int kX = 0; kX < 3; kX++)
                    {
                        // Each of the nine kernel steps adds seekOffset*5, so the brightness shift
                        // is 45*seekOffset before division; seekLevel 60 adds 450. The cast
                        // truncates the sum after every step.
                        r = (int)(r + Color.red(pixels[(y + kY) * width + x + kX]) * convMatrix.kernel[kY][kX]) + seekOffset * 5;
                        g = (int)(g + Color.green(pixels[(y + kY) * width + x + kX]) * convMatrix.kernel[kY][kX]) + seekOffset * 5;
                        b = (int)(b + Color.blue(pixels[(y + kY) * width + x + kX]) * convMatrix.kernel[kY][kX]) + seekOffset * 5;
                    }

                }

                // With divisor 1.0 and offset 1.0, a sum of 300 becomes 301 and is then clamped to
                // 255 below.
                r = (int)(r/convMatrix.divisor + convMatrix.offset);
                g = (int)(g / convMatrix.divisor + convMatrix.offset);
                b = (int)(b / convMatrix.divisor + convMatrix.offset);

                if(r<0){
                    r = 0;
                }
                else if(r>255){
                    r = 255;
                }
                if(g<0){
                    g = 0;
                }
                else if(g>255){
                    g = 255;
                }
                if(b<0){
                    b = 0;
                }
                else if(b>255){
                    b = 255;
                }

                pixels[index] = Color.argb(a, r,g, b);
            }
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);

        return result;
    }
}
