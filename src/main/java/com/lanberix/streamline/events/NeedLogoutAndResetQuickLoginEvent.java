/*
 * Requests a logout plus a quick-login reset, carrying a message and a notify flag. It names
 * EventThread.BG as its thread and is marked for logging.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class NeedLogoutAndResetQuickLoginEvent implements LanberixEvent {

    public String message;
    public boolean notify;

    public Object sender;

    /**
     * Delegates with notify set to true, so notify is false only when a caller passes false
     * explicitly.
     */
    public NeedLogoutAndResetQuickLoginEvent(Object sender, String message) {

        this(sender, message, true);
    }

    public NeedLogoutAndResetQuickLoginEvent(Object sender, String message, boolean notify) {

        this.sender = sender;
        this.message = message;
        this.notify = notify;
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

        // Appends the message as is; a null message yields "Need logout and reset quick login:
        // null".
        return "Need logout and reset quick login: " + message;
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
