/*
 * Keeps one cached inventory per site, in memory and in the Inventory database table, and
 * exchanges it with the server. syncInventoryBySite makes two blocking requests, one for the
 * inventory and one for the units that may be added. It merges the results, saves them and
 * replaces the site's cached entry. restoreState reloads the cache from the database, so lookups
 * after a restart depend on it or on a fresh sync. prepareForOffline and submitChanges work only
 * on cached entries, and submitting removes the entry from memory and database. The inner checker
 * walks new units recursively and rejects the first one whose mandatory property is empty.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.InventoryProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.TemplateHelper;
import com.lanberix.streamline.core.json.parameters.IDParameters;
import com.lanberix.streamline.core.json.parameters.InventoryParameters;
import com.lanberix.streamline.core.json.parameters.InventorySubmitParameters;
import com.lanberix.streamline.core.model.Inventory;
import com.lanberix.streamline.core.model.InventoryBrandNew;
import com.lanberix.streamline.core.model.InventoryLocalUnit;
import com.lanberix.streamline.core.model.InventoryProperty;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryBase;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventorySlot;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryType;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryUnit;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

@Global
public class InventoryProviderImpl extends BaseProviderImpl implements InventoryProvider {

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = CompilationProviderImpl.class)
    protected CompilationProvider compilationProvider;
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    /**
     * Per-site cache; syncInventoryBySite keeps at most one entry per site ID, while restoreState
     * swaps in whatever the database returns. getInventories hands out this same list object.
     */
    protected List<Inventory> inventories = new ArrayList<>();

    public InventoryProviderImpl() {
        super(InventoryProviderImpl.class);
    }

    @Override
    public Inventory getInventoryBySite(int siteID) {
        // Linear scan that returns the first inventory whose site ID matches; a missing site
        // raises NoSuchElementException instead of returning null.
        for (Inventory inventory : inventories) {
            if (inventory.getSiteID() == siteID)
                return inventory;
        }
        throw new NoSuchElementException(String.format("Inventory for siteID '%d' not found", siteID));
    }

    /**
     * Fetches the site's inventory and the units that may be added to it. It attaches that list
     * and the site ID, then saves the inventory with createOrUpdate and puts it in the in-memory
     * list in place of any earlier entry for the same site.
     */
    @Override
    public void syncInventoryBySite(Site site) throws StatusException {
        // Any failure, including a RuntimeException thrown by a listener, is caught below and
        // turned into a StatusException, so the cache and database are touched only after both
        // requests succeed.
        try {
            // Both requests run in turn on this thread, because execute returns the parsed
            // response directly; the listeners only hold the results until they are merged.
            InventoryDataListener inventoryDataListener = new InventoryDataListener();
            syncInventoryFromServer(site, inventoryDataListener);
            PossibleToAddUnitsListener possibleUnitsListener = new PossibleToAddUnitsListener();
            syncInventoryPossibleToAddUnits(possibleUnitsListener);

            networkManager.getDefaultHostRequestBuilder();

            Inventory inventory = inventoryDataListener.inventory;
            inventory.setUnitsPossibleToAdd(possibleUnitsListener.possibleToAdd);
            inventory.setSite(site.getId());
            getDao().createOrUpdate(inventory);
            // Walks backwards so removing by index does not shift unvisited items; e.g. cache
            // [site 1, site 2, site 1] while syncing site 1 removes index 2, then index 0, leaving
            // [site 2] before the fresh entry is appended.
            for (int i = inventories.size() - 1; i >= 0; i--) {
                if (inventories.get(i).getSiteID() == inventory.getSiteID())
                    inventories.remove(i);
            }
            inventories.add(inventory);
        } catch (Exception e) {
            log.toError(e);
            // Maps the cause to a status code: InterruptedException becomes
            // CODE_REQUEST_WAS_CANCELLED and every other exception becomes CODE_LOCAL_ERROR.
            int codeError = ResponseStatusProvider.CODE_LOCAL_ERROR;
            if (e instanceof InterruptedException) {
                codeError = ResponseStatusProvider.CODE_REQUEST_WAS_CANCELLED;
            }
            throw new StatusException("During execute request to server appear some error", codeError);
        }
    }

    /**
     * Holds the single inventory result; the field stays null until completed is called.
     */
    class InventoryDataListener implements Transmission.TransmissionFinishedListener {

        Inventory inventory;

        @Override
        public void completed(Object result) {
            inventory = (Inventory) result;
        }

        @Override
        public void interrupted(StatusException exception) {
            // Converts the failure into an unchecked exception, which syncInventoryBySite's catch
            // then reports as CODE_LOCAL_ERROR.
            log.toError(exception);
            throw new RuntimeException("Broke inventory data");
        }
    }

    class PossibleToAddUnitsListener implements Transmission.TransmissionFinishedListener {

        /**
         * Null until completed runs, which happens only after a successful request.
         */
        List<InventoryBrandNew> possibleToAdd = null;

        @Override
        public void completed(Object result) {
            InventoryBrandNew[] list = (InventoryBrandNew[]) result;
            // Arrays.asList returns a fixed-size view of the response array, so adding to or
            // removing from this list throws UnsupportedOperationException.
            possibleToAdd = Arrays.asList(list);
        }

        @Override
        public void interrupted(StatusException exception) {
            log.toError(exception);
            throw new RuntimeException("Broke inventory data");
        }
    }

    /**
     * Sends INVENTORY_SYNC with the site's id and waits for it; the result reaches the caller
     * only through the listener.
     */
    protected void syncInventoryFromServer(Site site, InventoryDataListener listener) throws StatusException {
        IDParameters parameters = new IDParameters();
        parameters.id = site.getId();

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.INVENTORY_SYNC)
                .setRequestParameters(parameters)
                .setResponseType(Inventory.class).build();

        // A StatusException from execute propagates straight to the caller, so this listener's
        // interrupted method is not reached from here.
        listener.completed(networkManager.execute(request));
    }

    protected void syncInventoryPossibleToAddUnits(PossibleToAddUnitsListener listener) {

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.INVENTORY_SYNC_POSSIBLE_UNITS)
                .setResponseType(InventoryBrandNew[].class).build();

        // A StatusException is passed to interrupted, which throws a RuntimeException in its
        // place.
        try {
            listener.completed(networkManager.execute(request));
        } catch (StatusException e) {
            listener.interrupted(e);
        }
    }


    @Override
    public void restoreState() {
        try {
            // Replaces the whole cache with the stored rows; on SQLException the previous list is
            // kept and the error is only logged.
            inventories = getDao().queryForAll();
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    @Override
    public void prepareForOffline(int siteID) throws StatusException {
        // Throws NoSuchElementException if the site was neither synced nor restored.
        Inventory inventory = getInventoryBy(siteID);
        // Builds the inventory's compilation and then each property's compilation head; the
        // returned templates are not kept here, so build is called only for its effect.
        compilationProvider.build(inventory.getCompilation());
        for (InventoryProperty property : inventory.getProperties())
            compilationProvider.build(property.getCompilationHead());
    }

    /**
     * Same lookup as getInventoryBySite, with a fixed message that omits the site ID.
     */
    protected Inventory getInventoryBy(int siteID) {
        for (Inventory inventory : inventories) {
            if (inventory.getSiteID() == siteID)
                return inventory;
        }
        throw new NoSuchElementException("Try to find inventory for site");
    }

    /**
     * Looks the DAO up from dbManager on every call rather than caching it.
     */
    protected GeneralDao getDao() {
        return dbManager.getDao(Inventory.class);
    }

    @Override
    public List<InventoryLocalUnit> getUnitsForConnect(int siteID, FlexInventorySlot slot) throws StatusException {
        // The request carries the slot's ID together with the site ID, so the server's answer is
        // specific to that slot.
        InventoryParameters parameters = new InventoryParameters();
        parameters.id = slot.getId();
        parameters.siteID = siteID;
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.INVENTORY_LIST_FOR_CONNECTION)
                .setRequestParameters(parameters)
                .setResponseType(InventoryLocalUnit[].class)
                .build();
        InventoryLocalUnit[] units = networkManager.execute(request);
        List<InventoryLocalUnit> unitsForConnect = new ArrayList<>();
        // Copies the array into an ArrayList, so callers get a resizable list, unlike
        // getUnitsForAdd, which returns a fixed-size Arrays.asList view.
        Collections.addAll(unitsForConnect, units);
        return unitsForConnect;
    }

    @Override
    public List<InventoryBrandNew> getUnitsForAdd(int siteID, FlexInventorySlot slot) throws StatusException {
        InventoryParameters parameters = new InventoryParameters();
        parameters.id = slot.getId();
        parameters.siteID = siteID;
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.INVENTORY_LIST_FOR_ADDING)
                .setRequestParameters(parameters)
                .setResponseType(InventoryBrandNew[].class)
                .build();
        InventoryBrandNew[] units = networkManager.execute(request);
        return Arrays.asList(units);
    }

    @Override
    public void submitChanges(Inventory inventory) throws StatusException {
        InventorySubmitParameters parameters = inventory.getSubmitParameters();
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.INVENTORY_SUBMIT_CHANGES)
                .setRequestParameters(parameters)
                .build();
        // The server call comes first; if it throws, the cache and database are left unchanged.
        networkManager.execute(request);
        // Removal uses Inventory's equals; the database row is deleted by site ID, so the table is
        // keyed by site.
        inventories.remove(inventory);
        try {
            getDao().deleteById(inventory.getSiteID());
        } catch (SQLException e) {
            // By this point the inventory has already left the in-memory cache, even though its
            // row may remain.
            throw new StatusException(l10n.getStringFor(R.string.inventory_error_inventory_was_not_removed));
        }
    }

    @Override
    public List<Inventory> getInventories() {
        return inventories;
    }


    /**
     * Validates every new unit of one inventory and throws a StatusException at the first unit
     * with an unfilled mandatory property.
     */
    class CheckCorrectFillNewObject {
        Inventory inventory;

        CheckCorrectFillNewObject(Inventory inventory) {
            this.inventory = inventory;
        }

        void checkCorrectFillInventory() throws StatusException {
            List<FlexInventoryUnit> newUnits = inventory.getAllNewUnits();
            for (FlexInventoryUnit inventoryUnit : newUnits) {
                //exception throw in checkAllFieldFilled if not all fields filled
                checkAllFieldFilled(inventoryUnit);
            }
        }

        /**
         * Checks the unit's own properties, then recurses into its children, so a whole subtree is
         * validated depth-first.
         */
        void checkAllFieldFilled(FlexInventoryUnit inventoryUnit) throws StatusException {

            try {
                InventoryProperty property = inventory.getPropertyForUnit(inventoryUnit.getId());
                // prepare properties with dynamic parameters
                Template propertiesTemplate = compilationProvider.build(property.getCompilationHead());
                TemplateHelper helper = new TemplateHelper(propertiesTemplate);
                helper.applyDynamicParameters(inventory.getDynamicParametersFromServer(), false);
                helper.applyDynamicParameters(property.getPropertiesParameter(), false);
                helper.applyDynamicParameters(inventory.getDynamicParametersFromLocal(), false);

                List<FlexBase> propertiesList = property.getTemplate().getContent();
                if (hasUnfilledProperties(propertiesList)) {
                    throw new StatusException(R.string.inventory_error_not_all_fields_filled);
                }
            } catch (NoSuchElementException e) {
                log.toError(e);
            }

            if (!inventoryUnit.isEmpty()) {
                List<FlexBase> content = inventoryUnit.getContent();
                for (FlexBase flexBase : content) {
                    // Each child is either a unit or a slot, and a slot contributes the unit it
                    // contains.
                    FlexInventoryUnit unit = takeOutInventoryUnit((FlexInventoryBase) flexBase);
                    checkAllFieldFilled(unit);
                }
            }
        }

        FlexInventoryUnit takeOutInventoryUnit(FlexInventoryBase inventoryBase) {
            FlexInventoryUnit inventoryUnit;
            if (inventoryBase.getInventoryType() == FlexInventoryType.UNIT) {
                inventoryUnit = (FlexInventoryUnit) inventoryBase;
            } else {
                inventoryUnit = ((FlexInventorySlot) inventoryBase).getInventoryUnit();
            }
            return inventoryUnit;
        }

        /**
         * Depth-first search in which SET entries are folders whose content is searched
         * recursively and every other entry is read as a FlexValue; e.g. a folder holding one
         * mandatory empty value returns true from the inner call and stops the scan.
         */
        protected boolean hasUnfilledProperties(List<FlexBase> content) {
            for (FlexBase flexBase : content) {
                if (flexBase.getType() == FlexType.SET) {
                    if (hasUnfilledProperties(((FlexFolder) flexBase).getContent()))
                        return true;
                } else if (flexBase.getType() != FlexType.SET) {
                    FlexValue flexValue = (FlexValue) flexBase;
                    if (flexValue.isMandatory() && flexValue.isEmpty()) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
