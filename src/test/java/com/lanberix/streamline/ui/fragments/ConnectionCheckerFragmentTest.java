package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.presenter.ResourceStatus;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;


/**
 * The connection checker, in the side menu before login, probes the configured server (TCP ping
 * to its port, device and network rows) in its table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConnectionCheckerFragmentTest {

    @Before
    public void tasksAfterTheCurrentMessage() {
        Handler ui = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(task -> ui.post(() -> AsyncTask.SERIAL_EXECUTOR.execute(task)));
    }

    @Test
    public void connectionCheckerProbesTheConfiguredServer() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            // A device set to the server's address and port in their own two settings.
            ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
            config.putString("settingHost", "127.0.0.1", false);
            config.putInt("settingPort", server.port, false);
            config.putBoolean("settingUseHTTPS", false, false);
            app.openMenuItem(R.drawable.ic_sliding_connection_checker);
            app.waitFor("the connection checker", () -> app.content() instanceof ConnectionCheckerFragment);
            View screen = app.content().requireView();
            screen.findViewById(R.id.buttonStart).performClick();
            TableLayout table = screen.findViewById(R.id.table);
            app.waitFor("all 16 rows", () -> table.getChildCount() == 16);

            assertEquals("127.0.0.1", value(table, app.main.getString(R.string.host)));
            assertEquals(String.valueOf(server.port), value(table, app.main.getString(R.string.port)));
            String ping = value(table, app.main.getString(R.string.ping));
            assertTrue(ping, ping.contains("Received = 4"));
        }
    }

    private static String value(TableLayout table, String key) {
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (key.contentEquals(((TextView) row.findViewById(R.id.key)).getText())) {
                return ((TextView) row.findViewById(R.id.value)).getText().toString();
            }
        }
        throw new AssertionError("no row " + key);
    }
}
