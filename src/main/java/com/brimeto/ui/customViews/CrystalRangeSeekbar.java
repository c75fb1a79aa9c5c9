/*
 * Setters only store bounds, start values, step and data type, and apply() turns the start values
 * into the selection. During a gesture the thumb nearest the press follows the finger, snapped to
 * the step grid and held on its own side of the other thumb. Each move is reported to the change
 * listener, and lifting or cancelling sends the pair once to the final-value listener.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Two-thumb range bar of the filters: min/max bounds, start values, steps; reports values while dragging and when released. */
public class CrystalRangeSeekbar extends View {
    public interface OnRangeSeekbarChangeListener {
        void valueChanged(Number minValue, Number maxValue);
    }

    public interface OnRangeSeekbarFinalValueListener {
        void finalValue(Number minValue, Number maxValue);
    }

    private static final int DATA_TYPE_FLOAT = 3;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float maxStartValue = 100f;
    /**
     * Spacing of the value grid; zero or less turns snapping off.
     */
    private float steps = 0f;
    private int dataType = 0;
    private float selectedMin = 0f;
    private float selectedMax = 100f;
    /**
     * Chosen on ACTION_DOWN and kept for the whole gesture, so a drag never switches thumbs
     * midway.
     */
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(208, 208, 208));
        rangePaint.setColor(Color.rgb(227, 0, 123));
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        // The new listener is called at once with the current selection.
        notifyChanged();
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    public CrystalRangeSeekbar setMinValue(float value) {
        minValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float value) {
        maxValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setSteps(float value) {
        steps = value;
        return this;
    }

    public CrystalRangeSeekbar setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public void apply() {
        // Clamps the min start into [minValue, maxValue] and the max start into [selectedMin,
        // maxValue], then snaps each. With range 0..100, steps 10 and starts 23 and 150, min
        // becomes 20 and max becomes 100.
        selectedMin = snap(Math.max(minValue, Math.min(minStartValue, maxValue)));
        selectedMax = snap(Math.max(selectedMin, Math.min(maxStartValue, maxValue)));
        notifyChanged();
        invalidate();
    }

    public Number getSelectedMinValue() {
        return format(selectedMin);
    }

    public Number getSelectedMaxValue() {
        return format(selectedMax);
    }

    private Number format(float value) {
        // Math.round gives an int, so any other data type reports an Integer; for example, 24.6
        // becomes 25.
        return dataType == DATA_TYPE_FLOAT ? (Number) value : (Number) Math.round(value);
    }

    private float snap(float value) {
        if (steps <= 0) return value;
        // Rounds to the nearest grid point counted from minValue, then clamps because the last
        // step can overshoot. With 0..95 and steps 10, a value of 95 rounds to 100 and is cut back
        // to 95.
        float snapped = minValue + Math.round((value - minValue) / steps) * steps;
        return Math.max(minValue, Math.min(snapped, maxValue));
    }

    private float thumbRadius() {
        return getResources().getDisplayMetrics().density * 10;
    }

    private float toX(float value) {
        float r = thumbRadius();
        float span = maxValue - minValue;
        // Maps the value onto [r, width - r] so the end thumbs stay inside the view. With width
        // 220, r 10, range 0..100 and value 50, the result is 110. An empty or inverted range puts
        // every value at r.
        return r + (span <= 0 ? 0 : (value - minValue) / span * (getWidth() - 2 * r));
    }

    private float toValue(float x) {
        float r = thumbRadius();
        float width = getWidth() - 2 * r;
        // The inverse of toX, with the fraction clamped to [0, 1], so touches past either end give
        // minValue or maxValue.
        return minValue + (width <= 0 ? 0 : Math.max(0f, Math.min(1f, (x - r) / width)) * (maxValue - minValue));
    }

    private void notifyChanged() {
        if (changeListener != null) changeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float r = thumbRadius();
        float density = getResources().getDisplayMetrics().density;
        canvas.drawRect(r, cy - density, getWidth() - r, cy + density, barPaint);
        canvas.drawRect(toX(selectedMin), cy - density, toX(selectedMax), cy + density, rangePaint);
        canvas.drawCircle(toX(selectedMin), cy, r, rangePaint);
        canvas.drawCircle(toX(selectedMax), cy, r, rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = snap(toValue(event.getX()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is picked; a tie, including overlapping thumbs, goes to the min
                // thumb.
                draggingMin = Math.abs(event.getX() - toX(selectedMin)) <= Math.abs(event.getX() - toX(selectedMax));
                // Keeps a scrolling parent from taking over the drag; this is undone on up or
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
            // ACTION_DOWN falls through to here so the press itself moves the chosen thumb. Each
            // thumb is clamped by the other, which keeps selectedMin <= selectedMax.
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) selectedMin = Math.min(value, selectedMax);
                else selectedMax = Math.max(value, selectedMin);
                notifyChanged();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Reports the selection left by the last move.
                if (finalValueListener != null) finalValueListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
