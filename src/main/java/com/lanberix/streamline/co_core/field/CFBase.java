/*
 * Root of the field hierarchy, carrying only an int id. Gson reads and writes it under the key
 * "id", and Externalizable writes it as a single int. The overriding field types call the super
 * method first and then append their own data, so reading and writing must keep the same order.
 */
package com.lanberix.streamline.co_core.field;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CFBase implements Externalizable {

    public static final String KEY_ID = "id";

    @Expose
    @SerializedName(KEY_ID)
    protected int id;

    /**
     * Defaults the id to -1. Externalizable deserialization needs this public no-argument
     * constructor before it calls readExternal.
     */
    public CFBase() {
        this(-1);
    }

    public CFBase(int id) {
        this.id = id;
    }

    public CFBase(CFBase origin) {
        id = origin.id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    @Override // java.io.Externalizable
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(id);
    }

    @Override // java.io.Externalizable
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
    }
}
