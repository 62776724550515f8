/*
 * Graphic for one barcode on a GraphicOverlay: draw outlines the barcode's bounding box and writes
 * its display value, and contains hit-tests against the same box. Both map the box from frame
 * coordinates to view coordinates with translateRect each time they run, so they follow the
 * overlay's current scale. The constructor asks the overlay to redraw once the graphic exists.
 */
package com.lanberix.streamline.co.ui.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws one detected barcode on the overlay: its box and its value.
 */
public class BarcodeOcrGraphic extends GraphicOverlay.Graphic {

    private static final int BARCODE_COLOR = Color.GREEN;

    /**
     * Static and created by the first constructor call, so every barcode graphic shares one green
     * stroke paint and one text paint.
     */
    private static Paint rectPaint;
    private static Paint textPaint;
    private final Barcode barcode;

    BarcodeOcrGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;
        if (rectPaint == null) {
            rectPaint = new Paint();
            rectPaint.setColor(BARCODE_COLOR);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setStrokeWidth(4.0f);
        }
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setColor(BARCODE_COLOR);
            textPaint.setTextSize(36.0f);
        }
        postInvalidate();
    }

    public Barcode getBarcode() {
        return barcode;
    }

    @Override
    public boolean contains(float x, float y) {
        if (barcode == null) {
            return false;
        }
        // A fresh RectF is built so that translating it does not change the barcode's own box.
        return translateRect(new RectF(barcode.getBoundingBox())).contains(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        if (barcode == null) {
            return;
        }
        RectF rect = translateRect(new RectF(barcode.getBoundingBox()));
        canvas.drawRect(rect, rectPaint);
        if (barcode.displayValue != null) {
            // The text baseline sits on the box's bottom edge, starting at its left edge.
            canvas.drawText(barcode.displayValue, rect.left, rect.bottom, textPaint);
        }
    }
}
