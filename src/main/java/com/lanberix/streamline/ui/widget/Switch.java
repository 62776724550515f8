/*
 * A SwitchCompat that tells hand toggles apart from programmatic ones. A touch listener raises a
 * flag, the check-change listener forwards a change to the by-hand listener only while that flag
 * is up and then lowers it, and setChecked also lowers it, so code-driven changes do not reach
 * that listener. Optionally each setChecked also disables the switch for a set time before
 * enabling it again.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class Switch extends SwitchCompat {

    /**
     * Raised by touch events, lowered after a forwarded change and by setChecked; shared by the
     * two inner listeners.
     */
    protected boolean checkChangedByHand;
    protected boolean delayed = false;
    /**
     * How long the switch stays disabled after setChecked when delayed is on; 3000 ms unless
     * changed.
     */
    protected long delayedTimeInMillis = 3000L;
    protected OnCheckedChangeByHandListener checkedChangeByHandListener;

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    /**
     * Zero and negative times are rejected with IllegalArgumentException.
     */
    public void setDelayedTimeInMillis(long delayedTimeInMillis) {
        if (delayedTimeInMillis <= 0) {
            throw new IllegalArgumentException("delayed time should be more then 0");
        }
        this.delayedTimeInMillis = delayedTimeInMillis;
    }

    public interface OnCheckedChangeByHandListener {
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }

    /**
     * Also installs the internal check-change and touch listeners, replacing any set through the
     * plain setters; passing null keeps the tracking but drops the forwarding.
     */
    public void setOnCheckedChangeByHandListener(OnCheckedChangeByHandListener listener) {
        this.checkedChangeByHandListener = listener;
        setOnCheckedChangeListener(new CheckChangeListener());
        setOnTouchListener(new TouchListener());
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // A toggle by touch also goes through this method, so its change is forwarded inside
        // super.setChecked before the flag is lowered here.
        checkChangedByHand = false;
        // Each call disables the switch and posts its own re-enable after delayedTimeInMillis,
        // hand toggles included.
        if (delayed) {
            setEnabled(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    Switch.this.setEnabled(true);
                }
            }, delayedTimeInMillis);
        }
    }

    final class TouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A cancelled touch will not toggle the switch, so it must not leave the flag set.
            checkChangedByHand = event.getActionMasked() != MotionEvent.ACTION_CANCEL;
            // Returning false lets the switch still handle the touch itself.
            return false;
        }
    }

    final class CheckChangeListener implements OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Without a preceding touch the change is dropped; lowering the flag after forwarding
            // means one touch forwards at most one change.
            if (!checkChangedByHand) {
                return;
            }
            if (checkedChangeByHandListener != null) {
                checkedChangeByHandListener.onCheckedChanged(buttonView, isChecked);
            }
            checkChangedByHand = false;
        }
    }

    /**
     * Runs the plain setChecked after the given delay in milliseconds, so the change counts as
     * programmatic and the delayed disabling applies when it is on.
     */
    public void setChecked(final boolean checked, long delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setChecked(checked);
            }
        }, delayed);
    }
}
