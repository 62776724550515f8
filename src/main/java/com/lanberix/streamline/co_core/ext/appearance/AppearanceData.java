/*
 * A data-source entry (type, filter, model, start/end, duration, resource and an optional tile)
 * that Gson maps from JSON keys through @SerializedName. It is also Externalizable, which is how
 * Appearance.data is written into its blob. writeExternal and readExternal must handle the same
 * fields in the same order. The implicit public no-arg constructor is what Externalizable uses to
 * create the object before calling readExternal.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppearanceData implements Externalizable {

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("filter")
    public String filter;

    @Expose
    @SerializedName("model")
    public String model;

    @Expose
    @SerializedName("start")
    public String start;

    @Expose
    @SerializedName("end")
    public String end;

    @Expose
    @SerializedName("duration")
    public long duration;

    @Expose
    @SerializedName("resource")
    public String resource;

    @Expose
    @SerializedName("tile")
    public AppearanceDataTile tile;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF throws on null, so each null string is written as "" instead. After a round
        // trip, such a field reads back as "" rather than null.
        out.writeUTF(type == null ? "" : type);
        out.writeUTF(filter == null ? "" : filter);

        out.writeUTF(model == null ? "" : model);
        out.writeUTF(start == null ? "" : start);
        out.writeUTF(end == null ? "" : end);
        out.writeLong(duration);

        out.writeUTF(resource == null ? "" : resource);

        // The tile is preceded by a presence flag, and readExternal reads the object only when the
        // flag is true. This keeps both sides aligned whether or not a tile exists.
        boolean tileNull = tile == null;
        out.writeBoolean(!tileNull);
        if (!tileNull) {
            out.writeObject(tile);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        type = in.readUTF();
        filter = in.readUTF();

        model = in.readUTF();
        start = in.readUTF();
        end = in.readUTF();
        duration = in.readLong();

        resource = in.readUTF();

        // When the flag is false, nothing further is read and tile keeps its default of null.
        boolean tileNull = !in.readBoolean();
        if (!tileNull) {
            tile = (AppearanceDataTile) in.readObject();
        }
    }
}
