package com.lanberix.streamline.co.ui.fragments.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.streamline.co.DownloadOtherItemsListener;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.ui.GridEventsListener;
import com.lanberix.streamline.co.ui.adapters.CustomFillParameterAdapter;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonScriptExecutor;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonScriptExecutorDefault;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinder;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinderDefault;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinderNull;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsStorage;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsStorageDefault;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.core.controller.CallLogProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.json.parameters.custom.ExecByType;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.CustomViewHeaderSyncedEvent;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.ui.adapter.viewholder.CustomObjectFilterPanelViewHolder;
import com.lanberix.streamline.ui.dialog.TypedProgressTaskDialog;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.listener.ListViewDirectionScrollListener;
import com.lanberix.streamline.ui.widget.customtable.CustomTableEventsListener;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomInstancesFragment extends AboveFragment implements LanberixEventSubscriber, QuickSearchView, CustomInstancesView, QuickSearchPresenter.SearchProvider, EditableView {
    protected CustomObject customObject;
    protected COProvider coProvider;
    protected DeviceManager deviceManager;
    protected ConfigProvider configProvider;
    protected CustomResourceProvider<CustomView> viewProvider;
    protected CustomInstanceProvider instanceProvider;
    protected PositionsRepository positionsRepository;
    protected NavigationManager navigationManager;
    protected NetworkManager networkManager;
    protected LanberixEventBus eventBus;
    protected CustomActionsOnViewPresenter customActionsPresenter;
    protected CallLogProvider callLogProvider;
    protected CustomFieldProvider fieldProvider;
    protected CustomResourceProvider<CustomAction> actionProvider;
    protected JSSystem.Creator jsSystemCreator;
    protected GridCacheManager gridCacheManager;
    private boolean canEditCellOnGrid = false;
    protected int mode;
    protected ListView listView;
    protected View pageShimmer;
    protected View pageContainer;
    protected View groupNameTitle;
    protected CustomObjectFilterPanelViewHolder filterDialogViewHolder;
    protected CustomInstancesAdapter adapter;
    protected GroupViewAdapter groupViewAdapter;

    protected CustomViewGroup selectedViewGroup;
    protected CustomView selectedCustomView;
    protected EditText searchEdit;

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected NewInstanceByScrollListener newInstanceByScrollListener;
    protected GetInstancesProcess getInstancesProcess;
    protected SyncInstancesByScrollStrategy scrollStrategy;

    enum AdapterMode{ BASE, QUICK_SEARCH }

    /**
     * Loads the records of the selected view and streams them into the list one at a time.
     * viewIdAtStart ties each result to the view that was active when the load started.
     */
    class GetInstancesForCurrentMode extends TypedProgressTaskDialog<ListItem>{
        int viewIdAtStart;
        boolean inProgress;
        boolean openSavedGroup;

        @Override
        protected void onProgressUpdate(ListItem... progress) {
            // Items can arrive after the fragment is detached or for a view that is no longer
            // selected; both are dropped so a stale task never writes into the current list.
            if(!isAdded() || !isListItemFromSelectedView(progress[0]))
                return;
            // The view selected now is compared with the one selected when loading began (-1 when
            // none), so switching views mid-load discards the rest of the old results.
            int currentViewId = selectedCustomView != null ? selectedCustomView.getId() : -1;
            if(currentViewId != viewIdAtStart)
                return;
            // The list may still show the group adapter or nothing. The record adapter is attached
            // on the first item, and its editable flag is set before it becomes visible.
            if(listView.getAdapter() != adapter) {
                adapter.setEditableItems(canEditCellOnGrid());
                listView.setAdapter(adapter);
            }
            adapter.add(progress[0].getInstance());
            adapter.notifyDataSetChanged();
            ViewUtils.setVisible(pageShimmer, false);
            ViewUtils.setVisible(pageContainer, true);
        }

        @Override
        public void onCompleted() {
            if(mode == 7) {
                gridCacheManager.cacheView(selectedCustomView);
            }
            adapter.setUseCache(false);
            maybeShowCacheDiagnosticsToast();
            if(adapter.getCount() > 0)
                adapter.notifyDataSetChanged();
            ViewUtils.setVisible(pageShimmer, false);
            ViewUtils.setVisible(pageContainer, true);
            ViewUtils.setVisible(groupNameTitle, false);
            showViewGroups();
            // selectedCustomView is read without a null check here, so completion assumes a view
            // is still selected.
            long syncTime = selectedCustomView.lastSyncTime;
            // A sync time of zero or less means none was recorded, and the label is left
            // untouched.
            if(syncTime > 0) {
                showLastSyncTime(syncTime);
            }
            inProgress = false;
            // The sync footer is shared with the scroll-driven page loader, so it is left visible
            // while that loader is still running.
            if(scrollStrategy == null || !scrollStrategy.isInProgress())
                hideListSyncFooter();
            swipeRefreshLayout.setRefreshing(false);
            // Header sync events are subscribed to only after a load has completed.
            eventBus.listenEvent(CustomInstancesFragment.this, CustomViewHeaderSyncedEvent.class);
        }

        private void showViewGroups() {
            List<CustomViewGroup> listGroups = selectedCustomView.groups;
            if(listGroups != null && !listGroups.isEmpty()) {
                // With no group selected the list shows the groups themselves. With a group
                // selected it shows that group's records and may request the next page.
                boolean onlyGroupsInListView = selectedViewGroup == null;
                if(onlyGroupsInListView) {
                    groupViewAdapter.clear();
                    groupViewAdapter.addAll(listGroups);
                    listView.setAdapter(groupViewAdapter);
                } else {
                    if(listView.getAdapter() != adapter) {
                        listView.setAdapter(adapter);
                    }
                    showSelectedGroupInstances();
                    printCurrentRecordsListToLog(adapter.getItems());
                    trySyncSecondPage(adapter.getCount());
                }
            } else {
                // A view without groups leaves the list empty and shows a warning.
                listView.setAdapter(null);
                toastProvider.showWarning(l10n.getStringFor(com.lanberix.streamline.R.string.co_warning_empty_group));
            }
        }

        private void showSelectedGroupInstances() {
            log.toInfo(String.format("Open group %s of view %s", selectedViewGroup.name, selectedCustomView.name));
            boolean groupTitleVisible = selectedCustomView.layout.isGrouped;
            adjustHeaderView(groupTitleVisible, selectedViewGroup);
            // Paging for the opened group restarts at offset zero and stays blocked until it is
            // allowed again; onInterrupted lifts the block.
            newInstanceByScrollListener.setLoadFromDbOffset(0);
            newInstanceByScrollListener.setForbidden(true);
            newInstanceByScrollListener.setMoreInstancesExist(true);
            enableNewInstanceByScrollListener();
            setViewIsEditing(false);
            // openSavedGroup decides whether the saved scroll position is restored.
            scrollToLastSavedPosition(openSavedGroup);
            getMainView().invalidateActionbarMenu();
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            swipeRefreshLayout.setRefreshing(false);
            if(scrollStrategy == null || !scrollStrategy.isInProgress()) {
                hideListSyncFooter();
            }
            inProgress = false;
            if(newInstanceByScrollListener != null)
                newInstanceByScrollListener.setForbidden(false);
            // Errors are shown only to an approved logged-in user, and never for session errors.
            if(userProvider.hasApprovedLoggedUser() && !NetworkHelper.isSessionError(e))
                toastProvider.showError(e.getMessage());
            int currentViewId = selectedCustomView != null ? selectedCustomView.getId() : -1;
            // The fragment closes only when the failure belongs to the view that is still
            // selected; a load that started with no view (-1) never closes it.
            if(currentViewId == viewIdAtStart && viewIdAtStart != -1) {
                closeFragment();
            }
        }
    }

    class NewInstanceByScrollListener extends DownloadOtherItemsListener {
        boolean isForbidden;

        @Override
        protected boolean isForbidden() {
            return isForbidden;
        }

        public void setForbidden(boolean forbidden){
            isForbidden = forbidden;
        }

        @Override
        public void setMoreInstancesExist(boolean exist) {
            super.setMoreInstancesExist(exist);
        }

        @Override
        protected void syncOtherItems() {
            // A page load still running is cancelled before a new one starts, so at most one
            // scroll strategy runs and scrollStrategy always points at the latest one.
            if(scrollStrategy != null && scrollStrategy.isInProgress())
                scrollStrategy.cancel(true);
            scrollStrategy = getInstancesProcess.getSyncByScrollStrategy();
            scrollStrategy.execute(getCurrentInstancesOffset());
        }
    }

    private static final class FabScrollListener implements AbsListView.OnScrollListener {
        private final FabSpeedDialView fabSpeedDial;
        private final Runnable showRunnable;

        FabScrollListener(FabSpeedDialView fabSpeedDial) {
            this.fabSpeedDial = fabSpeedDial;
            showRunnable = () -> fabSpeedDial.animate().alpha(1.0f).translationY(0f).setDuration(200).start();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                // hide the button while the list is moving
                fabSpeedDial.removeCallbacks(showRunnable);
                if(fabSpeedDial.isOpen())
                    fabSpeedDial.close();
                fabSpeedDial.animate().alpha(0f).translationY(dp(16)).setDuration(200).start();
            } else if(scrollState == SCROLL_STATE_IDLE) {
                // The button reappears 100 ms after scrolling stops; a new scroll within that time
                // cancels it.
                fabSpeedDial.postDelayed(showRunnable, 100);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        private float dp(int value) {
            // Converts dp to pixels. For example, 16 dp at density 2.0 gives 32 px.
            return value * fabSpeedDial.getContext().getResources().getDisplayMetrics().density;
        }
    }

    final class HideKeyboardOnScrollDownListener extends ListViewDirectionScrollListener {
        @Override
        public void onDownScrolling() {
            deviceManager.hideKeyboard(searchEdit);
        }
    }

    class ViewHandlerListener implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case com.lanberix.streamline.R.id.buttonOk:
                    // In quick search mode the OK button does not reload the group, so the search
                    // results stay. The panel is hidden in every case.
                    if(adapter.mode != AdapterMode.QUICK_SEARCH)
                        adapter.refreshInstancesFromSelectedGroup();
                    break;
            }
            filterDialogViewHolder.toolsPanel.setVisibility(View.GONE);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // A tap opens a record only when grid cells are not editable; in editable mode a tap
            // on a record does nothing here.
            if(listView.getAdapter() == adapter && !canEditCellOnGrid()) {
                openCustomInstance(pos, (int)id);
            } else if(listView.getAdapter() == groupViewAdapter) {
                openGroupView(groupViewAdapter.getItem(pos), false);
            }
        }

        void openCustomInstance(int pos, int id) {
            CustomInstance instance = adapter.getCustomInstanceByPosition(pos);
            if(instance.isEditedOffline() && !instance.getOfflineEdit().isSyncedWithError()) {

            }
            boolean readOnly = false;
            log.toInfo(String.format("Click on instance in list: %s", instance));
            openInstanceDetailsFragment(customObject.getId(), id, null, selectedCustomView.getId(), readOnly, true);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            customActionsPresenter.onListItemLongClick();
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    }

    /**
     * Record list adapter. It keeps a backup of the base list while quick search is active, plus
     * the ids of locked records and the per-record hot button state.
     */
    public class CustomInstancesAdapter extends CustomFillParameterAdapter {
        List<? extends CustomFillParameterHolder> backup;
        int notifiedColor;
        LayoutInflater inflater;
        AdapterMode mode;
        private RecordHotButtonsStorage recordHotButtonsStorage;
        private RecordHotButtonsBinder hotButtonsBinder;
        private HotButtonScriptExecutor hotButtonScriptExecutor;
        private boolean useCache = false;

        private Set<Integer> lockedRecordIds;

        public CustomInstancesAdapter(Context context) {
            super(context);
            notifiedColor = getContext().getResources().getColor(com.lanberix.streamline.R.color.co_notified_record);
            inflater = LayoutInflater.from(context);
            mode = AdapterMode.BASE;
            lockedRecordIds = new HashSet<>();
        }

        @Override
        protected CustomTableEventsListener makeCustomTableEventsListener(CustomFillParameterHolder holder) {
            return new GridEventsListener(this, holder);
        }

        public void updateMode(AdapterMode mode) {
            log.toTrace(String.format("Update adapter mode from %s to %s", this.mode, mode));
            // Entering quick search copies the current items into backup and leaving restores
            // them, so search results never permanently replace the base list. With no backup,
            // leaving quick search leaves the list empty.
            if(this.mode == AdapterMode.BASE && mode == AdapterMode.QUICK_SEARCH)
                backup = new ArrayList<>(getItems());
            if(this.mode == AdapterMode.QUICK_SEARCH && mode == AdapterMode.BASE) {
                clear();
                if(backup != null)
                    addAll(backup);
                notifyDataSetChanged();
            }
            // The mode is assigned last because the checks above compare the old mode with the new
            // one.
            this.mode = mode;
        }

        CustomInstance getCustomInstanceByPosition(int position){
            return (CustomInstance) getItem(position);
        }

        void refreshInstancesFromSelectedGroup() {
            // The refresh runs only while the fragment is visible and a group is selected.
            if(!isStillVisible())
                return;
            setViewIsEditing(false);
            boolean onlyGroupsInListView = selectedViewGroup == null;
            if(onlyGroupsInListView)
                return;
            mode = AdapterMode.BASE;
            (new RefreshInstancesFromSelectedGroup()).execute();
        }

        public void setUseCache(boolean useCache) {
            this.useCache = useCache;
        }

        /**
         * Only the first holder with a matching id is updated. Its cached hot buttons are
         * invalidated before the field changes.
         */
        void updateItemDynamicField(int ciId, CField field) {
            List<? extends CustomFillParameterHolder> holders = adapter.getItems();
            for (CustomFillParameterHolder holder : holders) {
                if (holder.getID() == ciId) {
                    recordHotButtonsStorage.invalidate((CustomInstance) holder);
                    COFieldHelper.updateDynamic(holder, field);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        public void updateItem(CustomInstance item) {
            // Invalidation happens even when the item is not in the list. The lookup uses equals,
            // so the new item must equal the stored one.
            recordHotButtonsStorage.invalidate(item);
            int index = items.indexOf(item);
            if(index == -1) return;
            items.set(index, item);
            notifyDataSetChanged();
        }

        void lockRecord(int ciId) {
            // The locked ids are kept in a set, so locking twice or unlocking an unlocked id
            // changes nothing; every call still redraws the list.
            lockedRecordIds.add(ciId);
            notifyDataSetChanged();
        }

        void unlockRecord(int ciId) {
            lockedRecordIds.remove(ciId);
            notifyDataSetChanged();
        }

        void initHotButtonsStorage() {
            recordHotButtonsStorage = new RecordHotButtonsStorageDefault(customObject);
        }

        void initHotButtonsBinder() {
            // Without a selected view, or when the view hides actions on the grid, the null binder
            // is used and no script executor is created.
            if(selectedCustomView == null || !selectedCustomView.isShowActionsOnGrid) {
                hotButtonsBinder = RecordHotButtonsBinderNull.INSTANCE;
                return;
            }
            hotButtonScriptExecutor = new HotButtonScriptExecutorDefault(actionProvider, userProvider,
                    positionsRepository, streamlineResourceProvider, coProvider, instanceProvider,
                    toastProvider, callLogProvider, fieldProvider, eventBus, networkManager,
                    deviceManager, l10n, jsSystemCreator, navigationManager, viewProvider, configProvider,
                    new ScriptExecutorViewWrapper(CustomInstancesFragment.this),
                    customObject, selectedCustomView, getSelectedViewGroupId(),
                    CustomInstancesFragment.this);
            // The parent field id is passed on only when there is one.
            Integer parentFieldId = getParentFieldId();
            if(parentFieldId != null)
                hotButtonScriptExecutor.setParentFieldId(parentFieldId);
            // Hot button scripts are marked as run from a related view, using the parent form id.
            ExecBy execBy = new ExecBy(ExecByType.RELATED_VIEW, getParentFormId(), "form");
            hotButtonScriptExecutor.setExecBy(execBy);
            // The binder reuses the storage built by initHotButtonsStorage, so that method has to
            // run before this one.
            hotButtonsBinder = new RecordHotButtonsBinderDefault(recordHotButtonsStorage);
        }
    }
}
