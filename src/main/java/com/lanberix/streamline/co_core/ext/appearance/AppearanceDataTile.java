/*
 * Tile layout options for an AppearanceData entry: mode, height, rows and an optional TileProps.
 * Gson maps them from JSON, and Java serialization handles them through the Externalizable
 * methods. The stream order is tileMode, tileHeight, rows, then a presence flag and props.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppearanceDataTile implements Externalizable {

    @Expose
    @SerializedName("tile_mode")
    public String tileMode;

    @Expose
    @SerializedName("tile_height")
    public int tileHeight;

    @Expose
    @SerializedName("rows")
    public String rows;

    @Expose
    @SerializedName("props")
    public TileProps props;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(tileMode == null ? "" : tileMode);
        // tileHeight is written as a 4-byte int, and readExternal must read it with readInt at the
        // same position.
        out.writeInt(tileHeight);
        out.writeUTF(rows == null ? "" : rows);

        // props is flagged the same way as the tile in AppearanceData: false means nothing else is
        // written and props stays null on read.
        boolean propsNull = props == null;
        out.writeBoolean(!propsNull);
        if (!propsNull) {
            out.writeObject(props);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        tileMode = in.readUTF();
        tileHeight = in.readInt();
        rows = in.readUTF();

        boolean propsNull = !in.readBoolean();
        if (!propsNull) {
            props = (TileProps) in.readObject();
        }
    }
}
