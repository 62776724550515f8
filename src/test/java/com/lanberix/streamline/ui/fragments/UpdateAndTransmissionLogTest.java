/*
 * Runs two end-to-end flows under Robolectric: the update check reached from the Info screen, and
 * the TX manager's transmission log. The update test copies the stub server's data.json into a
 * temporary directory, rewrites its app_version entry to point at a generated apk beside it, and
 * starts LocalServer on that copy. It then follows the offer dialog and the credentials screen
 * until the app starts an install activity, and compares the downloaded file byte for byte with
 * the generated one. The log test logs in as the manager, opens the log records from the TX
 * manager's menu, and checks one record's details page for request and response JSON.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.entity.TransmissionLogRecord;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.tx.TXManagerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Info's "check new release" asks the server (mobile_clients/latest), offers the announced version,
 * and its download, refused (401) without the user's credentials, goes on once UpdateAppFragment
 * has them; the TX manager's log records list each request with its response.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateAndTransmissionLogTest {

    /**
     * Robolectric's application; its shadow is polled for the activities the app starts, where the
     * install intent is looked for.
     */
    private final Application device = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test, pass or fail, so the next test logs in to a stopped application.
     */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void newVersionIsOfferedAndDownloadedWithTheCredentialsAskedAgain() throws Exception {
        Path dir = Files.createTempDirectory("server");
        byte[] apk = new byte[4096];
        // A fixed seed gives the same 4096 bytes on every run; the last assertion compares these
        // bytes, not just a length.
        new Random(21400).nextBytes(apk);
        Files.write(dir.resolve("streamline-21400.apk"), apk);
        // The seed is read relative to the test's working directory; everything except app_version
        // is kept as it is.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject version = seed.getAsJsonObject("app_version");
        version.addProperty("version_code", 21400);
        // link and file both name the apk written into the same directory as the rewritten
        // data.json.
        version.addProperty("link", "/apk/streamline-21400.apk");
        version.addProperty("file", "streamline-21400.apk");
        version.addProperty("update_message", "Pumps can be scanned now");
        Files.write(dir.resolve("data.json"), seed.toString().getBytes(StandardCharsets.UTF_8));

        // The server is pointed at the rewritten seed instead of its default data.
        try (LocalServer server = new LocalServer(dir.resolve("data.json").toString())) {
            // The phone's shared storage is mounted (StorageManagerImpl keeps the download there).
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            String info = app.main.getString(R.string.info);
            // Info is found by its title among the side menu rows, not by a drawable id.
            app.waitFor("the Info item", () -> app.menuTitles().contains(info));
            app.menuRow(info).performClick();
            app.waitFor("the Info screen", () -> app.content() instanceof InfoFragment && app.content().getView() != null);
            SchedulerFragmentTest.findText(app.content().requireView(), app.main.getString(R.string.info_check_new_release)).performClick();

            // The offer dialog is expected to show the update_message set in the seed above.
            DialogFragment offer = app.dialog("update_version_dialog");
            assertNotNull("the offer shows the server's message", SchedulerFragmentTest.findText(offer.requireDialog().getWindow().getDecorView(), "Pumps can be scanned now"));
            offer.requireDialog().findViewById(R.id.buttonPositive).performClick();

            // Accepting the offer leads to the credentials screen; the fields below are filled
            // with the same login the test used.
            app.waitFor("the credentials asked again", () -> app.content() instanceof UpdateAppFragment && app.content().getView() != null);
            View ask = app.content().requireView();
            ((EditText) ask.findViewById(R.id.userName)).setText("tech");
            ((EditText) ask.findViewById(R.id.password)).setText("tech-pass");
            ask.findViewById(R.id.btnLogin).performClick();

            // getNextStartedActivity removes each intent it returns, so other activities started
            // on the way are dropped and only an ACTION_INSTALL_PACKAGE intent is kept here.
            AtomicReference<Intent> install = new AtomicReference<>();
            app.waitFor("the install of the download", () -> {
                // The dialogs and toasts before it go by with the clock.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                Intent next = shadowOf(device).getNextStartedActivity();
                if (next != null && Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction())) {
                    install.set(next);
                }
                return install.get() != null;
            });
            // The download is read back through the storage manager under new_app_version.apk and
            // must equal the generated bytes.
            File downloaded = DependencyInjector.getInstance(StorageManagerImpl.class).getFile("new_app_version.apk");
            assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        }
    }

    @Test
    public void logRecordsShowEachRequestWithItsResponse() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "manager", "manager-pass");
            app.openMenuItem(R.drawable.ic_sliding_tx);
            app.waitFor("the TX manager", () -> app.content() instanceof TXManagerFragment && app.content().getView() != null);
            ((TXManagerFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.log_records));
            // row returns -1 until the adapter holds a record whose command is users, so the wait
            // also covers records that arrive late.
            app.waitFor("the log records", () -> app.content() instanceof TransmissionLoggerFragment && app.content().getView() != null
                    && row((ListView) app.content().requireView().findViewById(R.id.listView), "users") >= 0);

            ListView list = app.content().requireView().findViewById(R.id.listView);
            int users = row(list, "users");
            // The found position is passed as both position and id of the click.
            list.performItemClick(AppDriver.row(list, users), users, users);
            // The WebView shadow records the last loadDataWithBaseURL call; until the fragment
            // makes it the value is null, so the wait checks the loaded content and not only the
            // view.
            app.waitFor("the record's details", () -> app.content() instanceof TransmissionLogDetailsFragment && app.content().getView() != null
                    && AppDriver.find(app.content().requireView(), WebView.class) != null
                    && shadowOf(AppDriver.find(app.content().requireView(), WebView.class)).getLastLoadDataWithBaseURL() != null);
            String html = shadowOf(AppDriver.find(app.content().requireView(), WebView.class)).getLastLoadDataWithBaseURL().data;
            // The page must hold the users request sent with the manager's login, and status 0 as
            // well.
            assertTrue(html, html.contains("\"command\":\"users\"") && html.contains("\"login\":\"manager\""));
            assertTrue(html, html.contains("\"status\":0"));
        }
    }

    /**
     * Scans the adapter for the first record whose command name equals the argument; it returns -1
     * while no adapter is set or no record matches, which the waits read as not ready yet. Each
     * item is cast to TransmissionLogRecord, so the list may hold only such records.
     */
    private static int row(ListView list, String command) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (command.equals(((TransmissionLogRecord) list.getAdapter().getItem(i)).getCommandName())) {
                return i;
            }
        }
        return -1;
    }
}
