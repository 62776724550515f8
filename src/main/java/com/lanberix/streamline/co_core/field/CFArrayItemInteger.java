/*
 * Integer-id option of an ENUM field. The same int serves as its ID and as its variant id, and is
 * serialized after the base fields.
 */
package com.lanberix.streamline.co_core.field;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * ENUM option with an integer id (sub_type "number"). The id is also its variant id.
 */
public class CFArrayItemInteger extends CFArrayItem {

    /**
     * Stays 0 after the no-arg constructor, which Externalizable needs; readExternal then sets it.
     */
    private int id;

    public CFArrayItemInteger() {
    }

    public CFArrayItemInteger(int id, String name) {
        super(name);
        this.id = id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public Integer getID() {
        return id;
    }

    @Override
    public int getVariantId() {
        return id;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Must follow super.writeExternal, because readExternal reads the id only after the name
        // and body.
        out.writeInt(id);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        id = in.readInt();
    }
}
