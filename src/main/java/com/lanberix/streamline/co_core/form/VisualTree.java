/*
 * Holds one pair of ints, parent and field, under the short keys "p" and "f" for JSON and database
 * mapping, and as two ints for Externalizable.
 */
package com.lanberix.streamline.co_core.form;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class VisualTree implements Externalizable {

    public static final String KEY_P = "p";
    public static final String KEY_F = "f";

    @DatabaseField(columnName = KEY_P)
    @Expose
    @SerializedName(KEY_P)
    public int parent;

    @DatabaseField(columnName = KEY_F)
    @Expose
    @SerializedName(KEY_F)
    public int field;

    /**
     * Both start at -1 until JSON or readExternal sets them; the read order must match the write
     * order, parent then field.
     */
    public VisualTree() {
        parent = -1;
        field = -1;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        parent = input.readInt();
        field = input.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(parent);
        output.writeInt(field);
    }
}
