/*
 * Tells background-thread subscribers to stop dismissing by delay for now. It carries only the
 * sender and is logged.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class SwitchOffDismissDelayEvent implements LanberixEvent {

    public Object sender;

    public SwitchOffDismissDelayEvent(Object sender) {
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
        return "Do not dismiss by delay now";
    }

    @Override
    public boolean printToLog() {
        return true;
    }
}
