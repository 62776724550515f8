/*
 * Announces a change of application state, chosen from the nested State enum, on the UI thread.
 * Its description embeds the state name, and printToLog returns true.
 */
package com.lanberix.streamline.events;

import android.os.Bundle;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class ApplicationStateEvent implements LanberixEvent {

    public State state;
    public Object sender;
    /**
     * The constructor does not set this, so it stays null unless a caller assigns it after
     * construction.
     */
    public Bundle args;

    public ApplicationStateEvent(Object sender, State state) {
        this.sender = sender;
        this.state = state;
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
        // For example, State.SHIFT_CHANGE yields "Application state changed to SHIFT_CHANGE",
        // because %s uses the enum's name; a null state prints "null".
        return String.format("Application state changed to %s", state);
    }

    @Override
    public boolean printToLog() {
        return true;
    }

    public enum State {

        NEED_MAKE_LOGOUT, NEED_CHANGE_PASSWORD,
        NEED_EXIT_APPLICATION, USER_WAS_LOGGED_OUT,
        USER_WAS_RESTORED, LOGOUT_PROCESS_STARTED, SHIFT_CHANGE,
        ACTIVITY_RESUME, ACTIVITY_PAUSE;

    }

}
