/*
 * Callback side of LanberixEventBus, receiving each delivered event through onEvent.
 */
package com.lanberix.common.bus.interfaces;

public interface LanberixEventSubscriber {

    void onEvent(LanberixEvent event);
    Class getSubscriberClass();
}
