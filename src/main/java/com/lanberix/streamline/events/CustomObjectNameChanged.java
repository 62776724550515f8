/*
 * Tells UI-thread handlers which server a custom object name change belongs to, through getServer;
 * sender and description are null, and logging is off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class CustomObjectNameChanged implements LanberixEvent {

    /**
     * Private with no setter, so the server is fixed once the event is constructed.
     */
    private String server;

    public CustomObjectNameChanged(String server) {

        this.server = server;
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

    public String getServer() {

        return server;
    }

}
