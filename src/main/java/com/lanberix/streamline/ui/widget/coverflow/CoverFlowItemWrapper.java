/*
 * Holds one cover strip item. When the saturation differs from 1, its children are drawn into an
 * offscreen layer whose paint carries a saturation colour matrix, so the whole item is recoloured
 * in one pass.
 */
package com.lanberix.streamline.ui.widget.coverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.FrameLayout;

/** Holds one {@link CoverFlow} item view and draws it with the colour saturation the strip sets. */
class CoverFlowItemWrapper extends FrameLayout {

    private final Paint paint = new Paint();
    private final ColorMatrix colorMatrix = new ColorMatrix();
    private float saturation = 1f;

    CoverFlowItemWrapper(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    void setSaturation(float saturation) {
        // The strip sets the saturation each time it recomputes item transformations, so an
        // unchanged value returns early and builds no new filter and triggers no redraw.
        if (saturation == this.saturation) {
            return;
        }
        this.saturation = saturation;
        colorMatrix.setSaturation(saturation);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // At full saturation no layer is needed, and the children draw straight onto the canvas.
        if (saturation == 1f) {
            super.dispatchDraw(canvas);
            return;
        }
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), paint);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
