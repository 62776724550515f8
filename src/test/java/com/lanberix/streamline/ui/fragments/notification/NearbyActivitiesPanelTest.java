/*
 * Checks the nearby panel after one run of the near-site job. The test logs in as dash, hands a
 * single GPS fix near S-001 to the positions repository, runs NearSiteNotificationJobImpl on its
 * own thread and waits for that thread to end. It then opens the panel from the top menu and
 * checks one site group and one model child by their titles. Finally it taps the child and expects
 * CustomInstancesFragment with the model, site and view ids as its arguments.
 */
package com.lanberix.streamline.ui.fragments.notification;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.jobs.nearsite.NearSiteNotificationJobImpl;
import com.lanberix.streamline.position.LocationUpdatesHolder;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.NotificationPanelFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The nearby item of the side menu's top panel opens NotificationPanelFragment: the jobs that the
 * near-site job (NearSiteNotificationJobImpl, custom_instances/views/notify/info) found at the
 * sites within the settings' radius, grouped by site; a tap on a model opens its records there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NearbyActivitiesPanelTest {

    @After
    public void stopApplication() {
        // Stops the application after each test; each test logs in again against its own server.
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void atASiteThePanelListsItsJobsAndOpensThem() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "dash", "dash-pass");
            // The device stands at S-001 (data.json), where model 40 "Site job" has one record.
            Location here = new Location(LocationManager.GPS_PROVIDER);
            // The fix lies 0.0001 degrees from the site's stored 51.5007 / -0.1246 on each axis.
            // That is about 11 m north and 7 m west, roughly 13 m in all.
            here.setLatitude(51.5008);
            here.setLongitude(-0.1247);
            here.setAccuracy(5);
            here.setTime(System.currentTimeMillis());
            // as the app's location updates reach it (LocationChangedAndroidCaseDefault)
            ((LocationUpdatesHolder) DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository())
                    .holdLocationUpdates(Collections.singletonList(here));
            // The job runs off the main thread, and the wait below polls until the thread has
            // ended, so the panel is opened only after the job has finished its work.
            Thread job = new Thread(() -> new NearSiteNotificationJobImpl().execute());
            job.start();
            app.waitFor("the near-site job", () -> !job.isAlive());

            app.topMenuItem(R.drawable.ic_sliding_nearby_activities).performClick();
            app.waitFor("the nearby panel", () -> app.content() instanceof NotificationPanelFragment);
            ExpandableListView list = app.content().requireView().findViewById(R.id.listView);
            // A single group means only S-001 had jobs near the fix.
            assertEquals(1, list.getExpandableListAdapter().getGroupCount());
            View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
            assertEquals("S-001 (Main office)", ((TextView) group.findViewById(R.id.title)).getText().toString());
            list.expandGroup(0);
            View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
            assertEquals("Site job (1)", ((TextView) child.findViewById(R.id.title)).getText().toString());

            // Position 1 is the child's flat position. Once group 0 is expanded its header takes
            // position 0, so its first child is at 1.
            list.performItemClick(child, 1, 0);
            app.waitFor("the site's jobs", () -> app.content() instanceof CustomInstancesFragment);
            // The arguments tie the opened list to the tapped model 40, at site id 1, shown
            // through view 403.
            assertEquals(40, app.content().requireArguments().getInt("view_co_id"));
            assertEquals(1, app.content().requireArguments().getInt("site_id"));
            assertEquals(403, app.content().requireArguments().getInt("specified_view"));
        }
    }
}
