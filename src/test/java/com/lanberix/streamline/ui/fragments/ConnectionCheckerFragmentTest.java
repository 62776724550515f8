/*
 * Runs the connection checker from the side menu before login against a local test server, then
 * checks both its on-screen table and the file it shares. The test first sets a device ID and
 * mounted shared storage, points the app at the server, starts the probe, and waits for the table
 * to fill. value() then reads single rows by their key label. Finally the share menu item is
 * triggered, and the shared file is read back through the content resolver to confirm it holds the
 * same results.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The connection checker, in the side menu before login, probes the configured server (TCP ping
 * to its port, device and network rows) in its table, and shares the results file it wrote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConnectionCheckerFragmentTest {

    @Test
    public void connectionCheckerProbesTheConfiguredServerAndSharesTheResults() throws Exception {
        // Try-with-resources closes the server even when an assertion fails, so the next test gets
        // a fresh one.
        try (LocalServer server = new LocalServer()) {
            // A device has its Android ID (the results file is named after it) and its shared
            // storage mounted (the file is written there).
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AppDriver app = AppDriver.startToLoginScreen();
            // The app is pointed at the server only after it reaches the login screen and before
            // the checker opens, so the probe runs against this server's host and port.
            AppDriver.pointAt(server);
            app.openMenuItem(R.drawable.ic_sliding_connection_checker);
            app.waitFor("the connection checker", () -> app.content() instanceof ConnectionCheckerFragment);
            View screen = app.content().requireView();
            // The probe fills the table asynchronously after the start tap, so every read below
            // waits first.
            screen.findViewById(R.id.buttonStart).performClick();
            TableLayout table = screen.findViewById(R.id.table);
            // Sixteen rows is the count the test expects of a complete probe; reading earlier
            // could miss the ping row.
            app.waitFor("all 16 rows", () -> table.getChildCount() == 16);

            assertEquals("127.0.0.1", value(table, app.main.getString(R.string.host)));
            // The port row must equal the port the local server actually listens on.
            assertEquals(String.valueOf(server.port), value(table, app.main.getString(R.string.port)));
            String ping = value(table, app.main.getString(R.string.ping));
            assertTrue(ping, ping.contains("Received = 4"));

            ((ConnectionCheckerFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_connection_checker_send_using));
            Intent chooser = shadowOf(app.main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The subject starts with the Android ID set above, so here it begins
            // "a1b2c3d4_check_results_".
            assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("a1b2c3d4_check_results_"));
            Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // Opening the stream through the content resolver proves the shared URI resolves to a
            // readable file, whose HTML must hold the same host and ping text as the table.
            try (InputStream in = app.main.getContentResolver().openInputStream(shared)) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(html, html.contains("127.0.0.1") && html.contains("Received = 4"));
            }
        }
    }

    /**
     * Scans the rows in order and returns the value of the first row whose key text matches;
     * contentEquals compares the key against the CharSequence without converting it first.
     */
    private static String value(TableLayout table, String key) {
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (key.contentEquals(((TextView) row.findViewById(R.id.key)).getText())) {
                return ((TextView) row.findViewById(R.id.value)).getText().toString();
            }
        }
        // A missing row fails the test with the key named, instead of returning null and failing
        // later.
        throw new AssertionError("no row " + key);
    }
}
