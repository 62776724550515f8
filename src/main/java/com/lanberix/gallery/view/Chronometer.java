package com.lanberix.gallery.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

/**
 * Counts whole seconds by re-posting itself every second on this view's handler. The count is
 * shown as mm:ss.
 */
public class Chronometer extends AppCompatTextView implements Runnable {

    private int seconds;

    private volatile boolean started;
    private volatile boolean stopped;

    public Chronometer(Context context) {
        super(context);
    }

    public Chronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        started = true;
        stopped = false;

        seconds = 0;
        updateText();
        // A tick still pending from an earlier start would otherwise count alongside the new one.
        removeCallbacks(this);
        postDelayed(this, TimeUnit.SECONDS.toMillis(1));
    }

    public void stop() {
        started = false;
        // Only the flags change here. A tick already posted still runs once, then returns without
        // counting, unless a new start removes it first.
        stopped = true;
    }

    public boolean isStarted() {
        return started;
    }

    private void updateText() {
        // For example, 125 seconds shows "02:05". Past 99 minutes the minutes field grows beyond
        // two digits.
        int minutes = seconds / 60;
        int currentSeconds = seconds % 60;
        setText(String.format("%02d:%02d", minutes, currentSeconds));
    }

    @Override
    public void run() {
        if (stopped) return;
        seconds++;
        updateText();
        // Checked again after the update so that a stop arriving in between does not post another
        // tick.
        if (stopped) return;
        postDelayed(this, TimeUnit.SECONDS.toMillis(1));
    }
}
