package com.lanberix.common.bus.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.events.MainMenuRefreshedEvent;
import com.lanberix.streamline.events.SessionApprovedEvent;
import com.lanberix.streamline.events.ShowToastEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application's event bus, taken the way its users take it (DependencyInjector, @Global):
 * UI events arrive on the main thread, BG events on a background thread, sticky events reach
 * later listeners until removed, and only the listened class is delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class GreenRobotEventBusTest {

    @org.junit.After
    public void stopKoin() {
        // The next test's application starts Koin again in this JVM.
        ((com.lanberix.streamline.StreamlineApplication) org.robolectric.RuntimeEnvironment.getApplication()).stop();
    }

    /** Records each event with the thread it arrived on. */
    static class Recorder implements LanberixEventSubscriber {
        final List<LanberixEvent> events = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        final CountDownLatch received = new CountDownLatch(1);

        @Override
        public void onEvent(LanberixEvent event) {
            events.add(event);
            threads.add(Thread.currentThread());
            received.countDown();
        }

        @Override
        public Class getSubscriberClass() {
            return Recorder.class;
        }
    }

    @Test
    public void deliversUiEventsOnMainAndBgEventsInBackground() throws Exception {
        GreenRobotEventBus bus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        assertSame("@Global: one bus for the whole app", bus, DependencyInjector.getInstance(GreenRobotEventBus.class));

        Recorder ui = new Recorder();
        bus.listenEvent(ui, MainMenuRefreshedEvent.class);
        MainMenuRefreshedEvent menu = new MainMenuRefreshedEvent(this);
        bus.post(menu);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ui.events.size());
        assertSame(menu, ui.events.get(0));
        assertSame(Looper.getMainLooper().getThread(), ui.threads.get(0));

        Recorder bg = new Recorder();
        bus.listenEvent(bg, SessionApprovedEvent.class);
        bus.post(new SessionApprovedEvent(this));
        assertTrue("BG event delivered", bg.received.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), bg.threads.get(0));
        // The UI listener heard only the class it listens to.
        assertEquals(1, ui.events.size());

        // After stopListeningEvent / unregister nothing more arrives.
        bus.stopListeningEvent(ui, MainMenuRefreshedEvent.class);
        bus.unregister(bg);
        bus.post(new MainMenuRefreshedEvent(this));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ui.events.size());
        assertEquals(1, bg.events.size());
    }

    @Test
    public void stickyEventReachesLaterListenersUntilRemoved() {
        GreenRobotEventBus bus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        Recorder early = new Recorder();
        bus.listenEvent(early, MainMenuRefreshedEvent.class);

        MainMenuRefreshedEvent sticky = new MainMenuRefreshedEvent(this);
        bus.postSticky(sticky);
        assertEquals("present listeners get it at once", 1, early.events.size());

        Recorder late = new Recorder();
        bus.listenEvent(late, MainMenuRefreshedEvent.class);
        assertEquals("a later listener gets it on subscribing", 1, late.events.size());
        assertSame(sticky, late.events.get(0));

        Recorder otherType = new Recorder();
        bus.listenEvent(otherType, ShowToastEvent.class);
        assertEquals(0, otherType.events.size());

        bus.removeSticky(sticky);
        Recorder afterRemoval = new Recorder();
        bus.listenEvent(afterRemoval, MainMenuRefreshedEvent.class);
        assertEquals(0, afterRemoval.events.size());
    }
}
