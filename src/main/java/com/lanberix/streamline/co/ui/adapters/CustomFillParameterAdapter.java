/*
 * Binds a list of parameter holders to a list view and fills a custom table for each holder from
 * the selected custom view's layout. Subclasses supply the selected view, the current custom
 * object, the server and a table events listener. The adapter uses them to copy each layout field
 * from the custom object, apply the holder's dynamic values to it and push every cell into the
 * table. Appearance rules are matched per holder with filters and stay on the cells only for one
 * applyAppearanceRules call, so the cells carry no rules into the next call.
 */
package com.lanberix.streamline.co.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.ui.fragments.form.EditableViewActionsInterceptor;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule;
import com.lanberix.streamline.co_core.ext.appearance.RuleApplyTo;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.helper.CustomLayoutHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.widget.customtable.CustomTable;
import com.lanberix.streamline.ui.widget.customtable.CustomTableEventsListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CustomFillParameterAdapter<T extends CustomFillParameterHolder> extends BaseAdapter {

    private static final Logger log = LoggerFactory.getLogger(CustomFillParameterAdapter.class);
    /**
     * Read by makeCustomTable, so it must be set before tables are built; it defaults to false.
     */
    protected boolean editableItems;
    protected Context context;
    /**
     * Backing list; add, addAll and clear change whichever list setItems last installed.
     */
    protected List<T> items;

    protected CustomFillParameterAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>(30);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Keeps the caller's list itself, so later changes made through either side are seen by both;
     * nothing here calls notifyDataSetChanged.
     */
    public void setItems(List<T> collection) {
        this.items = collection;
    }

    public void add(T item) {
        items.add(item);
    }

    public void addAll(Collection<T> collection) {
        items.addAll(collection);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns -1 when the holder is not in the list, comparing with equals.
     */
    public int getPosition(CustomFillParameterHolder item) {
        return items.indexOf(item);
    }

    public void clear() {
        items.clear();
    }

    public List<? extends CustomFillParameterHolder> getItems() {
        return items;
    }

    @Override
    public CustomFillParameterHolder getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the holder's own ID rather than its position.
        return getItem(position).getID();
    }

    protected abstract CustomTableEventsListener makeCustomTableEventsListener(final CustomFillParameterHolder holder);

    /**
     * Builds the table view from the selected custom view's layout, editable according to the
     * editableItems flag.
     */
    protected CustomTable makeCustomTable() {
        CustomLayout customLayout = getSelectedCustomView().layout;
        return CustomLayoutHelper.makeCustomLayoutView(getContext(), customLayout, isEditableItems());
    }

    /**
     * Subclasses return true to have the table fill its empty cells after all cells are applied.
     */
    protected boolean needExtendOnEmptyCells() {
        return false;
    }

    /**
     * One events listener is made per holder and shared by every cell of the table. A null cell
     * list leaves the table untouched, including the empty-cell extension.
     */
    protected void applyDynamicParameters(CustomLayout customLayout, CustomTable table, CustomFillParameterHolder parameterHolder) {
        final CustomTableEventsListener eventsListener = makeCustomTableEventsListener(parameterHolder);
        List<LayoutCell> listCell = customLayout.cells;
        if (listCell != null) {
            for (LayoutCell cell : listCell) {
                if (cell.type == LayoutCellVisibilityType.FIELD) {
                    // The cell's field is replaced by a fresh copy looked up by id in the current
                    // custom object, with the holder's dynamic values applied, so the layout's
                    // cells are changed in place.
                    CField field = getCurrentCustomObject().getCopyCustomFieldBy(cell.getField().getId());
                    if (field != null) {
                        COFieldHelper.findAndApplyDynamic(field, parameterHolder);
                        cell.setField(field);
                    } else {
                        Logger log = LoggerFactory.getLogger(CustomFillParameterAdapter.class);
                        log.toError(String.format("Field '%d' from layout not found", cell.getField().getId()));
                    }
                }
                // Cells of other types reach the table unchanged.
                table.applyField(cell, eventsListener);
            }
            if (needExtendOnEmptyCells()) {
                table.extendOnEmptyCells();
            }
        }
    }

    /**
     * When there are no rules or no cells, nothing happens, not even the table call. Otherwise
     * matching rules are gathered onto the layout cells, handed to the table in one call, then
     * cleared again.
     */
    protected void applyAppearance(final Appearance appearance, final CustomLayout customLayout, CustomTable table, CustomFillParameterHolder parameterHolder) {
        if (appearance == null || appearance.rules == null
                || appearance.rules.isEmpty() || customLayout.cells == null) {
            return;
        }
        // Removes rules left from an earlier call before matching.
        for (LayoutCell cell : customLayout.cells) {
            cell.clearRules();
        }
        // Rules are added in the order of appearance.rules, so each cell receives its matching
        // rules in that order.
        for (AppearanceRule rule : appearance.rules) {
            CustomFilter filter = new CustomFilter(rule.filter);
            // A failing filter evaluation is logged and only that rule is dropped; the remaining
            // rules are still checked.
            try {
                if (CustomFilterHelper.matchesFilter(getServer(), getCurrentCustomObject(), filter, parameterHolder)) {
                    for (LayoutCell cell : customLayout.cells) {
                        // A ROW rule goes onto every cell, while a COLUMN rule goes only onto
                        // FIELD cells whose field alias equals rule.field. For example, a COLUMN
                        // rule with field "status" is attached only to the cell showing the field
                        // aliased "status".
                        if (rule.applyTo == RuleApplyTo.ROW) {
                            cell.addRule(rule);
                        } else if (rule.applyTo == RuleApplyTo.COLUMN) {
                            // A COLUMN rule without a field name matches no cell.
                            if (TextUtils.isEmpty(rule.field)) {
                                continue;
                            }
                            if (cell.type == LayoutCellVisibilityType.FIELD && cell.getField() != null
                                    && rule.field.equals(cell.getField().getAlias())) {
                                cell.addRule(rule);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.toError(e);
            }
        }
        table.applyAppearanceRules(customLayout.cells);
        // Cleared after applying so the cells do not keep this holder's rules for the next holder.
        for (LayoutCell cell : customLayout.cells) {
            cell.clearRules();
        }
    }

    public boolean isEditableItems() {
        return editableItems;
    }

    public void setEditableItems(boolean editable) {
        this.editableItems = editable;
    }

    public boolean editableFieldsWithPencilIcons() {
        // False when no custom view is selected.
        return getSelectedCustomView() != null && getSelectedCustomView().displayEditIcon;
    }

    protected abstract CustomView getSelectedCustomView();

    protected abstract String getSelectedViewGroupId();

    public abstract boolean isSyncing(int position);

    public abstract EditableViewActionsInterceptor getActionsInterceptor();

    public abstract CustomObject getCurrentCustomObject();

    /**
     * Server passed to filter matching in applyAppearance.
     */
    protected abstract String getServer();

}
