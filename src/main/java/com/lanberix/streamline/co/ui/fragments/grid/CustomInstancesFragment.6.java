package com.lanberix.streamline.co.ui.fragments.grid;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.collection.SparseArrayCompat;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchEditTextChangedListener;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.notification.CONotificationsHelper;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.entity.InstanceFragmentStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.events.CONotificationEvent;
import com.lanberix.streamline.events.CustomInstanceOfflineEditSyncEvent;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.events.EditOnViewEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.events.NewInstancesForViewDownloadedEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.adapter.viewholder.CustomObjectFilterPanelViewHolder;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.switch_view.SwitchViewDialogFragment;
import com.lanberix.streamline.ui.dialog.switch_view.ViewItem;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

public class CustomInstancesFragment extends AboveFragment implements
        LanberixEventSubscriber, QuickSearchView, CustomInstancesView,
        QuickSearchPresenter.SearchProvider, EditableView {

    protected DeviceManager deviceManager;

    protected CustomInstanceProvider instanceProvider;

    protected NotificationManager notificationManager;

    protected LanberixEventBus eventBus;

    protected CustomActionsOnViewPresenter customActionsPresenter;

    protected QuickSearchPresenter quickSearchPresenter;

    protected HandleUrlStrategy handleUrlStrategy;

    protected SwipeRefreshLayout swipeRefreshLayout;

    protected MotionLayout topPanel;

    protected View pageShimmer;
    protected View pageContainer;

    protected CustomObjectFilterPanelViewHolder filterDialogViewHolder;

    protected EditText searchEdit;

    protected CustomView selectedCustomView;
    protected CustomViewGroup selectedViewGroup;
    protected InstanceFragmentStateHolder groupsStateHolder;
    protected CustomInstancesAdapter adapter;
    protected ListView listView;

    protected NewInstanceByScrollListener newInstanceByScrollListener;
    protected ViewHandlerListener viewHandlerListener = new ViewHandlerListener();

    protected long relatedID;
    protected CustomObject customObject;
    protected CustomInstance parentInstance;

    protected String server;

    private boolean loadFromDb = false;
    // Key is CustomView ID, value - true if the first page is synced from server
    private SparseArrayCompat<Boolean> firstPageIsSynced = new SparseArrayCompat<>(5);

    private EditableViewActionsInterceptor interceptor;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isInSearchingMode = searchEdit.isFocused();

        updateActionBarVisibility(isLandscape, isInSearchingMode);

        // The hint is resized after layout, since the new width is known only then.
        if (topPanel.getCurrentState() == R.id.searchExpanded) {
            searchEdit.post(this::adjustSearchHintSize);
        }
    }

    private void updateActionBarVisibility(boolean isLandscape, boolean isInSearchingMode) {
        // The action bar is hidden only in landscape while the search field has focus. In every
        // other case it is shown again.
        if (isLandscape && isInSearchingMode) {
            getMainView().hideActionBar();
        }
        else {
            getMainView().showActionBar();
        }
    }

    /**
     * Initialises the screen: resources and presenters in the background, then views, mode, data
     * load and event subscriptions on completion. Any failure closes the fragment.
     */
    private class InitTask extends ProgressTaskDialog {
        private final View view;
        private final Bundle arguments;

        public InitTask(Bundle args, View view) {
            this.view = view;
            this.arguments = args;
            // Progress is shown by the page shimmer instead of a dialog.
            doNotUseDialog();
        }

        @Override
        protected void onStarted() {
            // The shimmer is shown only while the task is still running and the fragment is
            // attached and not being removed.
            if (!isFinished() && CustomInstancesFragment.this.isAdded() && !CustomInstancesFragment.this.isRemoving()) {
                ViewUtils.setVisible(pageShimmer, true);
            }
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Any failure is rethrown as a StatusException, so it reaches onInterrupted and the
            // fragment is closed.
            try {
                adjustBaseFragmentResources(arguments);
                configureViewsVisibility();
                quickSearchPresenter.setView(CustomInstancesFragment.this);
                quickSearchPresenter.setSearchProvider(CustomInstancesFragment.this);
            } catch (Exception e) {
                CustomInstancesFragment.this.log.toError(e);
                throw new StatusException(e.getMessage());
            }
        }

        @Override
        public void onCompleted() {
            // The task can finish after the fragment was detached; nothing in this method may
            // touch the UI then.
            if (!CustomInstancesFragment.this.isAdded() || CustomInstancesFragment.this.getActivity() == null) {
                return;
            }

            getMainView().setActionBarTitle(CustomInstancesFragment.this.getTitle());
            topPanel.setVisibility(View.VISIBLE);

            filterDialogViewHolder = new CustomObjectFilterPanelViewHolder(getServer(), CustomInstancesFragment.this.getActivity(), customObject, deviceManager);
            filterDialogViewHolder.initView(view, viewHandlerListener);

            adapter.initHotButtonsStorage();

            try {
                adjustCurrentMode(arguments);
            } catch (StatusException e) {
                onError(e);
                return;
            }

            // Without a selected view that belongs to this screen, instances are not loaded and no
            // events or refresh listener are registered.
            if (selectedCustomView == null || !isViewOnThisScreen(selectedCustomView)) {
                return;
            }

            // Group state is restored from the arguments when present, otherwise it starts empty.
            groupsStateHolder = (InstanceFragmentStateHolder)arguments.getSerializable("key_groups_state_holder");
            if (groupsStateHolder == null) {
                groupsStateHolder = new InstanceFragmentStateHolder();
            }

            searchEdit.setHint(quickSearchPresenter.getSearchEditHint());

            boolean isForceSyncFromServerByArguments = arguments.getBoolean("force_sync_from_server", false);
            // A view condition in the arguments also forces a server sync, so the filtered list
            // comes from the server.
            boolean isForceSyncFromServerByViewCondition = getArguments().getString("view_conditions", null) != null;

            boolean forceSyncFromServer = isForceSyncFromServerByArguments || isForceSyncFromServerByViewCondition;

            loadAndShowInstances(forceSyncFromServer, true, true);
            customActionsPresenter.onViewCreated(CustomInstancesFragment.this);
            getMainView().invalidateActionbarMenu();

            // Subscriptions are made only after a successful init with a view on this screen.
            eventBus.listenEvent(CustomInstancesFragment.this, NetworkConnectionChangedEvent.class);
            eventBus.listenEvent(CustomInstancesFragment.this, NewInstancesForViewDownloadedEvent.class);
            eventBus.listenEvent(CustomInstancesFragment.this, CustomObjectResourceDownloaded.class);
            eventBus.listenEvent(CustomInstancesFragment.this, CustomInstanceOfflineEditSyncEvent.class);
            eventBus.listenEvent(CustomInstancesFragment.this, EditOnViewEvent.class);
            eventBus.listenEvent(CustomInstancesFragment.this, CONotificationEvent.class);

            handleUrlStrategy.init(CustomInstancesFragment.this.getActivity(), getServer(), customObject);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshListener());
            swipeRefreshLayout.setEnabled(true);
        }

        private void onError(StatusException statusException) {
            if (userProvider.hasApprovedLoggedUser()) {
                toastProvider.showError(statusException.getMessage());
            }

            // The fragment is closed 200 ms later whether or not the error was shown. The toast
            // only appears for an approved logged-in user.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CustomInstancesFragment.this.closeFragment();
                }
            }, 200);
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            onError(statusException);
        }
    }

    private class SearchStopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            log.toInfo("Quick search stop clicked");

            setSearchMode(false);
            quickSearchPresenter.onSearchStopClick();
        }
    }

    /**
     * Supplies the next page of quick search results from the current data source.
     */
    private class SyncByOffsetProvider implements QuickSearchListScrollListener.SyncByOffsetProvider {

        @Override
        public List<CustomInstance> getItemsByOffset(String query, int offset) throws StatusException {
            int coID = getCustomObject().getId();
            List<CustomInstance> filteredItems = null;
            // Source order: local database first, then related-mode server query, then the
            // selected view's server query.
            if (loadFromDb) {
                filteredItems = getNextFilteredLocalInstances(query);
            }
            else if (isInRelatedMode()) {
                // A parent that is still new has nothing on the server, so no request is made.
                if (parentInstance.isNew()) {
                    return new ArrayList<>(0);
                }

                Object groupId = null;
                if (selectedViewGroup != null) {
                    groupId = selectedViewGroup.id;
                }

                filteredItems = instanceProvider.getServerInstancesByQueryInRelatedMode(
                                                getServer(),
                                                relatedID,
                                                parentInstance.getCoID(),
                                                customObject.getId(),
                                                parentInstance.getID(),
                                                groupId,
                                                offset,
                                                query);
            }
            else {
                int viewId = getCustomView().getId();
                filteredItems = instanceProvider.getServerInstancesByQuery(
                                                getServer(),
                                                coID,
                                                viewId,
                                                offset,
                                                query);
            }

            // Drops results already in the list so paging by offset does not show the same
            // instance twice.
            List<CustomInstance> currentlyShowingItems = getShowingItems();
            CollectionUtils.filter(
                    filteredItems,
                    COPredicates.notInList(getServer(), currentlyShowingItems, coID));

            return filteredItems;
        }

        @Override
        public int getItemsSyncLimit() {
            return instanceProvider.getInstancesSyncLimit();
        }
    }

    /**
     * Syncs offline-edited instances of this object, then refreshes search and custom actions.
     */
    private class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        /**
         * A single thread runs refreshes one after another, so overlapping swipes do not sync the
         * same object concurrently.
         */
        private ExecutorService executor = Executors.newSingleThreadExecutor();

        @Override
        public void onRefresh() {
            String viewLabel;
            if (selectedCustomView != null) {
                viewLabel = selectedCustomView.name;
            }
            else {
                viewLabel = "undefined";
            }

            log.toInfo(String.format("Force swipe refresh %s", viewLabel));

            // A refresh is skipped when the current edit cannot be finished.
            if (interceptor != null && !interceptor.finishCurrentEditing()) {
                return;
            }

            // A new parent record has no server copy, so its related instances cannot be synced.
            // The spinner is stopped here because no refresh will follow.
            if (isInRelatedMode() && parentInstance != null && parentInstance.isNew()) {
                toastProvider.showError(l10n.getStringFor(R.string.error_sync_related_for_new_record));
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            syncOfflineEditedInstancesAndRefreshView();
        }

        private void syncOfflineEditedInstancesAndRefreshView() {
            executor.execute(() -> {
                List<CustomObject> objectList = new ArrayList<>();
                objectList.add(customObject);
                instanceProvider.syncOfflineEditedInstances(server, objectList);

                // The sync above runs on the executor thread, so UI work is posted back to the
                // main looper. The fragment may have been detached meanwhile, hence the isAdded
                // check.
                handler.post(() -> {
                    if (!isAdded()) {
                        return;
                    }

                    quickSearchPresenter.onSwipeRefresh();
                    customActionsPresenter.onSwipeRefresh();
                });
            });
        }
    }

    /**
     * Forwards text changes to the quick search listener only while canWork() is true.
     */
    private class TextWatcherWrapper implements TextWatcher {

        QuickSearchEditTextChangedListener listener;

        TextWatcherWrapper(QuickSearchEditTextChangedListener listener) {
            this.listener = listener;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (canWork()) {
                listener.beforeTextChanged(s, start, count, after);
            }
        }

        /**
         * Text changes are ignored while the fragment is not visible or no view is selected.
         */
        boolean canWork() {
            return isStillVisible() && selectedCustomView != null;
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (canWork()) {
                listener.onTextChanged(s, start, before, count);
            }
        }

        @Override public void afterTextChanged(Editable s) {
            if (canWork()) {
                listener.afterTextChanged(s);
            }
        }
    }

    /**
     * Shows the groups of the selected view and opens the one picked.
     */
    class SwitchGroupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ListDialogFragment listDialogFragment = new ListDialogFragment();
            listDialogFragment.setListener(new ListDialogFragment.ListItemClickListener() {
                @Override
                public void onListItemClick(int id) {
                    for (CustomViewGroup viewGroup : selectedCustomView.groups) {
                        // Dialog item ids are the hash codes of group names (added below), so a
                        // click is mapped back to a group by recomputing each name's hash and
                        // comparing.
                        if (viewGroup.name.hashCode() == id) {
                            openGroupView(viewGroup, false);
                        }
                    }
                }

                @Override
                public void onDeleteClick() {
                    // do nothing
                }
            });
            for (CustomViewGroup viewGroup : selectedCustomView.groups) {
                listDialogFragment.addListItem(viewGroup.name.hashCode(), viewGroup.name);
            }
            dialogProvider.show(listDialogFragment, "select_group_view_dialog");
        }
    }

    /**
     * Toggles off the search, or shows the view picker and switches to the chosen view.
     */
    class SwitchViewClickListener implements View.OnClickListener {

        List<CustomView> customViews;

        SwitchViewClickListener(List<CustomView> customViews) {
            this.customViews = customViews;
        }

        @Override
        public void onClick(View v) {
            // While search is expanded, this button only closes the search.
            boolean isSearchExpanded = topPanel.getCurrentState() == R.id.searchExpanded;
            if (isSearchExpanded) {
                setSearchMode(false);
            } else {

                // Notifications for the current view are cleared before the views dialog opens.
                if (selectedCustomView != null) {
                    CONotificationsHelper.removeByView(
                            notificationManager, customObject.getId(), selectedCustomView.getId());
                }
                mainMenuPresenter.refreshNotifications();

                JSEnvironment environment =
                        JSEnvironmentHelper.makeForCO(server, customObject);
                ViewItem[] viewItems = CollectionUtils.map(
                        customViews,
                        customView -> new ViewItem(
                                customView.getId(),
                                makeCustomViewTitle(customView),
                                customView.type == CustomViewType.CLIENT
                                    && calculateEditCellOnGrid(customView, environment)))
                        .toArray(new ViewItem[0]);
                // The JS environment is only needed while building the items and is released once
                // they are built.
                environment.release();

                SwitchViewDialogFragment switchDialog =
                        SwitchViewDialogFragment.newInstance(
                            viewItems, selectedCustomView.getId());
                switchDialog.setViewSelectListener(
                        clickedItemId -> {
                            // The clicked id is matched against the listed views. A failure is
                            // shown as a toast, with a fallback text when the message is empty.
                            try {
                                for (CustomView customView : customViews) {
                                    if (customView.getId() == clickedItemId) {
                                        onViewSelected(customView);
                                        return Unit.INSTANCE;
                                    }
                                }
                            } catch (StatusException e) {
                                log.toError(e);
                                toastProvider.showError(TextUtils.isEmpty(e.getMessage())
                                        ? "Select another view failed"
                                        : e.getMessage());
                            }
                            return Unit.INSTANCE;
                        });
                dialogProvider.show(switchDialog, "select_group_view_dialog");
            }
        }

        void onViewSelected(CustomView customView) throws StatusException {
            log.toInfo(String.format("On view selected: %s", customView.name));

            // Selecting the view that is already shown does nothing.
            if (selectedCustomView != null && selectedCustomView.getId() == customView.getId()) {
                return;
            }

            if (interceptor != null){
                interceptor.finishCurrentEditing();
            }
            // Pending loads for the old view are cancelled before the adapter is cleared, so their
            // results cannot land in the list of the new view.
            cancelLoadInstancesTasks();

            adapter.clear();
            listView.setAdapter(adapter);
            ViewUtils.setVisible(pageShimmer, true);
            ViewUtils.setVisible(pageContainer, false);
            // Local paging restarts from offset 0 for the new view.
            if (newInstanceByScrollListener != null) {
                newInstanceByScrollListener.setLoadFromDbOffset(0L);
            }

            // Clears the conditions passed in at start so they no longer force a server sync or
            // apply to the newly chosen view. Bundle.getString with a default returns that default
            // for a null value.
            getArguments().putString("view_conditions", null);
            showView(customView, false);
            if (isViewOnThisScreen(customView)) {
                boolean shouldSyncFirstPage = false;
                // The first page is pulled from the server only when the arguments ask for a
                // forced sync and this view's first page has not been synced yet. A view missing
                // from the map counts as not synced.
                if (getArguments().getBoolean("force_sync_from_server", false)
                        && !(Boolean)firstPageIsSynced.get(customView.getId(), false)) {
                    shouldSyncFirstPage = true;
                }
                loadAndShowInstances(shouldSyncFirstPage, false, true);
            }
            getMainView().invalidateActionbarMenu();
        }
    }
}
