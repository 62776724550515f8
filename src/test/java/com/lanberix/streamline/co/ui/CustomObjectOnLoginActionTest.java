/*
 * Writes a copy of the stub server data with one extra global action: it is triggered on_login,
 * its condition is "true", and it creates a model 81 record. The local server is started on that
 * copy, mapper logs in, and the test waits for a toast with the action's name. The copy goes to a
 * fixed path under target/ and is overwritten on each run.
 */
package com.lanberix.streamline.co.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The on-login global action on engine 2: the mapper's settings give an after-login condition that
 * passes, so the login asks the server for its on_login rule (custom_instances/global_actions),
 * which runs and answers with its message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectOnLoginActionTest {

    @After
    public void stop() {
        // Runs after each test, also when the test fails.
        AppDriver.logoutAndStop();
    }

    @Test
    public void onLoginRuleRunsAtTheMappersLogin() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // The toast awaited below must show this action's name, "Morning round", not its alias.
        data.getAsJsonArray("global_actions").add(JsonParser.parseString("{\"id\": 709, \"alias\": \"morning_round\", \"name\": \"Morning round\","
                + " \"trigger\": \"on_login\", \"condition\": \"true\", \"creates\": {\"co_id\": 81, \"sets\": {\"name\": \"Round at login\"}}}"));
        Path file = Paths.get("target/on-login-data.json");
        // Creates target/ when it is missing, since Files.write does not create parent
        // directories.
        Files.createDirectories(file.getParent());
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));

        try (LocalServer server = new LocalServer(file.toString())) {
            AppDriver app = AppDriver.loginAs(server, "mapper", "mapper-pass");
            app.waitForToast("Morning round");
        }
    }
}
