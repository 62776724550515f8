/*
 * Publish-subscribe contract: subscribers start or stop listening per event class or unregister
 * entirely, and events are posted plainly or as sticky.
 */
package com.lanberix.common.bus.interfaces;

public interface LanberixEventBus {

    void listenEvent(LanberixEventSubscriber subscriber, Class<? extends LanberixEvent> cl);
    void stopListeningEvent(LanberixEventSubscriber subscriber, Class<? extends LanberixEvent> cl);
    void unregister(LanberixEventSubscriber subscriber);
    void post(LanberixEvent event);
    void removeSticky(LanberixEvent event);
    void postSticky(LanberixEvent event);

}
