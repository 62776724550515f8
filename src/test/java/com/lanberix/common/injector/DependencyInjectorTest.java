package com.lanberix.common.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.EquipmentProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.EquipmentProviderImpl;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.testing.Providers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The reflective injector as the app uses it: the application registers its Context, screens and
 * providers get their @Dependency fields filled (by the declared type or by the type the
 * annotation names), @Global types are built once, other types anew for each field.
 */
@RunWith(RobolectricTestRunner.class)
public class DependencyInjectorTest {

    @Rule
    public final TestRule preferences = Providers.preferencesThenStop();

    /** A consumer written like the app's dialogs and uploaders (injectDependency(this)). */
    static class Consumer {
        @Dependency
        Context context;
        @Dependency(type = ConfigProviderImpl.class)
        ConfigProvider configProvider;
        @Dependency(type = EquipmentProviderImpl.class)
        EquipmentProvider equipmentProvider;
        Object notInjected;
    }

    static class SubConsumer extends Consumer {
        @Dependency(type = EquipmentProviderImpl.class)
        EquipmentProvider ownEquipmentProvider;
    }

    static class NoDefaultConstructor {
        NoDefaultConstructor(int ignored) {
        }
    }

    static class BrokenConsumer {
        @Dependency
        NoDefaultConstructor dependency;
    }

    @Test
    public void fillsFieldsWithGlobalSingletonsAndNewInstances() throws Exception {
        SubConsumer consumer = new SubConsumer();
        DependencyInjector.injectDependency(consumer);

        // The application registered its context as a singleton in onCreate.
        assertSame(RuntimeEnvironment.getApplication().getApplicationContext(), consumer.context);
        // @Global: the same provider everywhere, itself injected (its own @Dependency fields).
        assertSame(DependencyInjector.getInstance(ConfigProviderImpl.class), consumer.configProvider);
        assertNotNull(field(consumer.configProvider, ConfigProviderImpl.class, "context"));
        assertTrue(field(consumer.configProvider, ConfigProviderImpl.class, "preferencesProvider") instanceof PreferencesProviderImpl);
        // Not @Global: a new instance for each field, inherited fields included.
        assertTrue(consumer.equipmentProvider instanceof EquipmentProviderImpl);
        assertTrue(consumer.ownEquipmentProvider instanceof EquipmentProviderImpl);
        assertNotSame(consumer.equipmentProvider, consumer.ownEquipmentProvider);
        assertEquals(null, consumer.notInjected);
    }

    @Test
    public void putSingletonAndClearReplaceWhatIsHandedOut() {
        ConfigProviderImpl replacement = new ConfigProviderImpl();
        DependencyInjector.putSingleton(ConfigProviderImpl.class, replacement);
        Consumer consumer = new Consumer();
        DependencyInjector.injectDependency(consumer);
        assertSame(replacement, consumer.configProvider);

        // The application's start: clear(), then its context again.
        DependencyInjector.clear();
        assertTrue(!DependencyInjector.containsSingleton(ConfigProviderImpl.class));
        DependencyInjector.putSingleton(Context.class, RuntimeEnvironment.getApplication());
        Providers.registerPreferences();
        assertNotSame(replacement, DependencyInjector.getInstance(ConfigProviderImpl.class));
    }

    @Test
    public void failuresNameTheClass() {
        try {
            DependencyInjector.injectDependency(new BrokenConsumer());
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("BrokenConsumer"));
        }
        try {
            DependencyInjector.getInstance(NoDefaultConstructor.class);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NoDefaultConstructor"));
        }
    }

    private static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
