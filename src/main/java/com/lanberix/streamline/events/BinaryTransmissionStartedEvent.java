/*
 * Provides one shared event instance with no payload, which callers get through getInstance
 * instead of constructing it; it is tagged for the UI thread.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class BinaryTransmissionStartedEvent implements LanberixEvent {

    private static BinaryTransmissionStartedEvent event = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * private constructor keeps outside code from making others.
     */
    public static BinaryTransmissionStartedEvent getInstance() {

        if (event == null) {
            event = new BinaryTransmissionStartedEvent();
        }
        return event;
    }

    private BinaryTransmissionStartedEvent() {

    }

    @Override
    public EventThread getThread() {

        return EventThread.UI;
    }

    @Override
    public Object getSender() {

        // Sender and description are both null, so the event carries nothing beyond its type.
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
