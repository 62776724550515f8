package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Text view that counts elapsed time up once a second from the value given to
 * {@link #startTimer(int)}, shown as H:MM:SS (or MM:SS below an hour). It stops when detached.
 */
public class TimerView extends CustomFontTextView {

	private int seconds;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			seconds++;
			showSeconds();
			postDelayed(this, 1000);
		}
	};

	public TimerView(Context context) {
		super(context);
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void startTimer(int startSeconds) {
		stopTimer();
		seconds = Math.max(0, startSeconds);
		running = true;
		showSeconds();
		postDelayed(tick, 1000);
	}

	public void stopTimer() {
		running = false;
		removeCallbacks(tick);
	}

	private void showSeconds() {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		setText(hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
				: String.format(Locale.US, "%02d:%02d", minutes, secs));
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTimer();
		super.onDetachedFromWindow();
	}
}
