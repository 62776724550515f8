/*
 * Tells UI-thread handlers that a menu was refreshed, carrying only its sender; the description is
 * fixed and logging is off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class MainMenuRefreshedEvent implements LanberixEvent {

    /**
     * Private with no setter, so only the constructor sets it.
     */
    private Object sender;

    public MainMenuRefreshedEvent(Object sender) {

        this.sender = sender;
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

        return "Menu refreshed";
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
