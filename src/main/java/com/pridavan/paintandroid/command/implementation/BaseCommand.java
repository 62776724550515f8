package com.pridavan.paintandroid.command.implementation;

import android.graphics.Paint;

import com.pridavan.paintandroid.command.Command;

/**
 * Base of the drawing commands: holds a copy of the paint the command draws with.
 */
public abstract class BaseCommand implements Command {

	protected Paint mPaint;

	public BaseCommand() {
	}

	public BaseCommand(Paint paint) {
		if (paint != null) {
			mPaint = new Paint(paint);
		}
	}

	@Override
	public void freeResources() {
		mPaint = null;
	}
}
