/*
 * Robolectric tests against a LocalServer synced as a technician through Providers. Filter strings
 * are parsed into one condition by the FilterParser bound in Koin, then run through the instance
 * store's getAllInstancesByConditions. The same synced record is then matched by
 * QuickSearchPresenterImpl, whose view is a proxy, and by CustomFilterHelper's offline check. The
 * last test rewrites a copy of the server's JSON data so that one meter record holds a list of
 * pump ids, syncs that model and queries it with a list condition.
 */
package com.lanberix.streamline.co.presenters.quick_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.streamline.co.presenter.quick_search.FilterParser;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.domain.entity.AliasCondition;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.Providers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Jobs (2) and (5): a model's synced records listed through a view filter (the co FilterParser the
 * program binds in Koin, then the records repository), and quick search matching a record by the
 * text of a quick-search field (QuickSearchPresenterImpl).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsFilterAndQuickSearchTest {

    /**
     * Wraps every test in this class in the rule that Providers gives.
     */
    @Rule
    public final TestRule preferences = Providers.preferencesThenStop();

    @Test
    public void recordsAreFilteredAndFoundByQuickSearch() throws Exception {
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);
            // Brings the model's records into the local store; the queries below read only that
            // store.
            co.syncRecords();

            FilterParser parser = KoinJavaComponent.get(FilterParser.class);
            assertEquals(1, find(co, parser, "serial = P-0001").size());
            assertEquals(1, find(co, parser, "name LIKE Pump AND serial = P-0001").size());
            assertEquals(0, find(co, parser, "name LIKE Pump AND serial = P-0002").size());
            // An empty filter finds one record, so the model has a single synced record here;
            // every other count says whether that record passes the filter.
            assertEquals("an empty filter lists all", 1, find(co, parser, "").size());
            assertEquals("brace-wrapped parts joined with AND", 1, find(co, parser, "{name LIKE Pump} AND {serial = P-0001}").size());
            // The quotes make P-0001, P-0009 a single value, which no serial equals, so nothing is
            // found.
            assertEquals("a quoted value keeps its comma", 0, find(co, parser, "serial = 'P-0001, P-0009'").size());

            // Record 101 is loaded with all its parts, so the presenter can read its field values.
            CustomInstance record = co.instances.getInstance(co.server, co.asset.getId(), 101, RecordParts.getFULL());
            QuickSearchPresenterImpl presenter = new QuickSearchPresenterImpl();
            presenter.setView(view(co.asset, Collections.singletonList("serial")));
            assertTrue(presenter.matches(record, "p-0001"));
            // The lower-case p-0001 matches the serial P-0001, but pump appears only in the
            // record's name, and name is not a quick-search field.
            assertFalse("only the quick-search fields are searched", presenter.matches(record, "pump"));
        }
    }

    @Test
    public void viewFilterInListWrittenWithSpacesMatchesItsFirstItem() throws Exception {
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);
            co.syncRecords();

            // The grid's offline check of a view filter (CustomFilterHelper.matchesFilter).
            CustomInstance record = co.instances.getInstance(co.server, co.asset.getId(), 101, RecordParts.getFULL());
            // The list is written with a space after the comma; the record's serial is its first
            // item, so IN holds and NOTIN does not.
            assertTrue(CustomFilterHelper.matchesFilter(co.server, co.asset, "serial IN [P-0001, P-0002]", record));
            assertFalse(CustomFilterHelper.matchesFilter(co.server, co.asset, "serial NOTIN [P-0001, P-0002]", record));
        }
    }

    /** A meter's list of pumps is stored as its value: a condition on the list finds the meter by a pump in it. */
    @Test
    public void listOfReferencesConditionFindsTheRecordWhoseListHoldsTheId() throws Exception {
        // The data file is read relative to the working directory; record 7002 gets a dynamic
        // field pumps whose value is the text [5001, 5003].
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement record : data.getAsJsonArray("custom_instances")) {
            if (record.getAsJsonObject().get("id").getAsInt() == 7002) {
                record.getAsJsonObject().getAsJsonArray("dynamic").add(
                        JsonParser.parseString("{\"id\": 713, \"alias\": \"pumps\", \"value\": \"[5001, 5003]\"}"));
            }
        }
        // The edited copy goes to a temporary file that is removed when the JVM exits, so the
        // shared data file is left unchanged.
        File copy = File.createTempFile("meter-pumps", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));

        try (LocalServer local = new LocalServer(copy.getPath())) {
            Providers co = Providers.coSyncedAsTech(local);
            // Syncs the records of model 70, the meters, from the edited data.
            co.instances.getUpdateInstancesByDateV2(co.server, 70, 0, "up", null, false);

            List<CustomInstance> meters = co.instances.getAllInstancesByConditions(co.server, 70, Collections.singletonList(
                    new AliasCondition(0, "pumps", "@>", Collections.singletonList(5003.0))), RecordParts.getHEADER());
            assertEquals(1, meters.size());
            assertEquals(7002, meters.get(0).getID());
        }
    }

    /**
     * Parses the filter for the model into one condition and returns the records that match it,
     * header parts only.
     */
    private static List<CustomInstance> find(Providers co, FilterParser parser, String filter) {
        return co.instances.getAllInstancesByConditions(co.server, co.asset.getId(),
                Collections.singletonList(parser.getConditions(co.asset, filter)), RecordParts.getHEADER());
    }

    /** The grid screen as the presenter sees it: its model and its quick-search fields. */
    private static QuickSearchView view(CustomObject asset, List<String> quickSearchFields) {
        // A dynamic proxy answers only the listed methods; every other method returns null.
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
