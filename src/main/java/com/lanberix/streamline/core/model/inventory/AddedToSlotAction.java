/*
 * Records an inventory action that places a newly created unit into a slot, holding the slot path,
 * the chosen new unit and a generated ID. Gson sees the fields under the KEY_ names, and
 * writeExternal streams them in an order that readExternal must read back unchanged.
 */
package com.lanberix.streamline.core.model.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.InventoryBrandNew;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AddedToSlotAction extends InventoryAction {

    public static final String KEY_PATH_TO_SLOT = "path_to_slot";

    public static final String KEY_SELECTED_NEW_UNIT = "selected_new_unit";

    public static final String KEY_GENERATED_ID = "generated_id";

    @Expose
    @SerializedName(KEY_PATH_TO_SLOT)
    protected String pathToSlot;

    @Expose
    @SerializedName(KEY_SELECTED_NEW_UNIT)
    protected InventoryBrandNew selectedNewUnit;

    @Expose
    @SerializedName(KEY_GENERATED_ID)
    protected String generatedID;

    /**
     * Used to restore from a stream. It sets ID 0 and ADD_TO_SLOT, since neither the base ID nor
     * the type is streamed, and readExternal fills the three fields.
     */
    public AddedToSlotAction() {
        super(0, InventoryActionType.ADD_TO_SLOT);
    }

    public AddedToSlotAction(String pathToSlot, InventoryBrandNew selectedNewUnit, String generatedID, int ID) {
        super(ID, InventoryActionType.ADD_TO_SLOT);
        this.pathToSlot = pathToSlot;
        this.selectedNewUnit = selectedNewUnit;
        this.generatedID = generatedID;
    }

    public String getPathToSlot() {
        return pathToSlot;
    }

    public InventoryBrandNew getSelectedNewUnit() {
        return selectedNewUnit;
    }

    public String getGeneratedID() {
        return generatedID;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF throws NullPointerException on a null string, so pathToSlot and generatedID
        // must be set before writing. The path, then the ID, then the unit is the order
        // readExternal follows.
        out.writeUTF(pathToSlot);
        out.writeUTF(generatedID);
        out.writeObject(selectedNewUnit);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pathToSlot = in.readUTF();
        generatedID = in.readUTF();
        selectedNewUnit = (InventoryBrandNew) in.readObject();
    }
}
