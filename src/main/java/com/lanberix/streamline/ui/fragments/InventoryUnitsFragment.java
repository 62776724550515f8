/*
 * Drives a screen for editing a site's inventory as a tree of flex units and slots, plus a
 * warehouse of units that are not in any slot. On view creation a progress task loads the
 * inventory and compiles its template, and only then are the two lists built. The flat list shows
 * the children of the last entry in a navigation stack, and the expandable list shows the
 * warehouse groups. Two stacks record the path the user walked, one per screen, and dotted paths
 * built from them are stored in inventory actions and resolved back through the template. Edits
 * register actions on the shared inventory, and the submit menu item sends them.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.InventoryProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.InventoryProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Inventory;
import com.lanberix.streamline.core.model.InventoryBrandNew;
import com.lanberix.streamline.core.model.InventoryLocalUnit;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryBase;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventorySlot;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryType;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryUnit;
import com.lanberix.streamline.core.model.inventory.AddedToSlotAction;
import com.lanberix.streamline.core.model.inventory.AddedToWarehouseAction;
import com.lanberix.streamline.core.model.inventory.ChangeNameAction;
import com.lanberix.streamline.core.model.inventory.ConnectedAction;
import com.lanberix.streamline.core.model.inventory.DisconnectedAction;
import com.lanberix.streamline.core.model.inventory.InventoryAction;
import com.lanberix.streamline.core.model.inventory.InventoryActionType;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.InventoryAdapter;
import com.lanberix.streamline.ui.adapter.InventoryWarehouseAdapter;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.InventoryAddUnitDialog;
import com.lanberix.streamline.ui.dialog.InventoryBrandNewListDialog;
import com.lanberix.streamline.ui.dialog.InventoryLocalListDialog;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Every list, adapter and edit depends on the inventory field, which is set only after
 * BuildInventoryBackBoneProcess finishes its work step, so initViews is deferred to that task's
 * completion.
 */
public class InventoryUnitsFragment extends AboveFragment {

    /**
     * These dependencies are annotated but never assigned in this class, so they must be filled in
     * before the fragment's callbacks use them.
     */
    @Dependency
    protected NavigationManager navigationManager;
    @Dependency(type = InventoryProviderImpl.class)
    protected InventoryProvider inventoryProvider;
    @Dependency(type = CompilationProviderImpl.class)
    protected CompilationProvider compilationProvider;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;
    // user selected viewType
    protected ViewType viewType = ViewType.INVENTORY;
    // view used for navigation
    protected LinkedList<FlexInventoryBase> inventoryNavigation = new LinkedList<>();
    /**
     * Holds the warehouse units entered from the expandable list; an empty stack means the user is
     * still at the warehouse group overview.
     */
    protected LinkedList<FlexInventoryBase> warehouseNavigation = new LinkedList<>();
    /**
     * Loaded by BuildInventoryBackBoneProcess with its template already set; it is the single
     * model that every action, path lookup and adapter here reads and changes.
     */
    protected Inventory inventory;
    /**
     * Resolved in onViewCreated from the "id" argument on the default host; getTitle formats its
     * name into the title.
     */
    protected Site site;
    /**
     * Loaded before the inventory task starts because initViews passes both titles into the
     * warehouse adapter constructor.
     */
    protected String addedTitle;
    protected String removedTitle;
    /**
     * The flat list and the expandable list share one layout, and at most one of them is made
     * visible at a time by the update methods.
     */
    protected ListView listView;
    protected ExpandableListView expandableListView;
    /**
     * Filled by updateNavigationListView for both screens, so its items are whatever the active
     * navigation stack points at.
     */
    protected InventoryAdapter inventoryAdapter;
    protected InventoryWarehouseAdapter warehouseAdapter;

    public InventoryUnitsFragment() {
        super(InventoryUnitsFragment.class);
    }

    @Override
    public String getTitle() {
        // Reads site, so it depends on onViewCreated having resolved the site first.
        String format = l10n.getStringFor(R.string.inventory_title_format);
        return String.format(format, site.getName());
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.inventory;
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Submitting with no pending changes only shows a warning, so a submit task never runs on
        // an unchanged inventory.
        switch (item.getItemId()) {
            case R.id.menu_inventory_item_add_to_warehouse:
                showUnitsForAdd();
                break;
            case R.id.menu_inventory_submit_changes:
                if (inventory.hasAnyChanges()) {
                    new SubmitChangesProcess().execute();
                } else {
                    toastProvider.showWarning(l10n.getStringFor(R.string.inventory_warning_inventory_no_changes));
                }
                break;
        }
    }

    /**
     * Offers brand-new units for the warehouse; choosing one goes to SelectedBrandNewListener,
     * which adds it and switches to the warehouse screen.
     */
    protected void showUnitsForAdd() {
        ArrayList<InventoryBrandNew> unitsPossibleToAdd = inventory.getUnitsPossibleToAdd();
        if (!unitsPossibleToAdd.isEmpty()) {
            BaseDialogFragment dialogFragment = new InventoryBrandNewListDialog(unitsPossibleToAdd, new SelectedBrandNewListener());
            dialogProvider.show(dialogFragment, "brand new list for warehouse dialog");
        } else {
            String message = l10n.getStringFor(R.string.inventory_no_unit_for_add_warning);
            toastProvider.showWarning(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inventory_units_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The localized titles are read here, before the load task starts, because the warehouse
        // adapter built later in initViews needs them.
        super.onViewCreated(view, savedInstanceState);
        addedTitle = l10n.getStringFor(R.string.inventory_warehouse_added_title);
        removedTitle = l10n.getStringFor(R.string.inventory_warehouse_removed_title);
        Bundle arguments = getArguments();
        // Bundle.getInt returns 0 when the key is absent, so a missing "id" argument loads site 0
        // rather than failing here.
        int siteID = arguments.getInt("id");
        site = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), siteID);
        // The loaded view is passed to the task so that the lists can be bound to it once the
        // inventory is ready.
        new BuildInventoryBackBoneProcess(siteID, view).execute();
    }

    /**
     * Binds both lists and the two screen buttons; it needs inventory already set because the
     * warehouse adapter is built from it.
     */
    protected void initViews(View view) {
        listView = ViewUtils.getListView(view, R.id.listView);

        inventoryAdapter = new InventoryAdapter(getActivity());
        inventoryAdapter.setItemClickListener(new ItemClickListener());
        inventoryAdapter.setContextClickListener(new InventoryContextClickListener());

        listView.setAdapter(inventoryAdapter);

        expandableListView = ViewUtils.getExpandableListView(view, R.id.expandableListView);
        warehouseAdapter = new InventoryWarehouseAdapter(getActivity(), inventory, addedTitle, removedTitle);
        warehouseAdapter.setContextClickListener(new WarehouseContextClickListener());

        expandableListView.setAdapter(warehouseAdapter);
        expandableListView.setOnChildClickListener(new WarehouseItemClickListener());

        View.OnClickListener buttonClickListener = new MainButtonClickListener();
        ViewUtils.getButton(view, R.id.buttonWarehouse).setOnClickListener(buttonClickListener);
        ViewUtils.getButton(view, R.id.buttonInventory).setOnClickListener(buttonClickListener);
    }

    @Override
    public boolean onBackButtonPressed() {
        // Each screen keeps its own navigation stack, so the current view type decides which stack
        // the back press unwinds.
        if (viewType == ViewType.INVENTORY) {
            return backButtonPressedInventory();
        } else if (viewType == ViewType.WAREHOUSE) {
            return backButtonPressedWarehouse();
        }
        return super.onBackButtonPressed();
    }

    /**
     * At the root with unsaved changes the exit is blocked and confirmation is asked; at the root
     * without changes the base class handles the press; deeper, one level is popped, so with a
     * stack of two entries one press leaves one.
     */
    protected boolean backButtonPressedInventory() {
        if (inventoryNavigation.isEmpty()) {
            if (inventory.hasAnyChanges()) {
                // ask question to user to make sure what we want to exit
                showExitWarningDialog();
                return false;
            }
            return super.onBackButtonPressed();
        }
        // click making backButton pressed action, removing last element and update
        // item from inventoryNavigation before notify adapter with data changes
        inventoryNavigation.removeLast();
        updateInventoryScreen();
        return false;
    }

    protected void showExitWarningDialog() {
        // The buttons are swapped on purpose: "yes" is the negative button, which drops changes
        // and leaves, and "no" is the positive button, which keeps the user here.
        SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                .makeNegativeButton(l10n.getStringFor(R.string.yes))
                .makePositiveButton(l10n.getStringFor(R.string.no))
                .setTitle(l10n.getStringFor(R.string.inventory_warning_for_keep_changes))
                .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        // nothing to do, will ask for every 'back button pressed'
                    }

                    @Override
                    public void onNegativeClick() {
                        // Changes are cleared before navigating away so the inventory carries no
                        // pending actions into the next page.
                        inventory.clearChanges();
                        NavigationPage navigationPage = new NavigationPage.Builder().buildForClass(InventoryFragment.class);
                        navigationManager.navigateInstead(navigationPage);
                    }

                    @Override
                    public void onClearClick() {
                        // nothing to do, will ask for every 'back button pressed'
                    }
                })
                .setCancelable(true)
                .build();
        dialogProvider.show(dialog, "inventory_cancel_dialog");
    }

    protected boolean backButtonPressedWarehouse() {
        // Four states are handled in order: at the warehouse overview, back returns to the
        // inventory screen; two or more levels deep, one level is popped; exactly one level deep,
        // the stack is emptied and the overview shown again; with an empty stack and the overview
        // hidden, the overview is simply shown.
        if (ViewUtils.isVisible(expandableListView)) {   // leave warehouse view and show inventory screen
            updateInventoryScreen();
            return false;
        } else if (warehouseNavigation.size() > 1) { // select previous from list
            warehouseNavigation.removeLast();  // this command just move position from listView to previous
            updateNavigationListView(warehouseNavigation);
            return false;
        } else if (!warehouseNavigation.isEmpty()) {
            // user was at parent path in warehouse screen, clear list and show warehouse
            warehouseNavigation.clear();  // clean up navigation history
        }
        ViewUtils.setVisible(listView, false);
        ViewUtils.setVisible(expandableListView, true);
        return false;
    }

    /**
     * Switching to the inventory screen re-enables the item context menu that
     * updateWarehouseScreen turns off.
     */
    protected void updateInventoryScreen() {
        viewType = ViewType.INVENTORY;
        inventoryAdapter.setContextMenuAvailable(true);
        updateNavigationListView(inventoryNavigation);
    }

    protected void updateWarehouseScreen() {
        viewType = ViewType.WAREHOUSE;
        ViewUtils.setVisible(listView, false);
        ViewUtils.setVisible(expandableListView, true);

        inventoryAdapter.setContextMenuAvailable(false);
        // Expands every group so the warehouse units show without the user opening each group; the
        // loop runs up to the adapter's group count.
        for (int i = 0; i < expandableListView.getExpandableListAdapter().getGroupCount(); i++) {
            int groupId = (int) expandableListView.getExpandableListAdapter().getGroupId(i);
            expandableListView.expandGroup(groupId);
        }
        warehouseAdapter.notifyDataSetChanged();
    }

    /**
     * Shared by both screens: an empty stack shows the template's top level, a slot entry shows
     * its connected unit's content, and a unit entry shows its own content; a slot entry is only
     * pushed for a non-empty slot, so its unit is expected to be present.
     */
    protected void updateNavigationListView(LinkedList<FlexInventoryBase> navigation) {
        ViewUtils.setVisible(expandableListView, false);
        ViewUtils.setVisible(listView, true);

        // The adapter is cleared and refilled from scratch each time, so items from the previous
        // level never remain.
        inventoryAdapter.clear();
        List<FlexBase> content;
        if (navigation.isEmpty()) {
            content = inventory.getTemplate().getContent();
        } else {
            FlexInventoryBase inventoryBase = navigation.getLast();
            FlexInventoryType type = inventoryBase.getInventoryType();
            if (type == FlexInventoryType.SLOT) {
                content = ((FlexInventorySlot) inventoryBase).getInventoryUnit().getContent();
            } else {
                content = ((FlexInventoryUnit) inventoryBase).getContent();
            }
        }
        for (FlexBase item : content) {
            inventoryAdapter.add(item);
        }
        inventoryAdapter.notifyDataSetChanged();
    }

    /**
     * The new name is applied to the unit in place and then a rename action is registered with a
     * path built from the current navigation stack.
     */
    protected void showRenameDialog(final FlexInventoryBase inventoryBase) {
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
                .setTitle(l10n.getStringFor(R.string.rename))
                .setVisualValue(inventoryBase.getName())
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Object previous, Object next) {
                        try {
                            // Renaming a slot renames the unit connected to it, since
                            // takeOutInventoryUnit maps a slot to its unit.
                            FlexInventoryUnit inventoryUnit = takeOutInventoryUnit(inventoryBase);
                            inventoryUnit.setName(next.toString());
                            unitChangeName(inventoryUnit);
                            inventoryAdapter.notifyDataSetChanged();
                        } catch (StatusException e) {
                            log.toError(e);
                            toastProvider.showError(e.getMessage());
                        }
                    }
                })
                .build();
        dialogProvider.show(dialogFragment, "inventory rename");
    }

    /**
     * First of all check flex is available or not.
     * In case when flex is unavailable, just mark it
     * as available. In other case show dialog to
     * reason input, and only after it mark as
     * unavailable.
     *
     * @param base flexItem for processing
     */
    protected void handleNA(final FlexInventoryBase base) throws StatusException {
        // Only slot and unit entries can be toggled; a slot is resolved to its connected unit and
        // any other type throws IllegalArgumentException.
        final FlexInventoryUnit unit;
        if (base.getInventoryType() == FlexInventoryType.SLOT) {
            unit = ((FlexInventorySlot) base).getInventoryUnit();
        } else if (base.getInventoryType() == FlexInventoryType.UNIT) {
            unit = (FlexInventoryUnit) base;
        } else {
            throw new IllegalArgumentException();
        }
        // The toggle direction depends on the unit's current state: an unavailable unit is made
        // available at once, while an available one asks for a reason first.
        if (unit.isNA()) {
            markAvailable(buildPathByNavigation(unit));
            inventoryAdapter.notifyDataSetChanged();
        } else {
            showMakeUnavailableDialog(unit);
        }
    }

    private void showMakeUnavailableDialog(final FlexInventoryUnit unit) {
        // Both ways out of the dialog mark the unit unavailable: "without reason" adds a bare NA
        // attribute, while an entered value adds an NA attribute carrying that text.
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
                .setTitle(l10n.getStringFor(R.string.please_enter_reason))
                .makeNegativeButton(l10n.getStringFor(R.string.without_reason))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        // do nothing, will wait from user to input value
                    }

                    @Override
                    public void onNegativeClick() {
                        // The NA attribute is added before markUnavailable because markUnavailable
                        // morphs the unit, and the morphed copy must already contain the
                        // attribute.
                        unit.addAttribute(FlexAttributeType.NA);
                        markUnavailable(unit);
                        inventoryAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onClearClick() {
                        // nothing to do
                    }
                })
                .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Object previous, Object next) {
                        FlexAttribute attribute = new FlexAttribute(FlexAttributeType.NA, next.toString());
                        unit.addAttribute(attribute);
                        markUnavailable(unit);
                        inventoryAdapter.notifyDataSetChanged();
                    }
                })
                .build();
        dialogProvider.show(dialogFragment, "inventory NA reason");
    }

    /**
     * Disconnect unit from slot, in case when the same unit was
     * connected to this slot but during editing, do not register
     * new action. In other case register action for disconnection.
     *
     * Send to disconnected only unit. Slot will be just 'clear'.
     *
     * @param slot Slot from which we would like to disconnect unit
     */
    protected void disconnectUnit(final FlexInventorySlot slot) throws StatusException {
        // The path is built before the slot is cleared, because it is what the disconnect action
        // and the local-unit check match against.
        String pathToSlot = buildPathByNavigation(slot);
        FlexInventoryUnit inventoryUnit = slot.getInventoryUnit();
        log.toDebug(String.format("Try to disconnect next unit id: %s", inventoryUnit.getId()));
        // The three cases undo the edit differently: a unit added to this slot during editing goes
        // back to the warehouse's added list, a unit connected during editing from a local group
        // is returned to that group with its connect action cancelled, and any other unit gets a
        // disconnect action and joins the disconnected list.
        if (isUnitWasNew(inventoryUnit)) {
            // unit was added to this slot during editing, move it back to the warehouse
            log.toTrace("Unit is new and it was added before");
            slot.setConnectedUnit(null);
            inventory.moveAddedFromSlotToWarehouse(inventoryUnit);
        } else if (isUnitLocal(pathToSlot)) {
            // include unit to the local inventory
            // find group
            takeBackUnitToLocalGroup(pathToSlot);
        } else {
            InventoryAction action = new DisconnectedAction(pathToSlot, inventoryUnit.getId(),
                    inventory.generateActionID());
            inventory.registerAction(action);
            inventory.addToDisconnected(inventoryUnit);
        }
        // disconnect from flex structure stuff
        slot.setConnectedUnit(null);
        inventoryAdapter.notifyDataSetChanged();
    }

    /**
     * Joins the ids of the active stack's entries with dots and appends the item's own id; a slot
     * entry contributes its connected unit's id, so a stack of unit "A" then a slot holding unit
     * "U", with item "X", gives "A.U.X".
     */
    protected String buildPathByNavigation(FlexInventoryBase inventoryBase) {
        List<FlexInventoryBase> navigation = null;
        if (viewType == ViewType.INVENTORY) {
            navigation = inventoryNavigation;
        } else if (viewType == ViewType.WAREHOUSE) {
            navigation = warehouseNavigation;
        }
        // Reached only if viewType were neither value, because both branches above assign a list.
        if (navigation == null) {
            throw new NullPointerException("Cannot build path by navigation");
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The path follows the stack of the current screen, so the same item gets different paths
        // on the inventory and warehouse screens.
        for (FlexInventoryBase nextItem : navigation) {
            String id;
            if (nextItem.getInventoryType() == FlexInventoryType.SLOT) {
                id = ((FlexInventorySlot) nextItem).getInventoryUnit().getId();
            } else {
                id = nextItem.getId();
            }
            stringBuilder.append(id + ".");
        }
        // path is the navigation ids joined by dots, ending with the item id
        stringBuilder.append(inventoryBase.getId());
        return stringBuilder.toString();
    }

    /**
     * The inventory creates the unit and records the add-to-warehouse action; its content then
     * comes from the template compiled for the brand-new unit's compilation head.
     */
    protected void addNewUnitToWarehouse(InventoryBrandNew brandNewUnit) throws StatusException {
        log.toDebug(String.format("Add new inventory unit to warehouse, selected 'inventory unit head' is: %s", brandNewUnit.toString()));
        FlexInventoryUnit addedUnit = inventory.addToWarehouseAndRegisterAction(brandNewUnit);
        Template template = compilationProvider.build(brandNewUnit.getCompilationHead().getId());
        addedUnit.setContent(template.getContent());
        log.toTrace(String.format("For new unit in warehouse generate next id: %s", addedUnit.getId()));
    }

    public void addNewUnitToSlot(String pathToSlot, InventoryBrandNew brandNewUnit) throws StatusException {
        // The slot must resolve by path and be empty, otherwise StatusException is thrown before
        // any action is registered.
        FlexInventorySlot slotForAdd = getInventoryByPath(pathToSlot);
        log.toDebug(String.format("Try add new inventory unit to slot '%s', selected 'brand new' is '%s' ",
                slotForAdd.getId(), brandNewUnit.toString()));
        if (slotForAdd.getInventoryUnit() != null) {
            throw new StatusException("Inventory slot must be empty to connect another unit");
        }

        // register action, slot path required same as when we connect unit to slot
        FlexInventoryUnit addedUnit = inventory.addToSlotAndRegisterAction(pathToSlot, brandNewUnit);
        Template template = compilationProvider.build(brandNewUnit.getCompilationHead());
        addedUnit.setContent(template.getContent());
        slotForAdd.setConnectedUnit(addedUnit);
        log.toTrace(String.format("For new unit in warehouse generate next id: %s", addedUnit.getId()));
    }

    /**
     * Connects a unit from a local group into an empty slot and records a connect action that
     * stores the group id, which takeBackUnitToLocalGroup later reads to return the unit.
     */
    public void connectUnitToSlot(String pathToSlot, InventoryLocalUnit unit) throws StatusException {
        FlexInventorySlot slotForConnect = getInventoryByPath(pathToSlot);
        log.toDebug(String.format("Try to connect unit: '%s' to slot: '%s'", unit.getId(), slotForConnect.getId()));
        if (slotForConnect.getInventoryUnit() != null) {
            throw new StatusException("Inventory slot must be empty to connect another unit");
        }

        // Both lookups must run before removeUnitFromGroup, since they search the groups and would
        // throw once the unit had been removed.
        FlexInventoryUnit disconnectedUnit = getLocalUnit(unit.getId());
        String groupID = getGroupIDForUnit(unit.getId());
        slotForConnect.setConnectedUnit(disconnectedUnit);
        removeUnitFromGroup(disconnectedUnit.getId());

        // ============== and the most important thing here is to register changes to the inventory ========
        InventoryAction action = new ConnectedAction(groupID, pathToSlot, unit.getId(), inventory.generateActionID());
        inventory.registerAction(action);
    }

    /**
     * Searches two levels only: every top-level template item is cast to a unit and treated as a
     * group, and only its direct UNIT children are compared, so slots and deeper units are never
     * found; the first match is returned, otherwise StatusException.
     */
    protected FlexInventoryUnit getLocalUnit(String unitID) throws StatusException {
        log.toTrace(String.format("Try to find unit id '%s' in groups", unitID));
        for (FlexBase nextItem : inventory.getTemplate().getContent()) {
            FlexInventoryUnit inventoryGroup = (FlexInventoryUnit) nextItem;
            for (FlexBase group : inventoryGroup.getContent()) {
                FlexInventoryBase inventoryBase = (FlexInventoryBase) group;
                if (inventoryBase.getInventoryType() == FlexInventoryType.UNIT) {
                    if (inventoryBase.getId().equals(unitID)) {
                        return (FlexInventoryUnit) inventoryBase;
                    }
                }
            }
        }
        throw new StatusException(String.format("Not found any unit with id: '%s' in inventory", unitID));
    }

    /**
     * Same two-level scan as getLocalUnit but returns the id of the group that holds the unit.
     */
    protected String getGroupIDForUnit(String unitID) throws StatusException {
        log.toTrace(String.format("Try to find group for unit id: %s", unitID));
        for (FlexBase nextItem : inventory.getTemplate().getContent()) {
            FlexInventoryUnit inventoryGroup = (FlexInventoryUnit) nextItem;
            for (FlexBase group : inventoryGroup.getContent()) {
                FlexInventoryBase inventoryBase = (FlexInventoryBase) group;
                if (inventoryBase.getInventoryType() == FlexInventoryType.UNIT) {
                    if (inventoryBase.getId().equals(unitID)) {
                        return inventoryGroup.getId();
                    }
                }
            }
        }
        throw new StatusException(String.format("Not found any unit with id: '%s' in inventory", unitID));
    }

    /**
     * The iterator's remove is used so that the child list can shrink while it is being walked;
     * only the first match is removed, and an unknown id changes nothing.
     */
    protected void removeUnitFromGroup(String unitID) {
        log.toTrace(String.format("Try to remove unit id '%s' in groups", unitID));
        for (FlexBase nextItem : inventory.getTemplate().getContent()) {
            FlexInventoryUnit inventoryGroup = (FlexInventoryUnit) nextItem;
            Iterator<FlexBase> iterator = inventoryGroup.getContent().iterator();
            while (iterator.hasNext()) {
                FlexInventoryBase inventoryBase = (FlexInventoryBase) iterator.next();
                if (inventoryBase.getInventoryType() == FlexInventoryType.UNIT) {
                    if (inventoryBase.getId().equals(unitID)) {
                        iterator.remove();
                        return;
                    }
                }
            }
        }
    }

    /**
     * A unit counts as new when its id equals the generated id of any pending add-to-slot action.
     */
    protected boolean isUnitWasNew(FlexInventoryUnit inventoryUnit) {
        log.toTrace("Try to check unit is new");
        List<AddedToSlotAction> actions = inventory.getChangeActions(InventoryActionType.ADD_TO_SLOT);
        for (AddedToSlotAction nextAction : actions) {
            if (nextAction.getGeneratedID().equals(inventoryUnit.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on slot path alone, so any pending connect action for this slot makes its unit count
     * as taken from a local group.
     */
    protected boolean isUnitLocal(String pathToSlot) {
        List<ConnectedAction> actions = inventory.getChangeActions(InventoryActionType.CONNECT);
        for (ConnectedAction nextAction : actions) {
            // maybe will be better if we also add groupID (location) to equals
            if (nextAction.getPathToSlot().equals(pathToSlot)) {
                return true;
            }
        }
        return false;
    }

    protected void takeBackUnitToLocalGroup(String pathToSlot) throws StatusException {
        // Starts empty so that the check below can tell if no connect action matched this path.
        String groupID = "";
        List<ConnectedAction> actions = inventory.getChangeActions(InventoryActionType.CONNECT);
        // must remove actions connections from group to slot
        // and remove link unit from slot
        // put unit back to group
        for (ConnectedAction nextAction : actions) {
            // maybe will be better if we also add groupID (location) to equals
            if (nextAction.getPathToSlot().equals(pathToSlot)) {
                groupID = nextAction.getGroupIDLocation();
                inventory.cancelInventoryAction(nextAction.getActionID());
            }
        }
        if (TextUtils.isEmpty(groupID)) {
            throw new StatusException("Unit can not be taking back, group is not found");
        }
        // The slot's unit is taken before the slot is cleared, otherwise the reference would be
        // lost.
        FlexInventorySlot inventorySlot = getInventoryByPath(pathToSlot);
        FlexInventoryUnit inventoryUnit = inventorySlot.getInventoryUnit();
        inventorySlot.setConnectedUnit(null);

        // The group id is a one-segment path, so getInventoryByPath looks it up among the
        // template's top-level items.
        FlexInventoryUnit inventoryGroup = getInventoryByPath(groupID);
        inventoryGroup.add(inventoryUnit);
    }

    /**
     * The first disconnect action for this unit id gives the slot path to restore; an occupied
     * slot, no matching action, or a unit missing from the disconnected list throws
     * StatusException.
     */
    public void bringUnitBackToSlot(FlexInventoryUnit unit) throws StatusException {
        log.toDebug(String.format("Try to bring disconnected unit back to slot. Unit name: '%s' id: '%s'",
                unit.getName(), unit.getId()));

        List<DisconnectedAction> changeActions = inventory.getChangeActions(InventoryActionType.DISCONNECT);
        for (DisconnectedAction nextAction : changeActions) {
            if (nextAction.getUnitID().equals(unit.getId())) {
                FlexInventorySlot slot = getInventoryByPath(nextAction.getPathToPreviousSlot());
                if (slot.getInventoryUnit() != null) {
                    throw new StatusException(String.format("Slot has already had connected unit. Slot path: '%s' connected unit '%s'",
                            nextAction.getPathToPreviousSlot(), slot.getInventoryUnit().getName()));
                }
                // The slot is relinked before the disconnected list is checked, so if that removal
                // fails the unit is still connected when the exception is raised.
                slot.setConnectedUnit(unit);
                boolean isBroughtBack = inventory.removeFromDisconnected(unit);
                if (!isBroughtBack) {
                    throw new StatusException(String.format("Unit '%s' id: '%s' not found", unit.getName(), unit.getId()));
                }
                log.toDebug(String.format("Unit id '%s' has just brought back: ", unit.getId()));
                return;
            }
        }
        throw new StatusException(String.format("Inventory unit not found '%s'", unit.getId()));
    }

    public void unitChangeName(FlexInventoryUnit unit) throws StatusException {
        // The path comes from the current navigation stack, so this must be called while the
        // screen that shows the unit is still active.
        InventoryAction action = new ChangeNameAction(buildPathByNavigation(unit),
                unit.getName(), inventory.generateActionID());
        inventory.registerAction(action);
    }

    public void markUnavailable(FlexInventoryUnit unit) {
        // The morphed dynamic copy is passed to cancelParameter before it is added, and it is
        // stored only when it is not empty.
        FlexDynamic flexDynamic = FlexBase.morphing(unit);
        inventory.cancelParameter(flexDynamic);
        if (!flexDynamic.isEmpty()) {
            inventory.addFlexDynamic(flexDynamic);
        }
    }

    public void markAvailable(String pathToUnit) throws StatusException {
        log.toDebug("Try to mark available next unit");
        // The path is resolved to the unit so that its id can be passed to cancelParameter; a path
        // that does not resolve throws StatusException.
        FlexInventoryUnit unit = getInventoryByPath(pathToUnit);
        inventory.cancelParameter(unit.getId());
    }

    public void cancelBrandNewUnit(FlexInventoryUnit unit) throws StatusException {
        log.toDebug(String.format("Try to cancel unit: %s", unit.getId()));
        boolean wasDelete = false;
        // Only the first add-to-warehouse action whose generated id matches is cancelled, and the
        // unit is then removed from the warehouse.
        List<AddedToWarehouseAction> changeActions = inventory.getChangeActions(InventoryActionType.ADD_TO_WAREHOUSE);
        for (AddedToWarehouseAction inventoryAction : changeActions) {
            if (inventoryAction.getGeneratedID().equals(unit.getId())) {
                inventory.cancelInventoryAction(inventoryAction.getActionID());
                wasDelete = inventory.removeUnitFromWarehouse(unit);
                break;
            }
        }
        // Thrown both when no action matches and when removal from the warehouse returns false.
        if (!wasDelete) {
            throw new StatusException(String.format("Unit '%s' id: '%s' not found", unit.getName(), unit.getId()));
        }
    }

    /**
     * Removes candidates from the given list in place by checking each against every pending
     * connect action; a connect path that no longer resolves throws StatusException and stops the
     * whole filter.
     */
    protected void hideAlreadyConnected(Inventory inventory, List<InventoryLocalUnit> units) throws StatusException {
        log.toTrace("Start hide already connected units before show list for connection");
        Iterator<InventoryLocalUnit> iterator = units.iterator();
        while (iterator.hasNext()) {
            InventoryLocalUnit nextUnit = iterator.next();
            List<ConnectedAction> changeActions = inventory.getChangeActions(InventoryActionType.CONNECT);
            for (ConnectedAction nextAction : changeActions) {
                FlexInventorySlot inventorySlot = getInventoryByPath(nextAction.getPathToSlot());
                // The candidate id is compared with the id of the slot at the action's path, not
                // with the unit connected to it.
                if (nextUnit.getId().equals(inventorySlot.getId())) { // one it equals ID from inventory and second from slot
                    log.toTrace(String.format("Next inventory unit has been hidden, because it has already used id: %s", nextUnit.getId()));
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Walks down one dotted segment at a time: for "A.U.S", the top level is searched for an item
     * whose unit (itself, or a slot's unit) has id "A", then that unit's content for "U", then the
     * last segment "S" is matched against raw item ids and that item is returned.
     */
    protected <T extends FlexInventoryBase> T getInventoryByPath(String path) throws StatusException {
        String[] pathToInventory = path.split("\\.");
        List<FlexBase> content = inventory.getTemplate().getContent();
        for (int i = 0; i < pathToInventory.length; i++) {
            // Lets build down inventory path
            for (FlexBase nextBase : content) {
                // Only the last segment compares the item's own id; the others compare the id of
                // the unit held by a slot, matching how buildPathByNavigation writes slot entries.
                if (i + 1 == pathToInventory.length) {
                    // in case when we are in the end of path array
                    // just compare and return inventory unit or slot
                    if (nextBase.getId().equals(pathToInventory[i])) {
                        // An unchecked cast: the caller's chosen type is not checked here, so a
                        // mismatch fails with ClassCastException where the result is used.
                        return (T) nextBase;
                    }
                } else {
                    // in case when we still have navigation items
                    // continue to go down to the path to slot
                    FlexInventoryUnit unit = takeOutInventoryUnit((FlexInventoryBase) nextBase);
                    // Empty slots yield null and are skipped; if no item matches, content stays
                    // the same and the next segment is searched in the same list.
                    if (unit != null && unit.getId().equals(pathToInventory[i])) {
                        content = unit.getContent();
                        break;
                    }
                }
            }
        }
        throw new StatusException("Flex inventory not found for path: " + path);
    }

    /**
     * Any non-UNIT entry is treated as a slot, and an empty slot returns null.
     */
    protected FlexInventoryUnit takeOutInventoryUnit(FlexInventoryBase base) {
        FlexInventoryUnit inventoryUnit;
        if (base.getInventoryType() == FlexInventoryType.UNIT) {
            inventoryUnit = (FlexInventoryUnit) base;
        } else {
            inventoryUnit = ((FlexInventorySlot) base).getInventoryUnit();
        }
        return inventoryUnit;
    }

    protected enum ViewType {
        INVENTORY, WAREHOUSE
    }

    /**
     * Both callbacks are empty, so context clicks in the warehouse list have no effect.
     */
    static final class WarehouseContextClickListener implements InventoryWarehouseAdapter.ContextClickListener {
        @Override
        public void onAddedContextClick(View view, FlexInventoryUnit unit) {
        }

        @Override
        public void onDisconnectedContextClick(View view, FlexInventoryUnit unit) {
        }
    }

    final class MainButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Switches between the two screens; each navigation stack is kept, so returning shows
            // the level that screen was left at.
            switch (view.getId()) {
                case R.id.buttonInventory:
                    updateInventoryScreen();
                    break;
                case R.id.buttonWarehouse:
                    updateWarehouseScreen();
                    break;
            }
        }
    }

    final class InventoryContextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The clicked row is found from the view's position in the list; the item is only
            // logged.
            int position = listView.getPositionForView(view);
            FlexInventoryBase item = (FlexInventoryBase) inventoryAdapter.getItem(position);
            log.toInfo(String.format("'Context Menu' btn clicked, id: %s", item.getId()));
        }
    }

    final class WarehouseItemClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            // Units with content are pushed onto the warehouse stack and shown in the flat list;
            // empty ones only raise a warning.
            FlexInventoryUnit inventoryUnit = warehouseAdapter.getChild(groupPosition, childPosition);
            log.toInfo(String.format("Warehouse list item clicked, id: %s", inventoryUnit.getId()));

            if (inventoryUnit.isEmpty()) {
                toastProvider.showWarning(
                        l10n.getStringFor(R.string.canceled),
                        l10n.getStringFor(R.string.this_item_is_empty));
            } else {
                warehouseNavigation.add(inventoryUnit);
                updateNavigationListView(warehouseNavigation);
            }
            // Returning true tells ExpandableListView that the child click was handled.
            return true;
        }
    }

    final class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int position = listView.getPositionForView(view);
            // The list may be showing either screen's level, so the item can be a slot or a unit;
            // other types are ignored.
            FlexInventoryBase item = (FlexInventoryBase) listView.getAdapter().getItem(position);
            log.toInfo(String.format("List item clicked, id: %s", item.getId()));

            if (item.getInventoryType() == FlexInventoryType.SLOT) {
                onSlotClick((FlexInventorySlot) item);
            } else if (item.getInventoryType() == FlexInventoryType.UNIT) {
                onUnitClick((FlexInventoryUnit) item, item);
            }

        }

        /**
         * An empty slot opens the add-or-connect dialog, while a filled slot is entered as its
         * unit but with the slot itself pushed on the stack.
         */
        private void onSlotClick(FlexInventorySlot slot) {
            if (slot.isEmpty()) {
                showAddProductDialog(slot);
            } else {
                onUnitClick(slot.getInventoryUnit(), slot);
            }
        }

        /**
         * Pushes onto inventoryNavigation and sets viewType to INVENTORY whichever screen filled
         * the list, so clicks always move on in the inventory stack.
         */
        private void onUnitClick(FlexInventoryUnit unit, FlexInventoryBase navigationItem) {
            if (unit.isEmpty()) {
                toastProvider.showWarning(
                        l10n.getStringFor(R.string.canceled),
                        l10n.getStringFor(R.string.this_item_is_empty));
            } else {
                inventoryNavigation.add(navigationItem);
                updateInventoryScreen();
            }
        }

        protected void showAddProductDialog(FlexInventorySlot slot) {
            AddUnitToSlotClickListener listener = new AddUnitToSlotClickListener(slot);
            BaseDialogFragment dialogFragment = new InventoryAddUnitDialog(listener);
            dialogProvider.show(dialogFragment, "inventory add product dialog");
        }

    }

    final class AddUnitToSlotClickListener implements View.OnClickListener {

        /**
         * Held so that both follow-up tasks know which slot the chosen unit goes to.
         */
        private FlexInventorySlot slot;

        public AddUnitToSlotClickListener(FlexInventorySlot slot) {
            this.slot = slot;
        }

        @Override
        public void onClick(View view) {
            // The dialog's two buttons lead to two tasks: one lists brand-new units to create in
            // the slot, the other lists existing local units to connect.
            switch (view.getId()) {
                case R.id.addNew:
                    // inject selected flex slot to process
                    new UnitsForAddGetter(slot).execute();
                    break;
                case R.id.connect:
                    new UnitsForConnectGetter(slot).execute();
                    break;
            }
        }
    }

    /**
     * Fetches the local units that can be connected to the slot, filters out those matched by
     * pending connect actions, then offers them in a list dialog.
     */
    final class UnitsForConnectGetter extends ProgressTaskDialog {

        FlexInventorySlot slot;
        private List<InventoryLocalUnit> localUnits;

        public UnitsForConnectGetter(FlexInventorySlot slot) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.slot = slot;
        }

        @Override
        protected void doInBackground() throws StatusException {
            localUnits = inventoryProvider.getUnitsForConnect(inventory.getSiteID(), slot);
            hideAlreadyConnected(inventory, localUnits);
        }

        @Override
        public void onCompleted() {
            // An empty list after filtering gives a warning toast instead of an empty dialog.
            if (!localUnits.isEmpty()) {
                InventoryLocalListDialog.ItemSelectedListener listener = new SelectedLocalUnitToConnectListener();
                InventoryLocalListDialog dialogFragment = new InventoryLocalListDialog(localUnits, listener);
                dialogProvider.show(dialogFragment, "local unit list dialog");
            } else {
                String message = l10n.getStringFor(R.string.inventory_no_unit_for_add_warning);
                toastProvider.showWarning(message);
            }
        }

        @Override
        public void onInterrupted(StatusException exception) {
            log.toError(exception);
            toastProvider.showError(exception.getMessage());
        }

        final class SelectedLocalUnitToConnectListener implements InventoryLocalListDialog.ItemSelectedListener {
            @Override
            public void onItemSelected(InventoryLocalUnit unit) {
                // The path is built when the unit is chosen, from the current inventory stack and
                // ending with this slot's id.
                String path = buildPathByNavigation(slot);
                try {
                    connectUnitToSlot(path, unit);
                    inventoryAdapter.notifyDataSetChanged();
                } catch (StatusException e) {
                    log.toError(e);
                    toastProvider.showError(e.getMessage());
                }
            }
        }

    }

    /**
     * Fetches brand-new units that fit the slot and offers them; choosing one creates it inside
     * the slot through addNewUnitToSlot.
     */
    final class UnitsForAddGetter extends ProgressTaskDialog {

        protected List<InventoryBrandNew> newUnits;
        protected FlexInventorySlot slot;

        public UnitsForAddGetter(FlexInventorySlot slot) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.slot = slot;
        }

        @Override
        protected void doInBackground() throws StatusException {
            newUnits = inventoryProvider.getUnitsForAdd(inventory.getSiteID(), slot);
        }

        @Override
        public void onCompleted() {
            if (!newUnits.isEmpty()) {
                InventoryBrandNewListDialog.ItemSelectedListener listener = new ItemSelectedListener();
                BaseDialogFragment dialogFragment = new InventoryBrandNewListDialog(newUnits, listener);
                dialogProvider.show(dialogFragment, "brand new list dialog");
            } else {
                String message = l10n.getStringFor(R.string.inventory_no_unit_for_add_warning);
                toastProvider.showWarning(message);
            }
        }

        @Override
        public void onInterrupted(StatusException exception) {
            log.toError(exception);
            toastProvider.showError(exception.getMessage());
        }

        final class ItemSelectedListener implements InventoryBrandNewListDialog.ItemSelectedListener {
            @Override
            public void onItemSelected(InventoryBrandNew unit) {
                // Built at selection time from the current navigation stack, so it points at the
                // slot held when the task started.
                String path = buildPathByNavigation(slot);
                try {
                    addNewUnitToSlot(path, unit);
                    inventoryAdapter.notifyDataSetChanged();
                } catch (StatusException e) {
                    log.toError(e);
                    toastProvider.showError(e.getMessage());
                }
            }
        }

    }

    final class SelectedBrandNewListener implements InventoryBrandNewListDialog.ItemSelectedListener {
        @Override
        public void onItemSelected(InventoryBrandNew unit) {
            try {
                // After adding, the screen switches to the warehouse so that the new unit is
                // visible.
                addNewUnitToWarehouse(unit);
                updateWarehouseScreen();
                warehouseAdapter.notifyDataSetChanged();
            } catch (StatusException e) {
                log.toError(e);
                toastProvider.showError(e.getMessage());
            }
        }
    }

    /**
     * Sends all pending changes; on success this page is replaced by the inventory page, and on
     * failure only an error toast is shown, so the user stays here with the changes kept.
     */
    final class SubmitChangesProcess extends ProgressTaskDialog {

        public SubmitChangesProcess() {
            super(l10n.getStringFor(R.string.progress_please_wait));
        }

        @Override
        protected void doInBackground() throws StatusException {
            inventoryProvider.submitChanges(inventory);
            // Only a hint to the runtime, which may ignore it.
            System.gc();
        }

        @Override
        public void onCompleted() {
            NavigationPage navigationPage = new NavigationPage.Builder().buildForClass(InventoryFragment.class);
            navigationManager.navigateInstead(navigationPage);
            toastProvider.showInfo(l10n.getStringFor(R.string.inventory_was_updated));
        }

        @Override
        public void onInterrupted(StatusException t) {
            toastProvider.showError(t.getMessage());
        }
    }

    /**
     * Loads the site's inventory and sets its compiled template; only after both steps have
     * succeeded are the views bound and the root level shown.
     */
    final class BuildInventoryBackBoneProcess extends ProgressTaskDialog {
        int siteID;
        View view;

        public BuildInventoryBackBoneProcess(int siteID, View view) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.siteID = siteID;
            this.view = view;
        }

        @Override
        protected void doInBackground() throws StatusException {
            inventory = inventoryProvider.getInventoryBySite(siteID);
            // Without the template the path lookups and navigation would have no content, so it is
            // set before completion.
            Template builtTemplate = compilationProvider.build(inventory.getCompilation().getId());
            inventory.setTemplate(builtTemplate);
        }

        @Override
        public void onCompleted() {
            initViews(view);
            updateInventoryScreen();
        }

        @Override
        public void onInterrupted(StatusException t) {
            log.toError(t);
            // On failure the screen is left through the activity's back handling, because no views
            // were bound to an inventory.
            getActivity().onBackPressed();
        }
    }

}
