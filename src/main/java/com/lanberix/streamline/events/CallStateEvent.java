/*
 * Describes a change in phone call state (type, number, and start and end times) together with the
 * sender, for handlers on the UI thread, and marks the event for logging.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

import java.util.Date;

public class CallStateEvent implements LanberixEvent {

    /**
     * The name of the chosen constant is what getDescription prints.
     */
    public enum Type {
        INCOMING_CALL_RECEIVED, INCOMING_CALL_ANSWERED, INCOMING_CALL_ENDED,
        OUTGOING_CALL_STARTED, OUTGOING_CALL_ENDED,
        MISSED_CALL
    }

    public Type type;
    public String number;
    public Date start;
    public Date end;

    public Object sender;

    /**
     * Delegates to the full constructor with end set to null.
     */
    public CallStateEvent(Object sender, Type type, String number, Date start) {

        this(sender, type, number, start, null);
    }

    public CallStateEvent(Object sender, Type type, String number, Date start, Date end) {

        this.sender = sender;
        this.type = type;
        this.number = number;
        this.start = start;
        this.end = end;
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

        // Calls type.name(), so a null type throws NullPointerException here. For example,
        // MISSED_CALL with number "123" gives "Call state changed to MISSED_CALL, number 123".
        return String.format("Call state changed to %s, number %s", type.name(), number);
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
