package com.lanberix.gallery.ui.widget.entity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.lanberix.gallery.model.Layer;

/**
 * Draws a circle outline inside the box dragged from start to end. Only the border paint is used
 * and no background is drawn.
 */
public class CircleEntity extends MotionEntity {

    private final PointF start;
    private final PointF end;

    public CircleEntity(Layer layer, PointF start, PointF end, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.start = start;
        this.end = end;

        // Both sides go negative when end lies left of or above start. For example, start (10,10)
        // and end (110,60) give 100 x 50.
        float width = end.x - start.x;
        float height = end.y - start.y;

        holyScale = 1f;

        // init corner points
        srcPoints[0] = 0;
        srcPoints[1] = 0;
        srcPoints[2] = width;
        srcPoints[3] = 0;
        srcPoints[4] = width;
        srcPoints[5] = height;
        srcPoints[6] = 0;
        srcPoints[7] = height;
        srcPoints[8] = 0; // close the poly
        srcPoints[9] = 0; // close the poly
    }

    @Override
    protected void drawContent(Canvas canvas, Paint drawingPaint) {
        matrix.mapPoints(destPoints, srcPoints);
        // The diameter is the shorter of the two mapped sides, so the circle stays inside the box.
        // A 100 x 50 box gives radius 25, centred on the middle of the mapped box.
        float radius = (float) Math.min(Math.hypot(destPoints[2] - destPoints[0], destPoints[3] - destPoints[1]),
                Math.hypot(destPoints[6] - destPoints[0], destPoints[7] - destPoints[1])) / 2;
        canvas.drawCircle((destPoints[0] + destPoints[4]) / 2, (destPoints[1] + destPoints[5]) / 2, radius, borderPaint);
    }

    @Override
    protected void drawBg(Canvas canvas) {

    }

    @Override
    public int getWidth() {
        return (int) (end.x - start.x);
    }

    @Override
    public int getHeight() {
        return (int) (end.y - start.y);
    }
}
