/*
 * Carries a changed network connection from its sender to bus subscribers. The four overrides tell
 * the bus to deliver it on the UI thread, what text describes it, and that it should be written to
 * the log.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.net.entity.Connection;

public class NetworkConnectionChangedEvent implements LanberixEvent {
    public Object sender;
    public Connection connection;

    public NetworkConnectionChangedEvent(
            Object sender,
            Connection connection
    ) {
        this.sender = sender;
        this.connection = connection;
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
        // Concatenation uses the connection's toString, so a null connection gives the text "null"
        // rather than an exception.
        return "Network connection changed to " + connection;
    }

    @Override
    public boolean printToLog() {
        return true;
    }
}
