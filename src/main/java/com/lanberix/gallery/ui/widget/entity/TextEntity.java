/*
 * Renders the layer's text, centred and wrapped at the canvas width, into a bitmap and draws that
 * bitmap through the inherited matrix. The constructor and each updateEntity call build a new
 * bitmap, whose size becomes the entity's width, height and srcPoints box. holyScale is 1 because
 * the bitmap is already in canvas pixels.
 */
package com.lanberix.gallery.ui.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.lanberix.gallery.model.TextLayer;

/**
 * Text entity: the layer's text is rendered into a bitmap with the layer's font (size relative to
 * the canvas width), wrapped at the canvas width, and that bitmap is drawn through the matrix.
 */
public class TextEntity extends MotionEntity {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;

    public TextEntity(TextLayer textLayer, int canvasWidth, int canvasHeight) {
        super(textLayer, canvasWidth, canvasHeight);
        // At construction there is no bitmap and so no centre to keep.
        updateEntity(false);
    }

    @Override
    public TextLayer getLayer() {
        return (TextLayer) layer;
    }

    /** Re-renders the text after the text or the font changed, keeping the same centre. */
    public void updateEntity() {
        updateEntity(true);
    }

    private void updateEntity(boolean moveToPreviousCenter) {
        // The old centre is taken before the bitmap is replaced, since absoluteCenter depends on
        // the current bitmap's size.
        android.graphics.PointF oldCenter = moveToPreviousCenter ? absoluteCenter() : null;
        Bitmap newBitmap = createBitmap(getLayer());
        // The old bitmap is recycled only after the new one exists, and never if it is the same
        // object.
        if (bitmap != null && bitmap != newBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = newBitmap;

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        holyScale = 1.0F;

        srcPoints[0] = 0;
        srcPoints[1] = 0;
        srcPoints[2] = width;
        srcPoints[3] = 0;
        srcPoints[4] = width;
        srcPoints[5] = height;
        srcPoints[6] = 0;
        srcPoints[7] = height;
        srcPoints[8] = 0;
        srcPoints[9] = 0;

        // The layer keeps the top-left corner, so a text growing from 100 to 200 px high would
        // drift 50 px down; this moves the centre back.
        if (oldCenter != null) {
            moveCenterTo(oldCenter);
        }
    }

    private Bitmap createBitmap(TextLayer textLayer) {
        // At least 1, since Bitmap.createBitmap rejects a zero size.
        int boundsWidth = Math.max(1, canvasWidth);
        textPaint.setStyle(Paint.Style.FILL);
        // The relative font size becomes pixels: 0.075 on a 1080-wide canvas is 81 px.
        textPaint.setTextSize(textLayer.getFont().getSize() * boundsWidth);
        textPaint.setColor(textLayer.getFont().getColor());
        textPaint.setTypeface(textLayer.getFont().getTypeface());

        String text = textLayer.getText() == null ? "" : textLayer.getText();
        StaticLayout layout = new StaticLayout(text, textPaint, boundsWidth,
                Layout.Alignment.ALIGN_CENTER, 1, 1, true);
        int boundsHeight = Math.max(1, layout.getHeight());

        Bitmap result = Bitmap.createBitmap(boundsWidth, boundsHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        layout.draw(canvas);
        return result;
    }

    @Override
    protected void drawContent(Canvas canvas, Paint drawingPaint) {
        // release may already have recycled the bitmap, which can no longer be drawn.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, drawingPaint);
        }
    }

    @Override
    protected void drawBg(Canvas canvas) {
    }

    @Override
    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    @Override
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
