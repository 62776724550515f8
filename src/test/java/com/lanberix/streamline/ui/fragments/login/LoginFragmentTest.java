/*
 * A single test runs a wrong-password login and then the right one against a fresh LocalServer. It
 * first checks that the refusal leaves no user and keeps the login screen. Then it waits until an
 * approved session has replaced the login screen.
 */
package com.lanberix.streamline.ui.fragments.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Log in with user name and password on the login screen (LoginFragment → LoginViewModelImpl →
 * LoginProvider → NetworkManager) against the local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginFragmentTest {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneOpensTheFirstScreen() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            AppDriver.pointAt(server);
            UserProvider users = DependencyInjector.getInstance(UserProviderImpl.class);

            // Fills in and submits the login form on the current login screen, which pointAt has
            // already aimed at the local server.
            app.login("tech", "not-the-password");

            // The server refuses with status 600; the app shows the reply's message.
            app.waitFor("the refusal", () -> app.toasted("Incorrect login or password"));
            // A refused login must not leave even an unapproved user behind.
            assertFalse(users.hasLoggedUser());
            assertTrue(app.content() instanceof LoginFragment);

            app.login("tech", "tech-pass");

            // Both conditions are needed, because the screen can change before the session is
            // approved.
            app.waitFor("the first screen after login",
                    () -> users.hasApprovedLoggedUser() && app.content() != null && !(app.content() instanceof LoginFragment));
        }
    }
}
