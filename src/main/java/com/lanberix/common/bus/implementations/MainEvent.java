package com.lanberix.common.bus.implementations;

import com.lanberix.common.bus.interfaces.LanberixEvent;

/**
 * Carrier that lets EventBus deliver a LanberixEvent on the main thread.
 */
public class MainEvent {
    public LanberixEvent lanberixEvent;

    public MainEvent(LanberixEvent lanberixEvent) {
        this.lanberixEvent = lanberixEvent;
    }
}
