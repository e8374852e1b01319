/*
 * Cuts a bitmap to a rounded rectangle inset from its edges and leaves everything outside it
 * transparent. apply draws an opaque rounded rectangle on a new transparent ARGB_8888 canvas, then
 * draws the image over it with SRC_IN so only pixels under the shape survive. The corner radius
 * grows as strength falls below 50, and the inset is min(width, height) / 50 unless insetOverride
 * is positive.
 */
package melterix.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class RoundMaskFilter extends ImageFilter {

    private float fallbackInset = -1f;
    private float insetOverride  = -1f;

    private float computeInset(int width, int height) {
        return (float)(Math.min(width, height) / 50d);
    }

    @Override
    public Bitmap apply(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Integer min = Math.min(width, height);
        // Example for 400 x 300: min is 300 and the base radius is 75. Strength 30 adds 300 * ((50
        // - 30) / 2) / 100 = 30, giving 105. The halving is integer division, so strength 49 adds
        // nothing.
        int radius = Float.valueOf((min * 0.25f)).intValue() +
                Float.valueOf(min * Float.valueOf((50 - strength) / 2).floatValue()
                        / Float.valueOf(100).floatValue()).intValue();
        int inset = (int)(insetOverride > 0 ? insetOverride : computeInset(width, height));
        Bitmap outputBitmap = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outputBitmap);
        // Alpha 0 leaves the canvas fully transparent, so corners the rectangle does not cover
        // stay see-through.
        canvas.drawARGB(0, 255, 255, 255);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        final Rect rect = new Rect(inset, inset, width - inset, height - inset);
        final RectF rectF = new RectF(rect);

        // draw rectangle
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // set porter duff mode
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // draw bitmap
        canvas.drawBitmap(image, rect, rect, paint);

        return outputBitmap;
    }

}
