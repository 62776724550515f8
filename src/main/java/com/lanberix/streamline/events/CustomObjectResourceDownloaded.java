/*
 * Reports that a resource for a custom object on a server was downloaded, with a Resource kind
 * saying which one. It is delivered on the UI thread with logging off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class CustomObjectResourceDownloaded implements LanberixEvent {

    public String server;
    public int object;
    public Resource resource;

    public Object sender;

    /**
     * Delegates with Resource.ANY, so events built without a kind report ANY.
     */
    public CustomObjectResourceDownloaded(Object sender, String server, int object) {

        this(sender, server, object, Resource.ANY);
    }

    public CustomObjectResourceDownloaded(Object sender, String server, int object, Resource resource) {

        this.server = server;
        this.sender = sender;
        this.object = object;
        this.resource = resource;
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

        // For example, resource FORM, server "s1" and object 7 give "Resource 'FORM' downloaded
        // for server 's1', co id '7'".
        return String.format("Resource '%s' downloaded for server '%s', co id '%d'", resource,
                server, object);
    }

    @Override
    public boolean printToLog() {

        return false;
    }

    /**
     * ANY is the value the three-argument constructor fills in when no specific kind is given.
     */
    public enum Resource {
        ANY, FORM, VIEW
    }

}
