/*
 * Common base for inventory entries, which always report type INVENTORY and carry a SLOT or UNIT
 * kind set by the subclass constructor. Both availability checks return true here and are narrowed
 * by subclasses.
 */
package com.lanberix.streamline.core.model.flex.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexType;

import java.io.Serializable;

public abstract class FlexInventoryBase extends FlexBase implements Serializable {

    public static final String KEY_INVENTORY_TYPE = "inv_type";

    @Expose
    @SerializedName(KEY_INVENTORY_TYPE)
    protected FlexInventoryType inventoryType;

    @Override
    public FlexType getType() {
        return FlexType.INVENTORY;
    }

    public FlexInventoryType getInventoryType() {
        return inventoryType;
    }

    public boolean isEditNameAvailable() {
        return true;
    }

    public boolean isAnyActionAvailable() {
        return true;
    }
}
