/*
 * Holds one map data entry, with a name, optional type, color and coordinates. Gson fills it from
 * the serialized names, and it writes itself through Externalizable in a fixed order.
 * writeExternal swaps a null name or color for an empty string and null coordinates for an empty
 * list. It also writes a presence flag before the optional type, and readExternal must read that
 * exact sequence. After a round trip, name and color are never null. Externalizable creates the
 * instance through the implicit public no-arg constructor before calling readExternal.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class CustomObjectMapData implements Externalizable {

    @SerializedName("name")
    @Expose
    private String             name;
    @SerializedName("type")
    @Expose
    private MapDataType        type;
    @SerializedName("color")
    @Expose
    private String             color;
    @SerializedName("coordinates")
    @Expose
    private ArrayList<CustomObjectMapCoordinates> coordinates;

    public String getName() {
        return this.name;
    }

    public @Nullable MapDataType getType() {
        return this.type;
    }

    public String getColor() {
        return this.color;
    }

    public ArrayList<CustomObjectMapCoordinates> getCoordinates() {
        return coordinates;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF((name == null) ? "" : name);
        // The boolean tells readExternal whether a type object follows, so a null type is skipped
        // rather than written.
        out.writeBoolean(type != null);
        if (type != null) {
            out.writeObject(type);
        }
        out.writeUTF((color == null) ? "" : color);
        // The list and its CustomObjectMapCoordinates elements go through Java serialization, so
        // the elements must be serializable or NotSerializableException is thrown.
        out.writeObject((coordinates == null) ? new ArrayList<>(0) : coordinates);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = in.readUTF();
        if (in.readBoolean()) {
            type = (MapDataType)in.readObject();
        }
        color = in.readUTF();
        // The unchecked cast does not check element types; a stream written by writeExternal holds
        // a list, so the cast succeeds.
        coordinates = (ArrayList<CustomObjectMapCoordinates>)in.readObject();
    }
}
