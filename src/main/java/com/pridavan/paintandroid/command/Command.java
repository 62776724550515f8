package com.pridavan.paintandroid.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Interfaces all future commands which can be triggered by the tools.
 */
public interface Command {

	/**
	 * Implementations may use only one target: ClearCommand ignores canvas, PointCommand ignores
	 * bitmap.
	 */
	public abstract void run(Canvas canvas, Bitmap bitmap);

	/**
	 * Releases resources held by the command.
	 */
	public abstract void freeResources();
}
