/*
 * Passes a captured code message and a callBack string from a sender to UI-thread handlers, with a
 * fixed description and logging turned on.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class CaptureCodeEvent implements LanberixEvent {

    /**
     * message and callBack are final and fixed at construction, while sender stays public and
     * mutable.
     */
    public final String message;
    public final String callBack;

    public Object sender;

    public CaptureCodeEvent(Object sender, String message, String callBack) {

        this.sender = sender;
        this.message = message;
        this.callBack = callBack;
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

        return "Barcode was captured";
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
