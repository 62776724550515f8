package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * What the field-work tests share: the device state Robolectric lacks, the app pointed at the
 * local server the way its settings do, and a user's login through the login screen of
 * MainActivity.
 */
final class FieldLogin {

    private FieldLogin() {
    }

    /** Starts MainActivity against the server and logs in as tech through the login screen. */
    static MainActivity login(LocalServer server) {
        Application app = RuntimeEnvironment.getApplication();
        // A device always has the user's rotation setting and, here, the location permission.
        Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // On a device androidx.startup's provider initialises WorkManager; Robolectric runs no
        // startup initialisers. And this device has no browser with Custom Tabs for the SSO button.
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the login screen", () -> top(main) instanceof LoginFragment);

        // The server address as the settings screen stores it.
        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        config.putString("settingHost", "127.0.0.1", false);
        config.putInt("settingPort", server.port, false);
        config.putBoolean("settingUseHTTPS", false, false);
        DependencyInjector.getInstance(MultiServerProviderImpl.class).updateConfiguration();

        Fragment login = top(main);
        ((EditText) login.requireView().findViewById(R.id.userName)).setText("tech");
        ((EditText) login.requireView().findViewById(R.id.password)).setText("tech-pass");
        login.requireView().findViewById(R.id.btnLogin).performClick();
        waitFor("the first screen after login", () -> top(main) != null && !(top(main) instanceof LoginFragment));
        return main;
    }

    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs the main looper until the condition holds, for at most a few seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
