// Stand-in for the RangeSeekBar library (the served release lacks the members called here): a bar with two thumbs for a min and a max value.
package org.florescu.android.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The selected min and max stay within the range and min never passes max. Dragging a thumb moves
 * its value; the listener is told when the thumb is let go, and by notifyValuesChanged().
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int NONE = 0, MIN = 1, MAX = 2;

    private Number rangeMin = 0, rangeMax = 100;
    private double selectedMin = 0, selectedMax = 100;
    private String minLabel = "", maxLabel = "";
    private OnRangeSeekBarChangeListener<T> listener;
    private int dragged = NONE;
    private final float radius, lineHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 10 * density;
        lineHeight = 4 * density;
        paint.setTextSize(12 * density);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /** Sets the range and the texts shown at its two ends, and selects all of it. */
    public void setRangeValues(T min, T max, String minLabel, String maxLabel) {
        rangeMin = min;
        rangeMax = max;
        selectedMin = min.doubleValue();
        selectedMax = max.doubleValue();
        this.minLabel = minLabel;
        this.maxLabel = maxLabel;
        invalidate();
    }

    /** Tells the listener the selected values. */
    public void notifyValuesChanged() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, valueOf(selectedMin), valueOf(selectedMax));
        }
    }

    public void setSelectedMinValue(T value) {
        selectedMin = Math.max(rangeMin.doubleValue(), Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = Math.min(rangeMax.doubleValue(), Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T valueOf(double value) {
        if (rangeMin instanceof Double) return (T) Double.valueOf(value);
        if (rangeMin instanceof Float) return (T) Float.valueOf((float) value);
        if (rangeMin instanceof Long) return (T) Long.valueOf(Math.round(value));
        return (T) Integer.valueOf((int) Math.round(value));
    }

    private float toX(double value) {
        double span = rangeMax.doubleValue() - rangeMin.doubleValue();
        double fraction = span <= 0 ? 0 : (value - rangeMin.doubleValue()) / span;
        return (float) (getPaddingLeft() + radius + fraction * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius));
    }

    private double toValue(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        double fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - getPaddingLeft() - radius) / width));
        return rangeMin.doubleValue() + fraction * (rangeMax.doubleValue() - rangeMin.doubleValue());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * radius - paint.ascent() + paint.descent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + radius;
        float minX = toX(selectedMin), maxX = toX(selectedMax);
        paint.setColor(Color.GRAY);
        canvas.drawRect(toX(rangeMin.doubleValue()), y - lineHeight / 2, toX(rangeMax.doubleValue()), y + lineHeight / 2, paint);
        paint.setColor(0xFF33B5E5);
        canvas.drawRect(minX, y - lineHeight / 2, maxX, y + lineHeight / 2, paint);
        canvas.drawCircle(minX, y, dragged == MIN ? radius * 1.2f : radius, paint);
        canvas.drawCircle(maxX, y, dragged == MAX ? radius * 1.2f : radius, paint);
        paint.setColor(Color.DKGRAY);
        float textY = y + radius - paint.ascent();
        canvas.drawText(minLabel, getPaddingLeft(), textY, paint);
        canvas.drawText(maxLabel, getWidth() - getPaddingRight() - paint.measureText(maxLabel), textY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toX(selectedMin)), toMax = Math.abs(x - toX(selectedMax));
                // Thumbs on one spot: the side touched picks the one that can move there.
                dragged = toMin < toMax || (toMin == toMax && x < toX(selectedMin)) ? MIN : MAX;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (dragged == MIN) {
                    selectedMin = Math.min(toValue(x), selectedMax);
                } else if (dragged == MAX) {
                    selectedMax = Math.max(toValue(x), selectedMin);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (dragged != NONE) {
                    dragged = NONE;
                    invalidate();
                    notifyValuesChanged();
                }
                return true;
            default:
                return true;
        }
    }
}
