/*
 * Drives two menu screens of a signed-in user against a local server: Info, with its rows and log
 * sharing, and Help. Before login it makes the device look ready for location, so no location
 * dialog gets queued ahead of the logs picker. Info rows are read into key/value pairs by rows(),
 * looked up by value(), and printed by flat() in failure messages. The share flow taps the button,
 * confirms the logs dialog through positive(), then inspects the chooser intent and unzips the
 * attached file. Help is checked by the URL its WebView last loaded.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The local-only screens of the side menu, as a signed-in user reaches them: Info shows the
 * server, user and version rows and shares a zipped log (LogsSharingDelegate / LogsPresenterImpl)
 * through an ACTION_SEND chooser; Help loads the bundled help page into its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InfoScreensTest {

    @Test
    public void infoShowsRowsSharesZippedLogAndHelpLoadsItsPage() throws Exception {
        // The server is closed even on failure; every call below talks to it through the driver's
        // login.
        try (LocalServer server = new LocalServer()) {
            // This phone has location on and Play services, as FieldLogin sets up: else the GPS
            // lock dialog heads the dialog queue and the logs picker waits behind it.
            Application device = RuntimeEnvironment.getApplication();
            // Both location permissions are granted so no permission request is raised when the
            // user signs in.
            shadowOf(device).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The package's meta-data bundle can be null, so it is created before the Play
            // services version is put in.
            ApplicationInfo appInfo = shadowOf(device.getPackageManager()).getInternalMutablePackageInfo(device.getPackageName()).applicationInfo;
            if (appInfo.metaData == null) {
                appInfo.metaData = new Bundle();
            }
            // The version is copied from the app's own resource, so the installed-version check
            // matches what the library expects.
            appInfo.metaData.putInt("com.google.android.gms.version", device.getResources().getInteger(R.integer.google_play_services_version));
            LocationManager location = (LocationManager) device.getSystemService(Context.LOCATION_SERVICE);
            // Both providers on means location counts as enabled, so no request to turn it on is
            // shown.
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            // ... and its shared storage mounted (StorageManagerImpl writes the zip there).
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Shared storage is mounted before login, because the zip is written there later.
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");

            // (1) Info: host, logged user and client version rows.
            String info = app.main.getString(R.string.info);
            String help = app.main.getString(R.string.help);
            // Both titles must be in the menu first; menuRow() would otherwise find no row to tap.
            app.waitFor("the logged-in menu", () -> app.menuTitles().contains(info) && app.menuTitles().contains(help));
            app.menuRow(info).performClick();
            app.waitFor("the Info screen", () -> app.content() instanceof InfoFragment);
            View screen = app.content().requireView();
            AtomicReference<List<String[]>> rows = new AtomicReference<>();
            // Rows are re-read on every poll because the table fills after the screen appears; the
            // logged-user row is what marks it filled.
            app.waitFor("the Info rows", () -> {
                rows.set(rows(screen));
                return value(rows.get(), app.main.getString(R.string.logged_user)) != null;
            });
            assertEquals("tech", value(rows.get(), app.main.getString(R.string.logged_user)));
            String host = value(rows.get(), app.main.getString(R.string.settingHost));
            // On failure the message lists every row through flat(), showing what the screen held
            // instead.
            assertTrue("host row " + host + " in " + flat(rows.get()), host != null && host.contains("127.0.0.1"));
            String version = value(rows.get(), app.main.getString(R.string.client_version));
            assertTrue("version row in " + flat(rows.get()), version != null && !version.isEmpty());

            // (3) Share logs from the Info screen: pick the first log, get a chooser around an
            // ACTION_SEND of its zip.
            while (shadowOf(device).getNextStartedActivity() != null) {
                // drop what login started
            }
            // Intents started during login are drained just above, so the chooser found below can
            // only come from this tap.
            String shareLogs = app.main.getString(R.string.info_share_logs);
            View shareButton = SchedulerFragmentTest.findText(screen, shareLogs);
            assertNotNull("share logs button", shareButton);
            shareButton.performClick();
            // Both the resumed state and a found positive button are required; tapping earlier
            // could hit a dialog whose views are not yet built.
            app.waitFor("the logs picker", () -> {
                Fragment f = app.main.getSupportFragmentManager().findFragmentByTag("dialog_logs");
                return f instanceof DialogFragment && f.isResumed() && positive((DialogFragment) f) != null;
            });
            positive((DialogFragment) app.main.getSupportFragmentManager().findFragmentByTag("dialog_logs")).performClick();
            AtomicReference<Intent> started = new AtomicReference<>();
            // Each poll consumes one started intent and keeps only a chooser, skipping anything
            // else started on the way.
            app.waitFor("the share chooser", () -> {
                Intent next = shadowOf(device).getNextStartedActivity();
                if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
                    started.set(next);
                }
                return started.get() != null;
            });
            Intent send = started.get().getParcelableExtra(Intent.EXTRA_INTENT);
            assertNotNull("chooser wraps an intent", send);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("application/zip", send.getType());
            Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertNotNull("the zip is attached", zip);
            // The URI's last segment is the zip's file name, which must end in ".zip".
            assertTrue("zip uri " + zip, zip.getLastPathSegment().endsWith(".zip"));
            try (InputStream in = device.getContentResolver().openInputStream(zip);
                 ZipInputStream zin = new ZipInputStream(in)) {
                ZipEntry entry = zin.getNextEntry();
                assertNotNull("the zip holds the log", entry);
                // The single entry is named like the zip without its ".zip" suffix, so for a zip
                // "x.zip" the entry is "x".
                assertEquals(zip.getLastPathSegment(), entry.getName() + ".zip");
                // A positive read count means the entry holds at least one byte of log.
                assertTrue("the zipped log has content", zin.read(new byte[16]) > 0);
            }

            // (2) Help: the bundled page is loaded into the screen's WebView.
            app.menuRow(help).performClick();
            // The view check matters because requireView() throws if the fragment has no view yet.
            app.waitFor("the Help screen", () -> app.content() instanceof HelpFragment && app.content().getView() != null);
            WebView web = AppDriver.find(app.content().requireView(), WebView.class);
            assertNotNull("Help shows a WebView", web);
            // The page comes from the app's bundled assets, not from the server.
            assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        }
    }

    /**
     * A dialog fragment that builds its own dialog may have no fragment view, so the search falls
     * back to the dialog window's decor view; null is returned while neither exists, which keeps
     * the caller polling.
     */
    private static View positive(DialogFragment dialog) {
        View root = dialog.getView();
        if (root == null && dialog.getDialog() != null) {
            root = dialog.getDialog().getWindow().getDecorView();
        }
        return root == null ? null : root.findViewById(R.id.buttonPositive);
    }

    /**
     * An absent table gives an empty list rather than an error, and children lacking either a key
     * or a value view are skipped.
     */
    private static List<String[]> rows(View screen) {
        List<String[]> rows = new ArrayList<>();
        ViewGroup table = screen.findViewById(R.id.tableInfo);
        for (int i = 0; table != null && i < table.getChildCount(); i++) {
            TextView key = table.getChildAt(i).findViewById(R.id.key);
            TextView value = table.getChildAt(i).findViewById(R.id.value);
            if (key != null && value != null) {
                rows.add(new String[]{key.getText().toString(), value.getText().toString()});
            }
        }
        return rows;
    }

    /**
     * Returns the first row whose key matches exactly, or null when none does, which the caller
     * treats as not filled yet.
     */
    private static String value(List<String[]> rows, String key) {
        for (String[] row : rows) {
            if (row[0].equals(key)) {
                return row[1];
            }
        }
        return null;
    }

    /**
     * Each row becomes "key=value; ", so rows Host/a and Port/b print "Host=a; Port=b; ".
     */
    private static String flat(List<String[]> rows) {
        StringBuilder out = new StringBuilder();
        for (String[] row : rows) {
            out.append(row[0]).append('=').append(row[1]).append("; ");
        }
        return out.toString();
    }
}
