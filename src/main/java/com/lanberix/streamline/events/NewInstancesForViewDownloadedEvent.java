/*
 * Announces that new instances were downloaded for one object and view on a named server, for
 * delivery on the UI thread. The object and view ids travel as plain ints beside the server name
 * and sender.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

import java.util.Locale;

public class NewInstancesForViewDownloadedEvent implements LanberixEvent {
    public String server;
    public int object;
    public int view;
    public Object sender;

    public NewInstancesForViewDownloadedEvent(
            Object sender,
            String server,
            int object,
            int view
    ) {
        this.sender = sender;
        this.server = server;
        this.object = object;
        this.view = view;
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
        // Locale.getDefault() makes the digits follow the device locale; server and sender are
        // left out of the text.
        return String.format(Locale.getDefault(), "New instances downloaded, object: %d, view: %d", object, view);
    }

    @Override
    public boolean printToLog() {
        // Not logged, unlike the connection and session-expiry events.
        return false;
    }
}
