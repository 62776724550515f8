package com.lanberix.streamline.co.presenters.quick_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.co.presenter.quick_search.FilterParser;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.net.ServerSetup;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

/**
 * Jobs (2) and (5): a model's synced records listed through a view filter (the co FilterParser the
 * program binds in Koin, then the records repository), and quick search matching a record by the
 * text of a quick-search field (QuickSearchPresenterImpl).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsFilterAndQuickSearchTest {

    @Test
    public void recordsAreFilteredAndFoundByQuickSearch() throws Exception {
        try (LocalServer local = new LocalServer()) {
            ServerSetup.pointAtBareHost(local);
            ServerSetup.login("tech", "tech-pass");
            String server = DependencyInjector.getInstance(MultiServerProviderImpl.class).getDefaultHost();
            COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            CustomInstanceProvider instances = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            coProvider.syncFullMetaData(server);
            CustomObject asset = coProvider.getCustomBy("asset", server);
            instances.getUpdateInstancesByDateV2(server, asset.getId(), 0, "up", null, false);

            FilterParser parser = KoinJavaComponent.get(FilterParser.class);
            assertEquals(1, find(instances, server, asset, parser, "serial = P-0001").size());
            assertEquals(1, find(instances, server, asset, parser, "name LIKE Pump AND serial = P-0001").size());
            assertEquals(0, find(instances, server, asset, parser, "name LIKE Pump AND serial = P-0002").size());
            assertEquals("an empty filter lists all", 1, find(instances, server, asset, parser, "").size());

            CustomInstance record = instances.getInstance(server, asset.getId(), 101, RecordParts.getFULL());
            QuickSearchPresenterImpl presenter = new QuickSearchPresenterImpl();
            presenter.setView(view(asset, Collections.singletonList("serial")));
            assertTrue(presenter.matches(record, "p-0001"));
            assertFalse("only the quick-search fields are searched", presenter.matches(record, "pump"));
        }
    }

    private static List<CustomInstance> find(CustomInstanceProvider instances, String server, CustomObject asset,
                                             FilterParser parser, String filter) {
        return instances.getAllInstancesByConditions(server, asset.getId(),
                Collections.singletonList(parser.getConditions(asset, filter)), RecordParts.getHEADER());
    }

    /** The grid screen as the presenter sees it: its model and its quick-search fields. */
    private static QuickSearchView view(CustomObject asset, List<String> quickSearchFields) {
        return (QuickSearchView) Proxy.newProxyInstance(QuickSearchView.class.getClassLoader(),
                new Class<?>[]{QuickSearchView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCustomObject":
                            return asset;
                        case "getFieldsForQuickSearch":
                            return quickSearchFields;
                        case "getServer":
                            return asset.getServer();
                        case "isStillVisible":
                        case "isNoSearchResultsVisible":
                            return false;
                        case "getShowingSynchronizedInstancesCount":
                            return 0;
                        case "getShowingItems":
                        case "getSuitItemsFromCurrentView":
                        case "getAllItemsFromCurrentView":
                            return Collections.emptyList();
                        default:
                            return null;
                    }
                });
    }
}
