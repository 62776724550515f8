/*
 * Tells UI-thread handlers that the MediaActivity started, using the activity itself as the
 * sender; logging is on.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.ui.activity.MediaActivity;

public class MediaActivityEvent implements LanberixEvent {

    /**
     * ACTIVITY_STARTED is the only constant, so state holds it unless null was passed.
     */
    public enum State {
        ACTIVITY_STARTED
    }

    public State state;
    public MediaActivity activity;

    public MediaActivityEvent(MediaActivity activity, State state) {

        this.activity = activity;
        this.state = state;
    }

    @Override
    public EventThread getThread() {

        return EventThread.UI;
    }

    @Override
    public Object getSender() {

        return activity;
    }

    @Override
    public String getDescription() {

        return "Media activity state: " + state;
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
