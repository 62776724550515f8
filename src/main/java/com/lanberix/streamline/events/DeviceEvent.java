/*
 * Signals a device-level change, either to the connection or to the time, on the UI thread with
 * logging on; two ready-made constants cover both types.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class DeviceEvent implements LanberixEvent {

    public enum Type {
        CONNECTION_CHANGED, TIME_CHANGED
    }

    /**
     * Shared instances, one for each Type, let senders post without allocating; the public
     * constructor still allows new instances.
     */
    public static final DeviceEvent CONNECTION_CHANGED_EVENT = new DeviceEvent(Type.CONNECTION_CHANGED);
    public static final DeviceEvent TIME_CHANGED_EVENT = new DeviceEvent(Type.TIME_CHANGED);

    public Type type;

    public DeviceEvent(Type type) {

        this.type = type;
    }

    @Override
    public EventThread getThread() {

        return EventThread.UI;
    }

    @Override
    public Object getSender() {

        return null;
    }

    @Override
    public String getDescription() {

        // For example, TIME_CHANGED_EVENT describes itself as "Device event: TIME_CHANGED".
        return String.format("Device event: %s", type);
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
