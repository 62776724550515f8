/*
 * Marks a wrapped event for EventBus delivery on a background thread.
 */
package com.lanberix.common.bus.implementations;

import com.lanberix.common.bus.interfaces.LanberixEvent;

public class MainEventBG extends MainEvent {
    public MainEventBG(LanberixEvent lanberixEvent) {
        super(lanberixEvent);
    }

}
