/*
 * Signals that the sync status of resources changed, with only a sender and no payload.
 * Subscribers on the UI thread must read the current statuses elsewhere.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class ResourcesSyncStatusUpdatedEvent implements LanberixEvent {
    public Object sender;

    public ResourcesSyncStatusUpdatedEvent(
            Object sender
    ) {
        this.sender = sender;
    }

    @Override
    public EventThread getThread() {
        return EventThread.UI;
    }

    @Override
    public Object getSender() {
        return sender;
    }

    @Override
    public String getDescription() {
        // Fixed text, because the event carries no details to report.
        return "Resources sync status updated";
    }

    @Override
    public boolean printToLog() {
        return false;
    }
}
