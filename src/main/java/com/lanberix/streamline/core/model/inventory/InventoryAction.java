/*
 * Base for inventory actions: each carries a numeric ID and a type tag. Subclasses stream only
 * their own fields through the Externalizable methods.
 */
package com.lanberix.streamline.core.model.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;

public abstract class InventoryAction implements Externalizable {
    public static final String KEY_TYPE = "type";

    private int ID;

    @Expose
    @SerializedName(KEY_TYPE)
    protected InventoryActionType type;

    protected InventoryAction(int ID, InventoryActionType type) {
        this.ID = ID;
        this.type = type;
    }

    public final int getActionID() {
        return ID;
    }

    public final InventoryActionType getActionType() {
        return type;
    }
}
