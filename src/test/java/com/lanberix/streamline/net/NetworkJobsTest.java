/*
 * Tests of network jobs against a LocalServer, mostly reached through a RecordingFront that
 * forwards each POST and keeps the JSON it carried. Each test points the client at the front or
 * the server, logs in as tech, then drives one path: a location broadcast ending in
 * positions/create, a request stored offline and resent after a connectivity broadcast, a chunked
 * binary upload, and a session the server no longer knows. Background work is awaited by idling
 * the Robolectric main looper in short sleep loops bounded by deadlines.
 */
package com.lanberix.streamline.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.model.StatusError;
import com.lanberix.streamline.events.SessionExpiredEvent;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.DeviceLocationPointType;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.receiver.LocationUpdatesBroadcastReceiver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * The legacy queue's jobs against the local server, logged in as tech through LoginProvider:
 * positions, the offline queue, chunked uploads and an expired session. A RecordingFront between
 * the app and the server shows what went over the wire.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * Robolectric's application, used for permission grants, system services, broadcasts and the
     * files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The next test's application starts Koin again (one application per test). */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    /**
     * Looked up from the injector on each call, so it comes from the application of the test now
     * running.
     */
    private NetworkManagerImpl network() {
        return DependencyInjector.getInstance(NetworkManagerImpl.class);
    }

    @Test
    public void positionFromTheLocationReceiverIsSentWithPositionsCreate() throws Exception {
        // Try-with-resources closes the front first, then the server behind it.
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            // Routing the client through the front is what fills front.exchanges for the checks
            // below.
            ServerSetup.pointAt(front);
            ServerSetup.login("tech", "tech-pass");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5010);
            fix.setLongitude(-0.1240);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            // The fix rides in a LocationResult under the Play services extra key; onReceive is
            // called directly, so the receiver runs on this thread before the send below.
            Intent update = new Intent(LocationUpdatesBroadcastReceiver.ACTION);
            update.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                    LocationResult.create(Collections.singletonList(fix)));
            new LocationUpdatesBroadcastReceiver().onReceive(app, update);

            SiteProviderImpl sites = DependencyInjector.getInstance(SiteProviderImpl.class);
            // Only exchanges recorded after this index are searched, so traffic from the login is
            // ignored.
            int before = front.exchanges.size();
            ServerSetup.offMain(() -> sites.backgroundSendPositions(DeviceLocationPointType.PERIODIC));

            // Positions kept offline earlier may go out too: look for this fix among those sent now.
            JsonObject sent = null;
            for (RecordingFront.Exchange e : front.exchanges.subList(before, front.exchanges.size())) {
                // Binary packets have a null request and batches are arrays; both give null here
                // and are passed over.
                JsonObject r = e.request != null && e.request.isJsonObject() ? e.request.getAsJsonObject() : null;
                // Matching is by substring of the gps JSON text, so a latitude written as 51.501
                // or 51.5010 both match; if several requests match, the last one is kept in sent.
                if (r != null && "positions/create".equals(r.get("command").getAsString())
                        && r.get("gps").toString().contains("51.501") && r.get("gps").toString().contains("-0.124")) {
                    sent = r;
                    assertEquals(0, e.reply.getAsJsonObject().get("status").getAsInt());
                }
            }
            assertNotNull("positions/create carried the receiver's fix to the server", sent);
            assertEquals("PERIODIC", sent.getAsJsonObject("gps").get("type").getAsString());
            // The request has to carry a non-empty session string from the login.
            assertFalse(sent.get("session").getAsString().isEmpty());
        }
    }

    @Test
    public void usefulRequestIsKeptOfflineAndSentWhenTheConnectionIsBack() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            ServerSetup.pointAt(front);
            ServerSetup.login("tech", "tech-pass");
            // Precondition: ticket 1 must be listed as awaiting acceptance before the network
            // goes.
            assertTrue("ticket 1 awaits acceptance", awaitingAcceptance(1));

            // The network goes: the device reports no connection and the server can't be reached.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept so the same connection can be restored once the accept is stored.
            NetworkInfo online = cm.getActiveNetworkInfo();
            // Offline in two ways: the shadow reports no active network, and the front closes
            // every connection unanswered.
            shadowOf(cm).setActiveNetworkInfo(null);
            front.setOffline(true);
            Ticket ticket = new Ticket();
            ticket.id = 1;
            DependencyInjector.getInstance(TicketProvider.class).acceptTicket(ticket);
            // Waits up to 5 s for exactly one tickets/accept row in the offline table.
            idleUntil(() -> keptAccepts() == 1);

            shadowOf(cm).setActiveNetworkInfo(online);
            front.setOffline(false);
            // Still awaiting after the network returns, so the accept did not reach the server
            // while offline.
            assertTrue("nothing changed on the server while offline", awaitingAcceptance(1));
            // The connection comes back: the broadcast the program's ConnectionChangeReceiver gets
            // (its task skips the first 3 s after a login, hence the repeats).
            long deadline = System.currentTimeMillis() + 10_000;
            while (keptAccepts() > 0 && System.currentTimeMillis() < deadline) {
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(200);
            }
            // The kept row is removed once the resend has gone out.
            assertEquals("the kept request was sent", 0, keptAccepts());
            assertFalse("the server accepted the ticket on the resend", awaitingAcceptance(1));
        }
    }

    @Test
    public void fileIsUploadedInChunksAndAnsweredWithAnAttachmentId() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            ServerSetup.pointAt(front);
            ServerSetup.login("tech", "tech-pass");

            // 250 × 1024 = 256000 bytes from a Random seeded with 7, so the content is the same on
            // every run.
            File file = new File(app.getFilesDir(), "photo.jpg");
            byte[] content = new byte[250 * 1024];
            new Random(7).nextBytes(content);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
            // Later exchanges belong to this upload; earlier ones came from the login.
            int before = front.exchanges.size();
            BinaryTransmission upload = network().makeUploadMediaForCO(front.host(), file, new HashMap<>(), 77, false);
            network().executeBinaryTransmission(upload);
            long deadline = System.currentTimeMillis() + 20_000;
            // Polls every 50 ms until the transmission succeeds, fails, or 20 s pass; the assert
            // below then tells which.
            while (!upload.isFinishedSuccess() && upload.getState() != Transmission.State.FAILED
                    && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(Transmission.State.COMPLETED, upload.getState());
            // The binary packets (a JSON head, 0x03, the file's bytes: no JSON body as a whole).
            java.util.List<RecordingFront.Exchange> packets = new java.util.ArrayList<>();
            for (RecordingFront.Exchange e : front.exchanges.subList(before, front.exchanges.size())) {
                // json() returns null for a body that is not JSON, which marks the binary packets.
                if (e.request == null) {
                    packets.add(e);
                }
            }
            // 256000 bytes split as 100 KiB + 100 KiB + 50 KiB gives three packets.
            assertEquals("250 KiB in packets of 100 KiB", 3, packets.size());
            // The reply to the last packet is the one expected to hold the attachment id.
            JsonElement reply = packets.get(2).reply;
            assertEquals(0, reply.getAsJsonObject().get("status").getAsInt());
            assertTrue(reply.toString(), reply.getAsJsonObject().getAsJsonObject("response").has("attachmentId"));
        }
    }

    @Test
    public void sessionUnknownToTheServerIsReported() throws Exception {
        // No front here: the client talks to the server directly.
        try (LocalServer server = new LocalServer()) {
            ServerSetup.pointAt(server);
            ServerSetup.login("tech", "tech-pass");
            LanberixEventBus bus = DependencyInjector.getInstance(GreenRobotEventBus.class);
            // A one-element array lets the anonymous subscriber set a flag the test reads
            // afterwards.
            boolean[] expired = new boolean[1];
            bus.listenEvent(new LanberixEventSubscriber() {
                @Override
                public Class getSubscriberClass() {
                    return NetworkJobsTest.class;
                }

                @Override
                public void onEvent(LanberixEvent event) {
                    expired[0] = true;
                }
            }, SessionExpiredEvent.class);
            // The server forgets the session (as after its restart): the client still holds it.
            ServerSetup.offMain(() -> network().execute(network().getDefaultHostRequestBuilder()
                    .setCommand(NetCommands.USER_LOGOUT).build()));

            // The server's reply reaches the caller through the holder's listener. What execute()
            // then throws comes from the app's retry of the request, which races with the logout
            // the expiry starts on a background thread (NeedLogoutAndResetQuickLoginEvent ->
            // stopWork): 6 again, -5 "Canceled" or -1 "Requests interrupted", by timing.
            java.util.List<Object> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
            // The holder is built before execute so the listener can be attached to it first.
            RequestTransmissionHolder request = network().getDefaultHostRequestBuilder()
                    .setCommand(NetCommands.ERROR_SYNC).setResponseType(StatusError[].class).build();
            // The listener records in arrival order either the result or the exception; the list
            // is copy-on-write so another thread may add to it.
            request.addTransmissionFinishedListener(new Transmission.TransmissionFinishedListener() {
                @Override
                public void completed(Object result) {
                    heard.add(result);
                }

                @Override
                public void interrupted(StatusException e) {
                    heard.add(e);
                }
            });
            // execute must throw; only the first thing the listener heard is checked, since later
            // failures depend on timing.
            try {
                ServerSetup.offMain(() -> network().execute(request));
                fail("a request under an unknown session has no result");
            } catch (StatusException expectedFailure) {
                assertFalse(heard.isEmpty());
                assertTrue(String.valueOf(heard), heard.get(0) instanceof StatusException);
                assertEquals("the server's status reaches the caller", 6, ((StatusException) heard.get(0)).getStatus());
            }
            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);
            long deadline = System.currentTimeMillis() + 5_000;
            // Waits up to 5 s for both the expiry event and the logout, as either may lag the
            // other.
            while (!(expired[0] && !users.hasLoggedUser()) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("the expiry is reported", expired[0]);
            assertFalse("the expiry logs the user out", users.hasLoggedUser());
        }
    }

    /**
     * Asks the server for its acknowledge list and reports whether a ticket with this id is in it.
     */
    private boolean awaitingAcceptance(int ticketId) throws Exception {
        // An array holder, since the lambda passed to offMain cannot assign a local variable.
        Ticket[][] tickets = new Ticket[1][];
        ServerSetup.offMain(() -> tickets[0] = network().execute(network().getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_LIST_ACKNOWLEDGE).setResponseType(Ticket[].class).build()));
        for (Ticket t : tickets[0]) {
            if (t.id == ticketId) {
                return true;
            }
        }
        return false;
    }

    private static DBManagerImpl db() {
        return DependencyInjector.getInstance(DBManagerImpl.class);
    }

    /** tickets/accept requests in the offline table (other useful commands, e.g. positions, may be kept too). */
    private long keptAccepts() throws Exception {
        // Counts the rows of the stored Request table whose command column equals tickets/accept.
        return db().getDao(Request.class).queryForEq(Request.KEY_COMMAND, NetCommands.TICKETS_ACCEPT).size();
    }

    /**
     * Polls every 50 ms for up to 5 s, idling the main looper between checks; the final assert
     * makes a timeout fail the test.
     */
    private void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 5_000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }
}
