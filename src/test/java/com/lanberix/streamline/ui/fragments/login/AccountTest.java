/*
 * Each test runs the app under Robolectric from its login screen against its own LocalServer,
 * which try-with-resources closes. The order is always the same: start the app at the login
 * screen, point it at the server, act on the current fragment's views by resource id, then poll
 * with waitFor or waitForToast until the expected fragment or toast appears. The SSO tests make
 * the browser's request themselves with a plain HTTP call and read the redirect. They then hand
 * the returned link to the running activity as a VIEW intent. The shared helpers at the end type
 * into fields and press the submit buttons on whatever fragment is current.
 */
package com.lanberix.streamline.ui.fragments.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.ChangePasswordFragment;
import com.lanberix.streamline.ui.fragments.ConfirmCodeFragment;
import com.lanberix.streamline.ui.fragments.ForgotPasswordFragment;
import com.lanberix.streamline.ui.fragments.SettingsFragment;
import com.lanberix.streamline.ui.fragments.TwoFactorFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account jobs from the login screen against the local server: SSO sign-in (the browser's
 * return link into MainActivity), a session that needs a confirmation code or a one-time code, and
 * a forgotten or expired password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

    /**
     * Sent as redirect_uri to the SSO page and used as the prefix the returned link must start
     * with, followed by a slash and whatever the server appends.
     */
    private static final String SSO_RETURN = "https://sso.mobile.vendor.example/users";

    /** Each test logs another user in; it logs out as the app's Logout item does, so that the next start is a first one. */
    @After
    public void logoutAndStopApplication() {
        // Runs after every test, including failed ones, so a user left logged in by one test
        // cannot carry into the next test's start.
        AppDriver.logoutAndStop();
    }

    @Test
    public void ssoReturnLinkLogsInByToken() throws Exception {
        // Each test opens a fresh server and closes it on exit, even when an assertion throws.
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            AppDriver.pointAt(server);
            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);

            // The browser signs in on the server's SSO page, which sends it back to the app's link.
            String link = ssoSignIn(server, "manager", "manager-pass");
            // The link itself is the assertion message, so a failure shows exactly where the
            // server redirected.
            assertTrue(link, link.startsWith(SSO_RETURN + "/"));
            // Delivers the link to the already running activity through its new-intent path, as
            // the platform does when an app is reopened from a link.
            new Instrumentation().callActivityOnNewIntent(app.main, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

            // The null check covers the moment between fragments. Requiring an approved user as
            // well as a non-login screen keeps a half-finished login from passing.
            app.waitFor("the first screen after the SSO login",
                    () -> users.hasApprovedLoggedUser() && app.content() != null && !(app.content() instanceof LoginFragment));
            // The test expects the server's account behind the "manager" login to have id 2, so
            // this confirms the session belongs to the SSO user, not some earlier one.
            assertEquals(2, users.getCurrentDefaultHostUser().getId());
        }
    }

    @Test
    public void ssoRefusalIsToldOnceNotAgainBackFromTheSettings() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            AppDriver.pointAt(server);
            // Read from resources so the comparison matches the text the app actually shows.
            String refusal = app.main.getString(R.string.error_incorrect_user_or_password);
            app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(ssoSignIn(server, "manager", "not-the-password"))));
            // The refusal must be shown once here. The rest of the test checks that it does not
            // come back.
            app.waitForToast(refusal);

            // The hierarchy listener appends to this list while the wait condition reads it, so it
            // uses a list that tolerates appends during iteration.
            List<String> toldSince = new CopyOnWriteArrayList<>();
            ((ViewGroup) app.main.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                // Only direct children of the content view are seen here. Any added view with a
                // message text view is taken as a shown message, and its text is recorded.
                @Override
                public void onChildViewAdded(View parent, View child) {
                    TextView message = child.findViewById(R.id.message);
                    if (message != null) toldSince.add(message.getText().toString());
                }

                // Removals don't matter; only what gets shown is tracked.
                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
            // Going to settings and back is the path on which the login screen is rebuilt and
            // could repeat the earlier refusal.
            app.content().requireView().findViewById(R.id.btnUserSettings).performClick();
            // Waiting for a non-empty settings list makes sure the screen was fully built before
            // going back, not just attached.
            app.waitFor("the settings screen with its settings", () -> app.content() instanceof SettingsFragment && app.content().getView() != null
                    && ((RecyclerView) app.content().requireView().findViewById(R.id.recyclerView)).getAdapter() != null
                    && ((RecyclerView) app.content().requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
            // Returns to the login screen, whose view is recreated, and any message it would tell
            // again is queued now.
            app.main.onBackPressed();
            app.waitFor("the login screen", () -> app.content() instanceof LoginFragment && app.content().getView() != null);
            // The app shows its toasts one after another: once one queued now is up, whatever the
            // login screen queued on its return has been shown.
            DependencyInjector.getInstance(ToastProviderImpl.class).showInfo("after the return");
            // Each poll advances the main looper by 500 ms, which lets each queued toast run its
            // time so the next one can come up.
            app.waitFor("the toast after the return", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return toldSince.contains("after the return");
            });
            // The list's contents are the failure message, so a failure shows every message told
            // since the listener was set.
            assertFalse(toldSince.toString(), toldSince.contains(refusal));
        }
    }

    /**
     * The "confirm" user's login leads to the confirmation code screen. The server refuses "1234"
     * and accepts "4711".
     */
    @Test
    public void confirmationCodeWrongIsRefusedRightApprovesTheSession() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            AppDriver.pointAt(server);
            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);

            app.login("confirm", "confirm-pass");
            app.waitFor("the confirmation code screen", () -> app.content() instanceof ConfirmCodeFragment && app.content().getView() != null);

            // A wrong code must keep the user on the same screen with no approved session.
            submitCode(app, "1234");
            app.waitForToast("The confirmation code is wrong");
            assertTrue(app.content() instanceof ConfirmCodeFragment);
            assertFalse(users.hasApprovedLoggedUser());

            // A second submit on the same screen works, so a wrong code does not use up the
            // screen.
            submitCode(app, "4711");
            app.waitFor("the first screen after the code",
                    () -> users.hasApprovedLoggedUser() && app.content() != null && !(app.content() instanceof ConfirmCodeFragment));
        }
    }

    /**
     * The "otp" user's login leads to the two-factor screen. The server refuses "135790" and
     * accepts "246810".
     */
    @Test
    public void oneTimeCodeWrongIsRefusedRightLogsIn() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            AppDriver.pointAt(server);
            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);

            app.login("otp", "otp-pass");
            app.waitFor("the two-factor screen", () -> app.content() instanceof TwoFactorFragment && app.content().getView() != null);

            submitCode(app, "135790");
            app.waitForToast("Wrong one-time code");
            assertTrue(app.content() instanceof TwoFactorFragment);
            assertFalse(users.hasApprovedLoggedUser());

            submitCode(app, "246810");
            app.waitFor("the first screen after the one-time code",
                    () -> users.hasApprovedLoggedUser() && app.content() != null && !(app.content() instanceof TwoFactorFragment));
        }
    }

    /**
     * Covers two flows in one session. First a reset is requested, for an unknown e-mail and then
     * a known one. Then the "expired" user is forced to change the password, and the new password
     * is used to log in.
     */
    @Test
    public void forgottenPasswordIsResetAndExpiredOneIsChangedForTheNextLogin() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            AppDriver.pointAt(server);
            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);
            // The login screen's settings turn the "forgot password" link on; back on the login screen it shows.
            app.content().requireView().findViewById(R.id.btnUserSettings).performClick();
            app.waitFor("the settings screen with its settings", () -> app.content() instanceof SettingsFragment && app.content().getView() != null
                    && ((RecyclerView) app.content().requireView().findViewById(R.id.recyclerView)).getAdapter() != null
                    && ((RecyclerView) app.content().requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
            // The flag is set straight through the config provider while the settings screen is
            // open, not by tapping a row in its list.
            DependencyInjector.getInstance(ConfigProviderImpl.class).putBoolean("settingsForgotPassword", true, false);
            app.main.onBackPressed();
            app.waitFor("the login screen", () -> app.content() instanceof LoginFragment && app.content().getView() != null);

            View link = app.content().requireView().findViewById(R.id.btnForgotPas);
            // Checks that the flag took effect before the link is clicked; without the flag the
            // click would test nothing.
            assertEquals(View.VISIBLE, link.getVisibility());
            link.performClick();
            app.waitFor("the forgot password screen", () -> app.content() instanceof ForgotPasswordFragment && app.content().getView() != null);
            type(app, R.id.email, "nobody@example.com");
            app.content().requireView().findViewById(R.id.btnReset).performClick();
            // An unknown address is refused with a toast that names it, and the screen stays open
            // for a second try.
            app.waitForToast("No user with e-mail nobody@example.com");
            type(app, R.id.email, "otp@example.com");
            app.content().requireView().findViewById(R.id.btnReset).performClick();
            // A known address ends the flow by going back to the login screen, and the success
            // toast follows.
            app.waitFor("back on the login screen", () -> app.content() instanceof LoginFragment);
            app.waitForToast(app.main.getString(R.string.success_reset_password));

            // An expired password opens the change password screen for this user.
            app.login("expired", "expired-pass");
            app.waitFor("the change password screen", () -> app.content() instanceof ChangePasswordFragment && app.content().getView() != null);
            // The change screen is prefilled with the login name that was refused as expired.
            assertEquals("expired", ((EditText) app.content().requireView().findViewById(R.id.userName)).getText().toString());

            // A wrong old password is refused with the same message as a wrong login, and the
            // screen stays.
            changePassword(app, "not-the-old-one", "Spring-2027");
            app.waitForToast("Incorrect login or password");
            assertTrue(app.content() instanceof ChangePasswordFragment);

            changePassword(app, "expired-pass", "Spring-2027");
            // After a successful change the user is sent back to log in, not logged in directly.
            app.waitFor("the login screen after the change", () -> app.content() instanceof LoginFragment && app.content().getView() != null);

            // Logging in with the new password proves the server stored the change.
            app.login("expired", "Spring-2027");
            app.waitFor("the first screen with the new password",
                    () -> users.hasApprovedLoggedUser() && app.content() != null && !(app.content() instanceof LoginFragment));
        }
    }

    /** Signs in on the server's SSO page as a browser does; returns the link it sends the browser back to. */
    private static String ssoSignIn(LocalServer server, String login, String password) throws Exception {
        // Every value is URL-encoded, so characters such as '&' or '=' in a password cannot split
        // the query.
        String query = "login=" + URLEncoder.encode(login, StandardCharsets.UTF_8) + "&passwd=" + URLEncoder.encode(password, StandardCharsets.UTF_8)
                + "&redirect_uri=" + URLEncoder.encode(SSO_RETURN, StandardCharsets.UTF_8);
        // NO_PROXY sends the request straight to the local server, whatever proxy the test machine
        // has set.
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + server.host() + "/sso?" + query).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, so the 302 and its Location header can be read here instead
        // of being fetched.
        http.setInstanceFollowRedirects(false);
        // The server answers with a redirect for both right and wrong credentials; the second test
        // relies on this for its refusal link.
        assertEquals(302, http.getResponseCode());
        return http.getHeaderField("Location");
    }

    /**
     * The confirmation code screen and the two-factor screen share the securityCode and btnSubmit
     * ids, so one helper serves both.
     */
    private static void submitCode(AppDriver app, String code) {
        type(app, R.id.securityCode, code);
        app.content().requireView().findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * The confirmation field gets the same value as the new password, so only the old password
     * decides the outcome.
     */
    private static void changePassword(AppDriver app, String oldPassword, String newPassword) {
        type(app, R.id.old_password, oldPassword);
        type(app, R.id.new_password, newPassword);
        type(app, R.id.conf_password, newPassword);
        app.content().requireView().findViewById(R.id.btnChangePassword).performClick();
    }

    /**
     * Targets whichever fragment is current. requireView throws IllegalStateException if that
     * fragment has no view yet, and the cast fails if the id is not an EditText.
     */
    private static void type(AppDriver app, int field, String text) {
        ((EditText) app.content().requireView().findViewById(field)).setText(text);
    }
}
