/*
 * Carries the id and hash shared by compilation records, with one field order used for both
 * Externalizable reading and writing.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CompilationHead implements Externalizable {
    public static final String KEY_ID = "id", KEY_HASH = "hash";
    /**
     * ORMLite treats this as the primary key but does not generate it, so the caller must assign
     * it before the row is stored.
     */
    @Expose
    @SerializedName(KEY_ID)
    @DatabaseField(columnName = "id", generatedId = false, id = true)
    protected int id;
    /**
     * The hash is read from JSON but never written to it.
     */
    @Expose(serialize = false)
    @SerializedName(KEY_HASH)
    @DatabaseField(columnName = "hash")
    protected String hash;

    /**
     * Externalizable and ORMLite both need this public no-argument constructor; it starts with id
     * 0 and an empty hash.
     */
    public CompilationHead() {
        this(0, "");
    }

    public CompilationHead(int id, String hash) {
        this.id = id;
        this.hash = hash;
    }

    /**
     * Getters and Setters
     */
    public int getId() {
        return id;
    }

    public String getHash() {
        return hash;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal reads id then hash, so the order here must match; a null hash makes
        // writeUTF throw.
        out.writeInt(id);
        out.writeUTF(hash);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
        hash = in.readUTF();
    }
}
