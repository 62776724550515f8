/*
 * Runs the quick search for a list screen. It filters the items already shown, using a per-item
 * cache of visible text, then waits a configured delay and fetches more matches from the server,
 * or from local data when offline. The shared state is currentViewItems and cellCache, guarded
 * together with view by cacheMonitor. UpdateCacheTask threads write that state, and filterMatching
 * and SearchInstancesTask read it. setView with a non-null view runs init, which sets the delay
 * and minimum query length. Those values must be set before text changes start searches, and
 * stopSearch cancels the current SearchInstancesTask.
 */
package com.lanberix.streamline.co.presenters.quick_search;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.dialogs.GeoSearchDialogFragment;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.CustomLayoutHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetworkManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QuickSearchPresenterImpl implements QuickSearchPresenter {

    /**
     * Server-side config keys, read only when ConfigHelper does not allow the user's own
     * quick-search settings.
     */
    private static final String KEY_SEARCH_DELAY_SERVER = "input_delay_to_perform_search";
    private static final String KEY_MIN_QUERY_LENGTH_SERVER = "number_of_chars_to_perform_search";
    final static Logger log = LoggerFactory.getLogger(QuickSearchPresenterImpl.class);

    protected QuickSearchView view;
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    protected CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    protected NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
    protected L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);

    /**
     * Items whose visible text has been put into cellCache. rebuildCache replaces the whole list,
     * appendToCache extends it, and getVisibleInstancesByQuery may refill it from the view without
     * adding cache entries.
     */
    List<QuickSearchItem> currentViewItems;
    /**
     * Visible cell texts keyed by item ID. COPredicates.containsKeyword receives this map when
     * matching a query.
     */
    SparseArrayCompat<List<String>> cellCache;

    /**
     * Lock shared by the UI callbacks, the cache threads and the search task for reading or
     * replacing view, currentViewItems and cellCache.
     */
    private final Object cacheMonitor = new Object();
    QuickSearchPresenter.SearchProvider searchProvider;
    private int minQueryLength;
    /**
     * Delay in seconds before the remote search starts. waitDelay converts it with
     * TimeUnit.SECONDS.
     */
    int searchDelay;
    /**
     * The latest search task. stopSearch cancels it before afterSearchTextChanged replaces it with
     * a new one.
     */
    private SearchInstancesTask task;

    /**
     * Fallbacks passed to getIntBy are 2 seconds of delay and 3 characters. Because setView calls
     * this, the settings are read again on every attach.
     */
    private void init() {
        if (ConfigHelper.isAllowedToChangeQuickSearchSettings()) {
            searchDelay = configProvider.getIntBy("settingQuickSearchInputDelay", 2);
            minQueryLength = configProvider.getIntBy("settingQuickSearchCharsNumber", 3);
        } else {
            searchDelay = configProvider.getIntBy(KEY_SEARCH_DELAY_SERVER, 2);
            minQueryLength = configProvider.getIntBy(KEY_MIN_QUERY_LENGTH_SERVER, 3);
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        // True lets the caller leave the screen. With a query entered, the back press instead
        // clears the search and is consumed.
        if (view == null || view.getEnteredSearchQuery().isEmpty()) {
            return true; // We can exit from the activity
        }
        onSearchStopClick();
        return false;
    }

    private void stopSearch() {
        if (task != null) {
            // cancel(true) may interrupt the background thread. If it is sleeping in waitDelay,
            // the interrupt is logged and the following isCancelled check ends the task.
            task.cancel(true);
        }
        if (view != null && view.isStillVisible()) {
            view.forbidSearchScrollListener();
        }
    }

    @Override
    public void afterSearchTextChanged(String textBefore, String textAfter) {
        // Typing more characters while the no-results message is shown starts no new search and
        // leaves the screen as it is.
        if ((textAfter.length() > textBefore.length())
                && view.isNoSearchResultsVisible()) {
            return;
        }
        // Only lengths are compared, so any edit that keeps the length returns here.
        if (textAfter.length() == textBefore.length()) {
            // just text selection changed; text not changed -> do nothing
            return;
        }

        stopSearch();
        view.hideSearchProgress();
        view.hideNoSearchResultsMessage();
        if (textAfter.length() == 0) {
            // request replacing list to default
            view.hideSearchStopButton();
            view.showLastInstancesForView();
            view.enableDefaultScrollListener();
        } else {
            // request showing 'stop search' button
            view.showSearchStopButton();
        }
        // With minQueryLength 3, typing "ab" only toggles the UI, while "abc" starts a task. Any
        // earlier task was already cancelled by stopSearch above.
        if (textAfter.length() >= minQueryLength) {
            task = new SearchInstancesTask();
            task.execute(textAfter);
        }

    }

    @Override
    public void setView(QuickSearchView view) {
        // The view is swapped under the lock so a cache pass or filter holding cacheMonitor
        // finishes with one consistent view.
        synchronized (cacheMonitor) {
            this.view = view;
            if (view != null) {
                init();
            }
        }
    }

    @Override
    public void onSearchStopClick() {
        stopSearch();
        // The view calls are wrapped so that an exception from them, for example with no view set,
        // is logged rather than thrown to the caller.
        try {
            view.hideSearchProgress();
            view.clearSearchEdit();
            view.hideSearchStopButton();
            view.showLastInstancesForView();
            view.enableDefaultScrollListener();
        } catch (Exception e) {
            log.toError(e);
        }
    }

    @Override
    public void onCustomViewFilledWithInstances() {
        // The view now holds a fresh set of items, so any running search is cancelled and the
        // whole cache is rebuilt on a new thread.
        stopSearch();
        new UpdateCacheTask().start();
    }

    @Override
    public void onSwipeRefresh() {
        onSearchStopClick();
    }

    @Override
    public void onViewDetach() {
        stopSearch();
    }

    @Override
    public String getSearchEditHint() {
        // With minQueryLength 3 the hint reads: start text, a space, 3, a space, end text.
        return l10n.getStringFor(R.string.hint_quick_search_start) + " " +
                minQueryLength + " " + l10n.getStringFor(R.string.hint_quick_search_end);
    }

    @Override
    public void onNewItemsAppendedToView(QuickSearchItem[] items) {
        new UpdateCacheTask(items).start();
    }

    @Override
    public void setSearchProvider(SearchProvider searchProvider) {
        this.searchProvider = searchProvider;
    }

    @Override
    public QuickSearchView getView() {
        return view;
    }

    @Override
    public boolean matches(QuickSearchItem searchItem, String query) {
        // Wraps the single item in a list so it goes through the same filter. It matches if it
        // survives filtering.
        ArrayList<QuickSearchItem> searchItemList = new ArrayList<>(1);
        searchItemList.add(searchItem);
        return filterMatching(query, searchItemList).size() > 0;
    }

    private List<QuickSearchItem> filterMatching(String query, List<QuickSearchItem> itemsForFilter) {
        // Filters a copy, because CollectionUtils.filter removes non-matching elements in place
        // and the caller's list must stay intact.
        List<QuickSearchItem> items = new ArrayList<>(itemsForFilter);
        synchronized (cacheMonitor) {
            // the view may already be detached
            if (view == null) return items;
            List<String> fieldsForQuickSearch = view.getFieldsForQuickSearch();
            // Configured quick-search field aliases take priority. Without them, matching uses the
            // fields of the current view's layout.
            if (fieldsForQuickSearch != null && !fieldsForQuickSearch.isEmpty()) {
                CollectionUtils.filter(items,
                        COPredicates.containsKeyword(view.getCustomObject().makeFieldsListByAliases(fieldsForQuickSearch), fieldsForQuickSearch, cellCache, query));
            } else {
                CollectionUtils.filter(items,
                        COPredicates.containsKeyword(view.getCustomObject(), query, view.getCustomView().layout, cellCache));
            }
        }
        return items;
    }

    /**
     * Fills cellCache on a plain thread. It holds cacheMonitor for its whole run, so
     * filterMatching and searches wait until the cache pass ends. With no items it rebuilds the
     * cache from the view, and with items it appends them.
     */
    final class UpdateCacheTask extends Thread {

        private QuickSearchItem[] itemsForAppend;
        private boolean isCancelled;

        public UpdateCacheTask() {
            this(null);
        }

        public UpdateCacheTask(QuickSearchItem[] itemsForAppend) {
            this.itemsForAppend = itemsForAppend;
        }

        @Override
        public void run() {
            synchronized (cacheMonitor) {
                if (isCancelled || view == null) {
                    return;
                }
                if (itemsForAppend != null) {
                    appendToCache();
                } else {
                    rebuildCache();
                }
            }
        }

        void appendToCache() {
            if (currentViewItems == null) {
                currentViewItems = new ArrayList<>();
            }
            if (cellCache == null) {
                cellCache = new SparseArrayCompat<>();
            }

            for (QuickSearchItem searchItem : itemsForAppend) {
                // Items already cached are skipped, by equals, so re-appended or duplicate items
                // are not computed twice.
                if (currentViewItems.contains(searchItem)) {
                    continue;
                }
                if (isCancelled || view == null) {
                    return;
                }
                List<String> cellVisibleTextList = makeVisibleTextList(searchItem);
                // A cancel or detach during the text computation leaves the item out of both
                // currentViewItems and cellCache, so the two stay in step.
                if (isCancelled || view == null) {
                    return;
                }
                currentViewItems.add(searchItem);
                int id = searchItem.getID();
                cellCache.put(id, cellVisibleTextList);
            }
        }

        List<String> makeVisibleTextList(QuickSearchItem searchItem) {
            // Items that are not custom instances still get an entry, an empty list, so they are
            // cached but match on no text.
            if (searchItem.getType() != QuickSearchItemType.CUSTOM_INSTANCE) {
                return Collections.emptyList();
            }
            List<String> cellVisibleTextList = new ArrayList<>();
            if (view == null) {
                // the view may already be detached
                return cellVisibleTextList;
            }
            List<String> fieldsForQuickSearch = view.getFieldsForQuickSearch();
            // Alias mode takes the visual value of each configured field, and empty values are
            // left out.
            if (fieldsForQuickSearch != null && !fieldsForQuickSearch.isEmpty()) {
                for (String alias : fieldsForQuickSearch) {
                    CField field = view.getCustomObject().getCopyCustomFieldBy(alias);
                    String value = COFieldHelper.getVisualValueByAlias((CustomInstance) searchItem, field, null);
                    if (!TextUtils.isEmpty(value)) {
                        cellVisibleTextList.add(value);
                    }
                }
            } else {
                CustomLayout currentLayout = view.getCustomView().layout;
                if (currentLayout == null || currentLayout.cells == null) {
                    return cellVisibleTextList;
                }

                // Iterates a copy of the cell list. The cells themselves are shared, and setField
                // below replaces their field.
                for (LayoutCell currentCell : new ArrayList<>(currentLayout.cells)) {
                    if (isCancelled || view == null || !view.isStillVisible()) {
                        // detach from activity is possible
                        return cellVisibleTextList;
                    }
                    // Cells without a field are skipped, and only FIELD cells add text.
                    if (currentCell.getField() == null) continue;
                    int id = currentCell.getField().getId();
                    if (currentCell.type == LayoutCellVisibilityType.FIELD) {
                        CField field = view.getCustomObject().getCopyCustomFieldBy(id);
                        if (field == null) {
                            continue;
                        }
                        // Dynamic values for this instance are applied to a copy of the field,
                        // which is then set on the cell so getVisibleTextForCell renders this
                        // item's value.
                        COFieldHelper.findAndApplyDynamic(field, (CustomInstance) searchItem);
                        currentCell.setField(field);
                        cellVisibleTextList.add(CustomLayoutHelper.getVisibleTextForCell(currentCell).toString());
                    }
                    if (isCancelled) {
                        return cellVisibleTextList;
                    }
                }
            }
            return cellVisibleTextList;
        }

        void rebuildCache() {
            // Both collections are replaced. A break on cancel or detach leaves later items
            // without cache entries.
            currentViewItems = new ArrayList<>(view.getAllItemsFromCurrentView());
            cellCache = new SparseArrayCompat<>(currentViewItems.size());
            for (QuickSearchItem searchItem : currentViewItems) {
                if (isCancelled || view == null || !view.isStillVisible()) {
                    break; // detach from activity is possible
                }
                List<String> cellVisibleTextList = makeVisibleTextList(searchItem);
                if (isCancelled || view == null || !view.isStillVisible()) {
                    break;
                }
                int id = searchItem.getID();
                cellCache.put(id, cellVisibleTextList);
            }
        }

        public void cancel() {
            isCancelled = true;
        }
    }

    /**
     * Two-phase search. Cached visible items are filtered at once, then after searchDelay the
     * server, or offline local data, is queried. Remote items are then published through
     * onProgressUpdate.
     */
    private class SearchInstancesTask extends AsyncTask<String, List<? extends QuickSearchItem>, Void> {

        String query;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Scroll-driven appending of the normal list is turned off while the search runs.
            view.disableAppendByScroll();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                query = params[0];
                log.toTrace(String.format("Quick search: start search task by query '%s'", query));
                List<QuickSearchItem> localSearchResults = getVisibleInstancesByQuery();
                log.toTrace(String.format("Quick search: found '%s' visible records", localSearchResults.size()));
                if (!isCancelled() && view != null) {
                    view.showLocalSearchResults(localSearchResults);
                }

                log.toTrace(String.format("Quick search: wait %s seconds before start searching", searchDelay));
                // After the delay, a cancelled task or a detached view ends the search before any
                // network work.
                waitDelay();
                if (isCancelled() || view == null) {
                    log.toTrace("Quick search: stop task, it is cancelled or no view for now");
                    return null;
                }
                log.toTrace("Quick search: show search progress and start searching");
                view.showSearchProgress();

                List<? extends QuickSearchItem> listServerResult;
                // Offline, the view's own suitable items replace the server query. An error is
                // shown when neither phase found anything, otherwise a warning that results are
                // local only.
                if ((!networkManager.isInternetAvailable())) {
                    listServerResult = getLocalInstancesByQuery();
                    if (listServerResult.isEmpty() && localSearchResults.isEmpty()) {
                        showErrorOnNoItemsInOffline();
                    } else {
                        view.showWarning(l10n.getStringFor(R.string.quick_search_offline_only_local_warn));
                    }
                } else {
                    listServerResult = getServerInstancesByQuery();
                }
                if (!listServerResult.isEmpty()) {
                    int coID = view.getCustomObject().getId();
                    String serverUrl = view.getServer();
                    // Drops remote items already in the local results for this server and object,
                    // so none are shown twice.
                    CollectionUtils.filter(listServerResult, COPredicates.notInListOfQuickSearch(serverUrl, localSearchResults, coID));
                    if (!listServerResult.isEmpty()) {
                        // New items go into the cache on a separate thread and are then handed to
                        // the UI thread through publishProgress.
                        onNewItemsAppendedToView(listServerResult.toArray(new QuickSearchItem[0]));
                        publishProgress(listServerResult);
                    }
                }
            } catch (StatusException ex) {
                // Server errors are shown only if the search was not cancelled meanwhile.
                if (!isCancelled()) {
                    view.showError(ex.getMessage());
                }
            }
            return null;
        }

        private void showErrorOnNoItemsInOffline() {
            if (onGeoSearch()) {
                view.showError(l10n.getStringFor(R.string.quick_search_offline_error_geo));
            } else {
                view.showError(l10n.getStringFor(R.string.quick_search_offline_error));
            }
        }

        private boolean onGeoSearch() {
            // Exact class comparison, so a subclass of GeoSearchDialogFragment does not count.
            return view != null && view.getClass().equals(GeoSearchDialogFragment.class);
        }

        private List<QuickSearchItem> getVisibleInstancesByQuery() {
            synchronized (cacheMonitor) {
                // Reloads from the view when the list is empty or shorter than the view's
                // synchronized count. For example, 40 cached against 50 shown triggers a reload,
                // but no cache entries are added for the new items.
                if (currentViewItems == null || currentViewItems.isEmpty() || currentViewItems.size() < view.getShowingSynchronizedInstancesCount()) {
                    currentViewItems = new ArrayList<>(view.getAllItemsFromCurrentView());
                }
                if (currentViewItems == null || currentViewItems.isEmpty()) {
                    return new ArrayList<>(0);
                } else {
                    //for Geo searching
                    if (currentViewItems.get(0).getType() == QuickSearchItemType.CO_MAP_POINT) {
                        return new ArrayList<>(0);
                    } else if (currentViewItems.get(0).getType() == QuickSearchItemType.GEOSEARCH) {
                        return new ArrayList<>(0);
                    }
                    return filterMatching(query, currentViewItems);
                }
            }
        }

        private List<QuickSearchItem> getLocalInstancesByQuery() {
            return new ArrayList<>(view.getSuitItemsFromCurrentView());
        }

        private List<? extends QuickSearchItem> getServerInstancesByQuery() throws StatusException {
            int coID = view.getCustomObject().getId();
            int viewID = view.getCustomView().getId();
            // Zero records loaded means the server returns matches from the start.
            int recordsLoaded = 0;

            // A search provider, when set, takes over from instanceProvider.
            if (searchProvider != null) {
                return searchProvider.findInstancesByQueryOnServer(coID, viewID, recordsLoaded, query);
            }

            String serverUrl = view.getServer();
            return instanceProvider.getServerInstancesByQuery(serverUrl, coID, viewID, recordsLoaded, query);
        }

        void waitDelay() {
            try {
                // A searchDelay of 2 sleeps 2000 ms.
                Thread.sleep(TimeUnit.SECONDS.toMillis(searchDelay));
            } catch (InterruptedException e) {
                log.toError(e);
            }
        }

        @Override
        protected void onProgressUpdate(List<? extends QuickSearchItem>... serverSearchResults) {
            super.onProgressUpdate(serverSearchResults);
            if (isCancelled() || view == null) {
                return;
            }
            // doInBackground publishes a single list per call, so only the first argument is used.
            view.appendSearchResults(serverSearchResults[0]);
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            if (isCancelled() || view == null) {
                return;
            }
            view.hideSearchProgress();
            int totalInstancesQuantity = view.getShowingSynchronizedInstancesCount();
            // No synchronized items means nothing matched. Otherwise query-based paging by scroll
            // is enabled when online or when the count reaches the sync limit.
            if (totalInstancesQuantity == 0) {
                view.showNoSearchResultsMessage();
            } else if (networkManager.isInternetAvailable()
                    || totalInstancesQuantity >= instanceProvider.getInstancesSyncLimit()) {
                view.enableSearchScrollListener(query);
            }
        }
    }

}
