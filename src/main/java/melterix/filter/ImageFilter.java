package melterix.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public abstract class ImageFilter {

    /**
     * Subclasses treat 50 as neutral. No range is enforced on strength.
     */
    protected int strength = 50;

    public abstract Bitmap apply(Bitmap bitmap);

    public void setStrength(int value) {
        this.strength = value;
    }

    public int getStrength() {
        return this.strength;
    }

    /**
     * Draws the picture through the colour matrix into a new bitmap, as BrightnessFilter does;
     * the results are clamped to 0..255.
     */
    protected static Bitmap applyColorMatrix(Bitmap image, ColorMatrix matrix) {
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(output).drawBitmap(image, 0, 0, paint);
        return output;
    }

}
