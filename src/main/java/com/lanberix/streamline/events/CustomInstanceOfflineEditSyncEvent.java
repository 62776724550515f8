/*
 * Reports a sync of one custom instance, identified by server, object id and instance id, to
 * UI-thread handlers with a fixed description and logging off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class CustomInstanceOfflineEditSyncEvent implements LanberixEvent {

    public String server;
    /**
     * Both are plain int ids copied from the constructor arguments; they are public and can be
     * reassigned.
     */
    public int object, instance;

    public Object sender;

    public CustomInstanceOfflineEditSyncEvent(Object sender, String server, int object, int instance) {

        this.sender = sender;
        this.server = server;
        this.object = object;
        this.instance = instance;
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

        return "Custom instance sync";
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
