/*
 * Adapts a greenrobot EventBus to the LanberixEventBus interface while keeping its own registry,
 * which maps each subscriber to the exact event classes it listens for. post wraps an event in
 * MainEvent or MainEventBG and hands it to the internal EventBus, which calls this object's
 * onEvent methods on the main thread or on a background thread. Those methods then fan the event
 * out to every matching subscriber. Sticky events bypass EventBus: they are kept in a list,
 * delivered at once to current subscribers, and replayed to each later listenEvent call for their
 * class.
 */
package com.lanberix.common.bus.implementations;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Global
public class GreenRobotEventBus implements LanberixEventBus {

    protected Logger log = LoggerFactory.getLogger(GreenRobotEventBus.class);
    /**
     * With inheritance off, a MainEventBG reaches only onEvent(MainEventBG) and not also
     * onEvent(MainEvent), so background events are not delivered a second time on the main thread.
     */
    protected EventBus eventBus = EventBus.builder().eventInheritance(false).build();
    /**
     * The values are sets, so listening twice for the same type still gives a single notification
     * per event.
     */
    private ConcurrentHashMap<LanberixEventSubscriber, CopyOnWriteArraySet<Class<? extends LanberixEvent>>> subscribers =
            new ConcurrentHashMap<>(20);
    private CopyOnWriteArrayList<LanberixEvent> stickyEvents = new CopyOnWriteArrayList<>();

    public GreenRobotEventBus() {
        // Registering here is what routes the wrapped posts back to the onEvent methods below.
        eventBus.register(this);
    }

    @Override
    public void listenEvent(LanberixEventSubscriber lanberixEventSubscriber, Class<? extends LanberixEvent> eventType) {
        log.toDebug(String.format("Subscribe %s for events %s", lanberixEventSubscriber.getSubscriberClass().getSimpleName(), eventType.getSimpleName()));

        if (subscribers.get(lanberixEventSubscriber) == null) {
            // If two threads race, putIfAbsent keeps only one set, and the next line re-reads the
            // map so both add into that same set.
            subscribers.putIfAbsent(lanberixEventSubscriber, new CopyOnWriteArraySet<Class<? extends LanberixEvent>>());
        }
        subscribers.get(lanberixEventSubscriber).add(eventType);

        // Runs on the caller's thread, so a matching sticky event is delivered before listenEvent
        // returns.
        notifyAboutStickyEventsIfPresented(lanberixEventSubscriber, eventType);
    }

    @Override
    public void stopListeningEvent(LanberixEventSubscriber lanberixEventSubscriber, Class<? extends LanberixEvent> lanberixEventType) {
        log.toDebug(String.format("Unsubscribe %s from events %s", lanberixEventSubscriber.getSubscriberClass().getSimpleName(), lanberixEventType.getSimpleName()));

        CopyOnWriteArraySet<Class<? extends LanberixEvent>> set = subscribers.get(lanberixEventSubscriber);
        // Unknown subscribers are ignored, and a known one stays in the map even if its set
        // becomes empty.
        if (set != null) {
            set.remove(lanberixEventType);
        }
    }

    private void notifyAboutStickyEventsIfPresented(LanberixEventSubscriber lanberixEventSubscriber, Class<? extends LanberixEvent> eventType) {
        for (LanberixEvent event : stickyEvents) {
            // Matching uses exact class equality, so a sticky event of a subclass is not replayed
            // to a listener for its parent type.
            if (event.getClass().equals(eventType)) {
                notifySubscriber(lanberixEventSubscriber, event);
            }
        }
    }


    @Override
    public void unregister(LanberixEventSubscriber lanberixEventSubscriber) {
        log.toDebug(String.format("Unregister event subscriber %s", lanberixEventSubscriber.getSubscriberClass()));

        // Drops every event type for this subscriber at once.
        subscribers.remove(lanberixEventSubscriber);
    }

    @Override
    public void post(LanberixEvent event) {
        if (event.printToLog()) {
            log.toDebug(String.format("Post event %s", event.getDescription()));
        }
        // Events whose thread is neither UI nor BG are not posted to EventBus at all.
        if (event.getThread() == EventThread.UI) {
            eventBus.post(new MainEvent(event));
        } else if (event.getThread() == EventThread.BG) {
            eventBus.post(new MainEventBG(event));
        }
    }

    @Override
    public void postSticky(LanberixEvent event) {
        if (event.printToLog()) {
            log.toDebug(String.format("Post sticky event %s", event.getDescription()));
        }

        // The list allows duplicates, so posting the same event twice replays it twice to each new
        // listener. Delivery below happens on the caller's thread, whatever getThread returns.
        stickyEvents.add(event);

        notifySubscribers(event);
    }

    @Override
    public void removeSticky(LanberixEvent event) {
        if (event.printToLog()) {
            log.toDebug(String.format("Remove sticky event %s", event.getDescription()));
        }

        // Removes the first entry that is equal to this one; subscribers that were already
        // notified are not affected.
        stickyEvents.remove(event);
    }

    /*-------EventBus aliasing--------*/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MainEvent event) {
        notifySubscribers(event.lanberixEvent);
    }

    /**
     * ASYNC makes EventBus run this handler on one of its background threads.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(MainEventBG event) {
        notifySubscribers(event.lanberixEvent);
    }

    /*-------Notifier--------*/

    private void notifySubscribers(LanberixEvent lanberixEvent) {
        // The key set is weakly consistent, so a subscriber unregistered during the loop can make
        // get return null, which the check below handles.
        for (LanberixEventSubscriber subscriber : subscribers.keySet()) {
            CopyOnWriteArraySet<Class<? extends LanberixEvent>> set = subscribers.get(subscriber);
            if (set != null) {
                Iterator<Class<? extends LanberixEvent>> iterator = set.iterator();
                while (iterator.hasNext()) {
                    if (lanberixEvent.getClass().equals(iterator.next())) {
                        notifySubscriber(subscriber, lanberixEvent);
                    }
                }
            }
        }
    }

    private void notifySubscriber(LanberixEventSubscriber lanberixEventSubscriber, LanberixEvent lanberixEvent) {
        if (lanberixEvent.printToLog()) {
            log.toInfo(String.format("Notify subscriber '%s' about event '%s' from '%s'", lanberixEventSubscriber, lanberixEvent.getDescription(), lanberixEvent.getSender()));
        }
        lanberixEventSubscriber.onEvent(lanberixEvent);
    }

}
