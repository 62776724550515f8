/*
 * Carries a compilation's id and hash, both as Gson JSON fields and in Java's Externalizable
 * stream form, and can be built from a CompilationHead.
 */
package com.lanberix.streamline.core.json.parameters.event;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.CompilationHead;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CompilationParameters implements Externalizable {

    public static final String KEY_ID = "id";

    public static final String KEY_HASH = "hash";

    @Expose
    @SerializedName(KEY_ID)
    public int id;

    @Expose
    @SerializedName(KEY_HASH)
    public String hash;

    /**
     * Externalizable needs this public no-arg constructor to create the object before readExternal
     * fills it.
     */
    public CompilationParameters ()
    {
    }

    public CompilationParameters (int id, String hash)
    {
        this.id = id;
        this.hash = hash;
    }

    public CompilationParameters (CompilationHead compilationHead)
    {
        this (compilationHead.getId (), compilationHead.getHash ());
    }

    @Override
    public void writeExternal (ObjectOutput out) throws IOException
    {
        out.writeInt (id);

        // A presence flag comes before the hash because writeUTF cannot take null. An empty hash
        // is also sent as absent, so "" comes back as null on a fresh instance.
        boolean has = !TextUtils.isEmpty (hash);

        out.writeBoolean (has);

        if (has) {
            out.writeUTF (hash);
        }
    }

    @Override
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads in the same order writeExternal wrote: the int id, the flag, then the hash only if
        // the flag was true. Otherwise hash keeps its current value.
        id = in.readInt ();

        boolean has = in.readBoolean ();

        if (has) {
            hash = in.readUTF ();
        }
    }
}
