/*
 * Holds a layout position as four ints: row, column, width and column span. The fields map to JSON
 * keys through Gson annotations and are also written and read by Java externalization. The copy
 * constructor copies all four values.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Position implements Externalizable {

    public static final String KEY_ROW = "row";
    public static final String KEY_COLUMN = "col";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_COLSPAN = "colspan";

    @SerializedName(KEY_ROW)
    @Expose
    public int row;

    @SerializedName(KEY_COLUMN)
    @Expose
    public int column;

    @SerializedName(KEY_WIDTH)
    @Expose
    public int width;

    @SerializedName(KEY_COLSPAN)
    @Expose
    public int colSpan;

    /**
     * Externalizable needs a public no-argument constructor, because it creates the object before
     * calling readExternal.
     */
    public Position() {}

    public Position(Position position) {
        row = position.row;
        column = position.column;
        width = position.width;
        colSpan = position.colSpan;
    }

    /**
     * Reads the four ints in the same order that writeExternal writes them: row, column, width,
     * colSpan. Changing either order on one side alone would shift values into the wrong fields.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        row = in.readInt();
        column = in.readInt();
        width = in.readInt();
        colSpan = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(row);
        out.writeInt(column);
        out.writeInt(width);
        out.writeInt(colSpan);
    }
}
