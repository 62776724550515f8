/*
 * Reports that the session expired and a new login is needed, for delivery on the UI thread. It is
 * written to the log.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class SessionExpiredEvent implements LanberixEvent {
    public Object sender;

    public SessionExpiredEvent(Object sender) {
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
        return "Session expired — user must log in again";
    }

    @Override
    public boolean printToLog() {
        return true;
    }
}
