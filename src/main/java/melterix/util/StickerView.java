/*
 * Shows one bitmap as a sticker the user can drag, pinch-scale, or rotate and scale from a corner
 * handle, with all placement held in a single Matrix that drawing, hit testing and export all
 * read. One of the bitmap setters (network, local or text) has to run first: fitBitmap stores the
 * bitmap, derives scale limits and icon sizes, and centers it in the viewWidth × viewHeight area
 * given to the constructor. onDraw paints through the matrix and recomputes the corner handle
 * rectangles that onTouchEvent then tests, so hit tests use positions from the last draw.
 * exportSticker turns the matrix into output-space values on a StickerInfo, and an
 * OperationListener hears about deletes, selection and each handled touch.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.widget.ImageView;

import tr.com.ea.a.mm.R;

/**
 * Editable, exportable view component.
 */

public class StickerView extends ImageView {

    /**
     * Null before a setter runs and after recycleBitmap; onDraw draws nothing while it is null.
     */
    private Bitmap bitmap;

    private OperationListener listener;
    /**
     * Handle hit areas in view pixels, rewritten on every onDraw: delete at the mapped top-right
     * corner, resize at bottom-right, flip at top-left and rotate at bottom-left.
     */
    private Rect deleteRect, resizeRect, rotateRect, flipRect;
    private Paint borderPaint;
    /**
     * Pivot for scaling and rotation, set by computeMidpoint when a resize or pinch gesture
     * starts.
     */
    private PointF center = new PointF();
    private int rotateWidth, rotateHeight;
    private int deleteWidth, deleteHeight;
    private int resizeWidth, resizeHeight;
    private int flipWidth, flipHeight;
    /**
     * Static, so every StickerView in the process shares them; they are decoded once, on the first
     * computeIconSizes call.
     */
    private static Bitmap rotateIcon;
    private static Bitmap deleteIcon;
    private static Bitmap flipIcon;
    private static Bitmap resizeIcon;
    /**
     * baseDistance is the finger-to-pivot distance at the previous rotate step; baseWidth is the
     * unscaled bitmap width used to turn handle spacing into a scale.
     */
    private float baseDistance, baseWidth;
    private float startAngle;
    /**
     * Half the unscaled bitmap diagonal, so a pivot-to-corner distance divided by it approximates
     * the current scale.
     */
    private double halfDiagonal;
    /**
     * Extra pixels on each side of the resize handle that still count as hitting it.
     */
    private final float touchPadding = 20f;
    /**
     * onTouchEvent checks scaling, then rotating, then dragging, so only one of them changes the
     * matrix per move event.
     */
    private boolean scaling, rotating;
    private Matrix matrix;
    private int stickerType = 1;
    /**
     * Size of the area the sticker is placed in; used to center the bitmap, set scale limits and
     * turn positions into fractions on export.
     */
    private int viewWidth, viewHeight;
    private String stickerURL;
    private float dragStartX, dragStartY;
    private float startPinchDistance;
    private boolean dragging;
    private boolean inEdit;
    /**
     * Constructor defaults, replaced for each bitmap by computeIconSizes.
     */
    private float minScale, maxScale;
    /**
     * Fraction of the pinch spread change turned into scale on each move event.
     */
    private final float scaleStep = 0.09f;
    private final long startTime = 0;

    /**
     * widthPixels and heightPixels become viewWidth and viewHeight; no bitmap is set yet, so
     * nothing is shown until a setter runs.
     */
    public StickerView(Context context, int widthPixels, int heightPixels) {
        super(context);
        minScale = 0.5f;
        maxScale = 1.2f;
        baseWidth = 0;
        rotating = false;
        inEdit = true;
        matrix = new Matrix();
        initialize(widthPixels, heightPixels);
    }

    private void initialize(int screenWidth, int screenHeight) {
        deleteRect = new Rect();
        resizeRect = new Rect();
        rotateRect = new Rect();
        flipRect = new Rect();
        // The border is a 2 px anti-aliased stroke in a color resource, used only for the
        // edit-mode outline.
        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.red_e73a3d));
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        this.viewWidth = screenWidth;
        this.viewHeight = screenHeight;
    }

    /**
     * Resetting the matrix discards any earlier drag, rotation or scale. computeDiagonal and
     * computeIconSizes read this.bitmap, so they must run after it is assigned.
     */
    private void fitBitmap(Bitmap bitmap, float scale) {
        matrix.reset();

        this.bitmap = bitmap;

        computeDiagonal();
        computeIconSizes();

        int bmpWidth = this.bitmap.getWidth();
        int bmpHeight = this.bitmap.getHeight();

        baseWidth = bmpWidth;

        // Scaling about the bitmap's own center and then moving that center to the view center
        // keeps the sticker centered at any scale; a 200×100 bitmap at scale 2 in a 1080×1920 view
        // spans x 340..740 and y 860..1060.
        matrix.postScale(scale, scale, bmpWidth / 2, bmpHeight / 2);
        matrix.postTranslate(viewWidth / 2 - bmpWidth / 2, viewHeight / 2 - bmpHeight / 2);

        invalidate();
    }

    /** Sticker merkezini hesaplar. */
    private void computeCenter(PointF dst) {
        // The matrix only ever receives uniform scale, rotation and translation, so the mapped
        // bitmap stays a rectangle and the midpoint of its top-left and bottom-right corners is
        // its center.
        float[] f = new float[9];
        matrix.getValues(f);
        float x1 = (f[Matrix.MSCALE_X] * 0) + (f[Matrix.MSKEW_X] * 0) + f[Matrix.MTRANS_X];
        float y1 = (f[Matrix.MSKEW_Y] * 0) + (f[Matrix.MSCALE_Y] * 0) + f[Matrix.MTRANS_Y];
        float x3 = f[Matrix.MSCALE_X] * bitmap.getWidth() + f[Matrix.MSKEW_X] * bitmap.getHeight() + f[Matrix.MTRANS_X];
        float y3 = f[Matrix.MSKEW_Y] * bitmap.getWidth() + f[Matrix.MSCALE_Y] * bitmap.getHeight() + f[Matrix.MTRANS_Y];
        dst.set((x1 + x3) / 2, (y1 + y3) / 2);
    }

    /** Dokunma sticker içerisinde mi? */
    private boolean isInsideSticker(MotionEvent e) {
        // All four corners are mapped and passed in the order top-left, top-right, bottom-right,
        // bottom-left so isPointInQuad walks around the edge; only the first pointer is tested.
        float[] f = new float[9];
        matrix.getValues(f);
        float x1 = (f[Matrix.MSCALE_X] * 0) + (f[Matrix.MSKEW_X] * 0) + f[Matrix.MTRANS_X];
        float y1 = (f[Matrix.MSKEW_Y] * 0) + (f[Matrix.MSCALE_Y] * 0) + f[Matrix.MTRANS_Y];
        float x2 = f[Matrix.MSCALE_X] * bitmap.getWidth() + f[Matrix.MSKEW_X] * 0 + f[Matrix.MTRANS_X];
        float y2 = f[Matrix.MSKEW_Y] * bitmap.getWidth() + f[Matrix.MSCALE_Y] * 0 + f[Matrix.MTRANS_Y];
        float x3 = f[Matrix.MSCALE_X] * 0 + f[Matrix.MSKEW_X] * bitmap.getHeight() + f[Matrix.MTRANS_X];
        float y3 = f[Matrix.MSKEW_Y] * 0 + f[Matrix.MSCALE_Y] * bitmap.getHeight() + f[Matrix.MTRANS_Y];
        float x4 = f[Matrix.MSCALE_X] * bitmap.getWidth() + f[Matrix.MSKEW_X] * bitmap.getHeight() + f[Matrix.MTRANS_X];
        float y4 = f[Matrix.MSKEW_Y] * bitmap.getWidth() + f[Matrix.MSCALE_Y] * bitmap.getHeight() + f[Matrix.MTRANS_Y];
        return isPointInQuad(new float[]{x1, x2, x4, x3}, new float[]{y1, y2, y4, y3}, e.getX(0), e.getY(0));
    }

    private boolean isInsideRect(MotionEvent e, Rect rt) {
        int x1 = rt.left;
        int x2 = rt.right;
        int y1 = rt.top;
        int y2 = rt.bottom;
        return e.getX(0) >= x1 && e.getX(0) <= x2 && e.getY(0) >= y1 && e.getY(0) <= y2;
    }

    /**
     * Splits the quad into four triangles from the point to each edge and sums their Heron areas:
     * inside, they tile the quad exactly; outside, they overlap and the sum is larger. The quad
     * area is taken as edge01 × edge12, which holds because the mapped sticker is a rectangle.
     */
    private boolean isPointInQuad(float[] _x, float _y[], float x, float y) {
        // [0] [1] [2] [3]
        // 0--------1
        // | |
        // | |
        // | x |
        // | |
        // | |
        // 3--------2
        // Quad edges
        double edge01 = Math.hypot(_x[0] - _x[1], _y[0] - _y[1]);
        double edge12 = Math.hypot(_x[1] - _x[2], _y[1] - _y[2]);
        double edge32 = Math.hypot(_x[3] - _x[2], _y[3] - _y[2]);
        double edge03 = Math.hypot(_x[0] - _x[3], _y[0] - _y[3]);
        // Distances from the point to the corners
        double dist0 = Math.hypot(x - _x[0], y - _y[0]);
        double dist1 = Math.hypot(x - _x[1], y - _y[1]);
        double dist2 = Math.hypot(x - _x[2], y - _y[2]);
        double dist3 = Math.hypot(x - _x[3], y - _y[3]);
        // Worked example for a 100×50 rectangle: the center point gives four triangles of 1250
        // each, summing to 5000 = 100 × 50, so it counts as inside; the point (110, 25) gives 1250
        // + 250 + 1250 + 2750 = 5500 and fails the 0.5 tolerance.
        double p1 = (edge01 + dist0 + dist1) / 2d;
        double p2 = (edge12 + dist1 + dist2) / 2d;
        double p3 = (edge32 + dist2 + dist3) / 2d;
        double p4 = (edge03 + dist3 + dist0) / 2d;
        // Heron Formülü: S = sqrt(p( p-a)(p-b)(p-c));
        double tri = Math.sqrt((p1 - edge01) * p1 * (p1 - dist0) * (p1 - dist1))
                + Math.sqrt((p2 - edge12) * p2 * (p2 - dist1) * (p2 - dist2))
                + Math.sqrt((p3 - edge32) * p3 * (p3 - dist2) * (p3 - dist3))
                + Math.sqrt((p4 - edge03) * p4 * (p4 - dist3) * (p4 - dist0));
        // VERİLEN DÖRTGEN DEĞERİ
        double quadRange = edge01 * edge12;
        // Dörtgen içerde olmalıdır...
        return Math.abs(quadRange - tri) < 0.5;
    }

    private void computeDiagonal() {
        // Example: a 300×400 bitmap gives 250.
        halfDiagonal = Math.hypot(bitmap.getWidth(), bitmap.getHeight()) / 2.0;
    }

    /**
     * Example: a 40×40 handle with left edge 500 accepts touches from x 480 to 560.
     */
    private boolean isInsideResizeArea(MotionEvent e) {
        int x1 = resizeRect.left - (int) touchPadding;
        int y1 = resizeRect.top - (int) touchPadding;
        int x2 = resizeRect.right + (int) touchPadding;
        int y2 = resizeRect.bottom + (int) touchPadding;
        return e.getX(0) >= x1 && e.getX(0) <= x2 && e.getY(0) >= y1 && e.getY(0) <= y2;
    }

    /**
     * The longer bitmap side is compared with viewWidth in both orientations: the sticker may
     * shrink until that side is an eighth of viewWidth and grow until it equals viewWidth, and 1
     * is used when the bitmap is already below or above those sizes. Example: viewWidth 1080 and a
     * 400×300 bitmap give minScale 135 / 400 = 0.3375 and maxScale 2.7.
     */
    private void computeIconSizes() {
        // Scale limits relative to the view width
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            if (bitmap.getWidth() < (viewWidth / 8)) {
                minScale = 1;
            } else {
                minScale = 1.0f * (viewWidth / 8) / bitmap.getWidth();
            }
            if (bitmap.getWidth() <= viewWidth) {
                maxScale = 1.0f * viewWidth / bitmap.getWidth();
            } else {
                maxScale = 1;
            }
        } else {
            if (bitmap.getHeight() < (viewWidth / 8)) {
                minScale = 1;
            } else {
                minScale = 1.0f * (viewWidth / 8) / bitmap.getHeight();
            }
            if (bitmap.getHeight() <= viewWidth) {
                maxScale = 1.0f * viewWidth / bitmap.getHeight();
            } else {
                maxScale = 1;
            }
        }
        // Decoded only while the shared field is null, so later views reuse the first decode.
        if (rotateIcon == null) {
            rotateIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_top_enable);
        }
        if (deleteIcon == null) {
            deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_delete);
        }
        if (flipIcon == null) {
            flipIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_flip);
        }
        if (resizeIcon == null) {
            resizeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_resize);
        }
        /* Control icons are drawn at 70% of their size */
        deleteWidth = (int) ((float) deleteIcon.getWidth() * 0.7f);
        deleteHeight = (int) ((float) deleteIcon.getHeight() * 0.7f);
        resizeWidth = (int) ((float) resizeIcon.getWidth() * 0.7f);
        resizeHeight = (int) ((float) resizeIcon.getHeight() * 0.7f);
        flipWidth = (int) ((float) flipIcon.getWidth() * 0.7f);
        flipHeight = (int) ((float) flipIcon.getHeight() * 0.7f);
        rotateWidth = (int) ((float) rotateIcon.getWidth() * 0.7f);
        rotateHeight = (int) ((float) rotateIcon.getHeight() * 0.7f);
    }

    /**
     * Sets center to the midpoint of the mapped top-left corner and the first pointer; with the
     * finger on the bottom-right resize handle this lies near the sticker center, so scaling and
     * rotation pivot about the middle.
     */
    private void computeMidpoint(MotionEvent e) {
        float[] f = new float[9];
        matrix.getValues(f);
        float x1 = (f[Matrix.MSCALE_X] * 0) + (f[Matrix.MSKEW_X] * 0) + f[Matrix.MTRANS_X];
        float y1 = (f[Matrix.MSKEW_Y] * 0) + (f[Matrix.MSCALE_Y] * 0) + f[Matrix.MTRANS_Y];
        float x3 = x1 + e.getX(0);
        float y3 = y1 + e.getY(0);
        center.set(x3 / 2, y3 / 2);
    }

    /**
     * Angle in degrees from the mapped top-left corner to the first pointer, from -180 to 180 and
     * growing clockwise on screen because y points down.
     */
    private float getAngle(MotionEvent e) {
        float[] f = new float[9];
        matrix.getValues(f);
        float x = (f[Matrix.MSCALE_X] * 0) + (f[Matrix.MSKEW_X] * 0) + f[Matrix.MTRANS_X];
        float y = (f[Matrix.MSKEW_Y] * 0) + (f[Matrix.MSCALE_Y] * 0) + f[Matrix.MTRANS_Y];
        double angle = Math.atan2(e.getY(0) - y, e.getX(0) - x);
        return (float) Math.toDegrees(angle);
    }

    /**
     * Reads center, so computeMidpoint must already have run for the current gesture.
     */
    private float distanceFromCenter(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - center.x, e.getY(0) - center.y);
    }

    /**
     * Returns 0 unless exactly two pointers are down; callers treat that like a spread under 20
     * px.
     */
    private float pinchDistance(MotionEvent e) {
        if (e.getPointerCount() == 2) {
            float x = e.getX(0) - e.getX(1);
            float y = e.getY(0) - e.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    /** Sticker bilgileri oluşturur. */
    public StickerInfo exportSticker(StickerInfo sticker, int outputWidth, int outputHeight) {
        // Reads the matrix back into output space: uniform scale and rotation come from the matrix
        // entries and the center from computeCenter. Positions and sizes are taken as fractions of
        // the view and stretched to outputWidth × outputHeight, with a correction when the two
        // aspect ratios differ. The given sticker is filled and returned.
        float[] f = new float[9];
        matrix.getValues(f);

        float dx = f[Matrix.MTRANS_X];
        float dy = f[Matrix.MTRANS_Y];

        float scaleX = f[Matrix.MSCALE_X];
        float skewY = f[Matrix.MSKEW_Y];
        float rScaleY = f[Matrix.MSCALE_Y];
        float skewX = f[Matrix.MSKEW_X];

        // With uniform scale s and rotation θ, scaleX = s·cosθ and skewY = s·sinθ, so their
        // hypotenuse is s; skewX = -s·sinθ, so atan2(skewX, scaleX) is -θ, negated below. Example:
        // s 2 and θ 30 give scaleX 1.732, skewX -1, sx -30 and a stored rotation of 30.
        float scale = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
        float sx = Math.round(Math.atan2(skewX, scaleX) * (180f / Math.PI));

        PointF stickerCenter = new PointF();
        computeCenter(stickerCenter);

        float x1 = stickerCenter.x;
        float y1 = stickerCenter.y;

        sticker.setRotation(Float.valueOf(sx * -1).intValue());

        // aS and dS are the height-to-width ratios of the view and the output; the branch below
        // depends on which is relatively taller.
        float aS = (float) viewHeight / (float) viewWidth;
        float dS = (float) outputHeight / (float) outputWidth;

        float rX = x1 / (float) viewWidth;
        float rY = y1 / (float) viewHeight;

        // Same ratio: innerH equals outputHeight, so emptyH is 0 and rY stays a plain fraction of
        // the view height.
        if (aS == dS) {
            float scaleWidth = ((float) bitmap.getWidth() * scale) / (float) viewWidth;
            float scaleHeight = ((float) bitmap.getHeight() * scale) / (float) viewHeight;

            sticker.setWidth((Float.valueOf(scaleWidth * outputWidth).intValue()));
            sticker.setHeight((Float.valueOf(scaleHeight * outputHeight).intValue()));
            float innerH = (float) viewHeight / (float) viewWidth * (float) outputWidth;
            float totalEmptyH = 1 - ((float) outputHeight / innerH);
            float emptyH = totalEmptyH / 2;

            rY = (rY - emptyH) / (1 - emptyH - emptyH);

        } else if (dS > aS) {
            // Output relatively taller: innerH is the width the view would have at outputHeight,
            // wider than outputWidth, so the middle of the view maps onto the output. Example:
            // view 1000×1000, output 500×1000 give innerH 1000, additionalScaleW 2 and emptyW
            // 0.25; view x 500 maps to output x 250, view x 250 to the left edge, and a 200 px
            // bitmap at scale 1 exports as 200×200.
            float innerH = (float) viewWidth / (float) viewHeight * (float) outputHeight;
            float additionalScaleW = innerH / (float) outputWidth;
            float scaleWidth = (((float) bitmap.getWidth() * scale) / (float) viewWidth) * additionalScaleW;
            float scaleHeight = ((float) bitmap.getHeight() * scale) / (float) viewHeight;

            sticker.setWidth((Float.valueOf(scaleWidth * outputWidth).intValue()));
            sticker.setHeight((Float.valueOf(scaleHeight * outputHeight).intValue()));
            float totalEmptyW = 1 - ((float) outputWidth / innerH);
            float emptyW = totalEmptyW / 2;

            rX = (rX - emptyW) / (1 - emptyW - emptyW);
        } else {
            // Output relatively wider, the mirror case: innerH is the height the view would have
            // at outputWidth and the vertical fraction is remapped. Example: view 1000×1000 and
            // output 1000×500 give emptyH 0.25, so view y 750 maps to output y 500.
            float innerH = (float) viewHeight / (float) viewWidth * (float) outputWidth;
            float additionalScaleH = innerH / (float) outputHeight;
            float scaleWidth = ((float) bitmap.getWidth() * scale) / (float) viewWidth;
            float scaleHeight = (((float) bitmap.getHeight() * scale) / (float) viewHeight) * additionalScaleH;

            sticker.setWidth((Float.valueOf(scaleWidth * outputWidth).intValue()));
            sticker.setHeight((Float.valueOf(scaleHeight * outputHeight).intValue()));
            float totalEmptyH = 1 - ((float) outputHeight / innerH);
            float emptyH = totalEmptyH / 2;

            rY = (rY - emptyH) / (1 - emptyH - emptyH);
        }

        // The int conversions truncate toward zero, and a center outside the mapped part of the
        // view gives values below 0 or beyond the output size.
        sticker.setCenterX((Float.valueOf(rX * (float) outputWidth).intValue()));
        sticker.setCenterY((Float.valueOf(rY * (float) outputHeight).intValue()));
        sticker.setStickerType(getStickerType());
        sticker.setStickerURL(getStickerURL());

        return sticker;
    }

    /**
     * Recycles and drops the bitmap so onDraw stops painting it; showing the sticker again needs a
     * new setter call. Any exception here is swallowed.
     */
    public void recycleBitmap() {
        try {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            // EXCEPTION YOK
        }
    }

    /**
     * Type 5 with its url, placed at scale 1 in the view center.
     */
    public void setNetworkSticker(Bitmap bitmap, String url) {
        setStickerType(5);
        setStickerURL(url);
        fitBitmap(bitmap, 1.0f);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getStickerType() {
        return stickerType;
    }

    public String getStickerURL() {
        return stickerURL;
    }

    /**
     * super.onDraw is not called, so any drawable set through ImageView methods is not painted.
     * The handle rectangles are recomputed even when inEdit is false, and onTouchEvent does not
     * check inEdit, so hidden handles still answer touches.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            float[] f = new float[9];
            matrix.getValues(f);

            float x1 = (f[Matrix.MSCALE_X] * 0) + (f[Matrix.MSKEW_X] * 0) + f[Matrix.MTRANS_X];
            float y1 = (f[Matrix.MSKEW_Y] * 0) + (f[Matrix.MSCALE_Y] * 0) + f[Matrix.MTRANS_Y];

            float x2 = f[Matrix.MSCALE_X] * bitmap.getWidth() + f[Matrix.MSKEW_X] * 0 + f[Matrix.MTRANS_X];
            float y2 = f[Matrix.MSKEW_Y] * bitmap.getWidth() + f[Matrix.MSCALE_Y] * 0 + f[Matrix.MTRANS_Y];

            float x3 = f[Matrix.MSCALE_X] * 0 + f[Matrix.MSKEW_X] * bitmap.getHeight() + f[Matrix.MTRANS_X];
            float y3 = f[Matrix.MSKEW_Y] * 0 + f[Matrix.MSCALE_Y] * bitmap.getHeight() + f[Matrix.MTRANS_Y];

            float x4 = f[Matrix.MSCALE_X] * bitmap.getWidth() + f[Matrix.MSKEW_X] * bitmap.getHeight() + f[Matrix.MTRANS_X];
            float y4 = f[Matrix.MSKEW_Y] * bitmap.getWidth() + f[Matrix.MSCALE_Y] * bitmap.getHeight() + f[Matrix.MTRANS_Y];

            canvas.save();
            canvas.drawBitmap(bitmap, matrix, null);

            deleteRect.left = (int) (x2 - (deleteWidth / 2));
            deleteRect.right = (int) (x2 + (deleteWidth / 2));
            deleteRect.top = (int) (y2 - (deleteHeight / 2));
            deleteRect.bottom = (int) (y2 + (deleteHeight / 2));

            resizeRect.left = (int) (x4 - (resizeWidth / 2));
            resizeRect.right = (int) (x4 + (resizeWidth / 2));
            resizeRect.top = (int) (y4 - (resizeHeight / 2));
            resizeRect.bottom = (int) (y4 + (resizeHeight / 2));

            flipRect.left = (int) (x1 - (flipWidth / 2));
            flipRect.right = (int) (x1 + (flipWidth / 2));
            flipRect.top = (int) (y1 - (flipHeight / 2));
            flipRect.bottom = (int) (y1 + (flipHeight / 2));

            rotateRect.left = (int) (x3 - (rotateWidth / 2));
            rotateRect.right = (int) (x3 + (rotateWidth / 2));
            rotateRect.top = (int) (y3 - (rotateHeight / 2));
            rotateRect.bottom = (int) (y3 + (rotateHeight / 2));

            // Edit mode outlines the mapped rectangle and draws handle icons scaled into their
            // rectangles.
            if (inEdit) {
                canvas.drawLine(x1, y1, x2, y2, borderPaint);
                canvas.drawLine(x2, y2, x4, y4, borderPaint);
                canvas.drawLine(x3, y3, x4, y4, borderPaint);
                canvas.drawLine(x3, y3, x1, y1, borderPaint);

                canvas.drawBitmap(deleteIcon, null, deleteRect, null);
                canvas.drawBitmap(resizeIcon, null, resizeRect, null);
                canvas.drawBitmap(rotateIcon, null, flipRect, null);
            }
            canvas.restore();
        }
    }

    /** Sticker üzerinde işlemler. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the gesture; an ACTION_DOWN that hits nothing returns false, so
        // Android delivers the rest of that gesture elsewhere and touches can reach views
        // underneath. Any exception ends the event as handled without notifying the listener.
        boolean handled = false;
        try {
            float scale;
            // getActionMasked strips the pointer index, so a second finger arrives as
            // ACTION_POINTER_DOWN.
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    // Hit tests run in priority order on the first pointer (delete handle, padded
                    // resize handle, flip handle, then the sticker body), using rectangles from
                    // the last onDraw.
                    if (isInsideRect(event, deleteRect)) {
                        if (listener != null) {
                            // Only the listener is notified; the view itself stays attached and
                            // unchanged here.
                            listener.onDelete();
                        }
                        handled = true;
                    } else if (isInsideResizeArea(event)) {
                        // A resize-handle press starts the combined rotate-and-scale gesture by
                        // recording the start angle, the pivot and the finger-to-pivot distance.
                        rotating = true;
                        startAngle = getAngle(event);
                        computeMidpoint(event);
                        baseDistance = distanceFromCenter(event);
                        handled = true;
                    } else if (isInsideRect(event, flipRect)) {
                        handled = true;
                        // The flip handle only raises this view above its siblings and reports
                        // selection; the matrix is untouched.
                        bringToFront();
                        if (listener != null) {
                            listener.onStickerSelected(this);
                        }
                        handled = true;
                    } else if (isInsideSticker(event)) {
                        dragging = true;
                        dragStartX = event.getX(0);
                        dragStartY = event.getY(0);
                        handled = true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger starts pinch scaling only when the two are more than 20 px
                    // apart, and it cancels any drag or rotation either way.
                    if (pinchDistance(event) > 20) {
                        startPinchDistance = pinchDistance(event);
                        scaling = true;
                        computeMidpoint(event);
                    } else {
                        scaling = false;
                    }
                    dragging = false;
                    rotating = false;
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the last finger ends every gesture, as a cancel does below.
                    rotating = false;
                    dragging = false;
                    scaling = false;
                    handled = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    rotating = false;
                    dragging = false;
                    scaling = false;
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example pinch step: fingers that started 200 px apart and are now 300 px
                    // apart give ratio 1.5 and scale 1 + 0.5 × 0.09 = 1.045, applied again on each
                    // move while the spread stays at 1.5.
                    if (scaling) {
                        float pinchDistance = pinchDistance(event);
                        if (pinchDistance == 0 || pinchDistance < 20) {
                            scale = 1;
                        } else {
                            float prevScale = pinchDistance / startPinchDistance;
                            float baseScale = 1.0f;
                            scale = baseScale + ((prevScale - 1) * scaleStep);
                        }
                        // The distance between the bottom corner boxes over baseWidth
                        // estimates the current scale, and a step past a limit becomes 1.
                        double next = Math.hypot(rotateRect.left - resizeRect.left, rotateRect.top - resizeRect.top) * scale / baseWidth;
                        if (next <= minScale && scale < 1 || next >= maxScale && scale > 1) {
                            scale = 1;
                        } else {
                            baseDistance = distanceFromCenter(event);
                        }
                        // Scaling about the pivot chosen at pinch start keeps that point fixed on
                        // screen.
                        matrix.postScale(scale, scale, center.x, center.y);
                    } else if (rotating) {
                        float angle = getAngle(event);
                        // Applies twice the angle change since the last move. startAngle is then
                        // read after postRotate, so it is measured from the moved top-left corner
                        // and each move adds only its own increment.
                        matrix.postRotate((angle - startAngle) * 2, center.x, center.y);
                        startAngle = getAngle(event);
                        // scale is the growth of the finger-to-pivot distance since the last move;
                        // dist compares that distance with halfDiagonal to approximate the
                        // absolute scale. Example: a 300×400 bitmap has halfDiagonal 250, so a
                        // finger 500 px from the pivot gives dist 2.
                        scale = distanceFromCenter(event) / baseDistance;
                        double dist = distanceFromCenter(event) / halfDiagonal;
                        // Past a limit while still moving outward (or inward), scale is held at 1
                        // but rotation still applies; the gesture ends only if the finger has also
                        // left the padded resize handle.
                        if (dist <= minScale && scale < 1 || dist >= maxScale && scale > 1) {
                            {
                                if (!isInsideResizeArea(event)) {
                                    rotating = false;
                                }
                                scale = 1;
                            }
                        } else {
                            baseDistance = distanceFromCenter(event);
                        }
                        matrix.postScale(scale, scale, center.x, center.y);
                    } else if (dragging) {
                        // Each move translates by the change since the previous move and then
                        // rebases dragStart, so no step is applied twice.
                        float x = event.getX(0);
                        float y = event.getY(0);
                        float dx = x - dragStartX;
                        float dy = y - dragStartY;
                        matrix.postTranslate(dx, dy);
                        dragStartX = x;
                        dragStartY = y;
                    } else {
                        // A move with no active gesture skips invalidate, so nothing is redrawn.
                        handled = true;
                        break;
                    }
                    invalidate();
                    handled = true;
                    break;
                default:
                    handled = true;
                    break;
            }
        } catch (Exception e) {
            // EXCEPTION YOK
            return true;
        }

        try {
            // onStickerUp fires after every handled event, including downs and moves, not only
            // when a finger lifts.
            if (handled && (listener != null)) {
                listener.onStickerUp(this);
            }
            return handled;
        } catch (Exception e) {
            // EXCEPTION YOK
            return true;
        }
    }

    public void setInEdit(boolean inEdit) {
        // Changes only whether the border and icons are drawn, then redraws.
        this.inEdit = inEdit;
        invalidate();
    }

    /** Local sticker. */
    public void setLocalImageResource(Bitmap bitmap) {
        // Type 1, drawn at twice the bitmap size.
        setStickerType(1);
        fitBitmap(bitmap, 2.0f);
    }

    /** Sets the listener notified about handled touch events on the sticker. */
    public void setOperationListener(OperationListener operationListener) {
        this.listener = operationListener;
    }

    /**
     * Type and URL are only stored here; exportSticker copies them to the StickerInfo.
     */
    public void setStickerType(int type) {
        this.stickerType = type;
    }

    public void setStickerURL(String url) {
        this.stickerURL = url;
    }

    /**
     * Type 3, scaled so its width is half of viewWidth; for example, a 720 px text bitmap in a
     * 1080 px view gets scale 0.75 and shows 540 px wide.
     */
    public void setTextResource(Bitmap bitmap) {
        setStickerType(3);
        fitBitmap(bitmap, (Float.valueOf(viewWidth).floatValue() / Float.valueOf(bitmap.getWidth()).floatValue()) / 2.0f);
    }

    /** Sticker işlemleri için callback listener. */
    public interface OperationListener {
        /** Silme işlemi. */
        void onDelete();

        /** Seçili sticker üzerinde işlem yapılıyor. */
        void onStickerSelected(StickerView view);

        /** Called after a touch event on the sticker has been handled. */
        void onStickerUp(StickerView view);
    }
}
