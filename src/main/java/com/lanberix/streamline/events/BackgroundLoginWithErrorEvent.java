/*
 * Reports a failed background login for a server, with the error text and the sender, as a
 * LanberixEvent that names EventThread.BG rather than the UI thread and is marked for logging.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class BackgroundLoginWithErrorEvent implements LanberixEvent {

    public Object sender;
    public String server;
    public String error;

    /**
     * The constructor leaves this at 0, so any other value must be assigned on the instance
     * afterwards.
     */
    public int status;

    public BackgroundLoginWithErrorEvent(Object sender, String server, String error) {

        super();
        this.sender = sender;
        this.server = server;
        this.error = error;
    }

    @Override
    public EventThread getThread() {

        return EventThread.BG;
    }

    @Override
    public Object getSender() {

        return this.sender;
    }

    @Override
    public String getDescription() {

        return "Background login with error";
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
