/*
 * Forwards a click to onSingleClick only when at least one second has passed since the last
 * forwarded click, and drops quicker repeats.
 */
package com.lanberix.streamline.ui.listener;

import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.TimeUnit;

public abstract class SingleClickListener implements View.OnClickListener {
    private static final long CLICK_INTERVAL = TimeUnit.SECONDS.toMillis(1);
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_INTERVAL) return;
        onSingleClick(v);
        // The time is stamped after the handler returns, so the one-second window counts from the
        // end of the handler.
        lastClickTime = SystemClock.elapsedRealtime();
    }

    public abstract void onSingleClick(View v);
}
