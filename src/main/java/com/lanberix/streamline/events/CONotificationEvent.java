/*
 * Carries a single CO id to UI-thread handlers, with no sender or description, and logging is off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class CONotificationEvent implements LanberixEvent {

    /**
     * Public and mutable, and set by the constructor; it is the event's only payload.
     */
    public int coID;

    public CONotificationEvent(int coID) {

        this.coID = coID;
    }

    @Override
    public EventThread getThread() {

        return EventThread.UI;
    }

    @Override
    public Object getSender() {

        return null;
    }

    @Override
    public String getDescription() {

        return null;
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
