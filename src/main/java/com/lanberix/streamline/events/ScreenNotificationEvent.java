/*
 * Marker event for the UI thread that stores no fields. The sender and description are both null,
 * so subscribers react to the event's class alone.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.navigation.AboveFragment;

public class ScreenNotificationEvent implements LanberixEvent {

    public ScreenNotificationEvent(Class<? extends AboveFragment> screenClass) {

    }

    @Override
    public EventThread getThread() {
        return EventThread.UI;
    }

    @Override
    public Object getSender() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean printToLog() {
        return false;
    }
}
