/*
 * Reports whether the main activity started normally or was restored after a kill, on the UI
 * thread with logging on; the MainView also serves as the sender.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.ui.activity.main.MainView;

public class MainActivityEvent implements LanberixEvent {

    public enum State {
        MAIN_ACTIVITY_STARTED_NORMALLY, MAIN_ACTIVITY_RESTORED_AFTER_KILL
    }

    public State state;
    public MainView mainView;

    public MainActivityEvent(MainView mainView, State state) {

        this.mainView = mainView;
        this.state = state;
    }

    @Override
    public EventThread getThread() {

        return EventThread.UI;
    }

    @Override
    public Object getSender() {

        // There is no separate sender field, so reassigning the public mainView field also changes
        // what this returns.
        return mainView;
    }

    @Override
    public String getDescription() {

        return "Main activity state: " + state;
    }

    @Override
    public boolean printToLog() {

        return true;
    }

}
