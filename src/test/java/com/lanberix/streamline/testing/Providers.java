package com.lanberix.streamline.testing;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.net.ServerSetup;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's providers for tests that use them without its screens: the preferences registered
 * before each test and the application stopped after it (preferencesThenStop), or a login as tech
 * at a LocalServer with the custom-object models synced (coSyncedAsTech).
 */
public final class Providers {

    /** The default host of the logged-in session. */
    public final String server;
    public final CustomInstanceProvider instances;
    /** The seed's "asset" model as synced. */
    public final CustomObject asset;

    private Providers(String server, CustomInstanceProvider instances, CustomObject asset) {
        this.server = server;
        this.instances = instances;
        this.asset = asset;
    }

    /** As the app's start does (StreamlineEntryPoint.initPreferences) before providers are used. */
    public static void registerPreferences() {
        DependencyInjector.putSingleton(PreferencesProviderImpl.class,
                new PreferencesProviderImpl(RuntimeEnvironment.getApplication()));
    }

    /** registerPreferences before each test; after it the application is stopped (the next test's application starts Koin again in this JVM). */
    public static TestRule preferencesThenStop() {
        return new ExternalResource() {
            @Override
            protected void before() {
                registerPreferences();
            }

            @Override
            protected void after() {
                ((StreamlineApplication) RuntimeEnvironment.getApplication()).stop();
            }
        };
    }

    /** Points the app at the server and logs in as tech as the login screen does; returns the default host. */
    public static String loginAsTech(LocalServer local) throws Exception {
        ServerSetup.pointAtBareHost(local);
        ServerSetup.login("tech", "tech-pass");
        return DependencyInjector.getInstance(MultiServerProviderImpl.class).getDefaultHost();
    }

    /** loginAsTech, then the models' definitions synced (COProvider.syncFullMetaData). */
    public static Providers coSyncedAsTech(LocalServer local) throws Exception {
        String server = loginAsTech(local);
        COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        CustomInstanceProvider instances = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        coProvider.syncFullMetaData(server);
        return new Providers(server, instances, coProvider.getCustomBy("asset", server));
    }

    /** The asset model's records synced from the server. */
    public List<CustomInstance> syncRecords() throws Exception {
        return instances.getUpdateInstancesByDateV2(server, asset.getId(), 0, "up", null, false);
    }
}
