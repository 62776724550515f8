package com.lanberix.streamline.co.ui.fragments.grid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.EditOnViewSynchronizer;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.providers.SubmittedCustomInstancesManager;
import com.lanberix.streamline.co.ui.adapters.CustomFillParameterAdapter;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButton;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonScriptExecutor;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonsMenuView;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinder;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsStorage;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.notification.CONotificationsHelper;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.adapter.viewholder.CustomObjectFilterPanelViewHolder;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.widget.customtable.CustomTable;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CustomInstancesFragment extends AboveFragment
        implements LanberixEventSubscriber, QuickSearchView, CustomInstancesView, QuickSearchPresenter.SearchProvider, EditableView {

    private EditOnViewSynchronizer editOnViewSynchronizer;

    protected ViewHandlerListener viewHandlerListener = new ViewHandlerListener();

    protected CustomViewGroup selectedViewGroup;
    protected CustomView selectedCustomView;

    protected CustomObject customObject;
    protected SparseArrayCompat<Appearance> appearances;
    protected List<CustomView> views;

    protected QuickSearchPresenter quickSearchPresenter;

    protected SubmittedCustomInstancesManager submittedInstancesManager;

    protected StreamlineResourceProvider resourceProvider;

    protected NotificationManager notificationManager;

    protected GridCacheManager gridCacheManager;

    /**
     * Bound to the main looper, so the delayed highlight fade runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    protected int mode;
    protected CustomObjectFilterPanelViewHolder filterDialogViewHolder;

    protected CustomInstancesAdapter adapter;

    public class CustomInstancesAdapter extends CustomFillParameterAdapter {

        AdapterMode mode;

        LayoutInflater inflater;

        /**
         * The colour is read once, when the adapter is created, which needs the fragment to have a
         * context at that point.
         */
        int notifiedColor = getContext().getResources().getColor(R.color.co_notified_record);

        private Set<Integer> lockedRecordIds;

        private boolean useCache = false;
        private RecordHotButtonsBinder hotButtonsBinder;
        private HotButtonScriptExecutor hotButtonScriptExecutor;
        private RecordHotButtonsStorage recordHotButtonsStorage;

        @Override
        public CustomObject getCurrentCustomObject() {
            return customObject;
        }

        @Override
        protected CustomView getSelectedCustomView() {
            return selectedCustomView;
        }

        @Override
        protected String getSelectedViewGroupId() {
            // null is returned when no group is selected or the group has no id.
            if (selectedViewGroup != null && selectedViewGroup.id != null) {
                return selectedViewGroup.id.toString();
            }
            return null;
        }

        @Override
        protected String getServer() {
            return CustomInstancesFragment.this.getServer();
        }

        @Override
        public EditableViewActionsInterceptor getActionsInterceptor() {
            return getActionsInterceptorInstance();
        }

        @Override
        public boolean isSyncing(int id) {
            // false is returned when no synchronizer is set.
            return editOnViewSynchronizer != null && editOnViewSynchronizer.isSyncing(id);
        }

        @Override
        public int getItemViewType(int position) {

            if (views == null || views.isEmpty()) {
                return 0;
            }

            CustomView selectedView = getSelectedCustomView();
            if (selectedView == null) {
                return 0;
            }

            // Each CustomView gets its own view type (its index in views), so rows are only
            // recycled among rows built for the same layout. The type depends only on the selected
            // view, so every row in one list shares it.
            for (int i = 0; i < views.size(); i++) {
                if (views.get(i).getId() == selectedView.getId()) {
                    return i;
                }
            }

            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // At least 1 is returned, and the count always exceeds every index getItemViewType can
            // return.
            return (views == null || views.size() <= 0) ? 1 : views.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            CustomInstance instance = getCustomInstanceByPosition(position);
            int coID = getCurrentCustomObject().getId();
            int viewID = getSelectedCustomView().getId();
            int recordID = instance.getID();

            // Cache entries are keyed by object, view and record rather than by position, so a
            // record keeps its row when positions shift.
            View cachedView = useCache
                    ? gridCacheManager.getUiCache().getCachedView(coID, viewID, recordID)
                    : null;

            // A cached row is returned without rebinding. Only its table styles are reset and its
            // layout re-requested, so tags, hot buttons, highlights and lock state stay as they
            // were bound when it was cached.
            if (cachedView != null) {
                try {
                    Object tag = cachedView.getTag();

                    if (tag instanceof ViewHolder) {

                        ViewHolder holder = (ViewHolder) tag;

                        if (holder.table != null) {
                            holder.table.resetStyles();

                            holder.table.requestLayout();
                        }
                    }
                } catch (Exception ignored) {
                }

                return cachedView;
            }

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.co_offline_edited_instance_item, null);
                holder = new ViewHolder();

                holder.content = (FrameLayout) convertView.findViewById(R.id.content);
                holder.submittedBG = convertView.findViewById(R.id.submittedBG);

                holder.table = makeCustomTable();

                holder.hotButtons = convertView.findViewById(R.id.hotButtons);

                holder.btnFirstAction = convertView.findViewById(R.id.btnFirstAction);
                // These click listeners are created once per inflated row. They read the position
                // from the view tag, which is set again on every bind, so a recycled row acts on
                // its current record.
                holder.btnFirstAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (Integer) view.getTag();
                        onFirstHotButtonClick(position);
                    }
                });

                holder.btnSecondAction = convertView.findViewById(R.id.btnSecondAction);
                holder.btnSecondAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (Integer) view.getTag();
                        onSecondHotButtonClick(position);
                    }
                });

                holder.btnMoreActions = convertView.findViewById(R.id.btnMoreActions);
                holder.btnMoreActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (Integer) view.getTag();
                        onShowMoreHotButtonsClick(position, view);
                    }
                });

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.syncAttachments = (ImageView) convertView.findViewById(R.id.syncAttachments);
                holder.groupTitle = (TextView) convertView.findViewById(R.id.groupTitle);
                holder.groupDivider = convertView.findViewById(R.id.groupDivider);
                holder.btnOpen = convertView.findViewById(R.id.btnOpen);
                holder.lockProgress = convertView.findViewById(R.id.lockProgress);

                holder.content.addView(holder.table);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.setContentDescription("view_record_" + instance.getID());

            // Styles are reset before the dynamic parameters and appearance are applied, so
            // styling from the record previously bound to a recycled row does not carry over.
            holder.table.resetStyles();

            CustomLayout layout = getSelectedCustomView().layout;

            applyDynamicParameters(layout, holder.table, instance);
            // The appearance is looked up by the view's appearance key. With no match, only the
            // dynamic parameters apply.
            Appearance appearance = appearances.get(getSelectedCustomView().appearance);
            if (appearance != null) {
                applyAppearance(appearance, layout, holder.table, instance);
            }

            holder.btnFirstAction.setTag(position);
            holder.btnSecondAction.setTag(position);
            holder.btnMoreActions.setTag(position);

            // Hot buttons are bound only when the view shows actions on the grid.
            ViewUtils.setVisible(holder.hotButtons, selectedCustomView.isShowActionsOnGrid);
            if (selectedCustomView.isShowActionsOnGrid) {
                hotButtonsBinder.bind(instance, holder.hotButtons);
            }

            ViewUtils.setVisible(holder.icon, instance.isEditedOffline());
            if (instance.isEditedOffline()) {
                holder.icon.setImageResource(getIconResource(instance.getOfflineEdit()));
            }
            ViewUtils.setVisible(holder.syncAttachments, instance.hasEditedOfflineAttachments());

            // The syncing state is captured at bind time. The open button ignores clicks only if
            // the record was syncing when the row was last bound.
            final boolean currentlySyncing = isSyncing(instance.getID());
            ViewUtils.setVisible(holder.btnOpen, isEditableItems() && selectedCustomView.canOpenForm);

            holder.btnOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!currentlySyncing) {
                        viewHandlerListener.openCustomInstance(position, instance.getID());
                    }
                }
            });

            boolean justSubmitted = isJustSubmitted(instance);

            ViewUtils.setVisible(holder.submittedBG, justSubmitted);
            // Alpha is restored because a finished fade leaves a recycled row's background at 0.
            holder.submittedBG.setAlpha(1.0f);

            // Offline-edited records are expected first. Example: with rows offline, offline,
            // online, online, "not yet synchronized" titles row 0 and "synchronized" titles row 2.
            // Titles appear only when the group was opened with offline instances.
            boolean firstOfflineEdited = instance.isEditedOffline() && position == 0;
            // allPreviousOffline scans back to row 0, so the cost grows with position.
            boolean firstOnlineAfterOffline = position > 0
                    && !instance.isEditedOffline() && allPreviousOffline(position);
            boolean viewOpenedWithOfflineInstances = selectedViewGroup != null && selectedViewGroup.withOfflineInstances;

            if (firstOfflineEdited && viewOpenedWithOfflineInstances) {
                holder.groupTitle.setText(l10n.getStringFor(R.string.not_yet_synchronized_to_server));
            } else if (firstOnlineAfterOffline && viewOpenedWithOfflineInstances) {
                holder.groupTitle.setText(l10n.getStringFor(R.string.synchronized_to_server));
            }
            ViewUtils.setVisible(holder.groupTitle, viewOpenedWithOfflineInstances && (firstOfflineEdited || firstOnlineAfterOffline));

            // Ten seconds after binding a just-submitted record, the last submitted record for the
            // server is cleared and the highlight fades over 500 ms. The mode is read when the
            // runnable runs, and in quick search the highlight is left without fading.
            if (justSubmitted) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        submittedInstancesManager.resetSubmittedInstance(getServer());

                        if (adapter.mode != AdapterMode.QUICK_SEARCH) {
                            holder.submittedBG.animate()
                                    .alpha(0)
                                    .setDuration(500)
                                    .withEndAction(() -> ViewUtils.setVisible(holder.submittedBG, false))
                                    .start();
                        }
                    }
                }, TimeUnit.SECONDS.toMillis(10));
            } else if (CONotificationsHelper.isRecordNotified(notificationManager, coID, viewID, recordID)) {
                holder.table.setRowsBackgroundColor(notifiedColor);
            }

            // Lock progress shows for records locked by their ciID, or for records syncing while
            // items are editable.
            ViewUtils.setVisible(holder.lockProgress, isLockProgressVisible(instance.getCiID(), currentlySyncing));

            // Only fully bound rows are stored, and on a later call for the same record the cached
            // row is returned before binding.
            if (this.useCache && cachedView == null) {
                gridCacheManager.getUiCache().cacheView(coID, viewID, recordID, convertView);
            }

            return convertView;
        }

        private boolean isLockProgressVisible(int ciId, boolean currentlySyncing) {
            return lockedRecordIds.contains(ciId) || (this.editableItems && currentlySyncing);
        }

        /**
         * For position 0 this returns true without checking anything. The caller only asks for
         * positions above 0.
         */
        private boolean allPreviousOffline(int position) {
            for (int i = position - 1; i >= 0; i--) {
                CustomInstance customInstance = getCustomInstanceByPosition(i);
                if (!customInstance.isEditedOffline()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Both the object id and the record id must match, so equal record ids under different
         * objects are not confused.
         */
        private boolean isJustSubmitted(CustomInstance instance) {
            CustomInstance lastSubmittedCI = submittedInstancesManager.getLastSubmittedInstance(getServer());
            return lastSubmittedCI != null
                    && lastSubmittedCI.getCoID() == instance.getCoID()
                    && lastSubmittedCI.getID() == instance.getID();
        }

        private int getIconResource(OfflineEdit offlineEdit) {
            // Records that synced with an error get the red icon. All other offline edits get the
            // grey one.
            if (offlineEdit.isSyncedWithError()) {
                return R.drawable.sync_list_red;
            } else {
                return R.drawable.sync_list_grey;
            }
        }

        /**
         * Hot buttons 0 and 1 are shown inline. A click does nothing if the record has fewer
         * buttons than the slot needs.
         */
        private void onFirstHotButtonClick(int position) {
            CustomInstance instance = getCustomInstanceByPosition(position);
            List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
            if (hotButtons.size() > 0) {
                hotButtonScriptExecutor.executeAsync(instance, hotButtons.get(0).getActionId());
            }
        }

        private void onSecondHotButtonClick(int position) {
            CustomInstance instance = getCustomInstanceByPosition(position);
            List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
            if (hotButtons.size() > 1) {
                hotButtonScriptExecutor.executeAsync(instance, hotButtons.get(1).getActionId());
            }
        }

        private void onShowMoreHotButtonsClick(int position, View view) {
            CustomInstance instance = getCustomInstanceByPosition(position);
            List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
            // The menu holds every button from index 2 on. Example: 5 buttons give 2 inline and 3
            // in the menu, and with 2 or fewer no menu opens.
            if (hotButtons.size() > 2) {
                List<HotButton> moreButtons = hotButtons.subList(2, hotButtons.size());
                HotButtonsMenuView hotButtonsMenuView = new HotButtonsMenuView(context, moreButtons);
                // The menu reports the chosen action id directly, not a list index.
                hotButtonsMenuView.setOnItemClickListener(new Function1<Integer, Unit>() {
                    @Override
                    public Unit invoke(Integer actionId) {
                        hotButtonScriptExecutor.executeAsync(instance, actionId);
                        return Unit.INSTANCE;
                    }
                });
                hotButtonsMenuView.showAsDropDown(view);
            }
        }

        final class ViewHolder {
            FrameLayout content;
            CustomTable table;
            View hotButtons;
            View btnFirstAction;
            View btnSecondAction;
            View btnMoreActions;
            TextView groupTitle;
            View groupDivider;
            ImageView icon;
            ImageView syncAttachments;
            View btnOpen;
            View submittedBG;
            View lockProgress;
        }

        class RefreshInstancesFromSelectedGroup extends ProgressTaskDialog {

            private ArrayList<CustomInstance> instances;

            @Override
            protected void doInBackground() {
                // The group's instances are copied into a new list so the filters below do not
                // alter the source collection. Records deleted offline are removed first.
                instances = new ArrayList<CustomInstance>(getInstancesFromSelectedGroup());
                CollectionUtils.filter(instances, COPredicates.notDeletedOffline());

                CustomLayout layout = selectedCustomView.layout;

                // Without layout cells the list keeps its source order and is also not filtered by
                // site or by quick search.
                if (layout == null || layout.cells == null || layout.cells.isEmpty()) {
                    return;
                }

                Collections.sort(instances, COComparators
                        .instancesByOrder(customObject, layout));

                if (filterDialogViewHolder.hasFilterByAnySite()) {
                    Predicate<CustomInstance> containsSite = COPredicates.containsSite(
                            CustomInstancesAdapter.this.getServer(),
                            customObject,
                            filterDialogViewHolder.getConfigurationProxy(),
                            resourceProvider
                    );

                    CollectionUtils.filter(instances, containsSite);
                }

                // Quick search filtering runs last, on the already sorted and site-filtered list.
                if (CustomInstancesAdapter.this.mode == AdapterMode.QUICK_SEARCH) {
                    CollectionUtils.filter(instances, (Predicate<CustomInstance>) (item) -> quickSearchPresenter.matches(item, getEnteredSearchQuery()));
                }
            }

            @Override
            public void onCompleted() {
                // instances is still null if the background work ended before assigning it. An
                // empty list is shown instead.
                if (instances == null) {
                    instances = new ArrayList<>();
                }
                CustomInstancesAdapter.this.setItems(instances);
                CustomInstancesAdapter.this.notifyDataSetChanged();
                printCurrentRecordsListToLog(instances);
                // The next page sync is decided from the count left after filtering.
                trySyncSecondPage(instances.size());
            }

            @Override
            public void onInterrupted(StatusException e) {
                CustomInstancesFragment.this.log.toError(e);
                CustomInstancesAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Steps for loading a view's instances locally and from the server, including whether the
     * locally stored view header can be relied on.
     */
    interface GetInstancesProcess {

        void loadLocalInstances() throws StatusException;

        void syncWithServer() throws StatusException;

        SyncInstancesByScrollStrategy getSyncByScrollStrategy();

        boolean localViewHeaderReliable();

        void onCustomViewHeaderSynced(CustomViewHeader customViewHeader);

        boolean hasLocalInstances();
    }

    /**
     * QUICK_SEARCH adds the search-query filter on refresh and leaves the just-submitted highlight
     * unfaded.
     */
    enum AdapterMode {
        BASE,
        QUICK_SEARCH
    }

    static class GroupViewAdapter extends ArrayAdapter<CustomViewGroup> {

        public GroupViewAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CustomViewGroup group = getItem(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.co_view_group_title_layout, null);

                holder = new ViewHolder();
                holder.title = ViewUtils.getTextView(convertView, R.id.title);
                holder.count = ViewUtils.getTextView(convertView, R.id.count);
                holder.arrowDown = ViewUtils.getImageView(convertView, R.id.iconArrowDown);
                holder.arrowRight = ViewUtils.getImageView(convertView, R.id.iconArrowRight);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // TODO: Добавить стрелку up
            ViewUtils.setVisible(holder.arrowDown, false);

            holder.title.setText(group.name);
            // The count is shown as its decimal text.
            holder.count.setText(String.valueOf(group.count));

            return convertView;
        }

        static final class ViewHolder {
            TextView title;
            TextView count;
            ImageView arrowRight;
            ImageView arrowDown;
        }
    }
}
