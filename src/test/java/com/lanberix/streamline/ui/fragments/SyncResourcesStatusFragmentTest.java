/*
 * Opens the sync status screen through the main menu presenter and checks, under Robolectric
 * against a LocalServer, that the settings row follows sync status events. Events are posted on
 * the app's GreenRobot bus with the default host. The test then waits first for the adapter item's
 * icon to change and then for the drawn row's views. Row positions are looked up again by title on
 * each check instead of being cached. Two states are traced: completed shows the icon and hides
 * the spinner, and in progress does the reverse.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.presenter.ResourceStatus;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The sync status item of the side menu's top opens SyncResourcesStatusFragment: each resource's
 * sync state (SyncResourcesProviderImpl), redrawn as sync updates arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SyncResourcesStatusFragmentTest {

    @Test
    public void syncStatusShowsEachResourcesStateAndFollowsUpdates() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            MainMenuPresenterImpl menu = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
            MainMenuListItem item = null;
            // Keeps the last top item whose id is the sync status icon; item stays null if none
            // matches.
            for (MainMenuListItem top : menu.getTopMenu()) {
                item = top.id == R.drawable.ic_sliding_sync_status ? top : item;
            }
            assertNotNull("the top menu's sync status item", item);
            // Clicks through the presenter, not through a drawn menu row.
            menu.onMenuItemClick(item);
            app.waitFor("the sync status screen", () -> app.content() instanceof SyncResourcesStatusFragment);
            // The fragment's root view is itself the ListView.
            ListView list = (ListView) app.content().requireView();
            String settings = app.main.getString(R.string.settings_lower_case);
            // row returns -1 until an item titled with the settings string exists.
            app.waitFor("the settings row", () -> row(list, settings) >= 0);
            // Events carry the default host, so they match the rows shown for this server.
            String host = DependencyInjector.getInstance(MultiServerProviderImpl.class).getDefaultHost();
            GreenRobotEventBus bus = DependencyInjector.getInstance(GreenRobotEventBus.class);

            // A finished settings sync: the row shows the done icon and the time it finished.
            bus.post(new ResourceUpdateStatusEvent(this, new ResourceUpdateStatus(host, Resource.SETTINGS, SyncStatus.SYNC_COMPLETED)));
            app.waitFor("the settings sync done", () ->
                    ((ResourceStatus) list.getAdapter().getItem(row(list, settings))).getIcon() == SyncResourcesProvider.ICON_COMPLETED);
            int at = row(list, settings);
            // Once completed, the date no longer holds the waiting-for-sync text.
            assertNotEquals(app.main.getString(R.string.waiting_for_sync), ((ResourceStatus) list.getAdapter().getItem(at)).getDate());
            // The screen redraws the row once the fragment hears of the update, as a user sees it.
            app.waitFor("the settings row shown done", () ->
                    AppDriver.row(list, row(list, settings)).findViewById(R.id.spinner).getVisibility() == View.GONE);
            // The drawn view at the settings row's position, for checking icon against spinner.
            View view = AppDriver.row(list, at);
            assertEquals(View.VISIBLE, view.findViewById(R.id.icon).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.spinner).getVisibility());

            // A new sync of the settings turns the row's icon into the spinner.
            bus.post(new ResourceUpdateStatusEvent(this, new ResourceUpdateStatus(host, Resource.SETTINGS, SyncStatus.SYNC_IN_PROGRESS)));
            app.waitFor("the settings sync in progress", () ->
                    ((ResourceStatus) list.getAdapter().getItem(row(list, settings))).getIcon() == SyncResourcesProvider.ICON_IN_PROGRESS);
            app.waitFor("the settings row shown in progress", () ->
                    AppDriver.row(list, row(list, settings)).findViewById(R.id.spinner).getVisibility() == View.VISIBLE);
            // The row view is fetched again, since the redraw may have replaced the earlier one.
            view = AppDriver.row(list, row(list, settings));
            assertEquals(View.VISIBLE, view.findViewById(R.id.spinner).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.icon).getVisibility());
        }
    }

    /**
     * Linear search by title; -1 when no item matches or the list has no adapter yet.
     */
    private static int row(ListView list, String title) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ResourceStatus) list.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

}
