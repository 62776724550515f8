// Stand-in for crystalrangeseekbar's com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar (served
// by no registry here): a one-thumb seek bar over [min_value, max_value] (layout attributes of the
// same names, default 0..100; start at min_start_value, and steps of "steps" when given). Dragging
// the thumb changes the value and tells the listener.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float minValue = 0f;
    private float maxValue = 100f;
    private float steps = -1f;
    private float value;
    private OnSeekbarChangeListener onSeekbarChangeListener;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        float start = Float.NaN;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("min_value".equals(name)) {
                    minValue = attrs.getAttributeFloatValue(i, minValue);
                } else if ("max_value".equals(name)) {
                    maxValue = attrs.getAttributeFloatValue(i, maxValue);
                } else if ("min_start_value".equals(name)) {
                    start = attrs.getAttributeFloatValue(i, 0f);
                } else if ("steps".equals(name)) {
                    steps = attrs.getAttributeFloatValue(i, steps);
                }
            }
        }
        value = Float.isNaN(start) ? minValue : clamp(start);
        barPaint.setColor(Color.LTGRAY);
        highlightPaint.setColor(Color.DKGRAY);
        thumbPaint.setColor(Color.DKGRAY);
    }

    /** The listener hears each later change of the value. */
    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        // This stub only stores the listener, so it hears nothing until the value next changes.
        // The library's setter instead calls a non-null listener at once with the current selected
        // value.
        this.onSeekbarChangeListener = listener;
    }

    public Number getSelectedMinValue() {
        return value;
    }

    private float clamp(float v) {
        float c = Math.max(minValue, Math.min(maxValue, v));
        if (steps > 0) {
            c = minValue + Math.round((c - minValue) / steps) * steps;
            c = Math.min(maxValue, c);
        }
        return c;
    }

    private float thumbRadius() {
        return 10 * density;
    }

    private float xOf(float v) {
        float r = thumbRadius();
        float range = maxValue - minValue;
        float fraction = range == 0 ? 0 : (v - minValue) / range;
        return r + fraction * (getWidth() - 2 * r);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (thumbRadius() * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float half = 2 * density;
        float r = thumbRadius();
        canvas.drawRect(r, cy - half, getWidth() - r, cy + half, barPaint);
        float x = xOf(value);
        canvas.drawRect(r, cy - half, x, cy + half, highlightPaint);
        canvas.drawCircle(x, cy, r, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float r = thumbRadius();
                float usable = getWidth() - 2 * r;
                float fraction = usable <= 0 ? 0 : (event.getX() - r) / usable;
                float newValue = clamp(minValue + fraction * (maxValue - minValue));
                if (newValue != value) {
                    value = newValue;
                    invalidate();
                    if (onSeekbarChangeListener != null) {
                        onSeekbarChangeListener.valueChanged(Math.round(value));
                    }
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
