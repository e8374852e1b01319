/*
 * Builds the blurred square frame with BitmapUtils, then paints the mask resource stretched over
 * the whole square. The mask's opacity is set by mode and strength.
 */
package melterix.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import melterix.util.BitmapUtils;

/**
 * The picture version of FfmpegCommands.applyBlendMask: the picture is fitted into a size x size
 * square on a blurred copy of itself and the mask picture (a resource id) is drawn over it.
 * Mode 1 (transparent) mixes picture*0.7 + mask*0.3; mode 2 (frame) draws the mask opaque on
 * top, so its transparent parts show the picture.
 */
public class MaskFilter extends ImageFilter {

    private int maskResId;
    private int maskMode;
    private int size;
    private Context context;

    public MaskFilter(int maskResId, int maskMode, int size, Context context) {
        this.maskResId = maskResId;
        this.maskMode = maskMode;
        this.size = size;
        this.context = context;
    }

    public Bitmap apply(Bitmap image) {
        Bitmap result = BitmapUtils.makeSquareWithBlur(context, image, size);
        // decodeResource answers null for an id that names no picture (0 when no mipmap matched);
        // the framed picture is then given without a mask.
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskResId);
        if (mask != null) {
            // The mode's opacity holds at strength 50; each step adds or takes away 1%.
            double opacity = (maskMode == 2 ? 1.0 : 0.3) + (strength - 50) / 100.0;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha((int) Math.round(255 * Math.max(0, Math.min(1, opacity))));
            // A null source rect takes the whole mask, so a mask of any size is stretched to the
            // size x size square.
            new Canvas(result).drawBitmap(mask, null, new Rect(0, 0, size, size), paint);
        }
        return result;
    }

}
