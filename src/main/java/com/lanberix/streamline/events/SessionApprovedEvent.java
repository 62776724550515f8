/*
 * Reports a newly approved session from a given sender for delivery on the background thread.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class SessionApprovedEvent implements LanberixEvent {

    /**
     * Private here, so subscribers reach the sender through getSender() only.
     */
    private Object sender;

    public SessionApprovedEvent(Object sender) {
        this.sender = sender;
    }

    @Override
    public EventThread getThread() {
        return EventThread.BG;
    }

    @Override
    public Object getSender() {
        return sender;
    }

    @Override
    public String getDescription() {
        return "New session approved";
    }

    @Override
    public boolean printToLog() {
        return false;
    }
}
