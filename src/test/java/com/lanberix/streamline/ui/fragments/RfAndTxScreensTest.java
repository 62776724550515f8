/*
 * Robolectric tests of two device utility screens reached from the side menu. The RF test
 * broadcasts one fused location to the app's location receiver and opens the RF screen. It then
 * clicks the latitude's clickable ancestor and checks the clipboard text and the toast. The TX
 * test writes a small file and creates an upload transmission for it, then opens the TX manager
 * and finds the upload's single row. It presses the row's second button twice, first to stop the
 * upload and then to resume it, until the upload completes.
 */
package com.lanberix.streamline.ui.fragments;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.gms.location.LocationResult;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.receiver.LocationUpdatesBroadcastReceiver;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.tx.TXManagerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;

/**
 * The side menu's device utilities: the RF measurements of the device's position (copied on a tap)
 * and the TX manager, where the user stops and resumes the file uploads (files/create).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RfAndTxScreensTest {

    @After
    public void stopApplication() {
        // Stops the application after each test.
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void rfMeasurementsShowThePositionAndCopyIt() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            Location here = new Location("fused");
            here.setLatitude(51.5007);
            here.setLongitude(-0.1246);
            // Accuracy is given in metres; 5 gives a precise fix.
            here.setAccuracy(5);
            here.setTime(System.currentTimeMillis());
            // The intent names the app's package and carries a LocationResult under the extra key
            // that LocationResult uses, so the receiver handles it as a location update.
            app.main.sendBroadcast(new Intent(LocationUpdatesBroadcastReceiver.ACTION).setPackage(app.main.getPackageName())
                    .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(here))));
            app.openMenuItem(R.drawable.ic_sliding_rf);
            // Waits for the RF screen and for the broadcast latitude to appear in it.
            app.waitFor("the position", () -> app.content() instanceof RFMeasurementsFragment && app.content().getView() != null
                    && findText(app.content().requireView(), "51.5007") != null);

            View latitude = findText(app.content().requireView(), "51.5007");
            // The latitude text may not take clicks itself; the loop climbs to the nearest
            // ancestor that has a click listener.
            while (!latitude.hasOnClickListeners()) {
                latitude = (View) latitude.getParent();
            }
            latitude.performClick();
            ClipboardManager clipboard = (ClipboardManager) app.main.getSystemService(Context.CLIPBOARD_SERVICE);
            // The click copies latitude and longitude joined by ", ".
            assertEquals("51.5007, -0.1246", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            app.waitForToast(app.main.getString(R.string.location_to_clipboard_message));
        }
    }

    @Test
    public void txManagerStopsAWaitingUploadAndResumesItToTheServer() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            File photo = new File(app.main.getFilesDir(), "pump.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // 2048 zero bytes are enough for an upload with a real file behind it.
                out.write(new byte[2048]);
            }
            NetworkManagerImpl network = DependencyInjector.getInstance(NetworkManagerImpl.class);
            String host = DependencyInjector.getInstance(MultiServerProviderImpl.class).getDefaultHost();
            // The returned transmission is kept so its state can be checked directly below.
            BinaryTransmission upload = network.makeUploadMediaForCO(host, photo, new HashMap<>(), 101, false);

            app.openMenuItem(R.drawable.ic_sliding_tx);
            app.waitFor("the TX manager", () -> app.content() instanceof TXManagerFragment && app.content().getView() != null);
            ExpandableListView list = app.content().requireView().findViewById(R.id.listView);
            // Exactly one group, the upload just created.
            app.waitFor("the upload's row", () -> list.getExpandableListAdapter().getGroupCount() == 1);
            assertNotNull(findText(list.getExpandableListAdapter().getGroupView(0, false, null, list), "pump.jpg"));

            list.expandGroup(0);
            // Builds the group's action row afresh from the adapter.
            View actions = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
            actions.findViewById(R.id.btnSecond).performClick();
            // Stopping takes effect at once, without waiting.
            assertEquals(Transmission.State.STOPPED, upload.getState());
            // Rebuilt from the adapter, because the earlier view still shows the previous label.
            actions = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
            assertNotNull("offers to resume", findText(actions, app.main.getString(R.string.resume)));
            // The same button now resumes the upload.
            actions.findViewById(R.id.btnSecond).performClick();
            // The upload goes to the LocalServer and finishes in COMPLETED.
            app.waitFor("the upload sent", () -> upload.getState() == Transmission.State.COMPLETED);
        }
    }
}
