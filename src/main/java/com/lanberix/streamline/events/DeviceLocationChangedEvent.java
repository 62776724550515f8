/*
 * Reports a device location change along with whether mock locations were detected, on the UI
 * thread. WITH_MOCK and WITHOUT_MOCK are shared instances for the two cases.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;

public class DeviceLocationChangedEvent implements LanberixEvent {

    public static final DeviceLocationChangedEvent WITH_MOCK = new DeviceLocationChangedEvent(true);

    public static final DeviceLocationChangedEvent WITHOUT_MOCK = new DeviceLocationChangedEvent(false);

    /**
     * The constructor overwrites the false initializer, and nothing else sets this private field.
     */
    private boolean mockLocationsEnabled = false;

    public DeviceLocationChangedEvent(boolean mockLocationsEnabled) {

        this.mockLocationsEnabled = mockLocationsEnabled;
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

        return String.format("Device location changed, mock detected %s", mockLocationsEnabled);
    }

    @Override
    public boolean printToLog() {

        // Logging follows the flag: WITH_MOCK and any other event with mock locations enabled
        // return true here, while WITHOUT_MOCK returns false.
        return mockLocationsEnabled;
    }

    public boolean isMockLocationsEnabled() {

        return mockLocationsEnabled;
    }

}
