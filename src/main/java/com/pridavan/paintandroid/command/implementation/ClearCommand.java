package com.pridavan.paintandroid.command.implementation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * A clear command subclass that fills the bitmap with a single color.
 */
public class ClearCommand extends BaseCommand {

	protected int mColor;

	public ClearCommand() {
		// TRANSPARENT clears alpha too, leaving every pixel fully transparent.
		mColor = Color.TRANSPARENT;
	}

	public ClearCommand(int color) {
		mColor = color;
	}

	@Override
	public void run(Canvas canvas, Bitmap bitmap) {
		if (bitmap != null) {
			// Replaces every pixel without blending and ignores the canvas. A null bitmap makes
			// this a silent no-op.
			bitmap.eraseColor(mColor);
		}
	}
}
