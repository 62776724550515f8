/*
 * Tests the push message service against a local server reached through a RecordingFront, which
 * records each request with its reply. Each test points the app at the front with ServerSetup and
 * logs in as tech off the main thread. It then calls onMessageReceived or onNewToken on a service
 * Robolectric creates. The effects show up only later, so the tests poll the front's recorded
 * requests and the shadow notification manager while idling the main looper.
 */
package com.lanberix.streamline.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.net.ServerSetup;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The push service as Android runs it (the manifest's MESSAGING_EVENT service) for tech (user 1),
 * logged in to the local server: a data message on the user's own topic starts the custom-object
 * notifications sync, one on another topic is dropped, and a new token is sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamlineFirebaseMessagingServiceTest {

    /**
     * Command path the front records for the notifications fetch; counting its requests tells
     * whether a sync reached the server.
     */
    private static final String NOTIFICATIONS = "custom_instances/notifications";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts the application again through ServerSetup.pointAt, so every test ends by
     * stopping it.
     */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    /**
     * A fresh service per call, created through Robolectric's controller as Android creates it
     * before delivering a message.
     */
    private static StreamlineFirebaseMessagingService service() {
        return Robolectric.buildService(StreamlineFirebaseMessagingService.class).create().get();
    }

    /**
     * A data-only message: the service decides from the "from" topic and one command key, either
     * cmd or type. The builder's argument is the message's destination, which no test checks.
     */
    private static RemoteMessage message(String from, String key, String value) {
        return new RemoteMessage.Builder("streamline@fcm.googleapis.com")
                .addData("from", from)
                .addData(key, value)
                .build();
    }

    @Test
    public void syncCommandOnTheUsersTopicPostsTheServersNotificationsAndOtherTopicsAreIgnored() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            ServerSetup.pointAt(front);
            ServerSetup.login("tech", "tech-pass");
            StreamlineFirebaseMessagingService service = service();

            // Another user's topic: nothing is asked of the server, nothing is shown.
            service.onMessageReceived(message("/topics/2", "cmd", "notification_sync"));
            // A missing request can't be polled for, so this waits a fixed 1.5 s, letting any sync
            // the message wrongly started reach the front first.
            idleFor(1500);
            assertEquals(0, front.requested(NOTIFICATIONS).size());
            assertTrue(statusBar().isEmpty());

            service.onMessageReceived(message("/topics/1", "cmd", "notification_sync"));
            idleUntil("the sync fetched the user's notifications", () -> front.requested(NOTIFICATIONS).size() == 1);
            idleUntil("and showed the message in the status bar", () -> !statusBar().isEmpty());
            // Title and big text come from the notification seeded on the local server, so they
            // prove that the server's data was shown.
            Notification shown = statusBar().get(0);
            assertEquals("Pump 1 needs service", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Serial P-0001 is due for its check", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        }
    }

    @Test
    public void notificationTypeMessageSyncsButNoneWithoutALoggedUser() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            ServerSetup.pointAt(front);
            // Not logged in yet: the message is dropped.
            service().onMessageReceived(message("/topics/1", "type", "notification"));
            idleFor(1500);
            assertEquals(0, front.requested(NOTIFICATIONS).size());

            ServerSetup.login("tech", "tech-pass");
            service().onMessageReceived(message("/topics/1", "type", "notification"));
            idleUntil("type=notification syncs the notifications", () -> !statusBar().isEmpty());
        }
    }

    @Test
    public void newTokenIsStoredAndSentToTheServerWithPushSetup() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            ServerSetup.pointAt(front);
            ServerSetup.login("tech", "tech-pass");
            // No device token is stored before onNewToken, so the login itself sent no push setup.
            assertEquals("no token yet, so login set up no push", 0, front.requested("push_notifications/setup").size());

            service().onNewToken("fcm-token-42");

            // Read right after the call, with no wait, so the token is stored before onNewToken
            // returns; only the setup request goes out later.
            assertEquals("fcm-token-42", new PreferencesProviderImpl(app).getGlobal().getString("device_token", ""));
            idleUntil("push setup went out", () -> front.requested("push_notifications/setup").size() == 1);
            // Keeps the last exchange whose command is push setup; the wait above proves exactly
            // one was sent.
            RecordingFront.Exchange setup = null;
            for (RecordingFront.Exchange e : front.exchanges) {
                if (command(e).equals("push_notifications/setup")) {
                    setup = e;
                }
            }
            assertNotNull(setup);
            JsonObject params = setup.request.getAsJsonObject().getAsJsonObject("params");
            assertEquals("fcm-token-42", params.get("token").getAsString());
            assertEquals("start", params.get("action").getAsString());
            assertEquals("the server took it", 0, setup.reply.getAsJsonObject().get("status").getAsInt());
            // A non-empty session shows the setup went out as the logged-in user.
            assertFalse(setup.request.getAsJsonObject().get("session").getAsString().isEmpty());
        }
    }

    private java.util.List<Notification> statusBar() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Uses the JSON request's "command" field when it has one, otherwise the exchange's command
     * field. A null command turns into the string "null", which matches no command.
     */
    private static String command(RecordingFront.Exchange e) {
        return e.request != null && e.request.isJsonObject() && e.request.getAsJsonObject().has("command")
                ? e.request.getAsJsonObject().get("command").getAsString() : String.valueOf(e.command);
    }

    /**
     * Idles the main looper every 50 ms until the time is up, with no exit condition, so 1500 ms
     * gives about 30 rounds.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns at once.
     * After 15 s the assertion fails with the given text.
     */
    private static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
