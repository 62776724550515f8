package com.lanberix.streamline.ui.fragments.events;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.lanberix.streamline.R;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.EventCreateFragment;
import com.lanberix.streamline.ui.fragments.SchedulerFragment;
import com.lanberix.streamline.ui.widget.HeaderPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scheduler's "Create event": the technician picks the activity in its dialog, types the
 * site and picks it from the field's suggestions, and taps Done; the new event goes to the server
 * (events/create, after the bucket check) and the scheduler lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EventCreateTest {

    @Test
    public void eventCreatedFromTheScheduler() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            AppDriver app = AppDriver.loginAt(front.host(), front.port(), "tech", "tech-pass");
            app.waitFor("the scheduler", () -> app.content() instanceof SchedulerFragment);
            ((SchedulerFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_scheduler_create));
            app.waitFor("the create event screen", () -> app.content() instanceof EventCreateFragment && app.content().getView() != null);
            EventCreateFragment screen = (EventCreateFragment) app.content();
            View form = screen.requireView();

            form.findViewById(R.id.activity).performClick();
            DialogFragment activities = app.dialog("enum_dialog");
            tapRow(activities.getDialog().findViewById(R.id.listView), "Routine check");
            activities.getDialog().findViewById(R.id.buttonPositive).performClick();
            app.waitFor("the activity chosen", () -> "Routine check".equals(((HeaderPanel) form.findViewById(R.id.activity)).getText()));

            // The site field suggests the sites as the technician types; the second one is picked.
            AutoCompleteTextView site = form.findViewById(R.id.site).findViewById(R.id.text);
            onScreen(app);
            site.requestFocus();
            site.setText("S-002");
            app.waitFor("the site suggestions", site::isPopupShowing);
            tapRow(popupList(site), "S-002");
            assertEquals("S-002 (North depot)", site.getText().toString());

            screen.onMenuItemSelected(new RoboMenuItem(R.id.menu_item_done));
            app.waitFor("back to the scheduler", () -> app.content() instanceof SchedulerFragment);
            app.waitForToast(app.main.getString(R.string.create_event_successfully_created));

            JsonObject created = front.lastSent("events/create");
            assertEquals(1, created.get("activity_id").getAsInt());
            assertEquals(2, created.get("site_id").getAsInt());
            View agenda = app.content().requireView().findViewById(R.id.agendaView);
            app.waitFor("the new event in the agenda", () -> findText(agenda, "S-002 - North depot") != null);
        }
    }

    /**
     * The app's window as a device has it once shown: visible and focused (Robolectric adds the
     * window without the visible flag and gives it no focus; a drop-down shows only in such a window).
     */
    private static void onScreen(AppDriver app) {
        ViewRootImpl root = app.main.getWindow().getDecorView().getViewRootImpl();
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of suggestions the field shows under itself (its drop-down window). */
    private static ListView popupList(AutoCompleteTextView field) {
        android.widget.ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        ListView list = popup.getListView();
        assertNotNull("the suggestions are shown", list);
        return list;
    }

    /** Taps the row of the list showing this text, as a finger on it does, scrolling the list to it at its own size. */
    private static void tapRow(ListView list, String text) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View row = AppDriver.row(list, p);
            if (findText(row, text) != null) {
                list.performItemClick(row, p, list.getItemIdAtPosition(p));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in the list");
    }
}
