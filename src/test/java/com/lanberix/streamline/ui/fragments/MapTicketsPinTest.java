/*
 * Robolectric tests reach the tickets map from the tickets list and open a ticket by tapping its
 * pin. openTicketFromTheMap is the path both tests share. It switches the list to the map and
 * finds the MarkerClusterer overlay, then centres the map on the first marker and draws the
 * clusterer once offscreen. It then converts the marker's position to pixels, sends a single tap
 * through the overlay manager and clicks the "TT#1" row in the bubble that opens. The second test
 * first rewrites the provider's ticket 1 in memory, giving it a one-field template and a saved
 * value. It then checks that opening the ticket parses that value into the same FlexTime object.
 */
package com.lanberix.streamline.ui.fragments;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexTime;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

/**
 * A pin on the tickets map opens its bubble (custom_bubble) when tapped; the bubble's row opens the ticket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTicketsPinTest {

    @After
    public void tearDown() {
        // Logs the user out and stops the app after each test.
        AppDriver.logoutAndStop();
    }

    @Test
    public void aTappedPinOnTheTicketsMapOpensTheTicket() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            openTicketsList(app);
            TicketFragment ticket = openTicketFromTheMap(app);
            // Ticket 1 is the only ticket behind the first pin.
            assertEquals(1, ticket.ticket.id);
        }
    }

    /** The ticket's time field holds a value saved on the server, as the app writes it. */
    @Test
    public void aTicketOpenedFromTheMapKeepsItsSavedTime() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            openTicketsList(app);
            TicketProvider tickets = DependencyInjector.getInstance(TicketProvider.class);
            // getTicket returns null until the ticket is loaded, hence the wait before reading it.
            app.waitFor("ticket 1", () -> tickets.getTicket(1) != null);
            // The returned Ticket object is edited in place, so the screen opened below sees these
            // fields.
            Ticket ticket = tickets.getTicket(1);
            FlexTime time = new FlexTime();
            // The field's id "5" matches the dynamic's id, which links the saved value to this
            // field.
            time.setId("5");
            ticket.template = new Template("1", "", "tickets", Collections.<FlexBase>singletonList(time));
            FlexDynamic saved = new FlexDynamic();
            saved.setId("5");
            // The value string uses the format the app writes, with a zone offset of +0000.
            saved.setValue("2030-01-01 14:30:00 +0000");
            ticket.dynamics = new FlexDynamic[] {saved};

            openTicketFromTheMap(app);
            // Expected instant parsed with the same pattern; Locale.UK keeps the parse independent
            // of the device locale, and +0000 makes it 14:30 UTC in any time zone.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).parse("2030-01-01 14:30:00 +0000"),
                    time.getValue());
        }
    }

    private static void openTicketsList(AppDriver app) throws InterruptedException {
        app.openMenuItem(R.drawable.ic_sliding_tickets);
        // Waits for the list screen and its static isSynced flag, so the map has tickets to pin.
        app.waitFor("the synced tickets", () -> app.content() instanceof TicketsListFragment && TicketsListFragment.isSynced);
    }

    private static TicketFragment openTicketFromTheMap(AppDriver app) throws InterruptedException {
        ((TicketsListFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_tickets_list_item_map));
        // The menu item replaces the content with the map fragment, which can take a moment.
        app.waitFor("the tickets map", () -> app.content() instanceof MapTicketsFragment);
        MapView map = ((MapTicketsFragment) app.content()).getMapView();
        // One-element array so the lambda below can store the overlay it finds.
        MarkerClusterer[] pins = new MarkerClusterer[1];
        app.waitFor("the ticket pins", () -> {
            // Scans all overlays; if more than one MarkerClusterer were present, the last one
            // would be kept.
            for (Overlay o : map.getOverlays()) {
                if (o instanceof MarkerClusterer) {
                    pins[0] = (MarkerClusterer) o;
                }
            }
            return pins[0] != null;
        });
        // data.json: tech's ticket 1 at S-001. The user pans the map to its pin, which the map
        // draws, and taps it.
        Marker pin = pins[0].getItems().get(0);
        // Centring on the pin brings it inside the map's bounds before it is drawn and tapped.
        map.getController().setCenter(pin.getPosition());
        // Draws the clusterer once onto an offscreen bitmap the size of the map, as a frame on
        // screen would, before the tap is hit-tested.
        pins[0].draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)), map, false);
        // Converts the pin's geo position into screen pixels; passing null makes toPixels allocate
        // the Point.
        Point at = map.getProjection().toPixels(pin.getPosition(), null);
        // A single ACTION_UP event at the pin's pixel, with equal down and event times and no meta
        // state.
        MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0);
        // onSingleTapConfirmed returns true only if an overlay took the tap; the message carries
        // the tap point and map size to explain a miss, such as a map measured at 0x0.
        assertTrue("the tap at " + at + " lands on the pin, map " + map.getWidth() + "x" + map.getHeight(),
                map.getOverlayManager().onSingleTapConfirmed(tap, map));
        // Waits until the tapped marker shows its info window.
        app.waitFor("the pin's bubble", () -> pin.isInfoWindowShown());

        // Clicks the clickable view that holds the bubble's "TT#1" text.
        ScreenResourcesTest.clickable(findText(pin.getInfoWindow().getView(), "TT#1")).performClick();
        // Waits until the ticket screen has its ticket, not only until the fragment exists.
        app.waitFor("the ticket", () -> app.content() instanceof TicketFragment && ((TicketFragment) app.content()).ticket != null);
        return (TicketFragment) app.content();
    }
}
