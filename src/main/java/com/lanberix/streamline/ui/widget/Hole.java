package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout that punches a transparent round hole through its own content, centred horizontally. By
 * default the hole sits at the vertical centre; {@link #setHolePosition(int)} moves its centre to
 * a given y, and {@link #clearHolePosition()} puts it back in the centre.
 */
public class Hole extends FrameLayout {

	private static final int CENTER = -1;

	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int holeY = CENTER;

	public Hole(Context context) {
		this(context, null);
	}

	public Hole(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		setWillNotDraw(false);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setHolePosition(int y) {
		holeY = y;
		invalidate();
	}

	public void clearHolePosition() {
		holeY = CENTER;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float radius = Math.min(getWidth(), getHeight()) / 4f;
		float cy = holeY == CENTER ? getHeight() / 2f : holeY;
		canvas.drawCircle(getWidth() / 2f, cy, radius, clearPaint);
	}
}
