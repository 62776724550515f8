/*
 * Holds three optional tile property groups (side, background, border), each a TilePropsItem. They
 * are written as a presence flag followed by the object when present, in the fixed order side,
 * background, border, and readExternal reads them back the same way.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TileProps implements Externalizable {

    @Expose
    @SerializedName("side")
    public TilePropsItem side;

    @Expose
    @SerializedName("background")
    public TilePropsItem background;

    @Expose
    @SerializedName("border")
    public TilePropsItem border;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Example: with only border set, the stream holds false, false, true and then the border
        // object. readExternal reads the two false flags, skips side and background, and then
        // reads border.
        boolean sideNull;

        sideNull = side == null;
        out.writeBoolean(!sideNull);
        if (!sideNull) {
            out.writeObject(side);
        }

        boolean backgroundNull = background == null;
        out.writeBoolean(!backgroundNull);
        if (!backgroundNull) {
            out.writeObject(background);
        }

        boolean borderNull = border == null;
        out.writeBoolean(!borderNull);
        if (!borderNull) {
            out.writeObject(border);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Items whose flag is false are never assigned, so they keep their default of null.
        boolean sideNull = !in.readBoolean();
        if (!sideNull) {
            side = (TilePropsItem) in.readObject();
        }

        boolean backgroundNull = !in.readBoolean();
        if (!backgroundNull) {
            background = (TilePropsItem) in.readObject();
        }

        boolean borderNull = !in.readBoolean();
        if (!borderNull) {
            border = (TilePropsItem) in.readObject();
        }
    }
}
