/*
 * Draws a picture stretched to the view, with a dimmed frame around a rectangular selection, and
 * lets the user edit that selection by touch. On the down event, onTouchEvent picks a drag mode
 * from where the finger lands. Each move then hands the finger's shift since the last event to
 * drag, which moves or resizes the rectangle within the view's bounds and redraws. The rectangle
 * is reset whenever the view's size changes, and the getters report it in view pixels for callers
 * to scale.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the picture stretched over the whole view, so the crop screens can turn view pixels into
 * picture pixels with one factor per axis, and lets the user drag a selection (the ROI, in view
 * pixels) over it: dragging inside moves it, dragging near an edge or corner resizes it.
 */
public class CropImageView extends ImageView {

    /**
     * Bit flags for dragMode. A corner combines two of them, e.g. LEFT | TOP = 3, while MOVE is
     * used alone.
     */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final RectF roi = new RectF();
    private final Paint borderPaint = new Paint();
    private final Paint shadePaint = new Paint();
    /**
     * Grab distance around an edge, 24 dp in pixels. It is also the smallest width and height the
     * selection may have.
     */
    private float touchSlop;
    private int dragMode;
    /**
     * Finger position of the previous event, so that each move can be turned into a shift.
     */
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_XY);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        shadePaint.setColor(0x88000000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size starts with a selection of the middle 80%.
        roi.set(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Four bands cover everything outside the selection. The bands above and below are full
        // width, while the side bands run only between its top and bottom, so no area is shaded
        // twice.
        canvas.drawRect(0, 0, getWidth(), roi.top, shadePaint);
        canvas.drawRect(0, roi.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, roi.top, roi.left, roi.bottom, shadePaint);
        canvas.drawRect(roi.right, roi.top, getWidth(), roi.bottom, shadePaint);
        canvas.drawRect(roi, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = 0;
                boolean nearX = x > roi.left - touchSlop && x < roi.right + touchSlop;
                boolean nearY = y > roi.top - touchSlop && y < roi.bottom + touchSlop;
                // A finger near the left and right edges at once, as on a selection narrower than
                // twice the slop, grabs the left edge; top wins over bottom the same way below.
                if (nearY && Math.abs(x - roi.left) < touchSlop) dragMode |= LEFT;
                else if (nearY && Math.abs(x - roi.right) < touchSlop) dragMode |= RIGHT;
                if (nearX && Math.abs(y - roi.top) < touchSlop) dragMode |= TOP;
                else if (nearX && Math.abs(y - roi.bottom) < touchSlop) dragMode |= BOTTOM;
                // Moving applies only when no edge was grabbed. A touch far from the selection
                // leaves dragMode at 0, and later moves change nothing.
                if (dragMode == 0 && roi.contains(x, y)) dragMode = MOVE;
                break;
            case MotionEvent.ACTION_MOVE:
                drag(x - lastX, y - lastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                break;
        }
        // Stored on every event, the down event included, so the first move measures from where
        // the finger landed.
        lastX = x;
        lastY = y;
        // Returning true keeps the move and up events coming to this view.
        return true;
    }

    /**
     * The selection stays inside the view and at least touchSlop wide and high.
     */
    private void drag(float dx, float dy) {
        // The smaller of the slop and the view's sides, so a view smaller than the slop can still
        // hold the selection.
        float minSize = Math.min(touchSlop, Math.min(getWidth(), getHeight()));
        if (dragMode == MOVE) {
            // The shift is cut to what keeps the whole rectangle inside the view: with left at 10
            // and dx of -30, it moves by -10 and stops at 0.
            roi.offset(clamp(dx, -roi.left, getWidth() - roi.right), clamp(dy, -roi.top, getHeight() - roi.bottom));
            return;
        }
        // Each grabbed edge stays within the view and at least minSize from the opposite edge:
        // with right at 300 and minSize 48, left can go no further than 252.
        if ((dragMode & LEFT) != 0) roi.left = clamp(roi.left + dx, 0, roi.right - minSize);
        if ((dragMode & RIGHT) != 0) roi.right = clamp(roi.right + dx, roi.left + minSize, getWidth());
        if ((dragMode & TOP) != 0) roi.top = clamp(roi.top + dy, 0, roi.bottom - minSize);
        if ((dragMode & BOTTOM) != 0) roi.bottom = clamp(roi.bottom + dy, roi.top + minSize, getHeight());
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public float getRoiX() {
        return roi.left;
    }

    public float getRoiY() {
        return roi.top;
    }

    public float getRoiWidth() {
        return roi.width();
    }

    public float getRoiHeight() {
        return roi.height();
    }

}
