/*
 * Records disconnecting a unit, keeping its ID and the path of the slot it left. Gson names these
 * unit_id and path_last_slot.
 */
package com.lanberix.streamline.core.model.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DisconnectedAction extends InventoryAction {

    public static final String KEY_UNIT_ID = "unit_id";

    public static final String KEY_PATH_PREVIOUS_SLOT = "path_last_slot";

    @Expose
    @SerializedName(KEY_UNIT_ID)
    protected String unitID;

    @Expose
    @SerializedName(KEY_PATH_PREVIOUS_SLOT)
    protected String pathToPreviousSlot;

    public DisconnectedAction() {
        super(0, InventoryActionType.DISCONNECT);
    }

    /**
     * Arguments arrive slot path first and unit ID second, the same order writeExternal uses,
     * though the fields are assigned the other way round.
     */
    public DisconnectedAction(String pathToPreviousSlot, String unitID, int id) {
        super(id, InventoryActionType.DISCONNECT);
        this.unitID = unitID;
        this.pathToPreviousSlot = pathToPreviousSlot;
    }

    public String getPathToPreviousSlot() {
        return pathToPreviousSlot;
    }

    public String getUnitID() {
        return unitID;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal relies on this order. Swapping these two lines alone would restore each
        // string into the other field.
        out.writeUTF(pathToPreviousSlot);
        out.writeUTF(unitID);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pathToPreviousSlot = in.readUTF();
        unitID = in.readUTF();
    }
}
