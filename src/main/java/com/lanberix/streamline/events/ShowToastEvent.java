/*
 * Asks the UI to show a toast message with a severity level. It is delivered on the UI thread and
 * logged.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class ShowToastEvent implements LanberixEvent {
    public Object sender;
    public String message;
    public Type type;

    public ShowToastEvent(
            Object sender,
            String message,
            Type type
    ) {
        this.sender = sender;
        this.type = type;
        this.message = message;
    }

    @Override
    public EventThread getThread() {
        return EventThread.UI;
    }

    @Override
    public Object getSender() {
        return sender;
    }

    @Override
    public String getDescription() {
        // Only the message goes into the text; the type is left out.
        return "Show toast: " + message;
    }

    @Override
    public boolean printToLog() {
        return true;
    }

    /**
     * Severity of the toast, which subscribers may use to choose how it looks.
     */
    public enum Type {
        INFO,
        WARNING,
        ERROR,
    }
}
