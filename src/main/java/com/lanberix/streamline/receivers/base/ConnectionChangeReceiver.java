/*
 * Forwards every broadcast it receives to the given event bus as CONNECTION_CHANGED_EVENT, without
 * reading the intent.
 */
package com.lanberix.streamline.receivers.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.streamline.events.DeviceEvent;

/**
 * Receives the connection change events.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private LanberixEventBus eventBus;

    /**
     * With no no-argument constructor, this receiver has to be created and registered from code
     * along with its bus.
     */
    public ConnectionChangeReceiver(LanberixEventBus eventBus) {
        super();
        this.eventBus = eventBus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        eventBus.post(DeviceEvent.CONNECTION_CHANGED_EVENT);
    }
}
