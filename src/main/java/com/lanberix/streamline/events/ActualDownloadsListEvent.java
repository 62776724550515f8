/*
 * Wraps a list of Download objects and their sender in a LanberixEvent that names the UI thread,
 * gives a fixed description and returns false from printToLog.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.domain.download.Download;

import java.util.List;

public class ActualDownloadsListEvent implements LanberixEvent {

    /**
     * Public and mutable, and it holds the caller's list reference as given, so later changes the
     * sender makes to that list show through to handlers.
     */
    public List<Download> downloads;
    private Object sender;

    public ActualDownloadsListEvent(Object sender, List<Download> downloads) {

        this.sender = sender;
        this.downloads = downloads;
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

        return "Actual downloads event";
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
