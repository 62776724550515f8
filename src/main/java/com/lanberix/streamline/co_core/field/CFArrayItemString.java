/*
 * Adds a string id to the option's externalized form, written after the base class's fields, so
 * reading must follow the same order.
 */
package com.lanberix.streamline.co_core.field;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * ENUM option with a string id (sub_type "string"). Its variant id is the id's hash code.
 */
public class CFArrayItemString extends CFArrayItem {

    private String id;

    public CFArrayItemString() {
    }

    public CFArrayItemString(String id, String name) {
        super(name);
        this.id = id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public int getVariantId() {
        // A null id, as after the no-argument constructor without setId, gives variant 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // writeUTF cannot take null, so a presence flag comes first; readExternal reads that flag
        // and restores null when it is false.
        out.writeBoolean(id != null);
        if (id != null) out.writeUTF(id);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        id = in.readBoolean() ? in.readUTF() : null;
    }
}
