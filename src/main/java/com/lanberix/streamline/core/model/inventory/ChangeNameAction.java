/*
 * Records renaming the unit found at a path. It keeps the path and the new name for Gson under
 * path_to_unit and name, and for Java object streams.
 */
package com.lanberix.streamline.core.model.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ChangeNameAction extends InventoryAction {

    public static final String KEY_PATH_TO_UNIT = "path_to_unit";

    public static final String KEY_NAME = "name";

    @Expose
    @SerializedName(KEY_PATH_TO_UNIT)
    protected String pathToUnit;

    @Expose
    @SerializedName(KEY_NAME)
    protected String newName;

    public ChangeNameAction(String pathToUnit, String newName, int id) {
        super(id, InventoryActionType.CHANGE_NAME);
        this.pathToUnit = pathToUnit;
        this.newName = newName;
    }

    /**
     * Required by Externalizable; fields are filled in by readExternal.
     */
    public ChangeNameAction() {
        super(0, InventoryActionType.CHANGE_NAME);
    }

    public String getPathToUnit() {
        return pathToUnit;
    }

    public String getNewName() {
        return newName;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Both values go through writeUTF, so neither may be null and each must encode to at most
        // 65535 bytes of modified UTF-8. readExternal reads them back path first, then name.
        out.writeUTF(pathToUnit);
        out.writeUTF(newName);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pathToUnit = in.readUTF();
        newName = in.readUTF();
    }
}
