/*
 * Four states for an inventory unit, declared without fields or behaviour.
 */
package com.lanberix.streamline.core.model.flex.inventory;

public enum InventoryUnitState {
    CONNECTED,
    DISCONNECTED,
    ADDED_TO_SLOT,
    ADDED_TO_WAREHOUSE
}
