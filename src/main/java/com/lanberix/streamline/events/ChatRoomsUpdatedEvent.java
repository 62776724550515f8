/*
 * Offers one shared event instance with no data through getInstance, tagged for the UI thread,
 * with a null sender and description and logging off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class ChatRoomsUpdatedEvent implements LanberixEvent {

    private static ChatRoomsUpdatedEvent event = null;

    /**
     * Builds the instance on the first call and returns that same object afterwards; the private
     * constructor keeps outside code from creating others.
     */
    public static ChatRoomsUpdatedEvent getInstance() {

        if (event == null) {
            event = new ChatRoomsUpdatedEvent();
        }
        return event;
    }

    private ChatRoomsUpdatedEvent() {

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
