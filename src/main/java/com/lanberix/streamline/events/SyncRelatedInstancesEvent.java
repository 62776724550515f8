/*
 * Reports the progress or failure of syncing related instances for one id on a server, delivered
 * on the UI thread. Which constructor is used decides which fields are filled: a status with a
 * count, a status alone, or an exception.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.core.exception.StatusException;

public class SyncRelatedInstancesEvent implements LanberixEvent {
    public Object sender;
    public String server;
    public long id;
    public CustomRelatedItem.SyncStatus syncStatus;
    public int count;
    public StatusException exception;

    /**
     * Used when a status and an item count are known together.
     */
    public SyncRelatedInstancesEvent(
            Object sender,
            String server,
            long id,
            CustomRelatedItem.SyncStatus syncStatus,
            int count
    ) {
        this.sender = sender;
        this.server = server;
        this.id = id;
        this.syncStatus = syncStatus;
        this.count = count;
    }

    /**
     * The count is left at its default of 0 and the exception at null, so a subscriber cannot tell
     * "no count" from a count of zero.
     */
    public SyncRelatedInstancesEvent(
            Object sender,
            String server,
            long id,
            CustomRelatedItem.SyncStatus syncStatus
    ) {
        this.sender = sender;
        this.server = server;
        this.id = id;
        this.syncStatus = syncStatus;
    }

    /**
     * Failure form: syncStatus stays null and count stays 0, so subscribers should check exception
     * first.
     */
    public SyncRelatedInstancesEvent(
            Object sender,
            String server,
            long id,
            StatusException exception
    ) {
        this.sender = sender;
        this.server = server;
        this.id = id;
        this.exception = exception;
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
        return "Sync related item";
    }

    @Override
    public boolean printToLog() {
        // Not logged, and the description text is the same for every outcome.
        return false;
    }
}
