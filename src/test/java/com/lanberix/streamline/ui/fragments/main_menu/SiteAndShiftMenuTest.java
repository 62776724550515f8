/*
 * Logs in as "tech" through a RecordingFront so each request body sent for shift, sites/login and
 * sites/logout can be read back by path. The first test walks a whole shift: login puts the user
 * on shift, they check in at a site, a shift-off attempt is refused while checked in, and they
 * check out. Shift-off then works, after which the site item is refused. The second test drops the
 * network before flipping the shift switch and checks that the switch and mode stay on. Both tests
 * compare request counts so that a refused action is also proven to have sent nothing.
 */
package com.lanberix.streamline.ui.fragments.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The field-work items of the side menu's top panel (MainMenuPresenterImpl, MainMenuFragment):
 * the shift switch (command "shift") and the site item (manual check-in dialog, sites/login; the
 * site status dialog's check-out, sites/logout), with the rules between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SiteAndShiftMenuTest {

    /**
     * Stops the application after each test so the logged-in session and its mode state do not
     * carry over.
     */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void onShiftTheUserChecksInAtASiteAndOutAgainThenGoesOffShift() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            // The app is aimed at the recorder's host and port so every shift and site request is
            // recorded.
            AppDriver app = AppDriver.loginAt(front.host(), front.port(), "tech", "tech-pass");
            ModeProviderImpl mode = DependencyInjector.getInstance(ModeProviderImpl.class);
            SiteProviderImpl sites = DependencyInjector.getInstance(SiteProviderImpl.class);

            // A login puts the user on shift (LoginProviderImpl).
            assertTrue(mode.isOnShift());
            assertTrue(shiftSwitch(app).isChecked());
            // The login's own shift request is the first one recorded, and the later checks count
            // from it.
            assertEquals("{\"status\":true}", front.sent("shift").get(0).toString());

            // data.json: site 1 is S-001, "Main office"; the dialog lists what the typed text finds.
            app.topMenuItem(R.drawable.ic_sliding_site_login).performClick();
            // The site item opens the manual check-in dialog, looked up by its fragment tag.
            DialogFragment pick = app.dialog("site login manually dialog");
            ((EditText) pick.requireDialog().findViewById(R.id.searchEdit)).setText("Main");
            ListView list = pick.requireDialog().findViewById(R.id.listView);
            // The search runs after typing, so the test waits until exactly one site matches
            // "Main" before taking it.
            app.waitFor("the found site", () -> list.getAdapter().getCount() == 1);
            assertEquals(1, ((Site) list.getAdapter().getItem(0)).getId());
            // AppDriver.row supplies the row view at position 0, so the click looks like a tap on
            // the first listed site.
            list.performItemClick(AppDriver.row(list, 0), 0, 0);
            pick.requireDialog().findViewById(R.id.buttonPositive).performClick();
            app.waitForToast("Checked in at site Main office");
            assertEquals(1, sites.getLoggedSite().getId());
            // The check-in request carries only the chosen site's id.
            assertEquals("{\"id\":1}", front.sent("sites/login").get(0).toString());
            // The site item's title changes once the check-in is done, so the test waits for it.
            app.waitFor("the site item's new title", () -> "You are checked in at site Main office".equals(
                    title(app, R.drawable.ic_sliding_site_login)));

            // Leaving the shift while checked in at a site is refused and the switch goes back on.
            FieldWork.flip(app, R.drawable.ic_sliding_shift);
            app.waitForToast(app.main.getString(R.string.error_shift_while_logged_to_site));
            // A second of main-looper time lets the switch move back to on after the refusal.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(mode.isOnShift());
            assertTrue(shiftSwitch(app).isChecked());
            // Still one shift request: a refused shift-off sends nothing to the server.
            assertEquals(1, front.sent("shift").size());

            app.topMenuItem(R.drawable.ic_sliding_site_login).performClick();
            // While checked in, the same site item opens the status dialog instead, and its
            // check-out button sends sites/logout.
            app.dialog("site status dialog").requireView().findViewById(R.id.buttonLogoutFromSite).performClick();
            app.waitForToast("Checked out from site Main office");
            assertFalse(sites.isLoggedToSite());
            assertEquals("{\"id\":1}", front.sent("sites/logout").get(0).toString());

            FieldWork.flip(app, R.drawable.ic_sliding_shift);
            app.waitForToast(app.main.getString(R.string.off_shift_message));
            assertFalse(mode.isOnShift());
            // Now that no site is checked in, the shift-off goes through, and it is the second
            // shift request.
            assertEquals("{\"status\":false}", front.sent("shift").get(1).toString());

            // Off shift, the site item checks in nowhere.
            app.topMenuItem(R.drawable.ic_sliding_site_login).performClick();
            app.waitForToast(app.main.getString(R.string.error_site_login_of_shift));
            // The refusal toast comes instead of the dialog, so no check-in dialog with that tag
            // exists.
            assertTrue(app.main.getSupportFragmentManager().findFragmentByTag("site login manually dialog") == null);
        }
    }

    @Test
    public void withoutAConnectionTheShiftSwitchGoesBack() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            AppDriver app = AppDriver.loginAt(front.host(), front.port(), "tech", "tech-pass");
            ModeProviderImpl mode = DependencyInjector.getInstance(ModeProviderImpl.class);
            assertTrue(mode.isOnShift());

            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info, the app treats itself as offline when the switch is
            // flipped.
            shadowOf(cm).setActiveNetworkInfo(null);
            FieldWork.flip(app, R.drawable.ic_sliding_shift);
            app.waitForToast(app.main.getString(R.string.on_off_shift_offline));
            // A second of main-looper time lets the switch move back before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(shiftSwitch(app).isChecked());
            assertTrue(mode.isOnShift());
            // The count proves that the offline flip sent no shift request of its own.
            assertEquals("only the login's shift request", 1, front.sent("shift").size());
        }
    }

    /**
     * The shift item's switch, looked up again on each call rather than kept, since the menu's
     * views may be rebuilt.
     */
    private static Switch shiftSwitch(AppDriver app) throws InterruptedException {
        return app.topMenuItem(R.drawable.ic_sliding_shift).findViewById(R.id.switchToggle);
    }

    /**
     * topMenuItem can throw InterruptedException, which is rethrown as an AssertionError so that
     * callers need not declare it.
     */
    private static String title(AppDriver app, int icon) {
        try {
            return ((TextView) app.topMenuItem(icon).findViewById(R.id.title)).getText().toString();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
