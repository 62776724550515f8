/*
 * Delivers a synced CustomViewHeader, with its server and CO id, to UI-thread handlers with a
 * fixed description and logging off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.co_core.CustomViewHeader;

public class CustomViewHeaderSyncedEvent implements LanberixEvent {

    public String server;
    public int coID;
    public CustomViewHeader viewHeader;

    /**
     * Private with no setter, unlike the public payload fields, so only the constructor sets it.
     */
    private Object sender;

    /**
     * Unlike most sibling events, the sender comes last here, after server, coID and viewHeader.
     */
    public CustomViewHeaderSyncedEvent(String server, int coID, CustomViewHeader viewHeader, Object sender) {

        this.server = server;
        this.coID = coID;
        this.viewHeader = viewHeader;
        this.sender = sender;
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

        return "Custom view header is synced";
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
