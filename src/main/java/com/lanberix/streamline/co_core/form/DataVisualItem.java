/*
 * Holds a model number and a list of VisualTree entries, mapped from JSON by Gson and carried in
 * binary form through Externalizable as an int followed by the list.
 */
package com.lanberix.streamline.co_core.form;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class DataVisualItem implements Externalizable {

    //Data visual model
    public static final String KEY_MODEL = "model";
    //Data visual tree
    public static final String KEY_TREE = "tree";



    @Expose
    @SerializedName(KEY_MODEL)
    @DatabaseField(columnName = KEY_MODEL)
    public int model;

    @Expose
    @SerializedName(KEY_TREE)
    @DatabaseField(columnName = KEY_TREE, dataType = DataType.SERIALIZABLE)
    public ArrayList<VisualTree> tree;

    /**
     * model starts at -1 and tree as an empty list until JSON or readExternal sets them.
     */
    public DataVisualItem() {
        model = -1;
        tree = new ArrayList<>(3);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        model = input.readInt();
        // The list is read as one object, so each VisualTree inside goes through its own
        // readExternal.
        tree = (ArrayList<VisualTree>) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(model);
        output.writeObject(tree);
    }
}
