/*
 * Signals scheduler changes on the UI thread, where the enum Type says which change happened. The
 * two shared constants are the ready-made instances for each type.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class SchedulerEvent implements LanberixEvent {

    /**
     * These constants are reused for every post, so no new object is created each time.
     */
    public static final LanberixEvent TODAY_EVENTS_UPDATED_EVENT = new SchedulerEvent(Type.TODAY_EVENTS_UPDATED);
    public static final LanberixEvent VIEWING_EVENTS_CHANGED_EVENT = new SchedulerEvent(Type.VIEWING_EVENTS_CHANGED);

    public Type type;

    public SchedulerEvent(Type type) {
        this.type = type;
    }

    @Override
    public EventThread getThread() {
        return EventThread.UI;
    }

    @Override
    public Object getSender() {
        // Both sender and description are null, so a subscriber can tell these events apart only
        // by type.
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean printToLog() {
        return false;
    }

    public enum Type {
        TODAY_EVENTS_UPDATED, VIEWING_EVENTS_CHANGED
    }
}
