/*
 * A bare notice that records only its sender; the description is an empty string rather than null,
 * and printToLog returns false.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

/**
 * Signals that CO notifications were refreshed; delivered on the UI thread.
 */
public class CONotificationsNotifiedEvent implements LanberixEvent {

    private Object sender;

    public CONotificationsNotifiedEvent(Object sender) {

        this.sender = sender;
    }

    @Override
    public EventThread getThread() {

        return EventThread.UI;
    }

    @Override
    public Object getSender() {

        return this.sender;
    }

    @Override
    public String getDescription() {

        // Returns an empty string, unlike several sibling events that return null, so callers can
        // format it without a null check.
        return "";
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
