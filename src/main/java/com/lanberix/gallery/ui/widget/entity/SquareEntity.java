/*
 * Draws a movable rectangle outline spanning two points: the constructor stores its corners in
 * local coordinates, closed by repeating the first corner, and each draw maps them through the
 * entity's matrix and strokes them with the border paint.
 */
package com.lanberix.gallery.ui.widget.entity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.lanberix.gallery.model.Layer;

public class SquareEntity extends MotionEntity {

    private final PointF start;
    private final PointF end;


    public SquareEntity(Layer layer, PointF start, PointF end, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.start = start;
        this.end = end;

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
        // drawLines reads four floats per segment, so offset 0 draws corners 0 to 1 and 2 to 3,
        // and offset 2 draws 1 to 2 and 3 back to the repeated first corner.
        canvas.drawLines(destPoints, 0, 8, borderPaint);
        canvas.drawLines(destPoints, 2, 8, borderPaint);
    }

    @Override
    protected void drawBg(Canvas canvas) { }

    @Override
    public int getWidth() {
        return (int) (end.x - start.x);
    }

    @Override
    public int getHeight() {
        return (int) (end.y - start.y);
    }
}
