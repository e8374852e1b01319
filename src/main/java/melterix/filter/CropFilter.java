/*
 * Cuts a rectangle out of a bitmap. The constructor moves a negative origin to 0 and shortens the
 * size by the overshoot; apply trims the size to the bitmap edges, keeps it at least 1 and hands
 * it to Bitmap.createBitmap. Because apply stores the trimmed size, later calls on larger bitmaps
 * keep the smaller size.
 */
package melterix.filter;

import android.graphics.Bitmap;

public class CropFilter extends ImageFilter{

    private int cropX = 0;
    private int cropY = 0;
    private int cropWidth = 1;
    private int cropHeight = 1;

    public CropFilter() {
    }

    public CropFilter(int x, int y, int w, int h) {
        // Example: x = -10 and w = 50 give cropX 0 and cropWidth 40; w = 5 would give -5, which is
        // reset to 1.
        if(x < 0) {
            cropX = 0;
            cropWidth = w + x;
            if(cropWidth < 0) cropWidth = 1;
        }else {
            cropX = x;
            cropWidth = w;
        }

        if(y < 0) {
            cropY = 0;
            cropHeight = h + y;
            if(cropHeight < 0) cropHeight = 1;
        }else {
            cropY = y;
            cropHeight = h;
        }
    }

    public synchronized Bitmap apply(Bitmap bitmap){
        // Example: on a 100-pixel-wide bitmap, cropX 80 with cropWidth 50 is trimmed to a width of
        // 20.
        if(cropX + cropWidth > bitmap.getWidth()) {
            cropWidth = bitmap.getWidth() - cropX;
        }
        if(cropY + cropHeight > bitmap.getHeight()) {
            cropHeight = bitmap.getHeight() - cropY;
        }
        if(cropWidth <= 0) cropWidth = 1;
        if(cropHeight <= 0) cropHeight = 1;
        return Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
    }

}
