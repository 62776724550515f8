package com.lanberix.streamline.ui.fragments.main_menu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.ui.widget.Switch;

import java.time.Duration;

/** What the field-work menu tests do on the top panel. */
final class FieldWork {

    private FieldWork() {
    }

    /** Turns the top item's switch by hand (a touch, then the click), once its lock after a change is over. */
    static void flip(AppDriver app, int icon) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Switch toggle = app.topMenuItem(icon).findViewById(R.id.switchToggle);
        assertTrue("the switch is shown", toggle.getVisibility() == View.VISIBLE);
        assertTrue("the switch is enabled", toggle.isEnabled());
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        toggle.dispatchTouchEvent(down);
        down.recycle();
        toggle.performClick();
    }
}
