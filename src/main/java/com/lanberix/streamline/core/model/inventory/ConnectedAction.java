/*
 * Records connecting a unit to a slot, holding a group location, the slot path and the unit ID.
 * Gson sees them as group_id, path_to_slot and unit_id. The Externalizable methods stream all
 * three as UTF strings in one fixed order.
 */
package com.lanberix.streamline.core.model.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ConnectedAction extends InventoryAction {

    public static final String KEY_GROUP_ID = "group_id";

    public static final String KEY_PATH_TO_SLOT = "path_to_slot";

    public static final String KEY_UNIT_ID = "unit_id";

    @Expose
    @SerializedName(KEY_GROUP_ID)
    protected String groupIDLocation;

    @Expose
    @SerializedName(KEY_PATH_TO_SLOT)
    protected String pathToSlot;

    @Expose
    @SerializedName(KEY_UNIT_ID)
    protected String unitID;

    /**
     * Required by Externalizable; the fields are filled in by readExternal.
     */
    public ConnectedAction() {
        super(0, InventoryActionType.CONNECT);
    }

    /**
     * The first argument, named pathToLocalUnit, is stored as groupIDLocation and so reaches JSON
     * under group_id.
     */
    public ConnectedAction(String pathToLocalUnit, String pathToSlot, String unitID, int id) {
        super(id, InventoryActionType.CONNECT);
        this.groupIDLocation = pathToLocalUnit;
        this.pathToSlot = pathToSlot;
        this.unitID = unitID;
    }

    public String getGroupIDLocation() {
        return groupIDLocation;
    }

    public String getPathToSlot() {
        return pathToSlot;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order group, slot, unit must match readExternal. A null in any field makes writeUTF
        // throw NullPointerException.
        out.writeUTF(groupIDLocation);
        out.writeUTF(pathToSlot);
        out.writeUTF(unitID);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        groupIDLocation = in.readUTF();
        pathToSlot = in.readUTF();
        unitID = in.readUTF();
    }
}
