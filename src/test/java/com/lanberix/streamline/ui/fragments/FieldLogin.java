package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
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

        // The merged manifest of a build carries Play services' version; this phone has its GPS on.
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putInt("com.google.android.gms.version", app.getResources().getInteger(R.integer.google_play_services_version));
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // On a device androidx.startup's provider initialises WorkManager; Robolectric runs no
        // startup initialisers. And this device has no browser with Custom Tabs for the SSO button.
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // On a device the google-services resources and FirebaseInitProvider set up Firebase,
        // which login uses for its push topic.
        if (FirebaseApp.getApps(app).isEmpty()) {
            // The merged manifest of a build lists the Firebase components of the AARs.
            ServiceInfo discovery = new ServiceInfo();
            discovery.packageName = app.getPackageName();
            discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
            discovery.metaData = new Bundle();
            for (String registrar : new String[]{"com.google.firebase.messaging.FirebaseMessagingRegistrar",
                    "com.google.firebase.datatransport.TransportRegistrar",
                    "com.google.firebase.installations.FirebaseInstallationsRegistrar"}) {
                discovery.metaData.putString("com.google.firebase.components:" + registrar, "com.google.firebase.components.ComponentRegistrar");
            }
            shadowOf(app.getPackageManager()).addOrUpdateService(discovery);
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setProjectId("streamline-local").setApiKey("local").build());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the login screen", () -> top(main) instanceof LoginFragment);

        // The server address as the settings screen stores it.
        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        config.putString("settingHost", server.host(), false);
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
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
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
