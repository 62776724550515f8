/*
 * Reports edit-on-view progress for a CO on a server to UI-thread handlers, with logging off. It
 * carries the CustomFillParameterHolder and a Status of sync started, sync finished or value
 * changed.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.field.CField;

public class EditOnViewEvent implements LanberixEvent {

    public enum Status {
        SYNC_STARTED, SYNC_FINISHED, VALUE_CHANGED
    }

    public int coID;
    public String server;
    public CustomFillParameterHolder holder;
    public Status status;
    /**
     * The constructor does not set this, so it is null unless assigned on the instance afterwards.
     */
    public CField field;

    public Object sender;

    public EditOnViewEvent(Object sender, int coID, String server, CustomFillParameterHolder holder, Status status) {

        this.sender = sender;
        this.coID = coID;
        this.server = server;
        this.holder = holder;
        this.status = status;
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

        // For example, SYNC_FINISHED gives "Edit on view event, status SYNC_FINISHED for "
        // followed by the holder's toString, or "null" when there is no holder.
        return String.format("Edit on view event, status %s for %s", status, holder);
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
