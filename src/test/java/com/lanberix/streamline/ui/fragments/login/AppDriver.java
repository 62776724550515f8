package com.lanberix.streamline.ui.fragments.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.activity.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: starts MainActivity to its login screen, types into the login
 * form, and waits (idling the main looper) for what the app shows.
 */
public final class AppDriver {

    public final MainActivity main;

    private AppDriver(MainActivity main) {
        this.main = main;
    }

    /** Starts the app to its login screen, with the device state a phone always has. */
    public static AppDriver startToLoginScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A device always has the user's rotation setting, which MainActivity reads.
        Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0);
        // On a device androidx.startup's InitializationProvider (in the manifest) initialises
        // WorkManager when the process starts; Robolectric creates providers only when queried.
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        // A device without a Custom Tabs browser: the login screen's SSO binding is refused.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);

        AppDriver driver = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
        driver.waitFor("the login screen", () -> driver.content() instanceof LoginFragment);
        return driver;
    }

    /** Points the app at the local server the way its settings do. */
    public static void pointAt(LocalServer server) {
        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        config.putString("settingHost", server.host(), false);
        config.putInt("settingPort", server.port, false);
        config.putBoolean("settingUseHTTPS", false, false);
    }

    public Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public Fragment menu() {
        return main.getSupportFragmentManager().findFragmentById(R.id.leftDrawer);
    }

    /** Types the credentials into the login screen and presses its login button. */
    public void login(String user, String password) {
        View screen = content().requireView();
        ((EditText) screen.findViewById(R.id.userName)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    /** True if a shown view (e.g. a toast) has exactly this text. */
    public boolean shows(String text) {
        return shows(main.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    public String text(int stringId) {
        return main.getString(stringId);
    }

    /** Idles the main looper until the condition holds; the app works on background threads. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                dump(main.getWindow().getDecorView(), "");
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
