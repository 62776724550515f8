/*
 * Draws one point with the command's paint onto the given canvas. If the canvas or the point is
 * null, it logs a warning instead of drawing.
 */
package com.pridavan.paintandroid.command.implementation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

/**
 * A point command subclass.
 */
public class PointCommand extends BaseCommand {

	protected PointF mPoint;

	public PointCommand(Paint paint, PointF point) {
		super(paint);
		if (point != null) {
			// The copy keeps later changes to the caller's PointF from moving the stored point.
			mPoint = new PointF(point.x, point.y);
		}
	}

	@Override
	public void run(Canvas canvas, Bitmap bitmap) {
		if (canvas != null && mPoint != null) {
			canvas.drawPoint(mPoint.x, mPoint.y, mPaint);
		} else {
			Log.w("PAINTROID", "Object must not be null in PointCommand.");
		}
	}
}
