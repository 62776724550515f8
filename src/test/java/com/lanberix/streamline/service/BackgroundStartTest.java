package com.lanberix.streamline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.net.ServerSetup;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.activity.dialog.TicketDeclineReasonDialog;
import com.lanberix.streamline.ui.activity.dialog.TicketsAcknowledgeDialog;
import com.lanberix.streamline.utils.crashlog.CrashReportSender;

import org.acra.ErrorReporter;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * The program started for background work, without its UI (StreamlineEntryPoint's background
 * preparation, as a job or a push starts it): the ticket dialog a job opens has its labels, an
 * uncaught exception is reported to the server by the app's own crash senders (a report the last
 * run left, sent before the start-up, leaves the start whole), and accepts kept
 * while the server was unreachable go out when the network is back. A second ticket waits for
 * acceptance besides data.json's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundStartTest.ShadowErrorReporter.class, instrumentedPackages = "org.acra")
public class BackgroundStartTest {

    /** A device ends the process after a crash report (ACRA's endApplication); the test JVM goes on. */
    @Implements(ErrorReporter.class)
    public static class ShadowErrorReporter {
        static volatile boolean processEnded;

        @Implementation
        protected void endApplication() {
            processEnded = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void ticketDialogOpenedByTheJobHasItsLabels() throws Exception {
        try (LocalServer server = new LocalServer(seedWithSecondTicket()); RecordingFront front = new RecordingFront(server)) {
            start(front);
            DependencyInjector.getInstance(TicketProvider.class).backgroundAcknowledgeSync();

            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull("the job opens the acknowledge dialog", started);
            TicketsAcknowledgeDialog dialog = Robolectric.buildActivity(TicketsAcknowledgeDialog.class, started).setup().get();
            TableLayout table = dialog.findViewById(R.id.table);
            assertTrue(table.getChildCount() > 0);
            assertEquals(app.getString(R.string.title), ((TextView) table.getChildAt(0).findViewById(R.id.key)).getText().toString());
            assertEquals(app.getString(R.string.accept), ((TextView) dialog.findViewById(R.id.buttonPositive)).getText().toString());
            assertEquals(app.getString(R.string.decline), ((TextView) dialog.findViewById(R.id.buttonNegative)).getText().toString());

            dialog.findViewById(R.id.buttonNegative).performClick();
            TicketDeclineReasonDialog reason = Robolectric.buildActivity(TicketDeclineReasonDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
            assertEquals(app.getString(R.string.tickets_enter_reason), ((TextView) reason.findViewById(R.id.message)).getHint().toString());
            assertEquals(app.getString(R.string.ok), ((TextView) reason.findViewById(R.id.buttonPositive)).getText().toString());
            assertEquals(app.getString(R.string.cancel), ((TextView) reason.findViewById(R.id.buttonNegative)).getText().toString());
        }
    }

    @Test
    public void uncaughtExceptionIsSentToTheServerByTheAppsSender() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            start(front);
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("Pump 7 overheated");
            });
            worker.start();
            worker.join();

            // Among the reports sent (the application's ANR watchdog may send one of its own).
            idleUntil(() -> front.sent("crash_logs/create").toString().contains("Pump 7 overheated"), 10_000);
        }
    }

    /** ACRA sends a report the last run left as soon as the app starts, before the start-up has set up its providers. */
    @Test
    public void reportLeftByTheLastRunLeavesTheStartWhole() throws Exception {
        try {
            new CrashReportSender(new PreferencesProviderImpl(app)).send(new CrashReportData());
        } catch (ReportSenderException noServerSetYet) {
            // the first start has no server to send to
        }
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            start(front);
        }
    }

    @Test
    public void acceptsKeptWhileTheServerWasUnreachableAreSentWhenTheNetworkIsBack() throws Exception {
        try (LocalServer server = new LocalServer(seedWithSecondTicket()); RecordingFront front = new RecordingFront(server)) {
            start(front);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            front.setOffline(true);
            for (int id : new int[]{1, 2}) {
                Ticket ticket = new Ticket();
                ticket.id = id;
                DependencyInjector.getInstance(TicketProvider.class).acceptTicket(ticket);
                // The offline table takes one accept per second (OfflineProviderImpl: same time, same request).
                Thread.sleep(1100);
            }
            idleUntil(() -> keptAccepts() == 2, 5_000);

            shadowOf(cm).setActiveNetworkInfo(online);
            front.setOffline(false);
            // The connection comes back (ConnectionChangeReceiver; its task skips the first 3 s after a login).
            long deadline = System.currentTimeMillis() + 15_000;
            while ((keptAccepts() > 0 || front.sent("tickets/accept").size() < 2) && System.currentTimeMillis() < deadline) {
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(200);
            }
            assertEquals("both kept accepts were resent", 0, keptAccepts());
            assertEquals(2, front.sent("tickets/accept").size());
            assertFalse("the process goes on", ShadowErrorReporter.processEnded);
        }
    }

    /** The background start (ServerSetup), the host without a port as the settings screen takes it, then a login. */
    private static void start(RecordingFront front) throws Exception {
        ServerSetup.pointAt(front);
        AppDriver.pointAt(front.host(), front.port());
        ServerSetup.login("tech", "tech-pass");
    }

    /** data.json with a second ticket that waits for tech's acceptance. */
    private static String seedWithSecondTicket() throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray tickets = seed.getAsJsonArray("tickets");
        JsonObject second = tickets.get(0).getAsJsonObject().deepCopy();
        second.addProperty("id", 2);
        second.addProperty("title", "Leak at the north gate");
        tickets.add(second);
        File copy = File.createTempFile("data", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        return copy.getPath();
    }

    private static long keptAccepts() throws Exception {
        return DependencyInjector.getInstance(DBManagerImpl.class).getDao(Request.class).queryForEq(Request.KEY_COMMAND, NetCommands.TICKETS_ACCEPT).size();
    }

    private static void idleUntil(Callable<Boolean> done, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }
}
