/*
 * Rotates about the origin, measures where the corners land, and shifts the picture back into
 * positive coordinates on a canvas sized to those bounds.
 */
package melterix.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Turns a picture by an angle in degrees; positive angles turn clockwise, as ffmpeg's rotate
 * filter does for stickers. Strength is ignored, as in the other geometric filters.
 */
public class BitmapRotator extends ImageFilter {

    private int angle;

    public BitmapRotator() {
    }

    public BitmapRotator(int angle) {
        this.angle = angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public Bitmap apply(Bitmap image) {
        return rotate(image);
    }

    /**
     * The bounds grow to hold the turned picture and the uncovered corners stay transparent. The
     * result is always a new bitmap, even for 0 or 360, since callers recycle it.
     */
    public Bitmap rotate(Bitmap image) {
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        RectF bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
        matrix.mapRect(bounds);
        // Example: 100x50 at 90 maps the corners into x -50..0 and y 0..100; shifting by 50 gives
        // a 50x100 bitmap.
        matrix.postTranslate(-bounds.left, -bounds.top);
        Bitmap rotated = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width())),
                Math.max(1, Math.round(bounds.height())), Bitmap.Config.ARGB_8888);
        // The filter flag smooths the edges at angles that are not multiples of 90.
        new Canvas(rotated).drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return rotated;
    }

}
