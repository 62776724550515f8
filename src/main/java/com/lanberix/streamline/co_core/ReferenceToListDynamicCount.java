/*
 * Holds a field id and a count, mapped from JSON through Gson and written in Externalizable form
 * as two raw ints, field id first.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ReferenceToListDynamicCount implements Externalizable {

    // json keys
    public static final String KEY_FIELD_ID = "field_id";
    public static final String KEY_COUNT = "count";

    @SerializedName(KEY_FIELD_ID) @Expose public int fieldID;
    @SerializedName(KEY_COUNT) @Expose public int count;

    /**
     * Externalizable needs a public no-arg constructor to build the object before readExternal
     * fills it.
     */
    public ReferenceToListDynamicCount() {
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The ints are read in the order writeExternal writes them, field id then count; swapping
        // the order would swap the values without any error.
        fieldID = in.readInt();
        count = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(fieldID);
        out.writeInt(count);
    }
}
