/*
 * Slot that holds at most one inventory unit; with no unit it counts as empty, keeps its own name
 * and allows no actions. Once a unit is attached, the slot shows the unit's name, and name editing
 * also needs the unit's own permission.
 */
package com.lanberix.streamline.core.model.flex.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FlexInventorySlot extends FlexInventoryBase implements Serializable {
    public static final String KEY_INVENTORY_UNIT = "unit";

    @Expose
    @SerializedName(KEY_INVENTORY_UNIT)
    protected FlexInventoryUnit connectedUnit;

    public FlexInventorySlot() {
        this.inventoryType = FlexInventoryType.SLOT;
    }

    @Override
    public String getName() {
        if (isEmpty()) {
            return super.getName();
        }
        return connectedUnit.getName();
    }

    @Override
    public boolean isEmpty() {
        return connectedUnit == null;
    }

    public FlexInventoryUnit getInventoryUnit() {
        return connectedUnit;
    }

    public void setConnectedUnit(FlexInventoryUnit connectedUnit) {
        this.connectedUnit = connectedUnit;
    }

    @Override
    public FlexInventoryType getInventoryType() {
        // Returns the constant rather than the field, so the answer stays SLOT whatever the field
        // holds.
        return FlexInventoryType.SLOT;
    }

    @Override
    public boolean isEditNameAvailable() {
        // The emptiness check comes before the unit call, so a missing unit is never dereferenced.
        return super.isEditNameAvailable() && !isEmpty() && connectedUnit.isEditNameAvailable();
    }

    @Override
    public boolean isAnyActionAvailable() {
        return !isEmpty();
    }
}
