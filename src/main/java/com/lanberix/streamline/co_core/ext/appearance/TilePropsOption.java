/*
 * A single tile option with a name, a width, a color and a rule, read from JSON by Gson. It is
 * written in a fixed order with no optional parts.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TilePropsOption implements Externalizable {

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("width")
    public int width;

    @Expose
    @SerializedName("color")
    public String color;

    @Expose
    @SerializedName("rule")
    public String rule;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(name == null ? "" : name);
        // width is a 4-byte int placed between two strings. readExternal must read name, width,
        // color and rule in this order.
        out.writeInt(width);
        out.writeUTF(color == null ? "" : color);
        out.writeUTF(rule == null ? "" : rule);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = in.readUTF();
        width = in.readInt();
        color = in.readUTF();
        rule  = in.readUTF();
    }
}
