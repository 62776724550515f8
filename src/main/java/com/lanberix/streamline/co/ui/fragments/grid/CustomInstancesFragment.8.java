package com.lanberix.streamline.co.ui.fragments.grid;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.collection.SparseArrayCompat;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.dialog.TypedProgressTaskDialog;
import com.lanberix.streamline.ui.listener.ListViewMultipleScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomInstancesFragment extends AboveFragment implements LanberixEventSubscriber, QuickSearchView, CustomInstancesView,
              QuickSearchPresenter.SearchProvider, EditableView {

    private boolean loadFromDb = false;
    /**
     * Keyed by view id; true once the first page of that view came from the server or the cache.
     */
    private SparseArrayCompat<Boolean> firstPageIsSynced = new SparseArrayCompat<>(5);

    protected CustomObject customObject;
    protected String server;
    protected View syncFooterView;
    protected ListView listView;
    protected CustomInstancesAdapter adapter;
    protected NewInstanceByScrollListener newInstanceByScrollListener;
    protected GetInstancesProcess getInstancesProcess;

    protected GetInstancesForCurrentMode getInstancesTask;


    protected CustomViewGroup selectedViewGroup;
    protected CustomView selectedCustomView;
    protected List<CustomView> views;
    protected int mode;

    protected QuickSearchListScrollListener quickSearchListScrollListener;
    private final ListViewMultipleScrollListener multipleScrollListener = new ListViewMultipleScrollListener();

    protected ConfigProvider configProvider;
    protected CustomInstanceProvider instanceProvider;
    protected NetworkManager networkManager;
    protected QuickSearchPresenter quickSearchPresenter;
    protected GridCacheManager gridCacheManager;

    /**
     * One loading strategy for the selected view: local load, server sync, and the checks that
     * choose between them.
     */
    interface GetInstancesProcess {

        void onCustomViewHeaderSynced(CustomViewHeader customViewHeader);

        void loadLocalInstances() throws StatusException;

        void syncWithServer() throws StatusException;

        boolean hasLocalInstances();

        boolean localViewHeaderReliable();

        SyncInstancesByScrollStrategy getSyncByScrollStrategy();
    }

    enum AdapterMode {
        BASE,
        QUICK_SEARCH
    }

    class GetInstancesInDefaultMode implements GetInstancesProcess {

        protected long timeSyncFrom;

        public void setTimeSyncFrom(long timeSyncFrom) {
            this.timeSyncFrom = timeSyncFrom;
        }

        @Override
        public boolean localViewHeaderReliable() {
            int viewID = selectedCustomView.getId();
            CustomViewHeader header = getLocalCustomViewHeader(viewID);
            return header != null && header.isReliable();
        }

        /***
         *  If the header of the selected view is not stored locally, tries to build one from the first
         *  local instance that passes the filter. Then, if any instance of the header is saved in DB,
         *  the view is considered loadable from DB.
         * @return true if the view may be loaded locally (including offline).
         */
        @Override
        public boolean hasLocalInstances() {
            int viewID = selectedCustomView.getId();
            CustomViewHeader header = getLocalCustomViewHeader(viewID);
            if (header == null) {//user has not been sync with this filter yet
                // Look for a single filtered local instance; that is enough to tell whether
                // anything can be shown offline.
                header = tryMakeOfflineViewHeader(1);
            }
            if (header == null) {
                log.toTrace(String.format("Has local custom view header %s : false", viewID));
                return false;
            } else {
                log.toTrace(String.format("Has local custom view header %s : true, is reliable: %s",
                        viewID, header.isReliable()));
            }
            ArrayList<CustomViewGroup> groups = header.groups;
            for (CustomViewGroup group : groups) {
                List<CustomInstance> instances = group.getInstances();
                if (instances == null || instances.isEmpty()) {
                    continue;
                }
                for (CustomInstance instance : instances) {
                    if (instance == null) continue;
                    // Returns on the first instance found in the DB; instances that are missing
                    // there are skipped.
                    boolean isSavedLocally = instanceProvider.isSavedToDB(getServer(), customObject.getId(), instance.getID());
                    if (isSavedLocally) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * A StatusException is treated like an absent header, so callers see null in both cases.
         */
        protected CustomViewHeader getLocalCustomViewHeader(int viewID) {
            try {
                return instanceProvider.getCustomViewHeader(getServer(), viewID);
            } catch (StatusException e) {
                return null;
            }
        }

        /**
         * Builds a one-group header named "Offline" from at most the given number of filtered
         * local instances, with count set to the number actually found. Returns null when none are
         * found or the lookup fails.
         */
        private CustomViewHeader tryMakeOfflineViewHeader(int OFFLINE_INSTANCES) {
            try {
                List<CustomInstance> instances = getNextFilteredLocalInstances(OFFLINE_INSTANCES);
                if (instances.size() == 0) {
                    return null;
                }
                CustomViewHeader header = new CustomViewHeader();
                header.setId(selectedCustomView.getId());
                header.setCoID(customObject.getId());
                header.groups = new ArrayList<>(1);
                CustomViewGroup group = new CustomViewGroup();
                group.name = "Offline";
                group.count = instances.size();
                group.addListCustomInstance(instances);
                header.groups.add(group);
                return header;
            } catch (StatusException ignore) {
                return null;
            }
        }

        @Override
        public void loadLocalInstances() throws StatusException {
            List<CustomViewHeader> customViewHeaders = new ArrayList<>(1);
            String server = getServer();
            int viewID = selectedCustomView.getId();

            CustomViewHeader header = instanceProvider.getCustomViewHeader(server, viewID);
            if (header == null) {//user has not been sync with this view yet
                // With no stored header, fall back to at most the sync limit of filtered local
                // instances.
                header = tryMakeOfflineViewHeader(instanceProvider.getInstancesSyncLimit());
            }
            customViewHeaders.add(header);

            fillCustomViewsWithGroups(customViewHeaders);

            quickSearchPresenter.onCustomViewFilledWithInstances();
        }

        @Override
        public void syncWithServer() throws StatusException {
            GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                    .withCOID(customObject.getId())
                    .withViewID(selectedCustomView.getId())
                    .withConditions(getConditions(selectedCustomView.getId()))
                    .withSiteIDs(getSiteIDs())
                    .build();

            String server = getServer();
            List<CustomViewHeader> viewHeaders = instanceProvider.getViewHeadersFromServer(server, parameters);
            instanceProvider.syncForViewsHeader(server, viewHeaders, customObject.getId());

            fillCustomViewsWithGroups(viewHeaders);

            quickSearchPresenter.onCustomViewFilledWithInstances();
        }

        protected void fillCustomViewsWithGroups(List<CustomViewHeader> viewHeaders) throws StatusException {
            for (CustomViewHeader header : viewHeaders) {
                for (CustomView view : views) {
                    if (view.getId() == header.getId()) {
                        // Copy the header's groups so the filtering below removes empty groups
                        // from the view only, leaving header.groups untouched.
                        view.groups = new ArrayList<>(header.groups);
                        view.lastSyncTime = header.lastSyncTime;

                        // Groups with no instances are removed here.
                        CollectionUtils.filter(view.groups, COPredicates.notEmptyViewGroups());
                        for (CustomViewGroup vGroup : view.groups) {
                            if (vGroup.getInstances().isEmpty()) {
                                continue;
                            }
                            // Replace the header's instance entries with the instances returned by
                            // the provider, then sort offline-edited ones first so index 0 tells
                            // whether the group holds any.
                            List<CustomInstance> instances = instanceProvider.getSpecifiedInstances(getServer(),
                                    vGroup.getInstances(), customObject.getId());
                            Collections.sort(instances, COComparators.instanceOfflineFirst());
                            vGroup.setInstances(instances);

                            if (!instances.isEmpty()) {
                                // After the sort, the first instance alone shows whether the group
                                // has offline edits.
                                vGroup.withOfflineInstances = instances.get(0).isEditedOffline();
                            }
                        }

                        if (selectedCustomView.getId() == view.getId()) {
                            // Swap in the view object from the views list so the selection carries
                            // the groups and instances just filled; the header only describes the
                            // view and must not become the selection.
                            selectedCustomView = view;//it is super ultra important difference between custom view and its header
                            if (header.getId() == selectedCustomView.getId()) {
                                selectedCustomView.setReliable(header.isReliable());
                            }
                            calculateEditCellOnGrid();
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public SyncInstancesByScrollStrategy getSyncByScrollStrategy() {
            return new StrategySyncByScrollForDefaultMode();
        }

        @Override
        public void onCustomViewHeaderSynced(CustomViewHeader header) {
            List<CustomViewHeader> viewHeaders = new ArrayList<>(1);
            viewHeaders.add(header);
            try {
                fillCustomViewsWithGroups(viewHeaders);
            } catch (StatusException e) {
                log.toError(e);
            }

            // Redraw only when the synced header belongs to the selected view, the list still
            // shows this adapter, and quick search is not active; the scroll position is saved
            // first.
            boolean isSelectedViewBinding = selectedCustomView != null
                    && selectedCustomView.getId() == header.getId();
            if (isSelectedViewBinding &&
                    listView.getAdapter() == adapter &&
                    adapter.mode != AdapterMode.QUICK_SEARCH) {
                log.toTrace(String.format("Invalidate view %s", selectedCustomView.name));
                saveListPosition();
                showSelectedCustomViewGroups(true);
            }
        }
    }

    /**
     * Loads the selected view from the cache, the local DB or the server, publishing each instance
     * as a list item.
     */
    class GetInstancesForCurrentMode extends TypedProgressTaskDialog<ListItem> {

        boolean inProgress;
        int viewIdAtStart;
        boolean forceServerSync;
        boolean openSavedGroup;
        private boolean cacheDiagnosticsUsedCache;
        private double cacheDiagnosticsDurationMs;
        private String cacheDiagnosticsViewName;

        GetInstancesForCurrentMode(boolean forceServerSync,
                                   boolean openSavedGroup) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.forceServerSync = forceServerSync;
            this.openSavedGroup = openSavedGroup;
            // The back button cancels the load.
            setCancelOnBackButtonPress(true);
        }

        boolean isInProgress() {
            return inProgress;
        }

        @Override
        protected void onStarted() {
            super.onStarted();
            showListSyncFooter();
            inProgress = true;
            loadFromDb = false;
            // Remember which view the load started for, or -1 if none is selected.
            viewIdAtStart = selectedCustomView != null ? selectedCustomView.getId() : -1;
            // Detach paging and quick-search scroll listeners so scrolling during the load cannot
            // trigger them.
            multipleScrollListener.removeScrollListener(quickSearchListScrollListener);
            multipleScrollListener.removeScrollListener(newInstanceByScrollListener);
        }

        @Override
        protected void doInBackground() throws StatusException {
            // The cache is consulted only in mode 7, when no server sync was forced, and when the
            // local header is reliable; otherwise the normal load path below runs.
            boolean useCacheEnabled = !forceServerSync && mode == 7 && getInstancesProcess.localViewHeaderReliable();
            if (useCacheEnabled) {
                CustomView cached = gridCacheManager.getCachedView(selectedCustomView);
                if (cached != null) {
                    long start = System.nanoTime();
                    log.toTrace(String.format("Start build grid view '%s' from cache", cached.name));
                    adapter.setUseCache(true);
                    // Work on the clone rather than on the object held by the cache manager; the
                    // group selection and publishing below read this copy.
                    selectedCustomView = cached.clone();
                    initSelectedGroup();
                    if (selectedViewGroup != null) {
                        // Iterate over a copy so changes to the group's own list while items are
                        // published cannot disturb this loop.
                        List<CustomInstance> instances = new ArrayList<>(selectedViewGroup.getInstances());
                        for (CustomInstance instance : instances) {
                            ListItem listItem = new ListItem(instance, selectedCustomView.getId());
                            publishProgress(listItem);
                        }
                    } else {
                        log.toTrace(String.format("Group is not selected for cached view '%s'", cached.name));
                    }
                    // A cache hit counts as a synced first page for this view id, the same as a
                    // server sync.
                    firstPageIsSynced.put(selectedCustomView.getId(), true);
                    long elapsed = System.nanoTime() - start;
                    // Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5 ms.
                    double ms = elapsed / 1E06;
                    log.toTrace(String.format("Finish build grid view '%s' from cache, duration: %.3f ms", cached.name, ms));
                    cacheDiagnosticsUsedCache = true;
                    cacheDiagnosticsDurationMs = ms;
                    cacheDiagnosticsViewName = cached.name;
                    return;
                }
            }

            long start = System.nanoTime();
            log.toTrace(String.format("Start build grid view '%s' without cache", selectedCustomView.name));
            boolean hasInstances = getInstancesProcess.hasLocalInstances();
            // Decision order: reliable local data loads locally; otherwise a server sync when
            // online; otherwise local data with a possible filtering warning; with no local data
            // and no connection only an error is shown.
            if (hasInstances && getInstancesProcess.localViewHeaderReliable() && !forceServerSync) {//we can work fully locally
                checkCorrectFiltering();
                getInstancesProcess.loadLocalInstances();
            } else if (networkManager.isInternetAvailable()) {//first sync with server
                getManageableDialog().updateMessage(l10n.getStringFor(R.string.progress_sync_view_first_time));
                getInstancesProcess.syncWithServer();
                if (selectedCustomView != null) {
                    firstPageIsSynced.put(selectedCustomView.getId(), true);
                }
            } else if (hasInstances) {
                checkCorrectFiltering();
                getInstancesProcess.loadLocalInstances();//try full offline load instances from DB
            } else {
                // The method continues after this error and still records timing diagnostics.
                toastProvider.showError(l10n.getStringFor(R.string.co_warning_no_local_data));
            }

            // Instances are published only when the selected view has a layout with at least one
            // cell.
            if (isCustomLayoutExists()) {
                initSelectedGroup();
                List<CustomInstance> instances = selectedCustomView.getAllInstances();
                addToView(instances, instance -> {
                    ListItem listItem = new ListItem(instance, selectedCustomView.getId());
                    publishProgress(listItem);
                });
            }
            long elapsed = System.nanoTime() - start;
            double ms = elapsed / 1E06;
            log.toTrace(String.format("Finish build grid view '%s' without cache, duration: %.3f ms",
                    selectedCustomView.name, ms));
            cacheDiagnosticsUsedCache = false;
            cacheDiagnosticsDurationMs = ms;
            // The view may be null here if the server sync left no selection.
            cacheDiagnosticsViewName = selectedCustomView != null ? selectedCustomView.name : null;
        }

        private void maybeShowCacheDiagnosticsToast() {
            // Diagnostics are shown only when all collaborators exist, the
            // "settingDataCachingTest" setting is on, and a view name was recorded.
            if (configProvider == null || toastProvider == null || l10n == null) {
                return;
            }
            boolean enabled = configProvider.getBoolBy("settingDataCachingTest", false);
            if (!enabled) {
                return;
            }
            if (TextUtils.isEmpty(cacheDiagnosticsViewName)) {
                return;
            }

            String cacheState;
            if (cacheDiagnosticsUsedCache) {
                cacheState = l10n.getStringFor(R.string.data_cache_test_from_cache);
            } else {
                cacheState = l10n.getStringFor(R.string.data_cache_test_without_cache);
            }
            // Rounded to whole milliseconds and clamped at zero, e.g. 12.6 gives 13.
            long durationMsRounded = Math.max(0L, Math.round(cacheDiagnosticsDurationMs));
            String message = String.format(Locale.getDefault(),
                    l10n.getStringFor(R.string.data_cache_test_toast),
                    cacheDiagnosticsViewName,
                    cacheState,
                    durationMsRounded);
            toastProvider.showInfo(message);
        }

        private void checkCorrectFiltering() {
            if (!networkManager.isInternetAvailable() && selectedCustomView != null) {
                // Offline results are flagged as possibly inaccurate only when the view has filter
                // conditions.
                if (TextUtils.isEmpty(getConditions(selectedCustomView.getId()))) {
                    return;
                }
                showWarning(l10n.getStringFor(R.string.error_inaccurate_result_in_offline));
            }
        }

        /**
         * Picks the saved group when requested and present; otherwise the first group, but only if
         * there is exactly one or the layout is not grouped. In any other case selectedViewGroup
         * keeps its previous value.
         */
        private void initSelectedGroup() {
            ArrayList<CustomViewGroup> listGroups = selectedCustomView.groups;
            CustomViewGroup selectedCustomViewGroup = getSavedCustomViewGroup(listGroups);
            if (openSavedGroup && selectedCustomViewGroup != null) {
                selectedViewGroup = selectedCustomViewGroup;
            } else if (listGroups.size() == 1 ||
                    !selectedCustomView.layout.isGrouped && !listGroups.isEmpty()) {
                selectedViewGroup = listGroups.get(0);
            }
        }

        private boolean isCustomLayoutExists() {
            return selectedCustomView != null
                    && selectedCustomView.layout != null
                    && selectedCustomView.layout.cells != null
                    && !selectedCustomView.layout.cells.isEmpty();
        }
    }

    /**
     * Loads further instances for the selected view as the list is scrolled, starting at the
     * offset passed as the first parameter.
     */
    abstract class SyncInstancesByScrollStrategy extends AsyncTask<Integer, ListItem, List<CustomInstance>> {

        boolean inProgress;

        boolean isInProgress() {
            return inProgress;
        }

        @Override
        protected void onPreExecute() {
            inProgress = true;
            showListSyncFooter();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            inProgress = false;
        }

        @Override
        protected List<CustomInstance> doInBackground(Integer... params) {
            // Called without an offset, the task returns an empty list and adds nothing.
            if (params.length == 0) {
                return Collections.emptyList();
            }
            final int offset = params[0];

            List<CustomInstance> instances = syncByOffset(offset);
            // A failure while adding to the view is logged; the synced instances are still
            // returned to onPostExecute.
            try {
                addToView(instances, instance -> {
                    ListItem listItem = new ListItem(instance, selectedCustomView.getId());
                    publishProgress(listItem);
                });
            } catch (Exception e) {
                log.toError(e);
            }
            return instances;
        }

        abstract List<CustomInstance> syncByOffset(int offsetInstancesBy50);

        @Override
        protected void onProgressUpdate(ListItem... values) {
            // Items from a previous view are dropped; the selection may change while a page is
            // still loading, and nothing is added once the fragment is detached.
            if (!isAdded() || !isListItemFromSelectedView(values[0])) return;
            // Items are added to the adapter only while a group is selected.
            if (selectedViewGroup != null) {
                adapter.add(values[0].getInstance());
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(List<CustomInstance> listCustomInstance) {
            inProgress = false;
            if (!isAdded()) {
                return;
            }

            // The footer is shared with the main load task, so it stays visible while that task is
            // still running.
            if (getInstancesTask == null || !getInstancesTask.isInProgress()) {
                hideListSyncFooter();
            }
            printCurrentRecordsListToLog(listCustomInstance);

            // The scroll listener's work flag is cleared only after 500 ms, posted on the footer
            // view.
            syncFooterView.postDelayed(() -> newInstanceByScrollListener.setProcessWork(false), 500L);
        }
    }
}
