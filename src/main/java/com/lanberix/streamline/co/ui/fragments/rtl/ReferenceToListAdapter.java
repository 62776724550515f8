/*
 * Renders a list of referenced records, one row each, with an edit-mode checkbox, an open button,
 * an offline-edit icon, a lock spinner, a table of field values, a strip of hot buttons and an
 * optional section header. Callers configure the adapter through its setters, then call
 * initHotButtonsBinder, because getView binds hot buttons through the binder that call creates. A
 * hot-button click reads the row position from the button's tag, rebuilds the record's
 * CustomInstance from server and object id, looks up its buttons in the storage and runs the
 * chosen action through the script executor. lockRecord, unlockRecord and updateItem change
 * adapter state and then redraw the list.
 */
package com.lanberix.streamline.co.ui.fragments.rtl;

import static com.lanberix.streamline.utils.ViewUtils.setVisible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.GridEventsListener;
import com.lanberix.streamline.co.ui.adapters.CustomFillParameterAdapter;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButton;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonScriptExecutor;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.HotButtonsMenuView;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinder;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinderDefault;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsBinderNull;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsStorage;
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.RecordHotButtonsStorageDefault;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.ui.widget.customtable.CustomTable;
import com.lanberix.streamline.ui.widget.customtable.CustomTableEventsListener;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ReferenceToListAdapter extends CustomFillParameterAdapter {

    protected String server;
    protected CustomObject customObject;
    protected CustomView customView;
    protected Appearance appearance;
    /**
     * Defaults to VIEW, so checkboxes stay hidden until setMode(EDIT) is called.
     */
    protected ReferenceToListMode mode = ReferenceToListMode.VIEW;
    protected EditableViewActionsInterceptor actionsInterceptor;
    /**
     * getView calls isSyncing on every row, and isSyncing calls this listener, so it has to be set
     * before any row is drawn.
     */
    EventsListener eventsListener;
    private boolean divideBySynchronizedSections;
    private HotButtonScriptExecutor hotButtonScriptExecutor;
    /**
     * Ids passed to lockRecord; a row shows the lock progress while its id is in this set.
     */
    private Set<Integer> lockedRecordIds;
    /**
     * Stays null until initHotButtonsBinder runs.
     */
    private RecordHotButtonsBinder hotButtonsBinder;
    /**
     * Created only when the view shows actions on the grid; otherwise it stays null and updateItem
     * skips cache invalidation.
     */
    private RecordHotButtonsStorage recordHotButtonsStorage;

    public ReferenceToListAdapter(Context context, EventsListener eventsListener) {
        super(context);
        this.eventsListener = eventsListener;
        lockedRecordIds = new HashSet<>();
    }

    @Override
    protected CustomTableEventsListener makeCustomTableEventsListener(CustomFillParameterHolder holder) {
        return new GridEventsListener(this, holder);
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setCustomObject(CustomObject customObject) {
        this.customObject = customObject;
    }

    public void setCustomView(CustomView customView) {
        this.customView = customView;
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    public void setMode(ReferenceToListMode mode) {
        this.mode = mode;
    }

    public void setDivideBySynchronizedSections(boolean divideBySynchronizedSections) {
        this.divideBySynchronizedSections = divideBySynchronizedSections;
    }

    public void setHotButtonScriptExecutor(HotButtonScriptExecutor hotButtonScriptExecutor) {
        this.hotButtonScriptExecutor = hotButtonScriptExecutor;
    }

    /**
     * The hot-button cache is invalidated even when the value is not in the list, so cached
     * buttons are dropped as soon as the record changes.
     */
    public void updateItem(ReferenceToListValue value) {
        if (server == null || customObject == null) {
            return;
        }

        // The storage only exists when hot buttons are shown on the grid
        if (recordHotButtonsStorage != null) {
            recordHotButtonsStorage.invalidate(value.toCustomInstance(server, customObject.getId()));
        }

        // indexOf matches through equals, and set then swaps the stored element for the new object
        // so the row renders its fresh field values.
        int index = items.indexOf(value);
        if (index == -1) {
            return;
        }
        items.set(index, value);
        this.notifyDataSetChanged();
    }

    /**
     * Reads customView and customObject, so call it after both setters; with a null view or
     * actions hidden, it gets the shared null binder and no storage is created.
     */
    public void initHotButtonsBinder() {
        if (customView != null && customView.isShowActionsOnGrid) {
            recordHotButtonsStorage = new RecordHotButtonsStorageDefault(customObject);
            hotButtonsBinder = new RecordHotButtonsBinderDefault(recordHotButtonsStorage);
        } else {
            hotButtonsBinder = RecordHotButtonsBinderNull.INSTANCE;
        }
    }

    public void lockRecord(int ciId) {
        // The set ignores duplicates, so locking the same id twice and unlocking it once clears
        // the lock.
        lockedRecordIds.add(ciId);
        notifyDataSetChanged();
    }

    public void unlockRecord(int ciId) {
        lockedRecordIds.remove(ciId);
        notifyDataSetChanged();
    }

    @Override
    public CustomObject getCurrentCustomObject() {
        return customObject;
    }

    @Override
    protected CustomView getSelectedCustomView() {
        return customView;
    }

    @Override
    protected String getSelectedViewGroupId() {
        // This adapter has no view group selection.
        return null;
    }

    @Override
    protected String getServer() {
        return server;
    }

    @Override
    public EditableViewActionsInterceptor getActionsInterceptor() {
       return actionsInterceptor;
    }

    @Override
    public boolean isSyncing(int id) {
       return eventsListener.isSyncing(id);
    }

    public void setActionsInterceptor(EditableViewActionsInterceptor actionsInterceptor) {
        this.actionsInterceptor = actionsInterceptor;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Row views are recycled, so everything below the inflate branch resets each widget for
        // the current item.
        final ReferenceToListValue item = (ReferenceToListValue) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so layout params come from the list when the view is
            // attached.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.check_box_list_item, null);
            holder = new ViewHolder();
            holder.checkBox = convertView.findViewById(R.id.checkBox);
            holder.btnOpen = convertView.findViewById(R.id.btnOpen);
            holder.item = convertView.findViewById(R.id.item);
            holder.hotButtons = convertView.findViewById(R.id.hotButtons);
            holder.btnFirstAction = convertView.findViewById(R.id.btnFirstAction);
            // These listeners are attached once per inflated view; they read the position from the
            // view's tag, which is rewritten on every bind, so a recycled row triggers actions for
            // its current item.
            holder.btnFirstAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    onFirstHotButtonClick(position);
                }
            });
            holder.btnSecondAction = convertView.findViewById(R.id.btnSecondAction);
            holder.btnSecondAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    onSecondHotButtonClick(position);
                }
            });
            holder.btnMoreActions = convertView.findViewById(R.id.btnMoreActions);
            holder.btnMoreActions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    onShowMoreHotButtonsClick(position, view);
                }
            });
            holder.lockProgress = convertView.findViewById(R.id.lockProgress);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.groupTitle = convertView.findViewById(R.id.groupTitle);
            // One table per row view, reused across binds; resetStyles below clears styling left
            // by the previous item.
            holder.table = makeCustomTable();
            holder.item.addView(holder.table);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.table.resetStyles();
        setVisible(holder.checkBox, mode == ReferenceToListMode.EDIT);
        // editableItems comes from the superclass; the open button also requires the view's
        // canOpenForm.
        setVisible(holder.btnOpen, editableItems && customView.canOpenForm);

        // Captured at bind time; the open-click handler checks this snapshot, not the live state.
        final boolean currentlySyncing = isSyncing(item.getID());
        holder.btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventsListener != null && !currentlySyncing) {
                    eventsListener.onOpenClick(position);
                }
            }
        });

        ViewUtils.setVisible(holder.icon, item.isEditedOffline());
        if (item.isEditedOffline()) {
            OfflineEdit offlineEdit = item.getOfflineEdit();
            holder.icon.setImageResource(getIconResource(offlineEdit));
        }

        // A row shows progress when it is explicitly locked, or when items are editable and the
        // record is syncing.
        setVisible(holder.lockProgress, isLockProgressVisible(item.getID(), currentlySyncing));

        if (mode == ReferenceToListMode.EDIT) {
            holder.checkBox.setChecked(item.checked);
        }

        CustomLayout layout = getSelectedCustomView().layout;
        applyDynamicParameters(layout, holder.table, item);
        if (appearance != null) {
            applyAppearance(appearance, layout, holder.table, item);
        }

        // The hot-button listeners turn these tags back into positions.
        holder.btnFirstAction.setTag(position);
        holder.btnSecondAction.setTag(position);
        holder.btnMoreActions.setTag(position);
        setVisible(holder.hotButtons, customView.isShowActionsOnGrid);
        if (customView.isShowActionsOnGrid) {
            // The instance is rebuilt from server and object id, the same way the click handlers
            // build it for the storage lookup.
            hotButtonsBinder.bind(item.toCustomInstance(server, customObject.getId()), holder.hotButtons);
        }

        // Section headers: before the first offline-edited row and before the first synchronized row after them
        boolean firstOfflineEdited = item.isEditedOffline() && position == 0;
        // Example: offline rows at 0 and 1 and an online row at 2 put "not yet synchronized" on
        // row 0 and "synchronized" on row 2. If row 0 is online, neither header appears anywhere.
        boolean firstOnlineAfterOffline = position > 0 && !item.isEditedOffline() && allPreviousOffline(position);
        if (firstOfflineEdited && divideBySynchronizedSections) {
            holder.groupTitle.setText(eventsListener.getStringFor(R.string.not_yet_synchronized_to_server));
        } else if (firstOnlineAfterOffline && divideBySynchronizedSections) {
            holder.groupTitle.setText(eventsListener.getStringFor(R.string.synchronized_to_server));
        }
        // Visibility is set on every bind so a recycled row never keeps a stale header.
        setVisible(holder.groupTitle, divideBySynchronizedSections && (firstOfflineEdited || firstOnlineAfterOffline));

        return convertView;
    }

    @Override
    protected boolean needExtendOnEmptyCells() {
        // Only system objects extend empty cells.
        return customObject.isSystem();
    }

    /**
     * Walks backwards from the row before the current one and stops at the first online row, so
     * the cost grows with the position for leading offline runs.
     */
    private boolean allPreviousOffline(int currentPosition) {
        for (int i = currentPosition - 1; i >= 0; i--) {
            ReferenceToListValue value = (ReferenceToListValue) this.getItem(i);
            if (!value.isEditedOffline()) {
                return false;
            }
        }
        return true;
    }

    private int getIconResource(OfflineEdit offlineEdit) {
        // A sync that failed shows the red icon; any other offline edit shows grey.
        if (offlineEdit.isSyncedWithError()) {
            return R.drawable.sync_list_red;
        }

        return R.drawable.sync_list_grey;
    }

    private void onFirstHotButtonClick(int position) {
        ReferenceToListValue value = (ReferenceToListValue) this.getItem(position);
        CustomInstance instance = value.toCustomInstance(server, customObject.getId());
        // Uses the storage directly, which exists only when actions are shown on the grid; that is
        // also the only case in which the hot-button strip is visible.
        List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
        // The first button is index 0; the size check keeps a record with no buttons from
        // throwing.
        if (hotButtons.size() > 0) {
            hotButtonScriptExecutor.executeAsync(instance, hotButtons.get(0).getActionId());
        }
    }

    private void onSecondHotButtonClick(int position) {
        ReferenceToListValue value = (ReferenceToListValue) this.getItem(position);
        CustomInstance instance = value.toCustomInstance(server, customObject.getId());
        List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
        // The second button needs at least two entries.
        if (hotButtons.size() > 1) {
            hotButtonScriptExecutor.executeAsync(instance, hotButtons.get(1).getActionId());
        }
    }

    private void onShowMoreHotButtonsClick(int position, View view) {
        ReferenceToListValue value = (ReferenceToListValue) this.getItem(position);
        CustomInstance instance = value.toCustomInstance(server, customObject.getId());
        List<HotButton> hotButtons = recordHotButtonsStorage.get(instance);
        // Buttons from index 2 onward go into the menu; for example, 5 buttons put indices 2 to 4
        // into the drop-down.
        if (hotButtons.size() > 2) {
            List<HotButton> moreButtons = hotButtons.subList(2, hotButtons.size());
            HotButtonsMenuView menu = new HotButtonsMenuView(context, moreButtons);
            menu.setOnItemClickListener(new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer actionId) {
                    // The menu reports the chosen action id, which runs against the instance
                    // captured when the menu opened.
                    hotButtonScriptExecutor.executeAsync(instance, actionId);
                    return Unit.INSTANCE;
                }
            });
            menu.showAsDropDown(view);
        }
    }

    private boolean isLockProgressVisible(int ciId, boolean currentlySyncing) {
        return lockedRecordIds.contains(ciId) || (editableItems && currentlySyncing);
    }

    /**
     * Supplied by the host: the sync state per record id, open-form navigation by position, and
     * string resources for the section headers.
     */
    public interface EventsListener {

        boolean isSyncing(int ciId);

        void onOpenClick(int position);

        String getStringFor(int res);

    }

    /**
     * Caches a row's child views in the row view's tag, so lookups run only when the row is
     * inflated.
     */
    static final class ViewHolder {
        CheckBox checkBox;
        FrameLayout item;
        CustomTable table;
        ImageView icon;
        View lockProgress;
        View btnOpen;
        View hotButtons;
        View btnFirstAction;
        View btnSecondAction;
        View btnMoreActions;
        TextView groupTitle;

    }
}
