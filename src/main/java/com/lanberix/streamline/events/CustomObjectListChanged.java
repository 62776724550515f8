/*
 * Signals that the CO list for one server changed, naming EventThread.BG rather than the UI
 * thread, and exposes the server through getServer. Its fields are private with no setters, so the
 * event cannot change after construction.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class CustomObjectListChanged implements LanberixEvent {

    private Object sender;
    private String server;

    public CustomObjectListChanged(Object sender, String server) {

        this.sender = sender;
        this.server = server;
    }

    @Override
    public EventThread getThread() {

        return EventThread.BG;
    }

    @Override
    public Object getSender() {

        return sender;
    }

    public String getServer() {

        return server;
    }

    @Override
    public String getDescription() {

        return "CO list downloaded";
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
