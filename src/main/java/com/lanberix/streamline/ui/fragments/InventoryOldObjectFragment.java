/*
 * Runs an inventory screen for one site: it lists the folders of the last synced inventory
 * template, lets the user browse into them, view and edit an object's properties, add or connect
 * new objects into slots, mark assets absent, move or rename them, and then submit everything. The
 * fragment is always in one of three modes, and each mode has its own navigation stack.
 * changeMode, getNavigationStack, getCurrentGroupForShow and updateCurrentFolder all switch on
 * that shared mode, so a mode change must be followed by updateScreen to rebuild the adapter and
 * the breadcrumb path. Pending work builds up as actions in the InventoryActionKeeper singleton
 * and as dynamics in inventoryOldProvider, and SubmitTask sends moves first and then the remaining
 * changes. Adding an object runs background tasks that load slots or a temporary object, switches
 * to NEW_OBJECT_PROPERTIES, and ends in onMenuSaveClick, which attaches the object and marks its
 * pending dynamics INVENTORY_NEW_OBJECT_FIXED.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.InventoryActionKeeper;
import com.lanberix.streamline.core.controller.provider.InventoryOldProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.InventoryOldProductElement;
import com.lanberix.streamline.core.model.KeepInformation;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Slot;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexObjectType;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.FlexVariant;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.CaptureCodeEvent;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewAdapter;
import com.lanberix.streamline.ui.dialog.AutoCompleteAssetMoveDialogFragment;
import com.lanberix.streamline.ui.dialog.AutoCompleteBarCodeDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

public class InventoryOldObjectFragment extends FlexAttributeEditorFragment implements
        LanberixEventSubscriber {

    /**
     * onEvent handles only CaptureCodeEvents whose callBack equals this tag, so captures meant for
     * other screens pass through untouched.
     */
    private static final String CALL_BACK = "bar_code_callback";
    /**
     * initResources reads these bundle keys from the arguments or the saved state, and saveState
     * writes them, so the key names and value types on both sides must stay in step.
     */
    public static String KEY_SITE_ID = "site_id";
    public static String KEY_KEEP_INFORMATION = "keep_information";
    public static String KEY_INVENTORY_ID = "inventory_id";

    /**
     * Holds the scanned code only while onEvent opens the product dialog, and is reset to empty
     * right after that call returns.
     */
    public static String barCodeValue = "";

    /**
     * Static, so one current mode is shared by every instance of this class; changeMode writes it
     * and finish resets it to INVENTORY_LIST before navigating back.
     */
    protected static Mode mode = Mode.INVENTORY_LIST;

    /**
     * Read from the bundle in initResources; every provider call that loads slots or temp objects,
     * or submits changes, is scoped by it.
     */
    protected int siteID;
    /**
     * Set together with placeForAdd in onListItemClick when an empty slot is chosen: placeForAdd
     * is the slot, and this is the folder on top of the inventory stack, or null when the slot
     * sits at the top level. onMenuSaveClick reads both when saveToRoot is false.
     */
    private FlexFolder assetForAdd;
    private FlexFolder placeForAdd;

    /**
     * Written by the OpenPropertiesForNewObjectTask constructor; true makes onMenuSaveClick append
     * the new object to the inventory's top level instead of putting it into placeForAdd.
     */
    protected boolean saveToRoot;

    /**
     * Set by edit and onFlexBaseChanged. It makes onMenuSaveClick record the new object's changing
     * values as dynamics, and makes onMenuSendClick submit even when the keeper holds no actions.
     */
    protected boolean isEditing;

    /**
     * Kept as a field so the value listener built in onMoveAssetClick can read isWithChild from
     * this same dialog after the user picks a destination site.
     */
    SimpleDialogFragment autoCompleteAssetMoveDialogFragment;

    protected ListView listView;
    /**
     * Loaded in onViewCreated from the provider's last synced inventory; its content is the top
     * level shown whenever the inventory stack is empty.
     */
    protected Template inventory;

    /**
     * The object being created, loaded by OpenPropertiesForNewObjectTask. Its content is what
     * NEW_OBJECT_PROPERTIES mode shows at its top level, and onMenuSaveClick attaches it to the
     * inventory.
     */
    protected FlexFolder tempAddingModel = null;

    /**
     * Kept so that a product dialog opened earlier is hidden before a new one is shown.
     */
    private SimpleDialogFragment autoCompleteBarCodeDialogFragment = null;

    /**
     * One folder stack per mode. The last element is the folder whose content is on screen, and an
     * empty stack means the mode's top level; getNavigationStack returns the one for the current
     * mode.
     */
    protected LinkedList<FlexFolder> inventoryNavigationStack = new LinkedList<>();
    protected LinkedList<FlexFolder> propertiesNavigationStack = new LinkedList<>();
    protected LinkedList<FlexFolder> newObjectPropertiesNavigationStack = new LinkedList<>();

    /**
     * Delivers CaptureCodeEvent to onEvent; this fragment subscribes in onStart and unregisters in
     * onDestroy.
     */
    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;
    @Dependency
    protected NavigationManager navigationManager;
    @Dependency
    protected InventoryOldProvider inventoryOldProvider;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;


    /**
     * Fetched once when the fragment is constructed; addLocationAttribute reads the current
     * position from it.
     */
    private PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();

    public InventoryOldObjectFragment() {
        // The base constructor receives this class, which is also what getSubscriberClass reports
        // to the event bus.
        super(InventoryOldObjectFragment.class);
    }

    /**
     * Decides action bar items from the shared mode: send and add show while browsing the
     * inventory or properties, save only while filling in a new object, and overflow always. Any
     * other item id stays hidden. changeMode invalidates the menu, so this is asked again after
     * each switch.
     */
    @Override
    public boolean isMenuItemAvailable(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.menu_item_inventory_old_send:
            case R.id.menu_item_inventory_old_add:
                if (mode.equals(Mode.INVENTORY_LIST) || mode.equals(Mode.PROPERTIES_LIST)) {
                    result = true;
                }
                break;
            case R.id.menu_item_inventory_old_save:
                if (mode.equals(Mode.NEW_OBJECT_PROPERTIES)) {
                    result = true;
                }
                break;
            case R.id.menu_item_inventory_old_overflow:
                result = true;
                break;
        }
        return result;
    }

    @Override
    public String getTitle() {
        // Looks the site up on the default host by siteID; the title is fixed text followed by the
        // site's visual string.
        Site site = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), siteID);
        return "Inventory by site: " + site.getVisualString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params from the XML are not applied at
        // this point.
        View view = inflater.inflate(R.layout.inventory_old_object_screen, null, false);

        listView = (ListView) view.findViewById(R.id.listView);
        // Enables long-press context menus on the list; changeMode then turns long-click on only
        // in INVENTORY_LIST, so the menu appears only there.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new ItemClickListener());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The arguments form the base, and on recreation the saved state is copied over them, so
        // values written by saveState replace the original arguments under the same key.
        Bundle extras = getArguments();
        if (extras == null) {
            extras = new Bundle();
        }
        if (savedInstanceState != null) {
            extras.putAll(savedInstanceState);
        }

        // Must run before the inventory is read, because it may restore a saved template into the
        // provider first.
        initResources(extras);

        // Every view creation starts in INVENTORY_LIST mode and then builds the list and the path
        // for it.
        inventory = inventoryOldProvider.getLastSyncedInventory();
        changeMode(Mode.INVENTORY_LIST);
        updateScreen();
    }

    /**
     * Reads the site id, the saved keeper changes and the saved template id. A missing site id
     * gives 0 from getInt. Saved changes replace the keeper's current ones, and a null list leaves
     * them as they are. If restoring the template throws SQLException, the error is logged and the
     * screen closes through finish.
     */
    protected void initResources(Bundle extras) {
        siteID = extras.getInt(KEY_SITE_ID);
        ArrayList<KeepInformation> changes = extras.getParcelableArrayList(KEY_KEEP_INFORMATION);
        if (changes != null) {
            InventoryActionKeeper.getKeeper().setChanges(changes);
        }

        String templateId = extras.getString(KEY_INVENTORY_ID);
        if (templateId != null) {
            try {
                inventoryOldProvider.restore(templateId);
            } catch (SQLException e) {
                log.toError(e);
                finish();
            }
        }
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.inventory_old;
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_item_inventory_old_save:
                onMenuSaveClick();
                break;
            case R.id.menu_item_inventory_old_send:
                onMenuSendClick();
                break;
            case R.id.menu_item_inventory_old_add:
                onMenuAddClick();
                break;
        }
    }

    /**
     * Commits the object built in NEW_OBJECT_PROPERTIES mode. With saveToRoot it is appended to
     * the inventory's top level, and the template id serves as both place and asset id. Otherwise
     * it goes into placeForAdd, and the asset id is assetForAdd's id, or the template id when the
     * slot sat at the top level. keepADD records the addition and returns a temporary id that tags
     * the object's dynamics.
     */
    private void onMenuSaveClick() {
        String placeID;
        String assetID;
        if (saveToRoot) {
            placeID = inventory.getTemplateId();
            assetID = inventory.getTemplateId();

            // Adding to the template's content list puts the new object straight into what
            // INVENTORY_LIST shows at its top level.
            inventory.getContent().add(tempAddingModel);
        } else {
            placeID = placeForAdd.getId();
            // The object becomes a child of the slot, so the slot counts as holding a folder
            // afterwards and shows as connected in the list.
            placeForAdd.add(tempAddingModel);
            if (assetForAdd != null)
                assetID = assetForAdd.getId();
            else
                assetID = inventory.getTemplateId();
        }

        // A returned id of 0 skips collecting the object's values as dynamics below, though temp
        // dynamics are still tagged with it.
        int tempID = InventoryActionKeeper.getKeeper().keepADD(tempAddingModel.getId(), placeID, assetID);
        String objectId = null;
        // objectId is the id of the folder on top of the current stack, or stays null when the
        // stack is empty, because getLast throws NoSuchElementException on an empty list.
        LinkedList<FlexFolder> navigationStack = getNavigationStack();
        if (navigationStack != null) {
            try {
                FlexFolder last = navigationStack.getLast();
                objectId = last.getId();
            } catch (NoSuchElementException e) {
                // ignore
            }
        }

        // Collects the new object's changing values that are not yet temp dynamics. This happens
        // only when something was edited and keepADD returned a nonzero id.
        if (isEditing && tempID != 0) {
            addTempModelToDynamics(tempAddingModel.getContent(), objectId);
        }

        // Every dynamic still marked INVENTORY_NEW_OBJECT_TEMP is switched to
        // INVENTORY_NEW_OBJECT_FIXED and tagged with tempID, which ties it to this addition when
        // the changes are sent.
        List<FlexDynamic> dynamics = inventoryOldProvider.getDynamics();
        for (FlexDynamic dynamic : dynamics) {
            if (dynamic.getStatus() == FlexDynamic.Status.INVENTORY_NEW_OBJECT_TEMP) {
                dynamic.setStatus(FlexDynamic.Status.INVENTORY_NEW_OBJECT_FIXED);
                dynamic.setTempObjectId(tempID);
            }
        }

        // Returns to the inventory list; updateScreen rebuilds the adapter so the added object
        // appears.
        changeMode(Mode.INVENTORY_LIST);
        updateScreen();
    }

    /**
     * Walks the folder tree depth first. SET entries are descended into; any other entry becomes a
     * temp dynamic when isChanging is true and no temp dynamic with its id exists yet, so calling
     * this twice adds nothing twice. Each new dynamic gets objectId as its object.
     */
    protected void addTempModelToDynamics(List<FlexBase> content, String objectId) {
        for (FlexBase flexBase : content) {
            if (flexBase.getType() == FlexType.SET) {
                addTempModelToDynamics(((FlexFolder) flexBase).getContent(), objectId);
            } else {
                boolean alreadyAdded = inventoryOldProvider.containsDynamic(flexBase.getId(),
                        FlexDynamic.Status.INVENTORY_NEW_OBJECT_TEMP);

                if (flexBase.isChanging() && !alreadyAdded) {
                    FlexDynamic dynamicParameter = FlexBase.morphing(flexBase);
                    dynamicParameter.setObjectId(objectId);
                    dynamicParameter.setStatus(FlexDynamic.Status.INVENTORY_NEW_OBJECT_TEMP);
                    inventoryOldProvider.addDynamic(dynamicParameter);
                }
            }
        }
    }

    /**
     * Submits when anything is pending: the edit flag, dynamics while in INVENTORY_LIST mode, or
     * at least one keeper action. Dynamics are not counted in the two property modes. With nothing
     * pending it clears the keeper, shows a warning and leaves the screen.
     */
    protected void onMenuSendClick() {
        boolean inventoryChanged = mode.equals(Mode.INVENTORY_LIST) && !inventoryOldProvider.getDynamics().isEmpty();
        if (isEditing || inventoryChanged || InventoryActionKeeper.getKeeper().size() > 0) {
            new SubmitTask().execute();
        } else {
            InventoryActionKeeper.getKeeper().clear();
            toastProvider.showWarning("Not found any changes");
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes to CaptureCodeEvent each time the fragment starts; unregistering happens only
        // in onDestroy.
        eventBus.listenEvent(this, CaptureCodeEvent.class);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Hides any product dialog opened before, then shows a picker that accepts only autocomplete
     * values. A chosen product that is not a loose item always opens as a new top-level object. A
     * loose item whose number already appears as a value in the inventory opens the existing
     * object's properties instead, with a toast.
     */
    private void openAutoCompleteBarCodeDialog() {
        if (autoCompleteBarCodeDialogFragment != null) {
            dialogProvider.hide(autoCompleteBarCodeDialogFragment);
            autoCompleteBarCodeDialogFragment = null;
        }
        autoCompleteBarCodeDialogFragment = new AutoCompleteBarCodeDialogFragment.Builder<>(serverProvider.getDefaultHost(), InventoryOldProductElement.class).
                allowValuesOnlyFromAutoComplete().
                setTitle(l10n.getStringFor(R.string.inventory_add_product_fragment_title)).
                makeNegativeButton(l10n.getStringFor(R.string.cancel)).
                makePositiveButton(l10n.getStringFor(R.string.ok)).setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                final InventoryOldProductElement getProduct = (InventoryOldProductElement) newValue;

                if (!getProduct.isLooseItem()) {
                    new OpenPropertiesForNewObjectTask(getProduct.getId(), true).execute();
                } else {
                    // Loose items are matched by number against values already in the inventory,
                    // so a product that is present is reused rather than added a second time.
                    FlexFolder existed = findInventoryProductByNumber(getProduct.getNumber());
                    if (existed != null) {
                        String message = l10n.getStringFor(R.string.current_product_already_exists);
                        toastProvider.showInfo(existed.getName(), message);
                        onObjectPropertiesClick(existed);
                    } else {
                        new OpenPropertiesForNewObjectTask(getProduct.getId(), true).execute();
                    }
                }
            }
        }).build();
        dialogProvider.show(autoCompleteBarCodeDialogFragment, "inventory add product to root");
    }

    protected void onMenuAddClick() {
        // Without any product element to choose from the picker would be empty, so the user gets a
        // warning and no dialog opens.
        if (!resourceProvider.hasAnyInventoryOldProductElement()) {
            toastProvider.showWarning(l10n.getStringFor(R.string.inventory_no_unit_for_add_warning));
            return;
        }
        openAutoCompleteBarCodeDialog();
    }

    /**
     * Searches only the subtrees of top-level SET entries; plain values at the top level are not
     * compared. Returns the first match in list order, or null.
     */
    protected FlexFolder findInventoryProductByNumber(String number) {
        for (FlexBase flexBase : inventory.getContent()) {
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder folder = findInventoryProductByNumber(number, ((FlexFolder) flexBase));
                if (folder != null) {
                    return folder;
                }
            }
        }
        return null;
    }

    /**
     * Returns the folder that directly holds a value whose text equals number, not the value
     * itself. Non-SET children are cast to FlexValue, and their value is compared through
     * toString, so an Integer 42 matches the number "42".
     */
    protected FlexFolder findInventoryProductByNumber(String number, FlexFolder flexBase) {
        for (FlexBase flexBaseCh : flexBase.getContent()) {
            if (flexBaseCh.getType() == FlexType.SET) {
                FlexFolder folder = findInventoryProductByNumber(number, ((FlexFolder) flexBaseCh));
                if (folder != null) {
                    return folder;
                }
            } else {
                FlexValue flexValue = (FlexValue) flexBaseCh;
                if (flexValue.hasValue()) {
                    if (flexValue.getValue().toString().equals(number)) {
                        return flexBase;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Long-press, and with it the context menu, is enabled only in INVENTORY_LIST. The parameter
     * hides the static field, so the write goes through this.mode to the shared field.
     * Invalidating the action bar makes isMenuItemAvailable run for the new mode. The list is not
     * rebuilt here; callers follow with updateScreen.
     */
    protected void changeMode(Mode mode) {
        switch (mode) {
            case INVENTORY_LIST:
                listView.setLongClickable(true);
                break;
            case PROPERTIES_LIST:
                listView.setLongClickable(false);
                break;
            case NEW_OBJECT_PROPERTIES:
                listView.setLongClickable(false);
                break;
        }

        this.mode = mode;
        getMainView().invalidateActionbarMenu();
    }

    /**
     * Builds the long-press menu for one inventory row. Nothing is added outside INVENTORY_LIST,
     * or for slots and groups. Loose items get no move entry, so their entries start at id 1 and
     * keep the meaning of each id in onContextItemSelected. A row with a comment offers removing
     * the absent mark in place of marking and editing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        FlexBase flexBase = getViewAdapter().getItem(info.position);
        if (mode != Mode.INVENTORY_LIST) {
            return;
        }
        if (flexBase.getType() == FlexType.SET) {
            FlexFolder folder = ((FlexFolder) flexBase);
            if (folder.isInventorySlot() || folder.isInventoryGroup()) {
                return;
            }
        }
        if (v.getId() == R.id.listView) {
            String moveMenuName = "";
            if (flexBase.getObjectType() != FlexObjectType.LOOSE_ITEM) {
                moveMenuName = "Move asset";
            }
            // The cancel label replaces the move label when the asset is already marked; the same
            // id 0 then clears the mark in onMoveAssetClick.
            if (isAssetMarkForMove(flexBase)) {
                moveMenuName = "Cancel movement";
            }
            if (flexBase.hasComments()) {
                if (flexBase.getObjectType() != FlexObjectType.LOOSE_ITEM) {
                    // With a comment present only move and delete-mark are offered, as ids 0 and
                    // 1; edit is left out.
                    String[] menuItems = {moveMenuName, "Delete absent mark"};
                    createMenuItem(menu, menuItems);
                } else {
                    String[] menuItems = {"Delete absent mark"};
                    createMenuItem(menu, menuItems, 1);
                }
            } else {
                if (flexBase.getObjectType() != FlexObjectType.LOOSE_ITEM) {
                    String[] menuItems = {moveMenuName, "Mark as absent", "Edit"};
                    createMenuItem(menu, menuItems);
                } else {
                    String[] menuItems = {"Mark as absent", "Edit"};
                    createMenuItem(menu, menuItems, 1);
                }

            }

        }
    }

    /**
     * Each item's id is firstId plus its position in the array. onContextItemSelected dispatches
     * by that id: 0 is move, 1 is absent, 2 is edit.
     */
    private void createMenuItem(ContextMenu menu, String[] menuItems) {
        createMenuItem(menu, menuItems, 0);
    }

    /**
     * Position in the menu follows the array index i, while the id adds firstId. Example: {"Mark
     * as absent", "Edit"} with firstId 1 gives ids 1 and 2 in positions 0 and 1.
     */
    private void createMenuItem(ContextMenu menu, String[] menuItems, int firstId) {
        for (int i = 0; i < menuItems.length; i++) {
            menu.add(Menu.NONE, firstId + i, i, menuItems[i]);
        }
    }

    /**
     * Maps the id set by createMenuItem back to an action on the row that was long-pressed.
     * Unknown ids do nothing, and true is returned in every case, marking the selection as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();

        FlexBase flexBase = getViewAdapter().getItem(info.position);

        switch (menuItemIndex) {
            case 0:
                onMoveAssetClick(flexBase);
                break;
            case 1:
                onAbsentClick(flexBase);
                break;
            case 2:
                edit(flexBase);
                break;
        }

        return true;
    }

    /**
     * Toggles a move mark. An asset already marked has its move cleared. Otherwise a dialog shows
     * the source site, the name and the serial and lets the user pick a destination site, which
     * keepMOVE records together with the dialog's with-child choice. Either way the adapter is
     * refreshed so the row's moved icon updates.
     */
    protected void onMoveAssetClick(final FlexBase flexBase) {
        if (isAssetMarkForMove(flexBase)) {
            InventoryActionKeeper.getKeeper().cleareMOVE(flexBase.getId());
            getViewAdapter().notifyDataSetChanged();
        } else {

            // The cast to FlexFolder holds because the context menu exists only in INVENTORY_LIST,
            // where rows come from InventoryOLDAdapter, which lists only folders.
            autoCompleteAssetMoveDialogFragment = new AutoCompleteAssetMoveDialogFragment.Builder<>(serverProvider.getDefaultHost(), Site.class).setFromSite(resourceProvider.getSiteBy(serverProvider.getDefaultHost(), siteID).getVisualString()).
                    setMoveAssesInfo(flexBase.getName()).setAssesSerial(getSerialNum((FlexFolder) flexBase)).setObjectType(flexBase.getObjectType()).
                    allowValuesOnlyFromAutoComplete().
                    setTitle(l10n.getStringFor(R.string.inventory_move_asset)).
                    makeNegativeButton(l10n.getStringFor(R.string.cancel)).
                    makePositiveButton(l10n.getStringFor(R.string.ok)).
                    setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                @Override
                public void onValueChanged(Object oldValue, Object newValue) {
                    Site site = (Site) newValue;
                    InventoryActionKeeper.getKeeper().keepMOVE(flexBase, Integer.toString(site.getId()), ((AutoCompleteAssetMoveDialogFragment) autoCompleteAssetMoveDialogFragment).isWithChild());
                    getViewAdapter().notifyDataSetChanged();
                }
            }).build();
            dialogProvider.show(autoCompleteAssetMoveDialogFragment, "Move asset dialog");
        }

    }

    /**
     * Uses the same rule as the row view: a slot that holds folders takes the first serial found
     * among its child folders, and anything else is searched directly. The result is "SN: " plus
     * the value, or empty.
     */
    private String getSerialNum(FlexFolder flexFolder) {
        String serialNumberText = "";
        if (flexFolder.isInventorySlot() && hasAnyFolder(flexFolder)) {
            serialNumberText = findSlotSerialNumber(flexFolder);
        } else if (flexFolder.getContent() != null) {
            serialNumberText = findSerialNumber(flexFolder);
        }
        return serialNumberText;
    }

    boolean isAssetMarkForMove(FlexBase flexBase) {
        return InventoryActionKeeper.getKeeper().isMarkForMove(flexBase.getId());
    }

    /**
     * Toggles the absent mark, which is stored as a COMMENT attribute. With a comment present,
     * confirming deletes the attribute and cancels the keeper's action for this id. Without one, a
     * non-cancelable text dialog asks for a comment; the answer is added as a COMMENT attribute
     * and recorded through keepDELETE together with the comment.
     */
    protected void onAbsentClick(final FlexBase flexBase) {
        if (flexBase.hasComments()) {
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create()
                    .setTitle("Do you want to delete absent mark?")
                    .makePositiveButton("Yes")
                    .makeNegativeButton("No")
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                            flexBase.deleteAttribute(FlexAttributeType.COMMENT);
                            InventoryActionKeeper.getKeeper().cancelAction(flexBase.getId());
                            getViewAdapter().notifyDataSetChanged();
                        }

                        @Override
                        public void onNegativeClick() { // ignore
                        }

                        @Override
                        public void onClearClick() { // ignore
                        }
                    })
                    .build();
            dialogProvider.show(dialogFragment, "remove absent comment");
        } else {
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT).
                    setTitle("Do you want to add a comment?").makePositiveButton("Yes").makeNegativeButton("No").
                    setCancelable(false).
                    setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                        @Override
                        public void onValueChanged(Object oldValue, Object newValue) {
                            String comment = newValue.toString();
                            FlexAttribute commentAttr = new FlexAttribute(FlexAttributeType.COMMENT, comment);
                            flexBase.addAttribute(commentAttr);
                            InventoryActionKeeper.getKeeper().keepDELETE(flexBase.getId(), comment);
                            getViewAdapter().notifyDataSetChanged();
                        }
                    }).setOnValidateValueListener(new CommentValidateValueListener()).build();
            dialogProvider.show(dialogFragment, "add absent comment");
        }
    }

    /**
     * Rejects null and empty text, while whitespace-only text passes; the error and description
     * texts are empty.
     */
    private static class CommentValidateValueListener implements SimpleDialogFragment.OnValidateValueListener {
        @Override
        public boolean isValueCorrect(Object value) {
            return value != null && !value.toString().isEmpty();
        }

        @Override
        public String getValidationError() {
            return "";
        }

        @Override
        public String getValidationDescription() {
            return "";
        }
    }

    /**
     * Renames the object through a text dialog prefilled with its current name. On confirm the
     * name is set on the object directly, then its parent id is found: the template id at the top
     * level, otherwise the folder that holds it, searched from the bottom of the current stack.
     * addEdited records the pair, and isEditing makes send submit.
     */
    protected void edit(final FlexBase flexBase) {
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT).
                setTitle("Editing name:").
                makePositiveButton("Done").
                makeNegativeButton("Cancel").
                setVisualValue(flexBase.getName()).
                setOnValidateValueListener(new NameValidateValueListener()).
                setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                flexBase.setName(newValue.toString());
                String parentId;
                if (getNavigationStack().isEmpty()) {
                    parentId = inventory.getTemplateId();
                } else {
                    // Searching from the first, outermost folder covers every level the user has
                    // opened in this stack.
                    FlexFolder parentFolder = getObjectContainsID(flexBase.getId(), getNavigationStack().getFirst());
                    parentId = parentFolder.getId();
                }
                inventoryOldProvider.addEdited(parentId, flexBase);
                isEditing = true;
                getViewAdapter().notifyDataSetChanged();
            }
        }).build();
        dialogProvider.show(dialogFragment, "edit flex base");
    }

    /**
     * Accepts any non-empty text; it calls toString on the value, so the value must not be null.
     */
    private static class NameValidateValueListener implements SimpleDialogFragment.OnValidateValueListener {
        @Override
        public boolean isValueCorrect(Object value) {
            return !TextUtils.isEmpty(value.toString());
        }

        @Override
        public String getValidationError() {
            return "";
        }

        @Override
        public String getValidationDescription() {
            return "";
        }
    }

    @Override
    protected ArrayAdapter<FlexBase> getViewAdapter() {
        // Returns whichever adapter updateCurrentFolder installed last, so positions refer to the
        // list currently on screen.
        return (ArrayAdapter<FlexBase>) listView.getAdapter();
    }

    /**
     * Returns the live list, so pushing or popping on the result changes the current mode's
     * navigation directly.
     */
    protected LinkedList<FlexFolder> getNavigationStack() {
        switch (mode) {
            case INVENTORY_LIST:
                return inventoryNavigationStack;
            case PROPERTIES_LIST:
                return propertiesNavigationStack;
            case NEW_OBJECT_PROPERTIES:
                return newObjectPropertiesNavigationStack;
            default:
                return inventoryNavigationStack;
        }
    }

    /**
     * With folders on the current stack, pops one level, and if that empties the properties stack
     * the screen returns to the inventory list. At the top level it asks first when INVENTORY_LIST
     * has unsent dynamics or a new object is being filled in, and otherwise leaves. Returns false
     * on every path.
     */
    @Override
    public boolean onBackButtonPressed() {
        if (getNavigationStack().isEmpty()) {
            boolean inventoryChanged = mode.equals(Mode.INVENTORY_LIST) && !inventoryOldProvider.getDynamics().isEmpty();
            if (inventoryChanged || mode.equals(Mode.NEW_OBJECT_PROPERTIES)) {
                SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create().
                        setTitle("All changes will be lost. Do you want to exit?")
                        .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                            @Override
                            public void onPositiveClick() {
                                // inventoryChanged can be true only in INVENTORY_LIST, so Yes
                                // leaves the screen there; in NEW_OBJECT_PROPERTIES, Yes switches
                                // back to the inventory list and rebuilds it.
                                if (inventoryChanged) {
                                    finish();
                                } else {
                                    changeMode(Mode.INVENTORY_LIST);
                                    updateScreen();
                                }
                            }

                            @Override
                            public void onNegativeClick() { // ignore
                            }

                            @Override
                            public void onClearClick() { // ignore
                            }
                        }).makePositiveButton("Yes").
                        makeNegativeButton("No").build();
                dialogProvider.show(dialogFragment, "question_to_exit");
            } else {
                finish();
            }
            return false;
        }

        // Only PROPERTIES_LIST changes mode when its stack empties; NEW_OBJECT_PROPERTIES stays
        // and shows the temp object's top level, and INVENTORY_LIST shows the inventory's top
        // level.
        getNavigationStack().removeLast();
        if (getNavigationStack().isEmpty()) {
            switch (mode) {
                case PROPERTIES_LIST:
                    changeMode(Mode.INVENTORY_LIST);
                    break;
            }
        }

        updateScreen();
        return false;
    }

    protected void finish() {
        // Resets the shared mode and clears every keeper action before navigating back, so
        // whatever opens next starts from an empty keeper.
        mode = Mode.INVENTORY_LIST;
        InventoryActionKeeper.getKeeper().clear();
        navigationManager.navigateBack();
    }

    @Override
    public void updateScreen() {
        // Rebuilds the adapter first, then the breadcrumb path from the same stack.
        updateCurrentFolder();
        updateVisualPath();
        getViewAdapter().notifyDataSetChanged();
    }

    @Override
    public void saveState(Bundle outState) {
        // Writes the keys initResources reads back, then asks the provider to save its data.
        super.saveState(outState);
        outState.putInt(KEY_SITE_ID, siteID);
        outState.putParcelableArrayList(KEY_KEEP_INFORMATION, InventoryActionKeeper.getKeeper().getChanges());
        outState.putString(KEY_INVENTORY_ID, inventory.getTemplateId());
        inventoryOldProvider.saveData();
    }

    /**
     * Attribute changes from the base editor need no handling on this screen.
     */
    @Override
    protected void onFlexAttributeChanged(FlexBase flexBase, FlexAttributeType attributeType, Object value) {

    }

    /**
     * Creates a fresh adapter on every call. INVENTORY_LIST uses InventoryOLDAdapter, which keeps
     * only non-property folders, and both property modes use the row adapter with click and
     * quick-action listeners.
     */
    protected void updateCurrentFolder() {
        List<FlexBase> currentGroupForShow = getCurrentGroupForShow();
        ArrayAdapter<FlexBase> currentAdapter;
        switch (mode) {
            case INVENTORY_LIST:
                currentAdapter = new InventoryOLDAdapter(getActivity(), currentGroupForShow);
                break;
            case PROPERTIES_LIST:
            case NEW_OBJECT_PROPERTIES:
                FlexObjectRowViewAdapter rowAdapter = createRowAdapter();
                currentAdapter = rowAdapter;
                break;
            default:
                currentAdapter = new InventoryOLDAdapter(getActivity(), currentGroupForShow);
        }
        listView.setAdapter(currentAdapter);
    }

    /**
     * Row clicks are turned into a list position through getPositionForView and go to
     * onListItemClick, the same entry point the list's own item listener uses.
     */
    private FlexObjectRowViewAdapter createRowAdapter() {
        FlexObjectRowViewAdapter adapter = new FlexObjectRowViewAdapter(
                getActivity(),
                getCurrentGroupForShow()
        );
        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = listView.getPositionForView(v);
                onListItemClick(index);
            }
        });
        adapter.setContextClickListener(new QuickActionClickListener());

        return adapter;
    }

    /**
     * Chooses the list for the shared mode. With a non-empty stack it is the top folder's content.
     * An empty properties stack falls back to the inventory folder that is open, or the
     * inventory's top level, and an empty new-object stack shows the temp object. Both property
     * modes then filter through getProperties.
     */
    protected List<FlexBase> getCurrentGroupForShow() {
        List<FlexBase> currentGroupForShow;
        if (getNavigationStack().isEmpty()) {
            switch (mode) {
                case INVENTORY_LIST:
                    currentGroupForShow = inventory.getContent();
                    break;
                case PROPERTIES_LIST:
                    if (inventoryNavigationStack.isEmpty()) {
                        currentGroupForShow = inventory.getContent();
                    } else {
                        currentGroupForShow = inventoryNavigationStack.getLast().getContent();
                    }
                    break;
                case NEW_OBJECT_PROPERTIES:
                    currentGroupForShow = tempAddingModel.getContent();
                    break;
                default:
                    currentGroupForShow = inventory.getContent();
            }
        } else {
            currentGroupForShow = getNavigationStack().getLast().getContent();
        }

        if (mode == Mode.PROPERTIES_LIST || mode == Mode.NEW_OBJECT_PROPERTIES) {
            currentGroupForShow = getProperties(currentGroupForShow);
        }

        return currentGroupForShow;
    }

    /**
     * Keeps every non-SET entry, and only those SET entries flagged as inventory properties, in
     * their original order. Example: [value, plain folder, property folder] becomes [value,
     * property folder].
     */
    protected List<FlexBase> getProperties(List<FlexBase> list) {
        List<FlexBase> result = new ArrayList<>();

        for (FlexBase flexBase : list) {
            if (flexBase.getType() == FlexType.SET && !((FlexFolder) flexBase).isInventoryProperty()) {
                continue;
            }
            result.add(flexBase);
        }

        return result;
    }

    /**
     * Adds the path from the innermost folder down to the root icon. Stack index i gets tag i+1
     * and view id i+2, and the root gets tag 0 and id 1. Example with two folders: children are
     * [folder1 tag 2 id 3, folder0 tag 1 id 2, root tag 0 id 1]. The innermost item is not
     * clickable.
     */
    private void fillNavigationPanel(ViewGroup visualPathView, VisualPathItemClickListener cLickListener) {

        for (int i = getNavigationStack().size() - 1; i >= 0; i--) {
            FlexFolder folder = getNavigationStack().get(i);
            View visualItem = createVisualPathView(folder.getName(), false);
            visualItem.setTag(i + 1);
            visualItem.setId(i + 2);
            if (i == getNavigationStack().size() - 1) {
                visualItem.setClickable(false);
            } else {
                visualItem.setOnClickListener(cLickListener);
            }
            visualPathView.addView(visualItem);
        }
        View rootItem = createVisualPathView("", true);
        // The tag is how many folders VisualPathItemClickListener leaves on the stack, so clicking
        // the root empties it.
        rootItem.setTag(0);
        rootItem.setId(1);
        rootItem.setOnClickListener(cLickListener);
        visualPathView.addView(rootItem);

        int marginLeft = getResources().getDimensionPixelSize(R.dimen.nav_panel_item_offset);
        // Every child but the last is placed to the right of the next one, with a negative left
        // margin so that the items overlap; on screen the path therefore reads from the root
        // outward.
        for (int i = 0; i < visualPathView.getChildCount() - 1; i++) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            params.addRule(RelativeLayout.RIGHT_OF, visualPathView.getChildAt(i + 1).getId());

            params.setMargins(-marginLeft, 0, 0, 0);
            View child = visualPathView.getChildAt(i);
            child.setLayoutParams(params);
        }
    }

    /**
     * Clears and rebuilds the breadcrumb; at the top level only a non-clickable root icon is
     * shown.
     */
    protected void updateVisualPath() {
        ViewGroup visualPathView = ViewUtils.getRelativeLayout(getView(), R.id.visualPath);
        visualPathView.removeAllViews();
        HorizontalScrollView scrollView = ViewUtils.getHorizontalScrollView(getView(), R.id.visualPathScroll);

        VisualPathItemClickListener clickListener = new VisualPathItemClickListener();

        if (getNavigationStack().isEmpty()) {
            View rootItem = createVisualPathView("", true);
            rootItem.setTag(0);
            rootItem.setClickable(false);
            visualPathView.addView(rootItem);
        } else {
            fillNavigationPanel(visualPathView, clickListener);
        }
        runPostDelayedScroll(scrollView, visualPathView);
    }

    private void runPostDelayedScroll(HorizontalScrollView scrollView, ViewGroup visualPathView) {
        // The scroll runs 200 ms after posting and reads the path's width only when it runs, not
        // when it is posted.
        scrollView.postDelayed(new ScrollToPathEndRunnable(scrollView, visualPathView), 200);
    }

    /**
     * Scrolls to an x equal to the path's full width, which the scroll view clamps to its end,
     * bringing the innermost folder into view.
     */
    private static class ScrollToPathEndRunnable implements Runnable {
        private final HorizontalScrollView scrollView;
        private final ViewGroup visualPathView;

        public ScrollToPathEndRunnable(HorizontalScrollView scrollView, ViewGroup visualPathView) {
            this.scrollView = scrollView;
            this.visualPathView = visualPathView;
        }

        @Override
        public void run() {
            scrollView.smoothScrollTo(visualPathView.getWidth(), 0);
        }
    }

    /**
     * The root is an image and every other item is the inflated path layout with its title set.
     * Both get wrap-width, match-height params, which fillNavigationPanel replaces for every child
     * except the last.
     */
    protected View createVisualPathView(String title, boolean root) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        View view;
        if (root) {
            view = new ImageView(getActivity());
            view.setLayoutParams(params);
            ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.path_first));
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.event_visual_path_item, null);
            view.setLayoutParams(params);
            TextView text = ViewUtils.getTextView(view, R.id.title);
            text.setText(title);
        }
        return view;
    }

    /**
     * A null value clears the entry. Otherwise media values first get location and time
     * attributes, enum values store the string id of the variant matching the selected int, and
     * anything else is stored as given. Every path ends in onFlexBaseChanged; an enum selection
     * matching no variant stores an empty string.
     */
    @Override
    protected void onFlexValueChanged(FlexValue flexValue, Object value, boolean filledEmpty) {
        if (value == null) {
            flexValue.setValue(null);
            onFlexBaseChanged(flexValue);
        } else {
            if (flexValue.getType() == FlexType.MEDIA) {
                addLocationAttribute(flexValue);
                addTimeAttribute(flexValue);
            }
            if (flexValue.getType() == FlexType.ENUM) {
                FlexVariant flexVariant = (FlexVariant) flexValue;
                // For enums the value arrives as the selected variant's int id, which the cast
                // unboxes.
                String id = findVariantId(flexVariant.getVariants(), (int) value);
                flexValue.setValue(id);
            } else {
                flexValue.setValue(value);
            }
            onFlexBaseChanged(flexValue);
        }
    }

    protected void addLocationAttribute(FlexBase flexBase) {
        // Converts the repository's current position into a location point and attaches it as a
        // LOCATION attribute.
        DeviceLocationPoint deviceLocationPoint = DeviceLocationPointMapper.fromPosition(positionsRepository.getActualPosition());

        FlexAttribute attribute = new FlexAttribute(FlexAttributeType.LOCATION);
        attribute.setValue(deviceLocationPoint);
        flexBase.addAttribute(attribute);
    }

    /**
     * Formats the device manager's current date with the month first and a 24-hour clock, using
     * the UK locale whatever the device locale is, and attaches it as a TIME attribute.
     */
    protected void addTimeAttribute(FlexBase flexBase) {
        Date date = deviceManager.getCurrentRealDate();
        String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss";
        FlexAttribute attribute = new FlexAttribute(FlexAttributeType.TIME);
        attribute.setValue(new SimpleDateFormat(DATE_FORMAT, Locale.UK).format(date));
        flexBase.addAttribute(attribute);
    }

    /**
     * Searches the variants and their sub-variants depth first for the int id, returning the
     * matching item's string id or empty when none matches. An empty result from a subtree lets
     * the search go on with the next sibling. A matching item must be a
     * FlexVariant.VariantItemValue for the cast.
     */
    protected String findVariantId(List<? extends VariantDialogFragment.VariantGroup.VariantItem> variants, int id) {
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : variants) {
            int variantId = variantItem.getVariantId();
            if (variantId == id) {
                return ((FlexVariant.VariantItemValue) variantItem).getId();
            }
            if (!variantItem.getSubVariants().isEmpty()) {
                String subId = findVariantId(variantItem.getSubVariants(), id);
                if (!subId.isEmpty()) {
                    return subId;
                }
            }
        }
        return "";
    }

    /**
     * Turns the changed entry into a dynamic. Its status follows the mode: temp for a new object,
     * update for an existing object's properties, and whatever morphing set in INVENTORY_LIST. A
     * changing entry is added, tagged with the folder on top of the stack and the dotted stack
     * path; a non-changing one cancels the matching dynamic. Media dynamics are also added to or
     * removed from the send list.
     */
    protected void onFlexBaseChanged(FlexBase flexBase) {

        FlexDynamic dynamicParameter = FlexBase.morphing(flexBase);
        if (mode == Mode.NEW_OBJECT_PROPERTIES) {
            dynamicParameter.setStatus(FlexDynamic.Status.INVENTORY_NEW_OBJECT_TEMP);
        } else if (mode == Mode.PROPERTIES_LIST) {
            dynamicParameter.setStatus(FlexDynamic.Status.INVENTORY_UPDATE_OBJECT);
        }

        if (flexBase.isChanging()) {
            LinkedList<FlexFolder> navigationStack = getNavigationStack();
            if (navigationStack != null) {
                try {
                    FlexFolder last = navigationStack.getLast();
                    dynamicParameter.setObjectId(last.getId());
                    dynamicParameter.setPathToObject(getPathToObject());
                } catch (NoSuchElementException e) {
                    // ignore
                }
            }
            inventoryOldProvider.addDynamic(dynamicParameter);

            if (flexBase.getType() == FlexType.MEDIA) {
                inventoryOldProvider.addMediaForSend(dynamicParameter);
            }
        } else {

            inventoryOldProvider.cancelDynamicParameterByObjectId(dynamicParameter);
            if (flexBase.getType() == FlexType.MEDIA) {
                inventoryOldProvider.removeMediaForSend(dynamicParameter);
            }
        }

        // Recomputes the template's state after every change, then refreshes the rows and sets the
        // flag that makes send submit.
        inventory.calculateDescriberState();
        getViewAdapter().notifyDataSetChanged();
        isEditing = true;
    }

    /**
     * Joins the folder ids of the current stack from bottom to top with dots: ids a, b, c give
     * "a.b.c", one folder gives its id alone, and an empty stack gives "".
     */
    protected String getPathToObject() {
        StringBuilder stringBuilder = new StringBuilder();
        LinkedList<FlexFolder> stack = getNavigationStack();
        for (int i = 0; i < stack.size(); i++) {
            FlexFolder folder = stack.get(i);
            stringBuilder.append(folder.getId());
            if (i < stack.size() - 1) {
                stringBuilder.append(".");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Opens PROPERTIES_LIST only when the folder has something to show: any plain value, or a SET
     * flagged as an inventory property; the loop stops at the first such entry. The properties
     * stack is reset to just this folder, so back from its top returns to the inventory list.
     */
    void onObjectPropertiesClick(FlexFolder flexFolder) {
        boolean existProperty = false;

        for (FlexBase flexBase : flexFolder.getContent()) {
            if (flexBase.getType() == FlexType.SET) {
                existProperty = ((FlexFolder) flexBase).isInventoryProperty();
            } else {
                existProperty = true;
            }

            if (existProperty) {
                break;
            }
        }
        if (existProperty) {
            changeMode(Mode.PROPERTIES_LIST);
            propertiesNavigationStack.clear();
            propertiesNavigationStack.add(flexFolder);
            updateScreen();
        } else {
            toastProvider.showInfo("Property for this object not found");
        }
    }

    boolean hasAnyFolder(FlexFolder flex) {
        // Returns true when at least one direct child is a SET; a null folder or null or empty
        // content gives false.
        if (flex == null || flex.getContent() == null || (flex.getContent().size() == 0)) {
            return false;
        }
        for (FlexBase flexBase : flex.getContent()) {
            if (flexBase.getType() == FlexType.SET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks one level down and returns the first non-empty serial among the slot's child folders,
     * or empty when none has one.
     */
    String findSlotSerialNumber(FlexFolder flex) {
        for (FlexBase flexBase : flex.getContent()) {
            if (flexBase.getType() == FlexType.SET) {
                String serial = findSerialNumber(((FlexFolder) flexBase));
                if (!TextUtils.isEmpty(serial)) {
                    return serial;
                }
            }
        }
        return "";
    }

    /**
     * Finds a direct child named "Serial Number", case ignored, and returns "SN: " plus its value.
     * Such a child must be a FlexValue for the cast. A match with a null value is skipped and the
     * search goes on; no match gives "".
     */
    String findSerialNumber(FlexFolder flexFolder) {
        for (FlexBase flexBase : flexFolder.getContent()) {
            String description = flexBase.getName();
            if (description == null) {
                continue;
            }
            if ("Serial Number".equalsIgnoreCase(description)) {
                Object value = ((FlexValue) flexBase).getValue();
                if (value != null) {
                    return "SN: " + value.toString();
                }
            }
        }
        return "";
    }

    /**
     * Moves the child folder with the given id out of target and into the slot, then records a
     * CONNECT with the object, the slot and the folder on top of the current stack. A null target
     * stands for the top level of the inventory, which no folder holds. Throws when target has no
     * such SET child.
     */
    void swapObject(FlexFolder slot, FlexFolder target, String idSelectedObject) {
        FlexFolder selectedObject = null;
        for (FlexBase child : target != null ? target.getContent() : inventory.getContent()) {
            if (child.getType() == FlexType.SET && child.getId().equals(idSelectedObject)) {
                selectedObject = (FlexFolder) child;
                break;
            }
        }

        if (selectedObject == null) {
            throw new NullPointerException("Selected object not Found");
        } else {
            slot.add(selectedObject);
            if (target != null) target.remove(selectedObject);
            else inventory.getContent().remove(selectedObject);
            // The third id is the folder on top of the current stack, so this call needs that
            // stack to be non-empty.
            InventoryActionKeeper.getKeeper().keepCONNECT(selectedObject.getId(), slot.getId(), getNavigationStack().getLast().getId());
        }
    }

    /**
     * Returns the folder that directly holds a SET child with this id, searching depth first; only
     * SET children are compared, so a plain value with that id is never found. Returns null when
     * there is no such child.
     */
    FlexFolder getObjectContainsID(String id, FlexFolder folder) {
        for (FlexBase child : folder.getContent()) {
            if (child.getType() == FlexType.SET) {
                if (child.getId().equals(id)) {
                    return folder;
                } else {
                    FlexFolder retVal = getObjectContainsID(id, (FlexFolder) child);
                    if (retVal != null) {
                        return retVal;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the subtree of each top-level SET. A top-level SET that itself has this id is held
     * by the inventory, not by a folder, so the result is then null, which displaySlotsInDialog
     * passes to swapObject as the top-level target.
     */
    FlexFolder getObjectContainsID(String id, List<FlexBase> content) {
        for (FlexBase flexBase : content) {
            if (flexBase.getType() != FlexType.SET) {
                continue;
            }
            FlexFolder foundFolder = getObjectContainsID(id, (FlexFolder) flexBase);
            if (foundFolder != null) {
                return foundFolder;
            }
        }
        return null;
    }

    /**
     * In INVENTORY_LIST a row is always a folder. An empty slot opens the add-or-connect choice
     * and records the slot and the open folder; a slot or folder holding subfolders is opened by
     * pushing it; a folder without subfolders gives a warning. In the property modes a SET is
     * opened and a value gets the base class's editor dialog.
     */
    protected void onListItemClick(int position) {
        switch (mode) {
            case INVENTORY_LIST:
                FlexFolder folder = (FlexFolder) getViewAdapter().getItem(position);
                boolean containsSet = hasAnyFolder(folder);
                if (folder.isInventorySlot() || containsSet) {
                    if (folder.isInventorySlot() && !containsSet) {
                        placeForAdd = folder;
                        // peekLast gives null on an empty stack, which onMenuSaveClick reads as a
                        // slot at the top level.
                        assetForAdd = getNavigationStack().peekLast();
                        showNewObjectActionsDialog(folder);
                    } else {
                        getNavigationStack().add(folder);
                        updateScreen();
                    }
                } else {
                    toastProvider.showWarning("No modules or components");
                }
                break;
            case PROPERTIES_LIST:
            case NEW_OBJECT_PROPERTIES:
                FlexBase flexBase = getViewAdapter().getItem(position);
                if (flexBase.getType() == FlexType.SET) {
                    getNavigationStack().add((FlexFolder) flexBase);
                    updateScreen();
                } else {
                    showFlexValueDialog((FlexValue) flexBase);
                }
                break;
        }
    }

    /**
     * The chosen option's variant id picks the task: 0 connects an existing object from this site,
     * and 1 loads addable objects with toRoot false, so the new object goes into this slot.
     */
    protected void showNewObjectActionsDialog(final FlexFolder folder) {
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.ENUM).
                setTitle("Connect new object").
                makePositiveButton("Select").
                setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                switch ((int) newValue) {
                    case 0:
                        new ConnectObjectTask(folder).execute();
                        break;
                    case 1:
                        new AddNewObjectTask(folder, false).execute();
                        break;
                    default:
                        break;
                }
            }
        }).setVisualValue(new NewObjectOptions()).build();
        dialogProvider.show(dialogFragment, "connect or add new object");
    }

    /**
     * Two fixed choices whose variant ids 0 and 1 are the values the dialog's listener switches
     * on; the first one is preselected.
     */
    static class NewObjectOptions implements VariantDialogFragment.VariantGroup {
        List<VariantItem> items;

        NewObjectOptions() {
            items = new ArrayList<>(2);
            items.add(makeItem(0, "Connect from this site"));
            items.add(makeItem(1, "Add new object"));
        }

        private VariantItem makeItem(final int position, final String value) {
            return new NewObjectOptionItem(value, position);
        }

        @Override
        public List<? extends VariantItem> getVariants() {
            return items;
        }

        @Override
        public boolean hasSelectedVariant() {
            return true;
        }

        @Override
        public VariantItem getSelectedValue() {
            return items.get(0);
        }

        private static class NewObjectOptionItem implements VariantItem {
            private final String value;
            private final int position;

            public NewObjectOptionItem(String value, int position) {
                this.value = value;
                this.position = position;
            }

            @Override
            public String getValueFromString() {
                return value;
            }

            @Override
            public int getVariantId() {
                return position;
            }

            @Override
            public List<? extends VariantItem> getSubVariants() {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Sends moves first. A failed move only stores a message, and the other changes are still
     * submitted. A failure in submitChanges goes to onInterrupted, which shows the error and keeps
     * the screen open. On completion a success or the move warning is shown and the screen closes,
     * which clears the keeper.
     */
    class SubmitTask extends ProgressTaskDialog {
        String errorMessage = "";

        public SubmitTask() {
            super("Please wait, sending changes...");
        }

        @Override
        protected void doInBackground() throws StatusException {
            try {
                inventoryOldProvider.submitMoves(InventoryActionKeeper.getKeeper().getMoves());
            } catch (StatusException ex) {
                // The exception's own message replaces the generic text when one is available.
                errorMessage = "Some assets are not moved";
                if (ex != null)
                    errorMessage = ex.getMessage();
            }
            // Moves were already sent above, so only the non-move actions go with the dynamics
            // here.
            inventoryOldProvider.submitChanges(siteID, InventoryActionKeeper.getKeeper().getChangesWithoutMove(), inventoryOldProvider.getDynamics());
        }

        @Override
        public void onCompleted() {
            if (errorMessage.isEmpty())
                toastProvider.showInfo("All changes were successfully applied");
            else
                toastProvider.showWarning(errorMessage);
            finish();
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            toastProvider.showError(statusException.getMessage());
        }
    }

    /**
     * The chosen slot is found by variant id. When adding, its properties open for a new object.
     * Otherwise the object with that id is moved from its current folder, or the top level, into
     * sf.
     */
    void displaySlotsInDialog(final FlexFolder sf, final List<Slot> slots, final boolean forAdd) {

        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.ENUM).
                setTitle("Connect new object").
                makePositiveButton("Select").
                setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                int selectedId = (int) newValue;
                for (Slot slot : slots) {
                    if (slot.getVariantId() == selectedId) {
                        if (forAdd)
                            new OpenPropertiesForNewObjectTask(slot.getId(), false).execute();
                        else {
                            // getObjectContainsID returns the folder holding the chosen object, or
                            // null when it sits at the top level, which swapObject then takes from
                            // the inventory's own content.
                            swapObject(sf, getObjectContainsID(slot.getId(), inventory.getContent()), slot.getId());
                            updateScreen();
                        }
                    }
                }
            }
        }).setVisualValue(new SlotsOptions(slots, forAdd)).build();
        dialogProvider.show(dialogFragment, "connect or add new object");
    }

    /**
     * Exposes the slots themselves as the dialog's variants and sets forAdd on each before
     * showing. The first slot is preselected, so the list must not be empty.
     */
    static class SlotsOptions implements VariantDialogFragment.VariantGroup {

        List<Slot> slots;

        SlotsOptions(List<Slot> slots, boolean forAdd) {
            this.slots = slots;
            for (Slot slot : slots) {
                slot.setForAdd(forAdd);
            }
        }

        @Override
        public List<? extends VariantItem> getVariants() {
            return slots;
        }

        @Override
        public boolean hasSelectedVariant() {
            return true;
        }

        @Override
        public VariantItem getSelectedValue() {
            return slots.get(0);
        }
    }


    /**
     * Loads the slots that can be added into the folder. None gives a warning, exactly one opens
     * its properties at once, and more than one opens the slot picker in add mode.
     */
    class AddNewObjectTask extends ProgressTaskDialog {
        List<Slot> slots;
        FlexFolder folder;
        boolean toRoot;

        public AddNewObjectTask(FlexFolder folder, boolean toRoot) {
            super("Getting list inventory to add");
            this.folder = folder;
            this.toRoot = toRoot;
        }

        @Override
        protected void doInBackground() throws StatusException {
            slots = inventoryOldProvider.getListForAdding(folder, siteID);
        }

        @Override
        public void onCompleted() {
            if (slots.size() == 0) {
                toastProvider.showWarning("There is nothing to add");
            } else if (slots.size() == 1) {
                // With one candidate the picker is skipped; toRoot is carried through, so an add
                // from a slot still lands in placeForAdd.
                new OpenPropertiesForNewObjectTask(slots.get(0).getId(), toRoot).execute();
            } else {
                displaySlotsInDialog(folder, slots, true);
            }
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            toastProvider.showError(statusException.getMessage());
        }
    }

    class OpenPropertiesForNewObjectTask extends ProgressTaskDialog {
        String folderId;

        public OpenPropertiesForNewObjectTask(String folderId, boolean toRoot) {
            super("Please wait");
            this.folderId = folderId;
            // saveToRoot is set as soon as the task is built, before the load, so it changes even
            // if the load later fails.
            saveToRoot = toRoot;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Replaces the previous temp object; the screen switches only once the load has
            // completed.
            tempAddingModel = inventoryOldProvider.getTempObject(folderId, siteID);
        }

        @Override
        public void onCompleted() {
            // An empty new-object stack makes getCurrentGroupForShow show the properties of the
            // temp object that was just loaded.
            changeMode(Mode.NEW_OBJECT_PROPERTIES);
            newObjectPropertiesNavigationStack.clear();
            updateScreen();
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            toastProvider.showError(statusException.getMessage());
        }
    }

    /**
     * Loads the slots whose objects can be connected and drops those the keeper already uses, so
     * one object is not connected twice in a session. Example: three slots with one in use leave
     * two in the picker; if all are in use, the same warning as for none is shown.
     */
    class ConnectObjectTask extends ProgressTaskDialog {
        List<Slot> slots;
        FlexFolder folder;

        public ConnectObjectTask(FlexFolder folder) {
            super("Getting list inventory to connect");
            this.folder = folder;
        }

        @Override
        protected void doInBackground() throws StatusException {
            slots = inventoryOldProvider.getListForConnecting(folder, siteID);
        }

        @Override
        public void onCompleted() {
            if (slots.size() == 0) {
                toastProvider.showWarning("There is nothing to insert");
            } else {
                int slotsNumber = slots.size();
                List<Slot> slotsUnused = new ArrayList<>(slotsNumber);
                for (int i = 0; i < slotsNumber; i++) {
                    if (!InventoryActionKeeper.getKeeper().alreadyUses(slots.get(i).getId()))
                        slotsUnused.add(slots.get(i));
                }
                if (slotsUnused.size() == 0)
                    toastProvider.showWarning("There is nothing to insert");
                else
                    displaySlotsInDialog(folder, slotsUnused, false);
            }
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            toastProvider.showError(statusException.getMessage());
        }
    }

    protected enum Mode {
        INVENTORY_LIST,
        PROPERTIES_LIST,
        NEW_OBJECT_PROPERTIES
    }

    /**
     * Gives the base an empty list and keeps its own filtered folders, overriding count and item
     * so that the base list is never read. Only SET entries that are not flagged as inventory
     * properties are shown.
     */
    public class InventoryOLDAdapter extends FlexObjectRowViewAdapter {
        List<FlexFolder> folders = new ArrayList<FlexFolder>();

        public InventoryOLDAdapter(Context context, List<FlexBase> currentFolder) {
            super(context, Collections.EMPTY_LIST);

            for (FlexBase flexBase : currentFolder) {
                if (flexBase.getType() == FlexType.SET && !((FlexFolder) flexBase).isInventoryProperty()) {
                    folders.add((FlexFolder) flexBase);
                }

            }
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public FlexBase getItem(int position) {
            return folders.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = View.inflate(getActivity(), R.layout.inventory_object_layout, null);
            } else {
                view = convertView;
            }
            // The listener is set again on each bind, so a recycled view opens the properties for
            // its current position.
            view.findViewById(R.id.btn_property).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlexFolder last = folders.get(position);
                    onObjectPropertiesClick(last);
                }
            });
            TextView serialNumber = (TextView) view.findViewById(R.id.flex_serial_object);
            String serialNumberText = "";

            FlexFolder flexFolder = folders.get(position);
            if (flexFolder.isInventorySlot() && hasAnyFolder(flexFolder)) {
                serialNumberText = findSlotSerialNumber(flexFolder);
            } else if (flexFolder.getContent() != null) {
                serialNumberText = findSerialNumber(flexFolder);
            }


            serialNumber.setText(serialNumberText);
            ((TextView) view.findViewById(R.id.flex_name_object)).setText(flexFolder.getName());

            // Slots show a connected or disconnected icon depending on whether they hold a folder,
            // and never a property button. Other folders show the absent icon when they have
            // comments, the moved icon overrides it when marked for move, and otherwise the
            // property button shows.
            if (flexFolder.isInventorySlot()) {
                view.findViewById(R.id.img_state).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_property).setVisibility(View.GONE);
                if (hasAnyFolder(flexFolder)) {
                    view.findViewById(R.id.img_state).setBackgroundResource(R.drawable.connected);
                } else {
                    view.findViewById(R.id.img_state).setBackgroundResource(R.drawable.disconnected);
                }
            } else {
                if (flexFolder.hasComments()) {
                    view.findViewById(R.id.btn_property).setVisibility(View.GONE);
                    view.findViewById(R.id.img_state).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_state).setBackgroundResource(R.drawable.asset_absent);
                } else {
                    view.findViewById(R.id.btn_property).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_state).setVisibility(View.GONE);
                }
                if (isAssetMarkForMove(flexFolder)) {
                    view.findViewById(R.id.btn_property).setVisibility(View.GONE);
                    view.findViewById(R.id.img_state).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_state).setBackgroundResource(R.drawable.asset_moved);
                }
            }

            ((TextView) view.findViewById(R.id.flex_name_object)).setTextColor(Color.BLACK);
            view.setBackgroundResource(R.drawable.event_list_item_bg);
            return view;
        }
    }

    /**
     * Pops the stack until its size equals the clicked item's tag. Example: with three folders,
     * tag 1 leaves only the first, and the root's tag 0 empties the stack. Unlike back, this does
     * not change mode when a properties stack becomes empty; getCurrentGroupForShow then shows the
     * properties of the open inventory folder.
     */
    final class VisualPathItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            log.toInfo("Visual path item clicked, index: " + index);

            for (int i = getNavigationStack().size() - 1; i >= index; i--) {
                getNavigationStack().removeLast();
            }

            updateScreen();
        }
    }

    /**
     * Routes the list's own item clicks to onListItemClick, the same handler the row adapter's
     * clicks use.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick(position);
        }
    }

    /**
     * Finds the row from the clicked button's position and dispatches by button id: CODE_39
     * barcode or QR code generation, or a barcode scan after the permission request. The row must
     * be a FlexValue for these casts.
     */
    final class QuickActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ListView listView = ViewUtils.getListView(getView(), R.id.listView);
            int index = listView.getPositionForView(v);
            FlexBase flexObject = getViewAdapter().getItem(index);

            switch (v.getId()) {
                case R.id.generate_bar_code:
                    log.toInfo("'Generate barcode' ctx btn clicked");
                    showBarcodeGenerateScreenFor((FlexValue) flexObject, BarcodeFormat.CODE_39);
                    break;
                case R.id.generate_qr_code:
                    log.toInfo("'Generate QR code' ctx btn clicked");
                    showBarcodeGenerateScreenFor((FlexValue) flexObject, BarcodeFormat.QR_CODE);
                    break;
                case R.id.scan_bar_code:
                    log.toInfo("'Barcode' ctx btn clicked");
                    requestPermissionAndShowBarcodeScreen((FlexValue) flexObject);
                    break;
            }
        }
    }

    @Override
    public Class getSubscriberClass() {
        // Reports this class to the event bus, matching the class passed to the base constructor.
        return InventoryOldObjectFragment.class;
    }

    /**
     * Handles only non-empty captures tagged with CALL_BACK. The sticky event is removed first, so
     * it is not delivered again when the fragment registers later. The product dialog then opens
     * while barCodeValue holds the code, and the field is cleared afterwards.
     */
    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        if (lanberixEvent instanceof CaptureCodeEvent) {
            CaptureCodeEvent event = (CaptureCodeEvent) lanberixEvent;
            if (event.message != null && event.message.length() > 0 && event.callBack.equals(CALL_BACK)) {
                barCodeValue = event.message;
                eventBus.removeSticky(lanberixEvent);
                openAutoCompleteBarCodeDialog();
                barCodeValue = "";
            }
        }
    }
}
