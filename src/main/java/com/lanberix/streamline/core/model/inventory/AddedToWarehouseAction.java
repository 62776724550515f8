/*
 * Records an inventory action that adds a newly created unit to the warehouse instead of to a
 * slot. It holds the chosen unit and a generated ID for Gson and for Java object streams.
 */
package com.lanberix.streamline.core.model.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.InventoryBrandNew;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AddedToWarehouseAction extends InventoryAction {

    public static final String KEY_SELECTED_NEW_UNIT = "selected_new_unit";

    public static final String KEY_GENERATED_ID = "generated_id";

    @Expose
    @SerializedName(KEY_SELECTED_NEW_UNIT)
    protected InventoryBrandNew selectedNewUnit;

    @Expose
    @SerializedName(KEY_GENERATED_ID)
    protected String generatedID;

    /**
     * Used when restoring from a stream. ID stays 0 and the type stays ADD_TO_WAREHOUSE, since
     * writeExternal streams only the two fields below.
     */
    public AddedToWarehouseAction() {
        super(0, InventoryActionType.ADD_TO_WAREHOUSE);
    }

    public AddedToWarehouseAction(InventoryBrandNew selectedNewUnit, String generatedID, int ID) {
        super(ID, InventoryActionType.ADD_TO_WAREHOUSE);
        this.selectedNewUnit = selectedNewUnit;
        this.generatedID = generatedID;
    }

    public InventoryBrandNew getSelectedNewUnit() {
        return selectedNewUnit;
    }

    public String getGeneratedID() {
        return generatedID;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The string goes first and the unit object second, and readExternal must read them in
        // that order. A null generatedID makes writeUTF throw.
        out.writeUTF(generatedID);
        out.writeObject(selectedNewUnit);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        generatedID = in.readUTF();
        selectedNewUnit = (InventoryBrandNew) in.readObject();
    }
}
