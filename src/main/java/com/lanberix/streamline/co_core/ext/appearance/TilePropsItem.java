/*
 * A named group of tile options, read from JSON by Gson and serialized as a name followed by an
 * optional list of TilePropsOption.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class TilePropsItem implements Externalizable {

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("options")
    public ArrayList<TilePropsOption> options;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(name == null ? "" : name);

        boolean optionsNull = options == null;
        out.writeBoolean(!optionsNull);
        // The whole ArrayList is written with writeObject, and each element then goes through its
        // own TilePropsOption writeExternal. The flag keeps a null list apart from an empty one.
        if (!optionsNull) {
            out.writeObject(options);
        }
    }

    /**
     * readObject returns Object, so the cast to the generic list cannot check the element types. A
     * stream holding other element types would only fail when an element is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = in.readUTF();
        boolean optionsNull = !in.readBoolean();
        if (!optionsNull) {
            options =  (ArrayList<TilePropsOption>) in.readObject();
        }
    }
}
