package com.lanberix.streamline.ui.fragments.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProviderImpl;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The bell of the side menu's top panel opens NotificationsFragment: the custom-object
 * notifications stored on the device; its refresh fetches the user's new ones from the server
 * (custom_instances/notifications) and a tap on one opens the view it points to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsFragmentTest {

    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void theBellListsTheFetchedNotificationsAndATapOpensItsView() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // data.json: user dash (40) has one notification on the site jobs view (model 40, view 403).
            AppDriver app = AppDriver.loginAs(server, "dash", "dash-pass");
            app.topMenuItem(R.drawable.ic_bell).performClick();
            app.waitFor("the notifications screen", () -> app.content() instanceof NotificationsFragment);
            NotificationsFragment screen = (NotificationsFragment) app.content();
            RecyclerView list = screen.requireView().findViewById(R.id.recyclerView);

            screen.onMenuItemSelected(new RoboMenuItem(R.id.menu_item_refresh));
            // The refresh's request waits in the app's queue behind the first sync after login.
            for (int round = 1; list.getAdapter().getItemCount() != 1; round++) {
                try {
                    app.waitFor("the fetched notification", () -> list.getAdapter().getItemCount() == 1);
                } catch (AssertionError notYet) {
                    if (round == 3) {
                        throw notYet;
                    }
                }
            }
            assertEquals(View.GONE, screen.requireView().findViewById(R.id.emptyView).getVisibility());
            View row = row(list, 0);
            assertEquals("New jobs at S-001", ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals("A door lock waits for you", ((TextView) row.findViewById(R.id.message)).getText().toString());
            // Shown means read: the bell has nothing unread left.
            assertEquals(0, DependencyInjector.getInstance(ActivityDashboardNotificationProviderImpl.class).getUnreadCount());

            row.performClick();
            app.waitFor("the notification's view", () -> app.content() instanceof CustomInstancesFragment);
            assertEquals(40, app.content().requireArguments().getInt("view_co_id"));
        }
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position + " is laid out", holder != null);
        return holder.itemView;
    }
}
