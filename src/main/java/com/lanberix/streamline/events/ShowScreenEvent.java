/*
 * Asks the UI to show one of three screens, with an option to clear the navigation history first.
 * Extra arguments go in a Bundle that the constructor does not set.
 */
package com.lanberix.streamline.events;

import android.os.Bundle;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class ShowScreenEvent implements LanberixEvent {
    public Object sender;
    public Screen screen;
    /**
     * When true, subscribers are told to drop earlier navigation entries before showing the
     * screen.
     */
    public boolean clearNavigationHistory;
    /**
     * Left null by the constructor; a caller that needs arguments assigns this field after
     * construction.
     */
    public Bundle args;

    public ShowScreenEvent(
            Object sender,
            Screen screen,
            boolean clearNavigationHistory
    ) {
        this.sender = sender;
        this.screen = screen;
        this.clearNavigationHistory = clearNavigationHistory;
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
        return "Need to show screen " + screen;
    }

    @Override
    public boolean printToLog() {
        return true;
    }

    /**
     * The screens this event can request; the trailing comma after the last constant is legal
     * Java.
     */
    public enum Screen {
        LOGIN_SCREEN,
        FIRST_SCREEN_AFTER_LOGIN,
        RESTORED_SCREEN,
    }
}
