package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Inventory;
import com.lanberix.streamline.core.model.InventoryBrandNew;
import com.lanberix.streamline.core.model.InventoryLocalUnit;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventorySlot;

import java.util.List;

/**
 * Declares restoreState itself without extending StateControllable, so there is no saveState
 * counterpart. getInventories, getInventoryBySite and restoreState declare no checked exception;
 * every other method can throw StatusException.
 */
public interface InventoryProvider {

    /***
     * Return inventory for adding new units
     * @param userId site ID of Inventory
     * @param hardwareSlot slot id to bring from the slots list
     * @return SlotsContainer list
     */
    List<InventoryBrandNew> getUnitsForAdd(int userId, FlexInventorySlot hardwareSlot) throws StatusException;

    /***
     * Return inventory for adding new units
     * Does sync inventories
     * @param siteId site ID of Inventory
     * @param hardwareSlot slot id to bring from the slots list
     * @return SlotsContainer list
     */
    List<InventoryLocalUnit> getUnitsForConnect(int siteId, FlexInventorySlot hardwareSlot) throws StatusException;

    /**
     * prepares inventories required information transfer to the offline mode
     */
    void prepareForOffline(int userId) throws StatusException;

    /**
     * @return All inventories list for all sites
     */
    List<Inventory> getInventories();

    /**
     * @param id of Inventory
     * @return all the inventory by site ID and sync them
     */
    Inventory getInventoryBySite(int id);

    /**
     * Syncs the inventory by site
     * @param site of Inventory
     */
    void syncInventoryBySite(Site site) throws StatusException;

    /**
     * This method does a full restore from a hashmap to the current times state
     */
    void restoreState();

    /**
     * Selected Inventory set engineer mode to active
     * @param inventory for change engineer mode
     */
    void submitChanges(Inventory inventory) throws StatusException;
}
