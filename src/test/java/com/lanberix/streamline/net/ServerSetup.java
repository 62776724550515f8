package com.lanberix.streamline.net;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.service.StreamlineEntryPoint;
import com.lanberix.streamline.testing.LocalServer;

import org.robolectric.Shadows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Points the app at a LocalServer through its own settings and logs in as the login screen does. */
public final class ServerSetup {

    private ServerSetup() {
    }

    /** Readies the providers as the program does before a background task (StreamlineEntryPoint), then points them at the server. */
    public static void pointAt(LocalServer server) throws InterruptedException {
        pointAt(server.host(), server.port);
    }

    /**
     * For jobs that use both of the app's clients: the new REST client (BaseUrlMapperDefault)
     * appends settingPort to settingHost, the legacy queue (HttpUploaderDecorator) uses
     * settingHost alone, so on a device the port is the scheme's default. Here settingHost is the
     * bare loopback and its default-port requests are routed to the server (an HTTP proxy hop).
     */
    public static void pointAtBareHost(LocalServer server) throws InterruptedException {
        defaultPortTo = server.port;
        pointAt("127.0.0.1", server.port);
    }

    /** The local port that requests to the loopback's default port go to (0: none). */
    private static int defaultPortTo;

    public static void pointAt(RecordingFront front) throws InterruptedException {
        pointAt(front.host(), front.port());
    }

    private static void pointAt(String host, int port) throws InterruptedException {
        initWorkManager();
        initFirebase();
        CountDownLatch latch = new CountDownLatch(1);
        StreamlineEntryPoint.onBackgroundTaskPreExecute(StreamlineApplication.Companion.getInstance(), latch);
        if (!latch.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("background preparation did not finish");
        }
        // The UI start's first-run step (StreamlineEntryPoint.InitForUITask): default settings.
        DependencyInjector.getInstance(UseCaseProvider.class).getFirstEverStartUseCase().checkForFirstStart();
        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        config.putString("settingHost", host, false);
        config.putInt("settingPort", port, false);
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

    /**
     * Firebase (FirebaseInitProvider, set up by res/values/google_services.xml) talks to Google
     * when login subscribes to its topic: keep tests off the network by sending every host but
     * the loopback to a closed local port. Starts FirebaseApp as its provider does if the
     * provider has not run.
     */
    private static void initFirebase() {
        Context context = StreamlineApplication.Companion.getInstance();
        routeDefaultPortTo(defaultPortTo);
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
    }

    /** Routes requests to the loopback's default port to this local port (0: none), and every other host but the loopback to a closed port. */
    public static void routeDefaultPortTo(int port) {
        defaultPortTo = port;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if ("127.0.0.1".equals(host) && uri.getPort() == -1 && defaultPortTo > 0) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", defaultPortTo)));
                }
                if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** LoginProvider.login as LoginProcess runs it: off the main thread (the main looper idles meanwhile). */
    public static void login(String user, String password) throws Exception {
        LoginProviderImpl provider = DependencyInjector.getInstance(LoginProviderImpl.class);
        offMain(() -> provider.login(user, password.toCharArray(), null));
    }

    public interface Work {
        void run() throws Exception;
    }

    /** Runs work on a background thread, as the app's tasks do, idling the main looper until it ends. */
    public static void offMain(Work work) throws Exception {
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (thread.isAlive() && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            thread.join(20);
        }
        if (thread.isAlive()) {
            throw new IllegalStateException("background work did not end");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
