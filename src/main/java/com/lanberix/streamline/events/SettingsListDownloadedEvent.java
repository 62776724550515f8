/*
 * Reports that the settings list finished downloading, carrying only the sender. The bus delivers
 * it on the UI thread and logs it.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class SettingsListDownloadedEvent implements LanberixEvent {
    public Object sender;

    public SettingsListDownloadedEvent(
            Object sender
    ) {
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
        return "Settings list downloaded";
    }

    @Override
    public boolean printToLog() {
        return true;
    }
}
