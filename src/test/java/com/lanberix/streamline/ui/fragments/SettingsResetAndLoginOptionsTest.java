/*
 * Covers settings reached from the login screen's gear under Robolectric, without a server. One
 * test changes the port, resets to defaults and waits until both the list and the config store
 * show 8080. The other turns on the SSO button and the "Forgot password?" link, then returns to
 * login to see both shown. openSettings waits until the advanced page header row is found, so
 * later row lookups run against a filled list. row turns a missing title into an AssertionError,
 * and value reads a row's value text or an empty string.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Settings from the login screen's gear: "Reset to defaults" puts a changed setting back and
 * redraws the list (its page headers included); the login screen's SSO button and "Forgot
 * password?" link are turned on there (res/xml/settings.xml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsResetAndLoginOptionsTest {

    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void resetToDefaultsPutsAChangedSettingBack() throws Exception {
        AppDriver app = openSettings();
        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        String port = app.main.getString(R.string.settingPort);
        // Stored directly rather than through the UI; updateItemsValues then redraws the list with
        // 9191, so the reset has a visible change to undo.
        config.putInt("settingPort", 9191, false);
        ((SettingsFragment) app.content()).updateItemsValues();

        ((SettingsFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_settings_item_reset_defaults));
        // The confirmation dialog's tag is the reset_defaults string itself.
        String tag = app.main.getString(R.string.reset_defaults);
        app.dialog(tag).requireDialog().findViewById(R.id.buttonPositive).performClick();

        // the list and the stored setting are both put back (the store may follow the list)
        app.waitFor("the default value back in the list and stored", () -> "8080".contentEquals(value(row(app, port)))
                && config.getIntBy("settingPort", 0, false) == 8080);
    }

    @Test
    public void ssoButtonAndForgotPasswordLinkAreTurnedOnInSettings() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();
        View login = app.content().requireView();
        // Both are hidden before the settings change, so the later shown state comes from the
        // change.
        assertFalse(login.findViewById(R.id.btnSSOLogin).isShown());
        assertFalse(login.findViewById(R.id.btnForgotPas).isShown());

        openSettings(app);
        // Each click toggles its setting on; the wait confirms both are stored as true.
        row(app, app.main.getString(R.string.settingsSSOCustomEnabled)).performClick();
        row(app, app.main.getString(R.string.settingsForgotPassword)).performClick();
        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        app.waitFor("both stored", () -> config.getBoolBy("settingsSSOCustomEnabled") && config.getBoolBy("settingsForgotPassword"));

        // Going back reopens the login screen, which must now read the two settings.
        DependencyInjector.getInstance(NavigationManager.class).navigateBack();
        // getView is checked before requireView, which would throw while the fragment has no view.
        app.waitFor("the login screen with the SSO button and the link", () -> app.content() instanceof LoginFragment
                && app.content().getView() != null
                && app.content().requireView().findViewById(R.id.btnSSOLogin).isShown()
                && app.content().requireView().findViewById(R.id.btnForgotPas).isShown());
    }

    private static AppDriver openSettings() throws InterruptedException {
        AppDriver app = AppDriver.startToLoginScreen();
        openSettings(app);
        return app;
    }

    private static void openSettings(AppDriver app) throws InterruptedException {
        app.content().requireView().findViewById(R.id.btnUserSettings).performClick();
        String advanced = app.main.getString(R.string.settings_page_advanced);
        // The advanced page header is on the second page, so finding it means the list's rows have
        // been bound.
        app.waitFor("the Settings screen", () -> app.content() instanceof SettingsFragment && app.content().getView() != null
                && findRow(app, advanced) != null);
    }

    private static RecyclerView list(AppDriver app) {
        return app.content().requireView().findViewById(R.id.recyclerView);
    }

    private static View findRow(AppDriver app, String title) {
        return AppDriver.row(list(app), title);
    }

    private static View row(AppDriver app, String title) {
        View row = findRow(app, title);
        if (row == null) {
            throw new AssertionError("no setting " + title);
        }
        return row;
    }

    private static CharSequence value(View row) {
        TextView value = row.findViewById(R.id.value);
        // Rows without a value view give an empty text rather than null.
        return value == null ? "" : value.getText();
    }
}
