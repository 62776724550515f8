// Stand-in for QuadFlask's com.flask.colorpicker.ColorPickerView (served by no registry here): a
// colour wheel of small discs (hue round the circle, saturation outwards, `density` rings); a
// touch selects the colour under the finger; getSelectedColor returns it.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private float[] selectedPoint;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        selectionPaint.setColor(Color.BLACK);
    }

    public void setRenderer(WHEEL_TYPE wheelType) {
        this.wheelType = wheelType;
        invalidate();
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setInitialColor(int color) {
        selectedColor = color;
        selectedPoint = null;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** Colour at (x, y): hue by angle, saturation by distance from the centre; full value. */
    private int colorAt(float x, float y) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        double angle = Math.toDegrees(Math.atan2(y - cy, x - cx));
        if (angle < 0) {
            angle += 360;
        }
        float r = radius();
        float saturation = r <= 0 ? 0 : (float) Math.min(1.0, Math.hypot(x - cx, y - cy) / r);
        return Color.HSVToColor(Color.alpha(selectedColor) == 0 ? 255 : Color.alpha(selectedColor),
                new float[]{(float) angle, saturation, 1f});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? width : Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        if (r <= 0) {
            return;
        }
        float step = r / density;
        for (int ring = 0; ring < density; ring++) {
            float ringRadius = ring * step;
            int count = Math.max(1, (int) Math.round(2 * Math.PI * ringRadius / step));
            float discSize = wheelType == WHEEL_TYPE.FLOWER ? step * (0.3f + 0.2f * ring / density) : step * 0.45f;
            for (int i = 0; i < count; i++) {
                double a = 2 * Math.PI * i / count;
                float x = cx + (float) (ringRadius * Math.cos(a));
                float y = cy + (float) (ringRadius * Math.sin(a));
                discPaint.setColor(colorAt(x, y));
                canvas.drawCircle(x, y, discSize, discPaint);
            }
        }
        if (selectedPoint != null) {
            canvas.drawCircle(selectedPoint[0], selectedPoint[1], step * 0.5f, selectionPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A touch takes the colour at the exact point under the finger, even between
                // discs, while the library picks the colour of the nearest drawn disc.
                selectedColor = colorAt(event.getX(), event.getY());
                selectedPoint = new float[]{event.getX(), event.getY()};
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
