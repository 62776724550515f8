/*
 * Logs in against a LocalServer and checks what the first login and a template fetch leave in the
 * local stores. The first test reads back the logged user and session, the status messages, the
 * settings hash, the host's sites and users, and a template fetched off the main thread that must
 * also reach the database. The second test copies the server data with the first template's type
 * set to JSON null, serves that copy, and expects the type Unknown. After each test
 * AppDriver.logoutAndStop runs.
 */
package com.lanberix.streamline.core.controller.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.StatusError;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateBase;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.net.ServerSetup;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Log in with LoginProvider as the login screen does; its first-login sync
 * (LoginProviderImpl.updateProvidersState: statuses, settings, sites and users by hash) and a
 * template download must leave the server's data in the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceSyncTest {

    @After
    public void stopApplication() {
        AppDriver.logoutAndStop();
    }

    @Test
    public void loginSyncsSettingsAndResourcesIntoLocalStore() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The app has to point at the local server before login, or the login would go
            // elsewhere.
            ServerSetup.pointAt(server);
            ServerSetup.login("tech", "tech-pass");

            String host = server.host();
            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);
            assertTrue("logged in", users.hasLoggedUser());
            assertEquals("tech", users.getCurrentUser(host).getLogin());
            // A non-empty session for this host shows the login completed on the server, not only
            // locally.
            assertFalse(users.getSession(host).isEmpty());

            DBManagerImpl db = DependencyInjector.getInstance(DBManagerImpl.class);
            List<StatusError> statuses = db.getDao(StatusError.class).queryForAll();
            // Three status rows are expected from the server's data; code 600 is then read through
            // the provider to check a message was stored with its code.
            assertEquals(3, statuses.size());
            assertEquals("Incorrect login or password",
                    DependencyInjector.getInstance(ResponseStatusProviderImpl.class).getMessageForCode(600));

            ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
            String settingsHash = users.getCurrentUser(host).getSettingsHash();
            assertFalse(settingsHash.isEmpty());
            // The settings are stored under the same hash the user record carries, so a later
            // login can compare them.
            assertEquals("settings saved under the login's hash", settingsHash, config.getStringBy("settings_hash"));

            StreamlineResourceProviderImpl resources = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
            List<Site> sites = db.getDao(Site.class).queryForEq("server", host);
            // Sites are queried by server column, so only this host's rows count; site 2 is then
            // checked by id, code and name.
            assertEquals(2, sites.size());
            assertEquals("S-002", resources.getSiteBy(host, 2).getSiteID());
            assertEquals("North depot", resources.getSiteBy(host, 2).getName());
            List<User> stored = resources.getUsers(host);
            assertEquals("the seeded users", 8, stored.size());

            TemplateProviderImpl templates = DependencyInjector.getInstance(TemplateProviderImpl.class);
            Template[] fetched = new Template[1];
            // getTemplate runs off the main thread through offMain; the one-element array carries
            // the result out of the lambda.
            ServerSetup.offMain(() -> fetched[0] = templates.getTemplate(new TemplateBase("1", "")));
            Template template = fetched[0];
            assertEquals("1", template.getTemplateId());
            assertFalse("the server's hash", template.getHash().isEmpty());
            // The database copy may appear only after getTemplate returns, so it is polled every
            // 50 ms for up to five seconds before asserting.
            long deadline = System.currentTimeMillis() + 5_000;
            while (templates.getTemplateFromDB("1") == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertNotNull("kept in the DB", templates.getTemplateFromDB("1"));
        }
    }

    /** A template whose type the server sends as null is still taken, with the type Unknown. */
    @Test
    public void templateWithANullTypeIsTakenAsUnknown() throws Exception {
        // The path is relative, so the test expects the working directory to hold
        // stubs/server/data.json.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        data.getAsJsonArray("templates").get(0).getAsJsonObject().add("type", JsonNull.INSTANCE);
        // The modified copy goes under target/, creating the directory if it does not exist yet.
        Path file = Paths.get("target/template-null-type-data.json");
        Files.createDirectories(file.getParent());
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // This LocalServer is given the copy's path, so it serves the template with the null type.
        try (LocalServer server = new LocalServer(file.toString())) {
            ServerSetup.pointAt(server);
            ServerSetup.login("tech", "tech-pass");
            TemplateProviderImpl templates = DependencyInjector.getInstance(TemplateProviderImpl.class);
            Template[] fetched = new Template[1];
            ServerSetup.offMain(() -> fetched[0] = templates.getTemplate(new TemplateBase("1", "")));
            assertEquals("1", fetched[0].getTemplateId());
            // The null type from the server is read as the string "Unknown" rather than left null.
            assertEquals("Unknown", fetched[0].getType());
        }
    }
}
