/*
 * Progress dialog that dismisses itself a set delay after its view is created, unless a
 * SwitchOffDismissDelayEvent arrives first on the event bus. An optional latch is counted down
 * when that timed dismissal happens, so another thread can wait for it.
 */
package com.lanberix.streamline.co.ui.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.streamline.events.SwitchOffDismissDelayEvent;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;

import java.util.concurrent.CountDownLatch;

public class CallDialogFragment extends ProgressDialogFragment implements LanberixEventSubscriber {

    private LanberixEventBus eventBus;
    private long dismissDelay;
    /**
     * Set from the event callback and read in the delayed runnable, hence volatile.
     */
    volatile boolean forbidDismissDelay = false;
    CountDownLatch latch;

    public CallDialogFragment(Handler handler) {
        super(handler);
    }

    /**
     * Must be called before the view is created for the delay to apply; otherwise the delay stays
     * 0. It also subscribes this dialog to the switch-off event.
     */
    public void setDismissDelay(LanberixEventBus eventBus, long delay) {
        this.eventBus = eventBus;
        dismissDelay = delay;
        eventBus.listenEvent(this, SwitchOffDismissDelayEvent.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler binds to the looper of the thread creating the view. If the fragment is no
        // longer added or the event has arrived, nothing is done, and the latch is not counted
        // down either.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && !forbidDismissDelay) {
                    dismiss();
                    if (latch != null) {
                        latch.countDown();
                    }
                }
            }
        }, dismissDelay);
    }

    @Override
    public Class getSubscriberClass() {
        return CallDialogFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        // Any event delivered here cancels the timed dismissal, and nothing here turns it back on.
        forbidDismissDelay = true;
    }

    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }
}
