/*
 * A resource description with a name, a label template and an optional array of field ids, read
 * from JSON by Gson. It is stored inside Appearance.appearanceResource through its Externalizable
 * methods. The strings are written first, then a flag and the array.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppearanceResource implements Externalizable {

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("label_template")
    public String labelTemplate;

    @Expose
    @SerializedName("field_ids")
    public long[] fieldIds;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(name == null ? "" : name);
        out.writeUTF(labelTemplate == null ? "" : labelTemplate);

        // The long[] is written whole by writeObject, which Java serialization supports for
        // primitive arrays. The flag keeps null apart from an empty array: null reads back as
        // null, while a zero-length array reads back with length 0.
        boolean fieldIdsNull = fieldIds == null;
        out.writeBoolean(!fieldIdsNull);
        if (!fieldIdsNull) {
            out.writeObject(fieldIds);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = in.readUTF();
        labelTemplate = in.readUTF();

        boolean fieldIdsNull = !in.readBoolean();
        if (!fieldIdsNull) {
            fieldIds = (long[]) in.readObject();
        }
    }
}
