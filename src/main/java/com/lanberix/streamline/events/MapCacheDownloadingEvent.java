/*
 * Reports the progress of a MapCacheItem download as DOWNLOADING, COMPLETED or FAILED, with the
 * sender, to UI-thread handlers with logging on.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.core.entity.MapCacheItem;

public class MapCacheDownloadingEvent implements LanberixEvent {

    public enum Status {
        DOWNLOADING, COMPLETED, FAILED
    }

    public MapCacheItem cacheItem;
    public Status status;

    public Object sender;

    public MapCacheDownloadingEvent(Object sender, Status status, MapCacheItem cacheItem) {

        this.sender = sender;
        this.status = status;
        this.cacheItem = cacheItem;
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

        // The status is not part of this text, so DOWNLOADING and FAILED events for the same item
        // log the same description.
        return "Cache item downloading: " + cacheItem;
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
