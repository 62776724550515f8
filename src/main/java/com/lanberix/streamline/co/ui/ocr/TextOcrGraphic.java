/*
 * Draws one detected text block over the camera preview. OcrTextDetectorProcessor creates one per
 * block for each frame, the overlay calls draw under its lock, and getGraphicAtLocation calls
 * contains for a tap. Both methods map the block's frame-unit boxes to view coordinates through
 * the inherited translate methods.
 */
package com.lanberix.streamline.co.ui.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import java.util.List;

/**
 * Draws one detected text block on the overlay: its box, and each of its lines over the box.
 */
public class TextOcrGraphic extends GraphicOverlay.Graphic {

    private static final int TEXT_COLOR = Color.WHITE;

    /**
     * Static and shared by every instance. Only the first constructor call creates them, so later
     * graphics reuse the same paints.
     */
    private static Paint rectPaint;
    private static Paint textPaint;
    private final TextBlock textBlock;

    TextOcrGraphic(GraphicOverlay overlay, TextBlock text) {
        super(overlay);
        textBlock = text;
        if (rectPaint == null) {
            rectPaint = new Paint();
            rectPaint.setColor(TEXT_COLOR);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setStrokeWidth(4.0f);
        }
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setColor(TEXT_COLOR);
            textPaint.setTextSize(54.0f);
        }
        postInvalidate();
    }

    public TextBlock getTextBlock() {
        return textBlock;
    }

    @Override
    public boolean contains(float x, float y) {
        if (textBlock == null) {
            return false;
        }
        // Maps the box the same way draw does, so a tap hits exactly the drawn rectangle.
        return translateRect(new RectF(textBlock.getBoundingBox())).contains(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        if (textBlock == null) {
            return;
        }
        canvas.drawRect(translateRect(new RectF(textBlock.getBoundingBox())), rectPaint);
        List<? extends Text> lines = textBlock.getComponents();
        for (Text line : lines) {
            float left = translateX(line.getBoundingBox().left);
            float bottom = translateY(line.getBoundingBox().bottom);
            // drawText takes y as the baseline, so each line's text sits on the bottom edge of
            // that line's box.
            canvas.drawText(line.getValue(), left, bottom, textPaint);
        }
    }
}
