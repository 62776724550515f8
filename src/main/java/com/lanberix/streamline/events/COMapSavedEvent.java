/*
 * Reports that a CO map was saved for a given server, CO id and view id, on the UI thread, and
 * marks the event for logging.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class COMapSavedEvent implements LanberixEvent {

    public String server;
    public int coId;
    public int viewId;

    /**
     * The constructor takes no sender, so getSender returns null unless this public field is set
     * directly.
     */
    public Object sender;

    public COMapSavedEvent(String server, int coId, int viewId) {

        this.server = server;
        this.coId = coId;
        this.viewId = viewId;
    }

    @Override
    public EventThread getThread() {

        return EventThread.UI;
    }

    @Override
    public Object getSender() {

        return this.sender;
    }

    @Override
    public String getDescription() {

        // With server "s1", coId 5 and viewId 2, this gives "CO map saved, server: s1, coId: 5,
        // viewId: 2".
        return String.format("CO map saved, server: %s, coId: %d, viewId: %d", server, coId, viewId);
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
