package com.lanberix.streamline.co.ui.fragments.grid;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.ui.fragments.form.FormListItemType;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.ConnectionAnalyzer;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.entity.InstanceFragmentStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.events.CONotificationEvent;
import com.lanberix.streamline.events.CustomInstanceOfflineEditSyncEvent;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.events.CustomViewHeaderSyncedEvent;
import com.lanberix.streamline.events.EditOnViewEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.events.NewInstancesForViewDownloadedEvent;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.entity.Connection;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.fragments.geojsonview.GeoJsonViewFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid screen listing the instances of one custom object, either through the groups of the
 * selected custom view or as quick search results. It also acts as the event subscriber, search
 * provider and editable view for that screen.
 */
public class CustomInstancesFragment extends AboveFragment implements
        LanberixEventSubscriber,
        QuickSearchView,
        CustomInstancesView,
        QuickSearchPresenter.SearchProvider,
        EditableView {

    protected CustomObject customObject;
    protected CustomViewGroup selectedViewGroup;
    protected CustomView selectedCustomView;
    protected InstanceFragmentStateHolder groupsStateHolder;
    protected GroupViewAdapter groupViewAdapter;

    protected int siteID = -1;

    protected String server;

    protected ArrayList<CField> parentInstanceFields;
    protected CustomInstance parentInstance;
    protected int mode;
    private boolean loadFromDb = false;

    /**
     * parent flexible form list item
     */
    protected CustomFlexibleItem flexibleItem;

    private EditableViewActionsInterceptor interceptor;

    protected NavigationManager navigationManager;

    protected NetworkManager networkManager;

    protected ConnectionAnalyzer connectionAnalyzer;

    protected CustomActionsOnViewPresenter customActionsPresenter;

    protected GridCacheManager gridCacheManager;

    protected void openInstanceDetailsFragment(int ciID, Bundle extraArgs, boolean readOnly) {
        openInstanceDetailsFragment(customObject.getId(), ciID, extraArgs, selectedCustomView.getId(), readOnly);
    }

    protected void openInstanceDetailsFragment(int coID, int ciID, Bundle extraArgs, int viewId) {
        openInstanceDetailsFragment(coID, ciID, extraArgs, viewId, false);
    }

    protected void openInstanceDetailsFragment(int coID, int ciID, Bundle extraArgs, int viewId, boolean readOnly) {
        openInstanceDetailsFragment(coID, ciID, extraArgs, viewId, readOnly, false);
    }

    /**
     * Stores the scroll state under the group name and remembers that group, so showGroups can
     * reopen it and restore the position. The offset is the first row's top minus the list's top
     * padding. For example, a row top of -30 with padding 10 gives -40, which is negative while
     * the row is partly scrolled off.
     */
    void saveListPosition() {
        if (selectedViewGroup == null) {
            return;
        }
        int offset = 0;
        if (listView.getChildAt(0) != null) {
            offset = listView.getChildAt(0).getTop() - listView.getPaddingTop();
        }
        groupsStateHolder.saveListPosition(
                selectedViewGroup.name,
                listView.getFirstVisiblePosition(),
                offset);
        groupsStateHolder.lastSavedGroup = selectedViewGroup.name;
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle extraArgs, int viewId, boolean readOnly, boolean forceLoadInstanceFromDB) {
        // Saved before navigating away, so the list can be restored on return.
        saveListPosition();

        Bundle formArgs = new Bundle(15);
        formArgs.putString("server", getServer());
        formArgs.putInt("form_co_id", coID);
        formArgs.putInt("form_ci_id", ciID);
        formArgs.putInt("view_id", viewId);
        formArgs.putBoolean("force_get_instance_from_db", forceLoadInstanceFromDB);
        if (selectedViewGroup != null && selectedViewGroup.id != null) {
            formArgs.putString("group_id", selectedViewGroup.id.toString());
        }
        formArgs.putBoolean("read_only_mode", readOnly);
        // 9 - related mode, 11 - flexible related mode
        if (mode == 9 || mode == 11) {
            formArgs.putSerializable("parent_instance", parentInstance);
            formArgs.putSerializable("parent_instance_fields", parentInstanceFields);
            if (mode == 11) {
                formArgs.putString("parent_form_list_item_type", FormListItemType.FLEXIBLE_LIST.name().toLowerCase());
                formArgs.putSerializable("flexible_item", flexibleItem);
            }
        }
        // Extra arguments go in last, so they override any key set above.
        if (extraArgs != null) {
            formArgs.putAll(extraArgs);
        }
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(formArgs)
                .buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(page, false);
    }

    /**
     * Opens form screen for the instance an action redirects to
     */
    @Override
    public void openInstanceDetailsFragment(CustomActionExecutionResult executionResult, Bundle extraArgs) {
        saveListPosition();

        Bundle formArgs = new Bundle(15);
        // The redirect target is passed as the instance object itself rather than by coID/ciID.
        formArgs.putSerializable("form_instance", executionResult.getInstanceForRedirect());
        formArgs.putString("server", getServer());

        // The view from the action result takes precedence over the selected view. If both are
        // null, no "view_id" is put.
        if (executionResult.viewID != null) {
            formArgs.putInt("view_id", executionResult.viewID);
        } else if (selectedCustomView != null) {
            formArgs.putInt("view_id", selectedCustomView.getId());
        }
        formArgs.putString("form_tab", executionResult.tab);

        if (selectedViewGroup != null && selectedViewGroup.id != null) {
            formArgs.putString("group_id", selectedViewGroup.id.toString());
        }
        if (mode == 9 || mode == 11) {
            formArgs.putSerializable("parent_instance", parentInstance);
            formArgs.putSerializable("parent_instance_fields", parentInstanceFields);
            // Unlike the id-based overload, this one also passes the parent field ID when there is
            // one.
            Integer parentFormFieldID = getParentFieldId();
            if (parentFormFieldID != null) {
                formArgs.putInt("rtl_field_id", parentFormFieldID);
            }
            if (mode == 11) {
                formArgs.putString("parent_form_list_item_type", FormListItemType.FLEXIBLE_LIST.name().toLowerCase());
                formArgs.putSerializable("flexible_item", flexibleItem);
            }
        }
        if (extraArgs != null) {
            formArgs.putAll(extraArgs);
        }

        NavigationPage page = new NavigationPage.Builder()
                .setArguments(formArgs)
                .buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(page, false);
    }

    @Override
    public boolean isInRelatedMode() {
        // Only mode 9 counts as related mode; flexible mode 11 returns false here.
        return mode == 9;
    }

    private boolean isInFlexibleMode() {
        return mode == 11;
    }

    /**
     * Counts only items not edited offline. Every adapter item must be a CustomInstance, or the
     * cast throws.
     */
    protected int getCurrentInstancesOffset() {
        int offset = 0;
        for (Object obj : adapter.getItems()) {
            if (!((CustomInstance) obj).isEditedOffline()) {
                offset++;
            }
        }
        return offset;
    }

    /**
     * -1 means no site was set, and the result is null rather than an empty array.
     */
    int[] getSiteIDs() {
        if (siteID != -1) {
            return new int[]{siteID};
        }
        return null;
    }

    /**
     * Requires a non-empty list and a non-null layout on the selected view;
     * showSelectedCustomViewGroups checks both first. The saved group wins when openSavedGroup is
     * set. Otherwise the first group opens automatically only if it is the only one or the layout
     * is not grouped. In every other case the group list stays on screen.
     */
    protected void showGroups(ArrayList<CustomViewGroup> groups, boolean openSavedGroup) {
        groupViewAdapter.clear();
        for (final CustomViewGroup viewGroup : groups) {
            groupViewAdapter.add(viewGroup);
        }
        listView.setAdapter(groupViewAdapter);
        CustomViewGroup lastOpenedGroup = getSavedCustomViewGroup(groups);
        if (openSavedGroup && lastOpenedGroup != null) {
            openGroupView(lastOpenedGroup, true);
        } else if (groups.size() == 1 || !selectedCustomView.layout.isGrouped) {
            openGroupView(groups.get(0), false);
        }
    }

    private CustomViewGroup getSavedCustomViewGroup(ArrayList<CustomViewGroup> groups) {
        // Matches by group name and gives null when no group has the last saved name.
        return CollectionUtils.find(groups, COPredicates.viewGroupsByName(groupsStateHolder.lastSavedGroup));
    }

    protected void showSelectedCustomViewGroups(boolean openSavedGroup) {
        // With no layout cells, nothing changes and the list keeps whatever adapter it had.
        if (selectedCustomView.layout == null || selectedCustomView.layout.cells == null
                || selectedCustomView.layout.cells.isEmpty()) {
            return;
        }
        ArrayList<CustomViewGroup> groups = selectedCustomView.groups;
        if (groups == null || groups.isEmpty()) {
            // The adapter is removed so rows from a previous view are not left showing with the
            // warning.
            listView.setAdapter(null);
            toastProvider.showWarning(l10n.getStringFor(com.lanberix.streamline.R.string.co_warning_empty_group));
            return;
        }
        showGroups(groups, openSavedGroup);
    }

    protected void openMap(int coID, int viewID, boolean finish) {
        Bundle mapArgs = new Bundle(3);
        mapArgs.putInt("co_map_co_id", coID);
        mapArgs.putString("co_map_server", getServer());
        mapArgs.putInt("co_map_view_id", viewID);
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(mapArgs)
                .buildForClass(CustomObjectMapFragment.class);
        // With finish, the map replaces the current page instead of being pushed on top of it.
        if (finish) {
            navigationManager.navigateInstead(page);
        } else {
            navigationManager.navigateTo(page);
        }
    }

    /**
     * Opens GeoJsonViewFragment using its own argument keys, and reads the server field directly
     * rather than calling getServer().
     */
    protected void openMapCo2(int coID, int viewID, boolean finish) {
        Bundle mapArgs = new Bundle(3);
        mapArgs.putString("args__server", server);
        mapArgs.putInt("args__co_id", coID);
        mapArgs.putInt("args__view_id", viewID);

        NavigationPage page = new NavigationPage.Builder()
                .setArguments(mapArgs)
                .buildForClass(GeoJsonViewFragment.class);
        if (finish) {
            navigationManager.navigateInstead(page);
        } else {
            navigationManager.navigateTo(page);
        }
    }

    @Override
    public Class getSubscriberClass() {
        return CustomInstancesFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent event) {
        // Events that arrive while the fragment is not visible are dropped, not queued.
        if (!isStillVisible()) {
            return;
        }
        // Dispatch compares exact classes, so a subclass of a listed event is ignored.
        Class clazz = event.getClass();
        if (clazz == NewInstancesForViewDownloadedEvent.class) {
            onNewInstancesDownloadedEvent((NewInstancesForViewDownloadedEvent) event);
        } else if (clazz == CustomObjectResourceDownloaded.class) {
            onCustomObjectResourceDownloaded((CustomObjectResourceDownloaded) event);
        } else if (clazz == CustomInstanceOfflineEditSyncEvent.class) {
            onCustomInstanceOfflineEditSync((CustomInstanceOfflineEditSyncEvent) event);
        } else if (clazz == NetworkConnectionChangedEvent.class) {
            onNetworkConnectionChanged((NetworkConnectionChangedEvent) event);
        } else if (clazz == CustomViewHeaderSyncedEvent.class) {
            onCustomViewHeaderSyncedEvent((CustomViewHeaderSyncedEvent) event);
        } else if (clazz == EditOnViewEvent.class) {
            onEditOnViewEvent((EditOnViewEvent) event);
        } else if (clazz == CONotificationEvent.class) {
            onCONotificationEvent((CONotificationEvent) event);
        }else if (clazz == ActionBarMenuCreatedEvent.class) {
            onActionBarMenuCreated((ActionBarMenuCreatedEvent) event);
        }
    }

    private void onNetworkConnectionChanged(NetworkConnectionChangedEvent networkEvent) {
        // Online: warn if the shown data came from the database. Offline: warn when the view has
        // conditions, since offline results can be inaccurate. The action bar menu is rebuilt in
        // both cases.
        if (networkEvent.connection == Connection.ONLINE) {
            if (loadFromDb) {
                showWarning(l10n.getStringFor(com.lanberix.streamline.R.string.co_warning_need_sync_view_for_online_data));
            }
        } else {
            if (selectedCustomView != null && !TextUtils.isEmpty(getConditions(selectedCustomView.getId()))) {
                showWarning(l10n.getStringFor(com.lanberix.streamline.R.string.error_inaccurate_result_in_offline));
            }
        }
        getMainView().invalidateActionbarMenu();
    }

    protected void onNewInstancesDownloadedEvent(NewInstancesForViewDownloadedEvent event) {
        // Ignored while a load or scroll sync is running, or for another server or object. For the
        // selected view it only flags that updates are available and does not reload.
        if (!event.server.equals(getServer())
                || event.object != customObject.getId()
                || (getInstancesTask != null && getInstancesTask.isInProgress())
                || (scrollStrategy != null && scrollStrategy.isInProgress())
                || selectedCustomView == null) {
            return;
        }
        if (event.view == selectedCustomView.getId()) {
            customActionsPresenter.onUpdatesAvailable();
        }
    }

    protected void onCustomObjectResourceDownloaded(CustomObjectResourceDownloaded event) {
        if (event.object == customObject.getId() && getServer().equals(event.server)) {
            customActionsPresenter.onUpdatesAvailable();
        }
    }

    protected void onCustomInstanceOfflineEditSync(CustomInstanceOfflineEditSyncEvent event) {
    }

    protected void onCustomViewHeaderSyncedEvent(CustomViewHeaderSyncedEvent event) {
        // Skipped when the screen was opened with "view_conditions". The header is forwarded for
        // any view of this object, but the last sync time is shown only for the selected view and
        // only when it is above 0.
        if (!event.server.equals(getServer()) || customObject == null
                || event.coID != customObject.getId() || getArguments().getString("view_conditions", null) != null) {
            return;
        }
        getInstancesProcess.onCustomViewHeaderSynced(event.viewHeader);
        if(selectedCustomView != null && event.viewHeader != null
                && event.viewHeader.getId() == selectedCustomView.getId() && event.viewHeader.lastSyncTime > 0L) {
            showLastSyncTime(event.viewHeader.lastSyncTime);
        }
    }

    private void onEditOnViewEvent(EditOnViewEvent event) {
        // Ignored while a load is running, since the adapter content is about to be replaced.
        if (!event.server.equals(getServer()) || adapter == null || event.coID != customObject.getId() ||
                (getInstancesTask != null && getInstancesTask.isInProgress())) {
            return;
        }
        // Sync start and finish redraw the whole list, while a value change updates only the item
        // with the holder's ID.
        switch (event.status) {
            case SYNC_STARTED:
            case SYNC_FINISHED:
                adapter.notifyDataSetChanged();
                break;
            case VALUE_CHANGED:
                adapter.updateItemDynamicField(event.holder.getID(), event.field);
                break;
        }
    }

    private void onCONotificationEvent(CONotificationEvent event) {
        if (selectedCustomView != null) {
            try {
                // A failure here is logged only, and the refresh below still runs.
                applyAndSaveDefaultView(selectedCustomView);
            } catch (StatusException e) {
                log.toError(e);
            }
        }
        // Refreshes only when the list shows the instance adapter (not the group adapter) and is
        // not in search mode. Otherwise search results would be replaced.
        if (listView.getAdapter() == adapter && adapter.mode != AdapterMode.QUICK_SEARCH) {
            adapter.refreshInstancesFromSelectedGroup();
        }
    }

    private void onActionBarMenuCreated(ActionBarMenuCreatedEvent event) {
        // Checked again because the menu can be created while the fragment is being removed.
        if (!isStillVisible() || isRemoving())
            return;

        // Mode 10 uses the action bar menu without a toolbar. In any other mode the FAB is hidden
        // when the menu is empty.
        if (mode == 10) {
            customActionsPresenter.onCreateActionbarMenuWithoutToolbar();
        } else {
            customActionsPresenter.buildFabActions(menu -> {
                FabSpeedDialView fab = getMainView().getFabSpeedDial();
                if (fab == null) return;
                fab.setVisibility(menu.isEmpty() ? View.GONE : View.VISIBLE);
                fab.setMenu(menu);
            });
        }
    }

    @Override
    public CustomObject getCustomObject() {
        return customObject;
    }

    @Override
    public String getEnteredSearchQuery() {
        return searchEdit.getText().toString();
    }

    @Override
    public void hideNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, false);
    }

    @Override
    public void showLastInstancesForView() {
        adapter.updateMode(AdapterMode.BASE);
    }

    @Override
    public void showLocalSearchResults(final List<? extends QuickSearchItem> items) {
        // Posted to the view, and dropped if the view is already gone. The adapter is switched to
        // search mode before the items are set.
        View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter.mode != AdapterMode.QUICK_SEARCH) {
                        adapter.updateMode(AdapterMode.QUICK_SEARCH);
                    }
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void showSearchProgress() {
        runOnUI(() -> ViewUtils.setVisible(searchProgress, true));
    }

    @Override
    public CustomView getSelectedCustomView() {
        return selectedCustomView;
    }

    @Override
    public String getGroupId() {
        if (selectedViewGroup != null && selectedViewGroup.id != null) {
            return selectedViewGroup.id.toString();
        }
        return null;
    }

    @Override
    public CustomInstance getParentInstance() {
        return parentInstance;
    }

    @Override
    public ArrayList<CField> getParentInstanceFields() {
        return parentInstanceFields;
    }

    @Override
    public void showActionsDialog(List<ListDialogFragment.ListItem> items,
                                  ListDialogFragment.Style style,
                                  ListDialogFragment.ListItemClickListener listener) {
        ListDialogFragment dialog = new ListDialogFragment(style);
        for (ListDialogFragment.ListItem item : items) {
            dialog.addListItem(item);
        }
        dialog.setListener(listener);
        dialogProvider.show(dialog, "actions_menu_on_view");
    }

    @Override
    public void reopenView() {
        // Reuses this fragment's own argument bundle, adds the current view as "specified_view",
        // and replaces this page with a fresh instance.
        Bundle args = getArguments();
        if (selectedCustomView != null) {
            args.putInt("specified_view", selectedCustomView.getId());
        }
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomInstancesFragment.class);
        navigationManager.navigateInstead(page);
    }

    @Override
    public void trySyncInstancesWithServer(boolean doNotUseProgress) {
        // The cache is cleared first, even when the sync below is then cancelled.
        gridCacheManager.clearCacheFor(selectedCustomView);

        // If the current edit cannot be finished, the sync is cancelled.
        if(interceptor != null && !interceptor.finishCurrentEditing()) {
            return;
        }

        // A parent that is still new has no related records to sync.
        if (isInRelatedMode() && parentInstance != null && parentInstance.isNew()) {
            toastProvider.showError(l10n.getStringFor(com.lanberix.streamline.R.string.error_sync_related_for_new_record));
            return;
        }

        if (networkManager.isInternetAvailable()) {
            clearStateBeforeSync();
            loadAndShowInstances(true, false, doNotUseProgress);
        } else {
            toastProvider.showError(l10n.getStringFor(com.lanberix.streamline.R.string.error_internet_not_available));
            connectionAnalyzer.analyzeConnection();
            // No load starts here, so the pull-to-refresh spinner must be stopped by hand.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showError(String error) {
        toastProvider.showError(error);
    }

    @Override
    public void showError(String details, String exceptionName) {
        toastProvider.showError(details, exceptionName);
    }

    @Override
    public CustomView getCustomView() {
        return selectedCustomView;
    }

    @Override
    public void appendSearchResults(List<? extends QuickSearchItem> items) {
        // Appends to the current items instead of replacing them, so later result pages add to
        // earlier ones.
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getShowingSynchronizedInstancesCount() {
        int offset = 0;
        for (Object obj : adapter.getItems()) {
            if (!((CustomInstance) obj).isEditedOffline()) {
                offset++;
            }
        }
        return offset;
    }

    @Override
    public List<CustomInstance> getShowingItems() {
        return adapter.getItems();
    }

    @Override
    public boolean isNoSearchResultsVisible() {
        return noSearchResults.getVisibility() == View.VISIBLE;
    }

    protected CustomInstancesAdapter adapter;

    protected SwipeRefreshLayout swipeRefreshLayout;

    protected ListView listView;

    protected GetInstancesProcess getInstancesProcess;

    protected GetInstancesForCurrentMode getInstancesTask;

    protected View noSearchResults;
    protected View searchProgress;

    protected EditText searchEdit;

    protected SyncInstancesByScrollStrategy scrollStrategy;
    /**
     * The current mode decides whether a refresh may replace the list content; see
     * onCONotificationEvent.
     */
    enum AdapterMode {
        /**
         * adapter displays last instances, that was used for rendering view
         */
        BASE,
        /**
         * adapter displays currently search result items
         */
        QUICK_SEARCH
    }
}
