/*
 * Carries an Android Menu together with the object that built it, as a LanberixEvent that names
 * the UI thread, has a fixed description and returns false from printToLog.
 */
package com.lanberix.streamline.events;

import android.view.Menu;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class ActionBarMenuCreatedEvent implements LanberixEvent {

    private Object sender;
    private Menu menu;

    public ActionBarMenuCreatedEvent(Object sender, Menu menu) {
        this.sender = sender;
        this.menu = menu;
    }

    /**
     * Returns the same Menu instance that was passed to the constructor, so a handler that changes
     * it changes the sender's menu.
     */
    public Menu getMenu() {

        return menu;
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

        return "Action bar menu created";
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
