/*
 * Draws a ring centred in the padded area. onDraw fits the largest square and insets it by half a
 * stroke, then paints the rim, the additional arc, the main arc, and last the drawable or the
 * text. The setters only store clamped values or colours and call invalidate, so their order does
 * not matter and the next draw shows the result.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Circular progress indicator: a rim, an additional (lighter) arc, a main arc drawn over it, and
 * either a drawable or a short text in the centre. Progress values are percentages (0..100).
 */
public class ProgressWheel extends View {

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint additionalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	private int mainProgress;
	private int additionalProgress;
	private String text = "";
	private Drawable drawable;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// All three rings share one 3dp stroke, so onDraw's inset, taken from rimPaint alone, also
		// keeps the other arcs inside the view.
		float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		for (Paint paint : new Paint[]{rimPaint, barPaint, additionalPaint}) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(barWidth);
		}
		rimPaint.setColor(Color.LTGRAY);
		setBarColor(Color.rgb(0x33, 0x99, 0xdd));
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	public void setMainProgress(int percent) {
		mainProgress = clamp(percent);
		invalidate();
	}

	public void setAdditionalProgress(int percent) {
		additionalProgress = clamp(percent);
		invalidate();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	/**
	 * A drawable is shown in the centre instead of the text; null shows the text again.
	 */
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
		invalidate();
	}

	/**
	 * The additional arc uses the bar colour at half opacity.
	 */
	public void setBarColor(int color) {
		barPaint.setColor(color);
		additionalPaint.setColor(color);
		// setColor already applied the colour's alpha, and this halves it. An opaque colour gives
		// 255 / 2 = 127 with integer division.
		additionalPaint.setAlpha(Color.alpha(color) / 2);
		invalidate();
	}

	public void setRimColor(int color) {
		rimPaint.setColor(color);
		invalidate();
	}

	private static int clamp(int percent) {
		return Math.max(0, Math.min(100, percent));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = rimPaint.getStrokeWidth() / 2;
		// Takes the largest square inside the padding. A 200x120 view with 10px padding has
		// 180x100 of content, so size is 100 and left is 10 + (180 - 100) / 2 = 50.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		bounds.set(left + half, top + half, left + size - half, top + size - half);

		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// Both arcs start at -90 degrees (twelve o'clock) and sweep clockwise, so 25 percent
		// sweeps 90 degrees. The main arc is drawn last and covers the additional arc where they
		// overlap.
		canvas.drawArc(bounds, -90, 360f * additionalProgress / 100, false, additionalPaint);
		canvas.drawArc(bounds, -90, 360f * mainProgress / 100, false, barPaint);

		if (drawable != null) {
			// Insets by a quarter of the square on each side, so the drawable fills the middle
			// half.
			int inset = (int) (size / 4);
			drawable.setBounds((int) left + inset, (int) top + inset, (int) (left + size) - inset, (int) (top + size) - inset);
			drawable.draw(canvas);
		} else if (!text.isEmpty()) {
			// Moving the baseline by half of descent plus ascent centres the glyphs vertically on
			// the ring's centre.
			float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(text, bounds.centerX(), y, textPaint);
		}
	}
}
