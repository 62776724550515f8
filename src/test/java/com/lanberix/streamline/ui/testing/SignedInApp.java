package com.lanberix.streamline.ui.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.service.StreamlineEntryPoint;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app as a user has it after signing in: the local server running, the settings pointing at
 * it, MainActivity up and the user logged in through the login screen's provider. Screens are then
 * opened through the side menu's presenter.
 */
public final class SignedInApp implements AutoCloseable {

    public final LocalServer server;
    public MainActivity activity;

    public SignedInApp() throws Exception {
        server = new LocalServer();
    }

    /** MainActivity up on the login screen, then signed in as this user. */
    public SignedInApp start(String login, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device always has the user's rotation setting, which MainActivity reads.
        Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0);
        // On a device androidx.startup's provider initialises WorkManager; Robolectric runs no
        // startup initialisers.
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialised) {
            // fine
        }
        // This device has no browser with Custom Tabs (the login screen's SSO binds to one).
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start's background task shows the login screen; the login waits for the service's
        // global tasks as LoginProcess does.
        assertTrue("login screen shown", await(() -> top() instanceof LoginFragment));
        assertTrue("start tasks done", await(() -> !StreamlineEntryPoint.isRunningGlobalTasks()));
        // The server address as the settings screen stores it.
        ConfigProvider config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        config.putString("settingHost", "127.0.0.1", false);
        config.putInt("settingPort", server.port, false);
        config.putBoolean("settingUseHTTPS", false, false);
        DependencyInjector.getInstance(MultiServerProviderImpl.class).updateConfiguration();

        LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);
        inBackground(() -> {
            loginProvider.login(login, password.toCharArray(), null);
            return null;
        });
        UserProvider users = DependencyInjector.getInstance(UserProviderImpl.class);
        assertTrue("signed in", users.hasLoggedUser());
        users.markUserCompletedLogin();
        idle();
        return this;
    }

    /** Clicks the side menu's item with this id, as the user does. */
    public AboveFragment open(int menuItemId) {
        MainMenuPresenterImpl presenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
        presenter.rebuildMenu();
        idle();
        MainMenuListItem found = null;
        for (MainMenuListItem item : presenter.getFilteredBottomMenu("")) {
            if (item.id == menuItemId) {
                found = item;
            }
        }
        assertTrue("the menu has the item", found != null);
        presenter.onMenuItemClick(found);
        idle();
        return top();
    }

    public AboveFragment top() {
        return DependencyInjector.getInstance(NavigationManager.class).getTopPage();
    }

    /** Runs work off the main thread, as the app's tasks do, keeping the main looper going. */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        t.start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (t.isAlive() && System.currentTimeMillis() < deadline) {
            idle();
            t.join(20);
        }
        if (t.isAlive()) {
            StringBuilder where = new StringBuilder();
            for (java.util.Map.Entry<Thread, StackTraceElement[]> th : Thread.getAllStackTraces().entrySet()) {
                where.append("\nTHREAD ").append(th.getKey().getName());
                for (StackTraceElement e : th.getValue()) {
                    where.append("\n    at ").append(e);
                }
            }
            throw new AssertionError("background work did not finish in time:" + where);
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Polls the condition, keeping the main looper going, for up to a few seconds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        server.close();
    }
}
