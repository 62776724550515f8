package com.lanberix.streamline.co.ui.fragments.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.ActivityDashboardProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The activity dashboard item of the side menu's top panel (feature activity_dashboard, allowed
 * to the seed user dash) opens ActivityDashboardFragment: its tracker tab lists the activities of
 * the sys_activity_tracker model in their order, and starting one saves a running log record of
 * sys_activity_logs on the server (custom_instances/create).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityDashboardFragmentTest {

    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void theTrackerListsTheActivitiesInOrderAndStartingOneLogsIt() throws Exception {
        // The models' metadata (fields, views) comes with the sync job that login schedules.
        AppDriver.runBackgroundWork();
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            AppDriver app = AppDriver.loginAt(front.host(), front.port(), "dash", "dash-pass");
            // The login's background sync brings the tracker's models (data.json: 41 and 42) in
            // rounds; a model's fields come last and, when batched after the model list, wait until
            // the list's listener has synced every other model. Starting before the logs model has
            // its fields sends a log with no values, so wait for both models' fields.
            ActivityDashboardProviderImpl dashboard = DependencyInjector.getInstance(ActivityDashboardProviderImpl.class);
            app.waitForSync("the tracker models' fields", () -> {
                try {
                    return dashboard.getTrackerObject().getFieldsSize() > 0 && dashboard.getLogsObject().getFieldsSize() > 0;
                } catch (StatusException e) {
                    return false;
                }
            });
            app.topMenuItem(R.drawable.ic_sliding_activity_dashboard).performClick();
            app.waitFor("the activity dashboard", () -> app.content() instanceof ActivityDashboardFragment);
            ActivityTrackerFragment[] tracker = new ActivityTrackerFragment[1];
            app.waitFor("the tracker tab", () -> (tracker[0] = child(app.content(), ActivityTrackerFragment.class)) != null);
            RecyclerView list = tracker[0].requireView().findViewById(R.id.activities);
            app.waitFor("the tracker's activities", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
            ActivityTrackerAdapter activities = (ActivityTrackerAdapter) list.getAdapter();
            assertEquals("Driving", activities.getItem(0).title);
            assertEquals("Break", activities.getItem(1).title);

            list.scrollToPosition(0);
            app.waitFor("the first activity's row on the screen", () -> list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            app.dialog("confirm: " + app.main.getString(R.string.are_you_sure_to_start_prefix) + " Driving?")
                    .requireDialog().findViewById(R.id.buttonPositive).performClick();

            app.waitForSync("the log record", () -> !front.requested("custom_instances/create").isEmpty());
            JsonObject log = front.requested("custom_instances/create").get(0);
            assertEquals(42, log.get("co_id").getAsInt());
            // start() fills activity_name with the tracker record's id, created_from, user and the times.
            assertTrue("the log names the tracker record: " + log, log.toString().contains("4102"));
        }
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }
}
