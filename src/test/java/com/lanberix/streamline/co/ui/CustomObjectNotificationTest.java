package com.lanberix.streamline.co.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.push.StreamlineFirebaseMessagingService;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.geojsonview.GeoJsonViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Custom-object notifications the server has for the user come to the status bar (a push asks the
 * app to sync them); tapping one brings the running MainActivity the notification's intent: one
 * without records opens its view, one for a record opens the record's form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectNotificationTest {

    @Test
    public void tappingANotificationOpensItsViewOrItsRecordsForm() throws Exception {
        // The server has two notifications for the mapper: the hydrants to check, and the hydrant
        // Opera, to open in its form.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        data.add("co_notifications", JsonParser.parseString("[{\"id\": 81, \"user_id\": 80, \"co_id\": 80, \"view_id\": 804, \"messages\": ["
                + "{\"title\": \"Hydrants to check\", \"text\": \"Before the frost\", \"records\": []},"
                + "{\"title\": \"Hydrant Opera is blocked\", \"text\": \"A car stands on it\", \"target\": \"form\","
                + " \"records\": [{\"id\": 8001, \"time\": 1700000000000}]}]}]"));
        File copy = File.createTempFile("co-notification", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));

        try (LocalServer server = new LocalServer(copy.getPath())) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server, "mapper", "mapper-pass");
            // The notifications name the hydrants model and its map view: the first sync brings them.
            CustomViewProviderImpl views = DependencyInjector.getInstance(CustomViewProviderImpl.class);
            COProviderImpl objects = DependencyInjector.getInstance(COProviderImpl.class);
            app.waitForSync("the hydrants model with its map view", () -> !views.getResources("127.0.0.1", 80).isEmpty()
                    && objects.getCustomBy(80, "127.0.0.1") != null && objects.getCustomBy(80, "127.0.0.1").getFieldsSize() > 0);
            Robolectric.buildService(StreamlineFirebaseMessagingService.class).create().get().onMessageReceived(
                    new RemoteMessage.Builder("streamline@fcm.googleapis.com")
                            .addData("from", "/topics/80").addData("cmd", "notification_sync").build());

            tap(app, "Hydrants to check");
            // Its view is the hydrants map.
            app.waitFor("the hydrants' map", () -> app.content() instanceof GeoJsonViewFragment);

            tap(app, "Hydrant Opera is blocked");
            CustomObjectScreensTest.waitForForm(app, "Hydrant Opera");
        }
    }

    /** Taps the status bar's notification with this title: MainActivity is singleTask, so the running one gets its intent. */
    private static void tap(AppDriver app, String title) throws InterruptedException {
        NotificationManager statusBar = (NotificationManager) app.main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        app.waitFor("the notification " + title + " in the status bar", () -> {
            for (Notification n : shadowOf(statusBar).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    shown[0] = n;
                }
            }
            return shown[0] != null;
        });
        app.deliver(shadowOf(shown[0].contentIntent).getSavedIntent());
    }
}
