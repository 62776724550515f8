/*
 * A duration setting with a name, a value alias and a field id, read from JSON by Gson and
 * serialized by hand. All three fields are always written, with no presence flags.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppearanceDuration implements Externalizable {

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("value_alias")
    public String valueAlias;

    @Expose
    @SerializedName("field_id")
    public long fieldId;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Null strings go out as "" because writeUTF rejects null, so they return as "" after
        // reading.
        out.writeUTF(name == null ? "" : name);
        out.writeUTF(valueAlias == null ? "" : valueAlias);
        out.writeLong(fieldId);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = in.readUTF();
        valueAlias = in.readUTF();
        fieldId = in.readLong();
    }
}
