package com.lanberix.streamline.net;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.service.StreamlineEntryPoint;
import com.lanberix.streamline.testing.LocalServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Points the app at a LocalServer through its own settings and logs in as the login screen does. */
public final class ServerSetup {

    private ServerSetup() {
    }

    /** Readies the providers as the program does before a background task (StreamlineEntryPoint), then points them at the server. */
    public static void pointAt(LocalServer server) throws InterruptedException {
        initWorkManager();
        CountDownLatch latch = new CountDownLatch(1);
        StreamlineEntryPoint.onBackgroundTaskPreExecute(StreamlineApplication.Companion.getInstance(), latch);
        if (!latch.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("background preparation did not finish");
        }
        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        config.putString("settingHost", server.host(), false);
        config.putInt("settingPort", server.port, false);
        config.putBoolean("settingUseHTTPS", false, false);
        config.putString("settingHostAdditionalPath", "", false);
        DependencyInjector.getInstance(MultiServerProviderImpl.class).updateConfiguration();
    }

    /** Host artefact: Robolectric does not run androidx.startup's WorkManagerInitializer, which a device does. */
    private static void initWorkManager() {
        Context context = StreamlineApplication.Companion.getInstance();
        try {
            WorkManager.getInstance(context);
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
    }

    /** LoginProvider.login as LoginProcess runs it (off the main thread in the app; here inline). */
    public static void login(String user, String password) throws Exception {
        DependencyInjector.getInstance(LoginProviderImpl.class).login(user, password.toCharArray(), null);
    }
}
