package com.lanberix.streamline.co.ui.fragments.grid;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.utils.apache.Action;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.delegates.EditOnViewSynchronizer;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.SubmittedCustomInstancesManager;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionViewMode;
import com.lanberix.streamline.co_core.action.CustomActionViewType;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.notification.CONotificationsHelper;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.entity.InstanceFragmentStateHolder;
import com.lanberix.streamline.core.entity.ListViewPosition;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.json.parameters.custom.ExecByType;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.adapter.viewholder.CustomObjectFilterPanelViewHolder;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.ui.listener.ListViewMultipleScrollListener;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CustomInstancesFragment extends AboveFragment implements LanberixEventSubscriber, QuickSearchView,
        CustomInstancesView, QuickSearchPresenter.SearchProvider, EditableView {

    protected CustomInstancesAdapter adapter;

    protected SparseArrayCompat<Appearance> appearances;

    protected CustomObject customObject;

    private EditOnViewSynchronizer editOnViewSynchronizer;

    protected CustomObjectFilterPanelViewHolder filterDialogViewHolder;

    protected CustomFlexibleItem flexibleItem;

    protected View groupNameTitle;

    protected GroupViewAdapter groupViewAdapter;

    protected InstanceFragmentStateHolder groupsStateHolder;

    private EditableViewActionsInterceptor interceptor;

    protected ListView listView;

    protected int mode;

    protected CustomInstance parentInstance;
    protected ArrayList<CField> parentInstanceFields;

    private ProgressDialogFragment progressDialogFragment;

    protected long relatedID;

    protected CustomView selectedCustomView;
    protected CustomViewGroup selectedViewGroup;

    protected String server;

    private ProgressTaskDialogListener taskProgressDialogListener;

    protected List<CustomView> views;

    private boolean canEditCellOnGrid = false;

    protected int siteID = -1;

    private Handler handler = new Handler(Looper.getMainLooper());

    private final ListViewMultipleScrollListener multipleScrollListener = new ListViewMultipleScrollListener();

    protected QuickSearchListScrollListener quickSearchListScrollListener;

    protected NewInstanceByScrollListener newInstanceByScrollListener;

    protected COProvider coProvider;
    protected CustomResourceProvider<CustomView> viewProvider;
    protected CustomResourceProvider<CustomLayout> layoutProvider;
    protected CustomResourceProvider<CustomFilter> filterProvider;
    protected CustomInstanceProvider instanceProvider;
    protected SubmittedCustomInstancesManager submittedInstancesManager;
    protected StreamlineResourceProvider resourceProvider;
    protected NavigationManager navigationManager;
    protected NotificationManager notificationManager;
    protected LanberixEventBus eventBus;
    protected CustomActionsOnViewPresenter customActionsPresenter;
    protected QuickSearchPresenter quickSearchPresenter;
    protected CustomAppearancesProvider appearancesProvider;

    enum AdapterMode {
        BASE,
        QUICK_SEARCH
    }

    /**
     * One key per custom object, e.g. id 12 gives "specified_view_for_co_#12".
     */
    protected String getKeyDefaultView() {
        return "specified_view_for_co_#" + customObject.getId();
    }

    protected void adjustBaseFragmentResources(Bundle args) throws StatusException {
        log.toTrace("CIF adjust base resources");
        int customObjectID = args.getInt("view_co_id");
        server = args.getString("server");

        customObject = coProvider.getCustomBy(customObjectID, getServer());
        // Fails early: the fragment cannot work without the object or with zero fields.
        if(customObject == null) {
            throw new StatusException("Custom object not found");
        }
        if(customObject.getFieldsSize() == 0) {
            throw new StatusException("Custom object has no fields");
        }
        views = viewProvider.getResources(getServer(), customObjectID);
        // Filters in place, so unsupported views are gone before the count is logged and
        // appearances are loaded.
        CollectionUtils.filter(views, COPredicates.supportedViews());
        log.toTrace(String.format(Locale.US, "CIF got %d views initially", views.size()));

        // Keyed by appearance id, so views sharing one appearance share a single entry.
        appearances = new SparseArrayCompat<>(views.size());
        for (CustomView customView : views) {
            appearances.put(customView.appearance, appearancesProvider.getResource(server, customObjectID, customView.appearance));
        }

        // Subscribed here; unregistered in onDetach.
        eventBus.listenEvent(this, ActionBarMenuCreatedEvent.class);
    }

    protected void refreshLayoutAndFilter(CustomView view) throws StatusException {
        // A view needs a layout before its resources are refreshed. The result is checked again
        // afterwards by withCorrectLayout.
        if(view.layout == null) {
            throw new StatusException(l10n.getStringFor(com.lanberix.streamline.R.string.error_co_view_empty_layout));
        }
        layoutProvider.refreshFromDB(view.layout);
        filterProvider.refreshFromDB(view.filter);
        // Clears the layout's filter after reload so it is not applied with the refreshed data.
        view.layout.resetCustomFilter();
        if(!withCorrectLayout(view)) {
            throw new StatusException(l10n.getStringFor(com.lanberix.streamline.R.string.error_co_view_empty_layout));
        }
    }

    protected void closeFragment() {
        navigationManager.navigateBack();
    }

    @Override
    public void saveState(Bundle outsState) {
        // Before a custom object and view are selected, nothing is written and super.saveState is
        // skipped as well.
        final boolean stateNotInitialized = customObject == null || selectedCustomView == null;
        if (stateNotInitialized) {
            return;
        }
        outsState.putInt("view_co_id", customObject.getId());
        outsState.putInt("mode", mode);
        outsState.putInt("specified_view", selectedCustomView.getId());

        Integer fieldID = getParentFieldId();
        if (fieldID != null) {
            outsState.putInt("parent_field_id", fieldID);
        }

        Integer formID = getParentFormId();
        if (formID != null) {
            outsState.putInt("parent_form_id", formID);
        }
        outsState.putSerializable("parent_instance", parentInstance);
        outsState.putSerializable("parent_instance_fields", parentInstanceFields);

        outsState.putLong("related_id", relatedID);
        outsState.putSerializable("flexible_item", flexibleItem);
        outsState.putInt("site_id", siteID);
        outsState.putString("server", server);
        outsState.putSerializable("key_groups_state_holder", groupsStateHolder);
        super.saveState(outsState);
    }

    @Override
    public boolean onBackButtonPressed() {
        // An uninitialized fragment lets back close it.
        if (selectedCustomView == null || customObject == null) {
            return true;
        }
        // Interceptor and quick search each get the press first; false from either keeps the
        // fragment open.
        if (interceptor != null && !interceptor.onBackButtonPressed()) {
            return false;
        }
        if(!quickSearchPresenter.onBackButtonPressed()) {
            return false;
        }

        // In a grouped view with more than one group, back returns to the group list instead of
        // leaving. The group is cleared and the header is hidden. Returning false consumes the
        // press.
        if (selectedViewGroup != null && selectedCustomView.layout.isGrouped && selectedCustomView.groups.size() > 1) {
            selectedViewGroup = null;
            adjustHeaderView(false, null);
            listView.setAdapter(groupViewAdapter);
            getMainView().invalidateActionbarMenu();

            return false;
        }
        // Leaving the view clears its notifications and refreshes the menu counts.
        CONotificationsHelper.removeByView(notificationManager, customObject.getId(), selectedCustomView.getId());
        mainMenuPresenter.refreshNotifications();

        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cancelLoadInstancesTasks();
        customActionsPresenter.onViewDetach();
        quickSearchPresenter.onViewDetach();
        // The presenter is detached first and then released from this view.
        quickSearchPresenter.setView(null);
        eventBus.unregister(this);

        if(customObject != null && selectedCustomView != null && needRemoveNotificationOnDetach()) {
            CONotificationsHelper.removeByView(notificationManager, customObject.getId(), selectedCustomView.getId());
        }

        setActionBarSubTitle("");
        getMainView().hideActionBarSubTitleIcon();
        setActionBarSubTitleClickListener(null);

        // Pending grid edits are pushed before the fragment goes away.
        if(selectedCustomView != null && editOnViewSynchronizer != null) {
            editOnViewSynchronizer.forceSyncQueue();
        }

        // Drops every callback still posted to this main-thread handler, so none runs after
        // detach.
        handler.removeCallbacksAndMessages(null);
    }

    private boolean needRemoveNotificationOnDetach() {
        if(getArguments() == null) {
            return true;
        }
        int notificationArgCoId = getArguments().getInt("notification_co_id", -1);
        int notificationArgViewId = getArguments().getInt("notification_view_id", -1);

        // The notification arguments are removed after reading, so the match counts only for the
        // first detach. Every later detach removes the view's notifications.
        getArguments().remove("notification_co_id");
        getArguments().remove("notification_view_id");
        // Notifications are kept only when this view was opened for the same custom object and
        // view id. Either id missing defaults to -1.
        return notificationArgCoId != customObject.getId() || notificationArgViewId != selectedCustomView.getId();
    }

    public void openGroupView(CustomViewGroup viewGroup, boolean hasSavedPosition) {
        selectedViewGroup = viewGroup;
        // Offset resets to 0 so a newly opened group loads from its first record.
        newInstanceByScrollListener.setLoadFromDbOffset(0L);
        log.toInfo(String.format("Open group %s of view %s", viewGroup.name, selectedCustomView.name));
        // The group title is shown only for grouped layouts.
        boolean groupTitleVisibility = selectedCustomView.layout.isGrouped;
        adjustHeaderView(groupTitleVisibility, viewGroup);
        // Scroll loading stays forbidden until the first page of the group is handled;
        // trySyncSecondPage lifts the block.
        newInstanceByScrollListener.setForbidden(true);
        newInstanceByScrollListener.setMoreInstancesExist(true);
        enableNewInstanceByScrollListener();
        // Editability and editing state are set before the adapter is attached and refreshed.
        adapter.setEditableItems(canEditCellOnGrid());
        setViewIsEditing(false);
        listView.setAdapter(adapter);
        adapter.refreshInstancesFromSelectedGroup();
        // Runs after the refresh so the position lookup sees the group's loaded instances.
        scrollToLastSavedPosition(hasSavedPosition);
        getMainView().invalidateActionbarMenu();
    }

    private void scrollToLastSavedPosition(boolean reopenPrevious) {
        CustomInstance lastSavedInstance = submittedInstancesManager.getLastSubmittedInstance(getServer());
        if(lastSavedInstance == null) {
            tryRestoreLastSavedPosition(reopenPrevious);
            return;
        }
        int top;
        // Keeps the first visible row's offset below the padding, so restoring the selection does
        // not shift the list. An empty list uses 0.
        if(listView.getChildAt(0) == null) {
            top = 0;
        } else {
            top = (listView.getChildAt(0).getTop() - listView.getPaddingTop());
        }
        int itemPosition = adapter.getPosition(lastSavedInstance);
        log.toDebug(String.format("Last submitted record position '%d'", itemPosition));

        // -1 means the last submitted instance is not in this adapter, so the saved group position
        // is tried instead.
        if(itemPosition == -1) {
            tryRestoreLastSavedPosition(reopenPrevious);
        } else {
            listView.setSelectionFromTop(itemPosition, top);
        }
    }

    private void tryRestoreLastSavedPosition(boolean reopenPrevious) {
        if(reopenPrevious) {
            ListViewPosition position = groupsStateHolder.getListViewPositionForGroup(selectedViewGroup.name);
            // The saved index can exceed the rows loaded now, so it is applied only when it is in
            // range.
            if(position.index < listView.getCount()) {
                listView.setSelectionFromTop(position.index, position.top);
            }
        }
    }

    private void adjustHeaderView(boolean canShow, CustomViewGroup viewGroup) {
        ViewUtils.setVisible(groupNameTitle, canShow);
        if (canShow) {
            TextView textTitle = (TextView) groupNameTitle.findViewById(com.lanberix.streamline.R.id.title);
            textTitle.setText(viewGroup.name);
            TextView textCount = (TextView) groupNameTitle.findViewById(com.lanberix.streamline.R.id.count);
            String count = "";
            // A count of zero or less shows an empty label instead of "0".
            if (viewGroup.count > 0) {
                count += viewGroup.count;
            }
            textCount.setText(count);
        }
    }

    private boolean isListItemFromSelectedView(ListItem item) {
        return selectedCustomView != null && selectedCustomView.getId() == item.getViewId();
    }

    /**
     * Appends the given instances, reloaded from the local store, to the selected group and the quick search
     * results, and runs the adapter action for those that pass the current view filters.
     */
    private void addToView(final List<CustomInstance> instances, final Action<CustomInstance> adapterAction) {
        for (CustomInstance appendItem : instances) {
            // Reloads by ciID from the local store, so the adapter receives the stored state
            // rather than the passed object.
            final CustomInstance appendInstance = instanceProvider.getInstance(server, customObject.getId(), appendItem.getCiID());
            if(canEditCellOnGrid()) {
                getActionsInterceptorInstance().onLoadPortion(Collections.singletonList(appendInstance));
            }
            // Every reloaded instance joins the group and the quick search results whether or not
            // it passes the filters. Only the adapter action is gated.
            selectedViewGroup.appendCustomInstance(appendInstance);
            quickSearchPresenter.onNewItemsAppendedToView(new QuickSearchItem[]{appendInstance});
            if(canAddInstanceToView(appendInstance)) {
                adapterAction.run(appendInstance);
            }
        }
    }

    /**
     * An instance is shown only if it is not deleted offline and the view has a layout with at
     * least one cell. It must also pass the site filter when one is active, and match the entered
     * query in quick search mode.
     */
    private boolean canAddInstanceToView(CustomInstance customInstance) {
        if(!COPredicates.notDeletedOffline().evaluate(customInstance)) {
            return false;
        }
        if(selectedCustomView.layout == null || selectedCustomView.layout.cells == null ||
                selectedCustomView.layout.cells.isEmpty()) {
            return false;
        }

        if(filterDialogViewHolder.hasFilterByAnySite()) {
            Predicate<CustomInstance> containsSitePredicate = COPredicates.containsSite(getServer(),
                    customObject, filterDialogViewHolder.getConfigurationProxy(), resourceProvider);
            if(!containsSitePredicate.evaluate(customInstance)) {
                return false;
            }
        }
        // In BASE mode no query match is needed.
        return adapter.mode != AdapterMode.QUICK_SEARCH ||
                quickSearchPresenter.matches(customInstance, getEnteredSearchQuery());
    }

    private void printCurrentRecordsListToLog(List<CustomInstance> currentRecordsList) {
        StringBuilder builder = new StringBuilder("Current records list is [");
        // Ids are comma-separated, e.g. "[3, 7, 9]".
        for(int i = 0; i < currentRecordsList.size(); i++) {
            CustomInstance customInstance = currentRecordsList.get(i);
            builder.append(customInstance.getID());
            if(i < currentRecordsList.size() - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        log.toInfo(builder.toString());
    }

    /**
     * Syncs the next page only when the first page request fit within the sync limit and the view
     * is unreliable, grouped, or filled the whole limit. With a limit of 50, a request of 50
     * syncs, a request of 30 on a reliable ungrouped view does not, and 60 never does. Scroll
     * loading is always unforbidden afterwards.
     */
    private void trySyncSecondPage(int firstPageRequestedSize) {
        int actualSyncSize = instanceProvider.getInstancesSyncLimit();
        if(firstPageRequestedSize <= actualSyncSize && (!selectedCustomView.isReliable()
                || firstPageRequestedSize == actualSyncSize || selectedCustomView.layout.isGrouped)) {
            newInstanceByScrollListener.syncOtherItems();
        }
        newInstanceByScrollListener.setForbidden(false);
    }

    @Override
    public void openViewFragment(CustomActionExecutionResult executionResult) {
        CONavigationHelper.navigateToView(getServer(), executionResult);
    }

    @Override
    public void showSyncIcon(int icon, View.OnClickListener listener) {
        getMainView().showActionBarSubTitleIcon(icon, listener);
    }

    @Override
    public void reopenViewAndSyncInstances() {
        // Read when the view reopens to force a sync from the server.
        getArguments().putBoolean("force_sync_from_server", true);
        reopenView();
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public void disableAppendByScroll() {
        // Both append-on-scroll listeners are removed; other scroll listeners stay.
        multipleScrollListener.removeScrollListener(quickSearchListScrollListener);
        multipleScrollListener.removeScrollListener(newInstanceByScrollListener);
    }

    @Override
    public EditOnViewSynchronizer getEditOnViewSynchronizer() {
        // Created lazily once and reused for the fragment's life.
        if(editOnViewSynchronizer == null) {
            editOnViewSynchronizer = new EditOnViewSynchronizer(this);
        }
        return editOnViewSynchronizer;
    }

    @Override
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    public void reloadItem(int ciId) {
        CustomInstance updatedInstance = instanceProvider.getInstance(server, customObject.getId(), ciId);
        if(updatedInstance != null) {
            adapter.updateItem(updatedInstance);
        }
    }

    public void lockRecord(int ciID) {
        adapter.lockRecord(ciID);
    }

    public void unlockRecord(int ciID) {
        adapter.unlockRecord(ciID);
    }

    @Override
    public void onEditForbiddenFor(CustomFillParameterHolder parent) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDatePickFromAction(Date date) {

    }

    @Override
    public void navigateBack() {
        navigationManager.navigateBack();
    }

    @Override
    public boolean isProgressDialogShowing() {
        // Counts as showing if a task listener is set or this fragment's own dialog is still
        // added.
        if(taskProgressDialogListener == null && (progressDialogFragment == null || !progressDialogFragment.isAdded())) {
            return false;
        }
        return true;
    }

    @Override
    public void showProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // An external task listener takes precedence over the fragment's own dialog.
                if (taskProgressDialogListener != null) {
                    taskProgressDialogListener.showTaskProgressDialog();
                    return;
                }
                if (isProgressDialogShowing()) {
                    return;
                }
                progressDialogFragment = new ProgressDialogFragment();
                progressDialogFragment.setTitle("");
                progressDialogFragment.setMessage(l10n.getStringFor(com.lanberix.streamline.R.string.progress_please_wait));
                progressDialogFragment.setCancelable(false);
                // TimeUnit.DAYS.toMillis(1) is 86,400,000 ms.
                progressDialogFragment.setThresholdInMillis(TimeUnit.DAYS.toMillis(1));
                // The hash code makes the tag distinct for each dialog instance.
                final String tag = "View_progress_" + progressDialogFragment.hashCode();
                dialogProvider.show(progressDialogFragment, tag);

            }
        });
    }

    @Override
    public void hideProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // Hides through the task listener only when this fragment did not create its own
                // dialog.
                if (taskProgressDialogListener != null && progressDialogFragment == null) {
                    taskProgressDialogListener.hideTaskProgressDialog();
                    return;
                }
                if (progressDialogFragment == null) {
                    return;
                }
                dialogProvider.hide(progressDialogFragment);
                // Cleared so isProgressDialogShowing stops counting it and the next show builds a
                // new dialog.
                progressDialogFragment = null;
            }
        });
    }

    @Override
    public CustomActionViewMode getActionViewMode() {
        CustomActionViewMode customActionViewMode = new CustomActionViewMode();

        // Mode 9 marks a related view; every other mode is treated as the main view.
        switch (mode) {
            case 9:
                customActionViewMode.setRelatedView(true);
                break;
            default:
                customActionViewMode.setMainView(true);
        }

        return customActionViewMode;
    }

    @Override
    public CustomActionViewType getActionViewType() {
        CustomActionViewType customActionViewType = new CustomActionViewType();
        customActionViewType.setGrid(true);
        return customActionViewType;
    }

    @Override
    public Integer getParentFieldId() {
        if(isInRelatedMode() && getArguments() != null) {

            int parentFieldId = getArguments().getInt("parent_field_id", -1);

            // Ids of zero or less, including the -1 default, are reported as absent.
            return parentFieldId > 0 ? parentFieldId : null;
        }
        return null;
    }

    @Override
    public Integer getParentFormId() {
        if(getArguments() == null) {
            return null;
        }

        int parentFormID = getArguments().getInt("parent_form_id", -1);

        return parentFormID > 0 ? parentFormID : null;
    }

    @Override
    public ExecBy getExecBy() {
        if(isInRelatedMode()) {
            Integer parentFormID = getParentFormId();
            // -1 stands for no parent form.
            return new ExecBy(ExecByType.RELATED_VIEW, parentFormID != null ? parentFormID : -1, "form");
        } else {
            return new ExecBy(ExecByType.MAIN_VIEW);
        }
    }

    @Override
    public void setProgressTaskDialogListener(ProgressTaskDialogListener listener) {
        taskProgressDialogListener = listener;
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle args) {
        // Needs a selected view, since its id is passed along.
        openInstanceDetailsFragment(coID, ciID, args, selectedCustomView.getId());
    }
}
