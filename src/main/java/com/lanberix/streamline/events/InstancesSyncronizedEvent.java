/*
 * Reports that a portion of instances for one object on a server was synchronized, carrying the
 * list of instance ids, to UI-thread handlers with logging off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

import java.util.List;
import java.util.Locale;

public class InstancesSyncronizedEvent implements LanberixEvent {

    public String server;
    public int object;
    /**
     * Holds the caller's list reference as passed, so it reflects any later changes to that list.
     */
    public List<Integer> instances;

    public Object sender;

    public InstancesSyncronizedEvent(Object sender, String server, int object, List<Integer> instances) {

        this.sender = sender;
        this.server = server;
        this.object = object;
        this.instances = instances;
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

        // Only the object id appears in the text, formatted with the default locale; with object
        // 12 the text ends "for object: 12".
        return String.format(Locale.getDefault(), "Instances portion syncronized for object: %d", object);
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
