/*
 * Robolectric test of the manager's screens, driven as the manager account against a LocalServer.
 * tapMenuItem opens each screen by handing the main menu presenter an item carrying the screen's
 * icon id, after asserting that the visible menu lacks that item. One test walks the team
 * scheduler and its edit screen, then the presence list and its location dialog, then the recent
 * activities list and an activity's checklist. At each step it checks adapters and rows against
 * the seeded data. dialogText searches the shown dialog fragments for a given text.
 */
package com.lanberix.streamline.ui.fragments;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The manager's screens (team scheduler, presence list, recent activities) with their team/*
 * server commands. data.json: tech (Tom Field) names manager as his manager, is on shift, last
 * reported near site S-002, and has event 1 today (Routine check at S-001).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MngScreensTest {

    /** Taps the side menu item with this icon, as MainMenuFragment passes it to the presenter. */
    private static void tapMenuItem(int icon) {
        // The presenter comes from the dependency injector, the same instance the side menu uses.
        MainMenuPresenterImpl menu = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
        // UserProviderImpl.isFeatureAllowed keeps every mng_* feature off, so the side menu has no
        // manager section; the presenter still handles its items' clicks.
        for (MainMenuListItem item : menu.getFilteredBottomMenu("")) {
            // With an empty filter the bottom menu lists every visible item; none may carry this
            // icon id.
            assertFalse("manager items are hidden", item.id == icon);
        }
        // Builds a bare item with the icon as its id and a placeholder title, and passes it to the
        // presenter's click handler as the menu fragment would.
        menu.onMenuItemClick(new MainMenuListItem.Builder().withId(icon).withTitle("manager item").build());
    }

    @Test
    public void managerSeesTheTeamsScheduleShiftsAndRecentActivities() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "manager", "manager-pass");
            tapMenuItem(R.drawable.ic_sliding_mgr_scheduler);
            app.waitFor("the team scheduler", () -> app.content() instanceof MngSchedulerFragment);
            MngSchedulerFragment screen = (MngSchedulerFragment) app.content();
            // The adapter is set only once the team's events have loaded.
            app.waitFor("the team's events", () -> screen.listView.getExpandableListAdapter() != null);

            ExpandableListAdapter adapter = screen.listView.getExpandableListAdapter();
            // One group per team member; the seeded team has only Tom Field.
            assertEquals("one group per team member", 1, adapter.getGroupCount());
            // A null convertView makes the adapter build a fresh group view to inspect.
            View group = adapter.getGroupView(0, true, null, screen.listView);
            assertNotNull(findText(group, "Tom Field"));
            // Tom has one child row, his event for today.
            assertEquals(1, adapter.getChildrenCount(0));
            View child = adapter.getChildView(0, 0, true, null, screen.listView);
            assertNotNull(findText(child, "Routine check"));
            assertNotNull(findText(child, "S-001 - Main office"));

            // Expanding group 0 flattens the list to its group row plus one child row, 2 rows in
            // all.
            screen.listView.expandGroup(0);
            app.waitFor("the rows", () -> screen.listView.getCount() == 2);
            // Flat position 1 is the child row, and its id comes from the adapter so that the
            // click matches the event.
            screen.listView.performItemClick(child, 1, adapter.getChildId(0, 0));
            app.waitFor("the edit screen", () -> app.content() instanceof MngSchedulerCreateEditFragment);
            MngSchedulerCreateEditFragment edit = (MngSchedulerCreateEditFragment) app.content();
            // The update_event title shows the screen opened an existing event for editing rather
            // than creating one.
            assertEquals(app.main.getString(R.string.update_event), edit.getTitle());
            assertNotNull("the event's activity", findText(edit.requireView(), "Routine check"));

            tapMenuItem(R.drawable.ic_sliding_presence_list);
            app.waitFor("the presence list", () -> app.content() instanceof MngPresenceListFragment);
            ListView users = app.content().requireView().findViewById(R.id.listView);
            // Waits until the adapter exists and holds the one team user.
            app.waitFor("the team's users", () -> users.getAdapter() != null && users.getAdapter().getCount() == 1);

            View user = AppDriver.row(users, 0);
            assertNotNull(findText(user, "Tom Field"));
            ImageView status = user.findViewById(R.id.status);
            // Robolectric's drawable shadow records the resource the icon was created from;
            // ic_user_on_shift means Tom's on-shift status is shown.
            assertEquals(R.drawable.ic_user_on_shift, shadowOf(status.getDrawable()).getCreatedFromResId());

            // Tapping the user opens a dialog with his last time and location, which names the
            // seeded "North depot".
            users.performItemClick(user, 0, 0);
            app.waitFor("the last time and location", () -> dialogText(app, "North depot") != null);

            tapMenuItem(R.drawable.ic_sliding_recent_activities);
            app.waitFor("the recent activities", () -> app.content() instanceof MngRecentActivitiesFragment);
            ListView list = app.content().requireView().findViewById(R.id.listView);
            // The activities adapter fills asynchronously; one activity is expected.
            app.waitFor("the team's activities", () -> list.getAdapter().getCount() == 1);

            // The single item is the seeded event with ID 1.
            assertEquals(1, ((Event) list.getAdapter().getItem(0)).getID());
            View row = AppDriver.row(list, 0);
            assertNotNull(findText(row, "S-001"));
            assertNotNull(findText(row, "Routine check"));

            list.performItemClick(row, 0, 0);
            // Waits for the checklist screen, its view and the seeded checklist item "Door
            // locked".
            app.waitFor("the activity's checklist", () -> app.content() instanceof MngRecentActivityFragment
                    && app.content().getView() != null && findText(app.content().getView(), "Door locked") != null);
            // The activity screen's title is the activity's name.
            assertEquals("Routine check", ((MngRecentActivityFragment) app.content()).getTitle());
        }
    }

    /**
     * Returns the decor view of the first DialogFragment dialog that shows this exact text, or
     * null; other fragments, and dialogs not yet created or without a window, are skipped.
     */
    private static View dialogText(AppDriver app, String text) {
        for (Fragment f : app.main.getSupportFragmentManager().getFragments()) {
            android.app.Dialog dialog = f instanceof androidx.fragment.app.DialogFragment ? ((androidx.fragment.app.DialogFragment) f).getDialog() : null;
            if (dialog != null && dialog.getWindow() != null && findText(dialog.getWindow().getDecorView(), text) != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        return null;
    }
}
