/*
 * Wraps one resource's sync status so the bus can deliver it on the background thread, with a
 * description built from that status. It is not written to the log.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;

public class ResourceUpdateStatusEvent implements LanberixEvent {
    public ResourceUpdateStatus status;
    public Object sender;

    public ResourceUpdateStatusEvent(
            Object sender,
            ResourceUpdateStatus status
    ) {
        this.sender = sender;
        this.status = status;
    }

    @Override
    public EventThread getThread() {
        return EventThread.BG;
    }

    @Override
    public Object getSender() {
        return sender;
    }

    @Override
    public String getDescription() {
        // Reads status.resource and status.syncStatus directly, so building the description with a
        // null status throws NullPointerException.
        return status.resource + " sync status updated to " + status.syncStatus;
    }

    @Override
    public boolean printToLog() {
        return false;
    }
}
