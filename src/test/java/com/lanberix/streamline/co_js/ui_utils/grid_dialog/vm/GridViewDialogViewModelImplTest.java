/*
 * Checks that the record picker's grid view model queries the retriever again when the same search
 * text comes back after a clear. Every collaborator is a java.lang.reflect.Proxy; only the
 * retriever answers, recording the query of each getRecordsPart call, returning empty pages and
 * reporting a sync limit of 50. The others return null from every method. waitFor drains the
 * Robolectric main looper between short sleeps until the view model settles.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProvider;
import com.lanberix.streamline.co.providers.CustomViewProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.testing.Providers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The record picker's grid dialog (p.uiUtils.openView): its search box as the view model sees it,
 * with a retriever that records the query of each page it is asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class GridViewDialogViewModelImplTest {

    @Rule
    public final TestRule app = Providers.preferencesThenStop();

    @Test
    public void searchingTheSameTextAfterClearingSearchesAgain() throws Exception {
        // A thread-safe list, because waitFor reads it on the test thread while the view model's
        // loads may add to it from elsewhere.
        List<String> queries = new CopyOnWriteArrayList<>();
        RecordsRetriever retriever = proxy(RecordsRetriever.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getRecordsPart":
                    // The second argument of getRecordsPart is the query text; a clear shows up as
                    // an empty string.
                    queries.add((String) args[1]);
                    return Collections.emptyList();
                case "getSyncLimit":
                    return 50;
                default:
                    // Returning null is fine for object results, but any primitive-returning
                    // method reaching here would throw NullPointerException when the proxy unboxes
                    // it.
                    return null;
            }
        });
        GridViewDialogViewModelImpl vm = new GridViewDialogViewModelImpl(proxy(Logger.class, null), retriever,
                proxy(COProvider.class, null), proxy(CustomViewProvider.class, null), proxy(ConfigProvider.class, null),
                proxy(CustomAppearancesProvider.class, null), proxy(L10NProvider.class, null));

        vm.onSearchChanged("valve");
        waitFor("the search", () -> queries.size() == 1 && !vm.getSearchInProgress());
        vm.clearSearch();
        // clearSearch is expected to trigger one reload with no filter, making the second query
        // "".
        waitFor("the unfiltered reload", () -> queries.size() == 2 && !vm.getLoadingInProgress());
        // The same text typed again filters the list again.
        vm.onSearchChanged("valve");
        waitFor("the second search", () -> queries.size() == 3 && !vm.getSearchInProgress());
        // The expected list fixes the order: search, unfiltered reload, then the repeated search.
        assertEquals(Arrays.asList("valve", "", "valve"), queries);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A null handler is replaced by one that answers null, so unused collaborators can be
        // built without writing a handler each.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                handler != null ? handler : (proxy, method, args) -> null);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle plus 10 ms sleep, so about five seconds before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }
}
