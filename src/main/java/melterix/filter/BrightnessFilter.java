/*
 * Brightens or darkens a bitmap by adding one constant offset to red, green and blue through a
 * colour-matrix paint, leaving alpha unchanged. The level is clamped to -100..100, doubled into
 * the offset, and the source is drawn into a new ARGB_8888 bitmap; strength is not used.
 */
package melterix.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BrightnessFilter extends ImageFilter {

    private int brightness = 0;

    public BrightnessFilter() {
    }

    public BrightnessFilter(int brightness) {
        setBrightness(brightness);
    }

    private float scale(int px) {
        return 2f * px;
    }

    public synchronized Bitmap apply(Bitmap bitmap) {
        // Example: brightness 30 gives val 60, so a red of 100 is drawn as 160, and sums past 255
        // saturate at 255.
        float val = scale(brightness);
        ColorMatrix cm = new ColorMatrix(new float[] {
                1, 0, 0, 0, val,
                0, 1, 0, 0, val,
                0, 0, 1, 0, val,
                0, 0, 0, 1, 0 });
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, new Matrix(), paint);
        return output;
    }

    /**
     * Out-of-range input is clamped, so 150 is stored as 100; the one-argument constructor also
     * goes through here.
     */
    public void setBrightness(int brightness) {
        if (brightness < -100)
            brightness = -100;
        else if (brightness > 100)
            brightness = 100;
        this.brightness = brightness;
    }
}
