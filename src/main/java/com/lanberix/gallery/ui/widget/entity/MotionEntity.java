/*
 * Base of the items drawn on the canvas. The layer keeps position as canvas fractions plus scale,
 * rotation and mirroring; updateMatrix turns it into a pixel matrix, and subclasses supply the box
 * in srcPoints, holyScale, the size and the drawing. draw and pointInLayerRect both rebuild the
 * matrix first, so a layer change takes effect at the next draw or hit test without a refresh
 * call. moveCenterTo turns a pixel move back into layer fractions.
 */
package com.lanberix.gallery.ui.widget.entity;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lanberix.gallery.model.Layer;

/**
 * A movable, scalable, rotatable item of MotionView. The layer holds the transformation; the
 * matrix maps the entity's own coordinates (srcPoints: the corners of a getWidth() x getHeight()
 * box, then the first corner again) to canvas coordinates (destPoints).
 */
public abstract class MotionEntity {

    protected final Layer layer;
    protected final Matrix matrix = new Matrix();
    protected final float[] srcPoints = new float[10];
    protected final float[] destPoints = new float[10];
    /** Scale from the entity's own size to the canvas, applied before the layer's scale. */
    protected float holyScale;
    protected int canvasWidth;
    protected int canvasHeight;
    protected Paint borderPaint = new Paint();

    private boolean isSelected;
    private final Paint selectBorderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Path selectionPath = new Path();

    public MotionEntity(Layer layer, int canvasWidth, int canvasHeight) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        selectBorderPaint.setAntiAlias(true);
        selectBorderPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // Colour 0 is fully transparent, so the selection box shows no fill until setFillColor is
        // called.
        fillPaint.setColor(0);
    }

    public Layer getLayer() {
        return layer;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /** Rebuilds the matrix from the layer: scale/mirror and rotation about the centre. */
    protected void updateMatrix() {
        // The pre calls act on points in reverse order: holyScale first, then the move to the
        // top-left corner, the rotation about the centre and last the layer scale or mirroring
        // about the centre.
        matrix.reset();
        // Layer fractions become pixels: x 0.25 on a 1000-wide canvas is 250.
        float topLeftX = layer.getX() * canvasWidth;
        float topLeftY = layer.getY() * canvasHeight;
        // The centre uses the size after holyScale only, so the layer scale and rotation pivot on
        // it and leave it in place.
        float centerX = topLeftX + getWidth() * holyScale * 0.5F;
        float centerY = topLeftY + getHeight() * holyScale * 0.5F;
        float rotationInDegrees = layer.getRotationInDegrees();
        float scaleX = layer.getScale();
        float scaleY = layer.getScale();
        // Mirroring reverses the turn of the rotation applied before it, so the angle is negated
        // to keep the mirrored box turned by the layer's angle on screen.
        if (layer.isFlipped()) {
            rotationInDegrees *= -1.0F;
            scaleX *= -1.0F;
        }
        matrix.preScale(scaleX, scaleY, centerX, centerY);
        matrix.preRotate(rotationInDegrees, centerX, centerY);
        matrix.preTranslate(topLeftX, topLeftY);
        matrix.preScale(holyScale, holyScale);
    }

    /**
     * Rotation and layer scale pivot on the centre, so they do not change it and are left out
     * here.
     */
    public float absoluteCenterX() {
        float topLeftX = layer.getX() * canvasWidth;
        return topLeftX + getWidth() * holyScale * 0.5F;
    }

    public float absoluteCenterY() {
        float topLeftY = layer.getY() * canvasHeight;
        return topLeftY + getHeight() * holyScale * 0.5F;
    }

    public PointF absoluteCenter() {
        return new PointF(absoluteCenterX(), absoluteCenterY());
    }

    public void moveToCanvasCenter() {
        moveCenterTo(new PointF(canvasWidth * 0.5F, canvasHeight * 0.5F));
    }

    public void moveCenterTo(PointF moveToCenter) {
        PointF currentCenter = absoluteCenter();
        // Pixel differences are divided by the canvas size to give layer units: centre x 300 moved
        // to 500 on a 1000-wide canvas adds 0.2 to x.
        layer.postTranslate((moveToCenter.x - currentCenter.x) / canvasWidth,
                (moveToCenter.y - currentCenter.y) / canvasHeight);
    }

    /** Whether the point lies inside the entity's (transformed) box. */
    public boolean pointInLayerRect(PointF point) {
        // The matrix is rebuilt so the test uses the current layer, even if nothing was drawn
        // since it changed.
        updateMatrix();
        matrix.mapPoints(destPoints, srcPoints);
        // The mapped box is split along its diagonal into the triangles of corners 0, 1, 2 and 0,
        // 2, 3.
        return pointInTriangle(point, destPoints[0], destPoints[1], destPoints[2], destPoints[3], destPoints[4], destPoints[5])
                || pointInTriangle(point, destPoints[0], destPoints[1], destPoints[4], destPoints[5], destPoints[6], destPoints[7]);
    }

    private static boolean pointInTriangle(PointF p, float x1, float y1, float x2, float y2, float x3, float y3) {
        // Inside when no two of the three edge tests have opposite signs; a zero sign means the
        // point lies on an edge, which counts as inside.
        float d1 = sign(p.x, p.y, x1, y1, x2, y2);
        float d2 = sign(p.x, p.y, x2, y2, x3, y3);
        float d3 = sign(p.x, p.y, x3, y3, x1, y1);
        boolean hasNegative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPositive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNegative && hasPositive);
    }

    private static float sign(float px, float py, float x1, float y1, float x2, float y2) {
        // Cross product of the edge and the point's offset; its sign tells which side of the line
        // the point is on.
        return (px - x2) * (y1 - y2) - (x1 - x2) * (py - y2);
    }

    /** Draws the content; a selected entity also gets its filled, outlined box. */
    public void draw(Canvas canvas, Paint drawingPaint) {
        updateMatrix();
        // restore undoes any transform or clip that drawBg or drawContent leaves on the canvas.
        canvas.save();
        if (isSelected()) {
            matrix.mapPoints(destPoints, srcPoints);
            // The path is built only when selected and is kept for the border, which is stroked
            // after the content so it lies on top.
            selectionPath.reset();
            selectionPath.moveTo(destPoints[0], destPoints[1]);
            selectionPath.lineTo(destPoints[2], destPoints[3]);
            selectionPath.lineTo(destPoints[4], destPoints[5]);
            selectionPath.lineTo(destPoints[6], destPoints[7]);
            selectionPath.close();
            canvas.drawPath(selectionPath, fillPaint);
            drawBg(canvas);
        }
        drawContent(canvas, drawingPaint);
        if (isSelected()) {
            canvas.drawPath(selectionPath, selectBorderPaint);
        }
        canvas.restore();
    }

    public void setBorderColor(int color, int width) {
        borderPaint.setColor(color);
        borderPaint.setStrokeWidth(width);
    }

    public void setBorderPaint(Paint borderPaint) {
        // Replaces the paint object itself; later setBorderColor calls change the paint passed
        // here.
        this.borderPaint = borderPaint;
    }

    public void setSelectBorderColor(int color, int width) {
        selectBorderPaint.setColor(color);
        selectBorderPaint.setStrokeWidth(width);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }

    /** Frees what the entity holds (bitmaps); nothing by default. */
    public void release() {
    }

    protected abstract void drawContent(Canvas canvas, Paint drawingPaint);

    protected abstract void drawBg(Canvas canvas);

    public abstract int getWidth();

    public abstract int getHeight();
}
