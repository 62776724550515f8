/*
 * One test walks the side menu after logging in as "tech". It first waits for the menu to hold the
 * Toasts log and Logout entries. Then it opens the Toasts log screen and finally logs out through
 * the confirmation dialog. Menu entries are found by their localized titles.
 */
package com.lanberix.streamline.ui.fragments.main_menu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.ToastsLogFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * After login the side menu (MainMenuFragment, built by MainMenuPresenterImpl) lists what the user
 * may open; an item opens its screen through NavigationManager, and Logout returns to the login
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuFragmentTest {

    @Test
    public void menuOpensItsScreensAndLogoutReturnsToLogin() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // loginAs starts the app, points it at the server and logs in, so the side menu is
            // already built for this user.
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);

            // The titles come from resources so they match the menu's localized text.
            String toastsLog = app.main.getString(R.string.toasts_log);
            String logout = app.main.getString(R.string.logout);
            // The menu fills in after login, so the test waits for both entries instead of
            // checking once.
            try {
                app.waitFor("the logged-in menu", () -> app.menuTitles().contains(toastsLog) && app.menuTitles().contains(logout));
            } catch (AssertionError e) {
                // The message is rethrown with the menu's current titles, so a failure shows what
                // the menu did hold.
                throw new AssertionError(e.getMessage() + "; menu: " + app.menuTitles(), e);
            }

            app.menuRow(toastsLog).performClick();
            app.waitFor("the Toasts log screen", () -> app.content() instanceof ToastsLogFragment);

            app.menuRow(logout).performClick();
            // The latest dialog shown through Robolectric is taken as Logout's confirmation.
            Dialog sure = ShadowDialog.getLatestDialog();
            assertTrue("Logout asks to confirm", sure != null && sure.isShowing());
            sure.findViewById(R.id.btn_yes).performClick();
            // Logout must both clear the user and show the login screen.
            app.waitFor("the login screen after logout", () -> !users.hasLoggedUser() && app.content() instanceof LoginFragment);
        }
    }
}
