/*
 * Helpers that turn pictures into the fixed sizes the video screens use. They load pictures at
 * most 1080 on the long side, frame a whole picture on a blurred copy of itself, cut pictures to
 * fill cells, and build the 2x2 grid and the 28-cell montage ring. Two private drawers split the
 * work: drawFitted shows the whole picture with bars, and drawFilled crops the centre to cover the
 * target. Output sizes come from the aspect and size tables through tableWidth and tableHeight,
 * and the helpers draw into a new bitmap rather than change their input.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class BitmapUtils {

    /**
     * Always draws into a new bitmap, even when the size is unchanged: callers recycle the result
     * while the source stays in use.
     */
    public static Bitmap resize(Bitmap source, int width, int height) {
        Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A null source rect draws the whole source, stretched to the new size without keeping its
        // aspect.
        new Canvas(resized).drawBitmap(source, null, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return resized;
    }

    /**
     * Downloads and decodes a picture; null when that fails. Callers are on the UI thread, where
     * Android forbids network access, so the download runs on a worker thread and this waits for
     * it.
     */
    public static Bitmap loadFromUrl(final String url) {
        FutureTask<Bitmap> download = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // Runs on the download thread. The two timeouts limit connecting and each read to
                // 10 seconds.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream gives null for data it cannot decode, and that null is returned
                    // as it is.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(download).start();
        try {
            // Blocks the caller until the download ends. An exception thrown in call arrives here
            // wrapped and becomes null, as does an interrupt.
            return download.get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pictures are loaded with their longer side at most this long.
     */
    private static final int MAX_SIDE = 1080;

    /**
     * The aspects (0 4:5, 1 1:1, 2 4:3, 3 16:9, 4 ultra-wide 21:9) and sizes (0 1080, 1 720,
     * 2 640, 3 576, 4 360, 5 288) of the no-crop screens. The size is the shorter side, e.g.
     * 4:5 at 1080 is 1080x1350 and 16:9 at 576 is 1024x576; sides are rounded to even numbers
     * for the encoder.
     */
    private static final int[] ASPECT_WIDTHS = { 4, 1, 4, 16, 21 };
    private static final int[] ASPECT_HEIGHTS = { 5, 1, 3, 9, 9 };
    private static final int[] SIZES = { 1080, 720, 640, 576, 360, 288 };

    /**
     * Cell of the 640x640 montage background: 80x80, in the ring around the 480x480 centre
     * that buildGifMontage places at (80, 80).
     */
    public static class GridPosition {
        private final int x;
        private final int y;

        GridPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    /**
     * Index order is the order in which makeCollage's pictures fill the ring.
     */
    private static final GridPosition[] GRID_POSITIONS = new GridPosition[28];

    static {
        // Clockwise from the top-left corner: 8 cells along the top, 6 down the right side, 8
        // back along the bottom and 6 up the left side.
        for (int i = 0; i < 8; i++) {
            // Example: i = 0 gives the top-left cell (0, 0) and cell 14 at the bottom-right (560,
            // 560); i = 7 gives (560, 0) and cell 21 at (0, 560).
            GRID_POSITIONS[i] = new GridPosition(i * 80, 0);
            GRID_POSITIONS[14 + i] = new GridPosition(560 - i * 80, 560);
        }
        for (int i = 0; i < 6; i++) {
            // These start one cell away from the corners, so no corner is repeated: cell 8 is
            // (560, 80), cell 13 is (560, 480), cell 22 is (0, 480) and cell 27 is (0, 80).
            GRID_POSITIONS[8 + i] = new GridPosition(560, 80 + i * 80);
            GRID_POSITIONS[22 + i] = new GridPosition(0, 480 - i * 80);
        }
    }

    public static GridPosition[] getGridPositions() {
        // Returns the array itself, so replacing an entry also moves where makeCollage draws.
        return GRID_POSITIONS;
    }

    public static int tableWidth(int aspectIndex, int sizeIndex) {
        // An index outside the tables throws ArrayIndexOutOfBoundsException.
        return side(SIZES[sizeIndex], ASPECT_WIDTHS[aspectIndex], ASPECT_HEIGHTS[aspectIndex]);
    }

    public static int tableHeight(int aspectIndex, int sizeIndex) {
        return side(SIZES[sizeIndex], ASPECT_HEIGHTS[aspectIndex], ASPECT_WIDTHS[aspectIndex]);
    }

    private static int side(int size, int part, int otherPart) {
        // The shorter side (part at most otherPart) is the size itself. The longer side is size *
        // part / otherPart, made even by halving, rounding and doubling. Example: side(1080, 5, 4)
        // = round(675) * 2 = 1350, and 21:9 at 360 gives 840.
        return part <= otherPart ? size : Math.round(size * part / (2f * otherPart)) * 2;
    }

    public static Bitmap loadScaledBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so a large picture is not decoded just to
        // measure it.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Picks the largest power of two that still leaves the long side at least 1080. For
        // example, 4000 gives 2 (2000 pixels), because 4000 / 4 = 1000 would fall below 1080. A
        // picture of 1080 or less keeps 1, and the scaling below reaches the exact size.
        while (longSide / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        // The stream is opened again because the first pass has consumed it.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // Also reached for data that is not a picture: the first pass then gives no usable size,
        // inSampleSize stays 1, and decoding returns null.
        if (bitmap == null) {
            throw new IOException("Not a picture: " + uri);
        }
        // Example: the 2000x1500 decode of a 4000x3000 picture gets scale 0.54 and becomes
        // 1080x810.
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    /**
     * The whole picture centred in a size x size square on a blurred copy of itself, as
     * convertGifNoCrop does for GIFs.
     */
    public static Bitmap makeSquareWithBlur(Context context, Bitmap bitmap, int size) {
        // The context is not used; the picture is framed on a size x size canvas.
        return frameWithBlur(bitmap, size, size);
    }

    /**
     * The whole picture on a blurred background at the table size for the aspect and size
     * indices (see tableWidth, tableHeight).
     */
    public static Bitmap makeFramed(Context context, Bitmap bitmap, int aspectIndex, int sizeIndex) {
        // Example: aspect 0 at size 0 gives a 1080x1350 frame.
        return frameWithBlur(bitmap, tableWidth(aspectIndex, sizeIndex), tableHeight(aspectIndex, sizeIndex));
    }

    /**
     * The whole picture in a 640 square, the size makeSquareWithBlur's callers use, so that the
     * pictures of a slide show are all one size; on a blurred copy of itself or on black.
     */
    public static Bitmap fitToSquare(Context context, Bitmap bitmap, boolean blurBackground) {
        int side = 640;
        if (blurBackground) {
            return frameWithBlur(bitmap, side, side);
        }
        // Without blur, the parts of the square the picture does not cover stay black.
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawColor(Color.BLACK);
        drawFitted(canvas, bitmap, side, side);
        return square;
    }

    /**
     * The centre square of the picture.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Cuts equally from both ends of the longer side. With an odd difference the extra pixel
        // is dropped at the right or bottom, so a 1081-wide picture loses its last column.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Four pictures in the quarters of a width x height picture (top left, top right, bottom
     * left, bottom right), each cut to fill its quarter.
     */
    public static Bitmap makeGrid2x2(Bitmap topLeft, Bitmap topRight, Bitmap bottomLeft, Bitmap bottomRight,
            int width, int height) {
        Bitmap grid = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grid);
        // With odd sizes the right and bottom quarters get the extra pixel; for example, a width
        // of 641 splits into 320 and 321.
        int w = width / 2;
        int h = height / 2;
        drawFilled(canvas, topLeft, new Rect(0, 0, w, h));
        drawFilled(canvas, topRight, new Rect(w, 0, width, h));
        drawFilled(canvas, bottomLeft, new Rect(0, h, w, height));
        drawFilled(canvas, bottomRight, new Rect(w, h, width, height));
        return grid;
    }

    /**
     * The 640x640 montage background: picture i fills grid cell i (see getGridPositions) on
     * black. Pictures past the 28th have no cell.
     */
    public static Bitmap makeCollage(Context context, List<Bitmap> bitmaps) {
        Bitmap collage = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        canvas.drawColor(Color.BLACK);
        // Fewer than 28 pictures leave the remaining cells black, and the centre square is never
        // drawn here.
        for (int i = 0; i < bitmaps.size() && i < GRID_POSITIONS.length; i++) {
            GridPosition cell = GRID_POSITIONS[i];
            drawFilled(canvas, bitmaps.get(i), new Rect(cell.getX(), cell.getY(), cell.getX() + 80, cell.getY() + 80));
        }
        return collage;
    }

    private static Bitmap frameWithBlur(Bitmap bitmap, int width, int height) {
        // Halving again and again down to a few dozen pixels, then stretching back, blurs the
        // background the way boxblur does in the ffmpeg versions.
        Bitmap small = bitmap;
        // Example: 1080x1350 halves six times, through 540x675, 270x337, 135x168, 67x84 and 33x42,
        // to 16x21. A picture already within 32 is used as it is.
        while (Math.max(small.getWidth(), small.getHeight()) > 32) {
            small = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2),
                    Math.max(1, small.getHeight() / 2), true);
        }
        Bitmap framed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        // Stretching the tiny copy with filtering is what blurs it. drawFilled first crops it to
        // the frame's aspect, so the background is not distorted.
        drawFilled(canvas, small, new Rect(0, 0, width, height));
        // Drawn second so the sharp whole picture sits on top of the background.
        drawFitted(canvas, bitmap, width, height);
        return framed;
    }

    /**
     * Draws the whole picture as large as fits, centred.
     */
    private static void drawFitted(Canvas canvas, Bitmap bitmap, int width, int height) {
        // Example: 1080x1350 into 640x640 gives scale 0.474, a 512x640 picture with 64-pixel bars
        // left and right.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        canvas.drawBitmap(bitmap, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2),
                new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Draws the centre part of the picture that has the target's aspect over the whole target.
     */
    private static void drawFilled(Canvas canvas, Bitmap bitmap, Rect target) {
        // Taking the larger scale makes the target fully covered. Example: 1080x1350 into an 80x80
        // cell gives scale 0.0741, so the 1080x1080 centre starting at row 135 is drawn.
        float scale = Math.max(target.width() / (float) bitmap.getWidth(), target.height() / (float) bitmap.getHeight());
        int w = Math.round(target.width() / scale);
        int h = Math.round(target.height() / scale);
        int left = (bitmap.getWidth() - w) / 2;
        int top = (bitmap.getHeight() - h) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + w, top + h), target, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
