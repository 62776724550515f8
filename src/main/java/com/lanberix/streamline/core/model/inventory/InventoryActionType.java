/*
 * Names the five inventory action kinds. Each action subclass passes one fixed kind to its base
 * constructor.
 */
package com.lanberix.streamline.core.model.inventory;

public enum InventoryActionType {
    CONNECT,
    DISCONNECT,
    ADD_TO_SLOT,
    ADD_TO_WAREHOUSE,
    CHANGE_NAME,
}
