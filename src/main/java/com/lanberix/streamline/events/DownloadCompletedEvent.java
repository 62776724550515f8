/*
 * Announces a finished Download, with its sender, to UI-thread handlers and marks the event for
 * logging.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.domain.download.Download;

public class DownloadCompletedEvent implements LanberixEvent {

    public Download download;

    private Object sender;

    public DownloadCompletedEvent(Object sender, Download download) {

        this.sender = sender;
        this.download = download;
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

        // %s uses the download's toString, or prints "null" if no download was given.
        return String.format("Download completed: %s", download);
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
