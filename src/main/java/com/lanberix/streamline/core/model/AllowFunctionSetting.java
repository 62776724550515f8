/*
 * A name/value pair read from JSON by Gson and written in Externalizable form as two UTF strings.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AllowFunctionSetting implements Externalizable {

    public static final String KEY_NAME = "name";

    public static final String KEY_VALUE = "value";

    /**
     * Starts as "" so that writeExternal does not pass null to writeUTF when no name was assigned.
     */
    @Expose
    @SerializedName(KEY_NAME)
    public String name = "";

    @Expose
    @SerializedName(KEY_VALUE)
    public String value = "";

    @Override
    public void writeExternal (ObjectOutput out) throws IOException
    {
        // writeUTF limits each string to 65535 encoded bytes. readExternal must read the two
        // strings in this same order.
        out.writeUTF (name);
        out.writeUTF (value);
    }

    @Override
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
    {
        name = in.readUTF ();
        value = in.readUTF ();
    }
}
