/*
 * Draws a text view's laid-out text turned a quarter turn. Measuring passes the parent's limits to
 * the base class swapped and then swaps the result back, so the text wraps against the view's
 * height. Drawing rotates the canvas and draws the text layout directly, in place of the base
 * class drawing.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Text view drawn rotated by 90 degrees, reading from bottom to top or from top to bottom. Its
 * measured width and height are swapped accordingly.
 */
public class VerticalTextView extends CustomFontTextView {

	public enum Direction {
		BOTTOM_UP, TOP_DOWN
	}

	private Direction direction = Direction.BOTTOM_UP;

	public VerticalTextView(Context context) {
		super(context);
	}

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
		requestLayout();
		invalidate();
	}

	public void makeBoldItalic() {
		setTypeface(getTypeface(), Typeface.BOLD_ITALIC);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height limit goes in as the width limit, so a view allowed 300 px of height lays its
		// text out in lines up to 300 px long.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();
		// BOTTOM_UP moves the origin to the bottom-left corner and turns -90 degrees so text runs
		// upward; TOP_DOWN moves it to the top-right corner and turns 90 degrees.
		if (direction == Direction.BOTTOM_UP) {
			canvas.translate(0, getHeight());
			canvas.rotate(-90);
		} else {
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
		}
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
