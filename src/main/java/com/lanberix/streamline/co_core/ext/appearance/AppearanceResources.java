/*
 * Resource query settings (model, filter, limit, title) for Appearance.resources, read from JSON
 * by Gson and serialized in a fixed order. Nothing is optional in the stream.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppearanceResources implements Externalizable {

    @Expose
    @SerializedName("model")
    public String model;

    @Expose
    @SerializedName("filter")
    public String filter;

    @Expose
    @SerializedName("limit")
    public int limit;

    @Expose
    @SerializedName("title")
    public String title;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(model == null ? "" : model);
        out.writeUTF(filter == null ? "" : filter);
        // limit sits between two strings, so readExternal must read model, filter, limit and title
        // in exactly this order. A default 0 is written and read back as 0.
        out.writeInt(limit);
        out.writeUTF(title == null ? "" : title);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        model = in.readUTF();
        filter = in.readUTF();
        limit = in.readInt();
        title = in.readUTF();
    }
}
