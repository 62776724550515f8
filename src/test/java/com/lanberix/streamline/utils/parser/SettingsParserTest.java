package com.lanberix.streamline.utils.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.entity.SettingsItem;
import com.lanberix.streamline.testing.Providers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * Settings as the Settings screen and the first start read them: SettingsParser gives the pages
 * and their items from res/xml/settings.xml, ConfigParser the typed defaults, and
 * ConfigProvider.setUpDefaultSettings stores them so the providers read them back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsParserTest {

    @Rule
    public final TestRule preferences = Providers.preferencesThenStop();

    @Test
    public void firstStartStoresTheDefaultsTheProvidersRead() {
        ConfigProviderImpl configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        assertEquals(-1, configProvider.getIntBy("settingPort", -1, false));

        configProvider.setUpDefaultSettings();

        assertEquals(8080, configProvider.getIntBy("settingPort", -1, false));
        assertTrue(configProvider.getBoolBy("settingUseHTTPS", false, false));
        assertFalse(configProvider.getBoolBy("settingMultipleServers", true, false));
        assertEquals("DEBUG", configProvider.getStringBy("settingLogLevel", false));
        assertEquals(1, configProvider.getIntBy("settingStartSync", -1, false));
        // Login copies the defaults into the user's settings (LoginProviderImpl.loadResourceForUser).
        configProvider.setUpUserDefaultSettings();
    }

    @Test
    public void pagesAndItemsComeFromTheSettingsFile() throws Exception {
        SettingsParser parser = DependencyInjector.getInstance(SettingsParser.class);

        List<String> allPages = parser.getSettingsPages(true);
        assertEquals("settings_page_main", allPages.get(0));
        List<String> visiblePages = parser.getSettingsPages(false);
        assertTrue(allPages.containsAll(visiblePages));
        for (String page : allPages) {
            boolean anyVisible = false;
            for (SettingsItem item : parser.getSettingsItems(page)) {
                anyVisible |= item.isVisible();
            }
            assertEquals(page, anyVisible, visiblePages.contains(page));
        }

        List<SettingsItem> main = parser.getSettingsItems("settings_page_main");
        SettingsItem port = find(main, "settingPort");
        assertEquals(SettingsItem.Type.NUMERIC, port.getType());
        assertTrue(port.needReload());
        SettingsItem.NumericValidation range = (SettingsItem.NumericValidation) port.getValidation();
        assertEquals(Integer.valueOf(1), range.getMin());
        assertEquals(Integer.valueOf(65535), range.getMax());
        assertEquals("settingMultipleServers", find(main, "settingHostSecond").getDependentFrom());
        assertEquals(16, find(main, "settingFileTransferNetwork").getMultiVariants().size());
        assertTrue(parser.getSettingsItems("no_such_page").isEmpty());
    }

    @Test
    public void configParserTypesDefaultsByItemType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigParser parser = new ConfigParser();
        assertEquals(8080, parser.getConfig(context, "settingPort"));
        assertEquals(Boolean.TRUE, parser.getConfig(context, "settingUseHTTPS"));
        assertEquals("English", parser.getConfig(context, "settingLanguage"));
        assertNull(parser.getConfig(context, "noSuchSetting"));
        Map<String, Object> all = parser.getAllConfigs(context);
        assertEquals(8080, all.get("settingPort"));
        assertEquals("", all.get("settingHost"));
    }

    private static SettingsItem find(List<SettingsItem> items, String key) {
        for (SettingsItem item : items) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        throw new AssertionError("no item " + key);
    }
}
