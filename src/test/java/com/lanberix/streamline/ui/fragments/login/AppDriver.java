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

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.activity.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: starts MainActivity to its login screen, types into the login
 * form, and waits (idling the main looper) for what the app shows.
 */
public final class AppDriver {

    public final MainActivity main;

    /** Texts of the views the app has put over its screen (its toasts), in order. */
    private final List<String> overlays = new CopyOnWriteArrayList<>();

    private AppDriver(MainActivity main) {
        this.main = main;
        ViewGroup root = main.findViewById(android.R.id.content);
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                collectTexts(child, overlays);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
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
        // On a device the google-services resources and FirebaseInitProvider set up Firebase, whose
        // messaging login subscribes to.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setProjectId("streamline-local").setApiKey("local").build());
        }

        AppDriver driver = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
        driver.waitFor("the login screen", () -> driver.content() instanceof LoginFragment);
        return driver;
    }

    /** Points the app at the local server the way its settings do (login re-reads them). */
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

    /** True if the app has shown a toast with this text. */
    public boolean toasted(String text) {
        return overlays.contains(text);
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Idles the main looper until the condition holds; the app works on background threads. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "; toasts shown: " + overlays);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
