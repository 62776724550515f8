/*
 * Holds one typed attribute: a type, an arbitrary value and a flag marking it immutable, with the
 * name field kept equal to the type's name so JSON carries the type as text. For Java
 * serialization it writes the type name, then the value unless the type is NA, then the flag, and
 * reads them back in that same order.
 */
package com.lanberix.streamline.core.model.flex.attrib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class FlexAttribute implements Externalizable {
    public static final String KEY_VALUE = "v";
    public static final String KEY_NAME = "name";

    public FlexAttributeType type;

    @Expose
    @SerializedName(KEY_VALUE)
    private Object value;

    @Expose
    @SerializedName(KEY_NAME)
    private String name;

    protected boolean isImmutable;

    /**
     * Public no-arg constructor needed by Externalizable; starts as UNKNOWN and immutable, with no
     * value.
     */
    public FlexAttribute() {
        this(FlexAttributeType.UNKNOWN);
    }

    public FlexAttribute(FlexAttributeType type) {
        this(type, true);
    }

    public FlexAttribute(FlexAttributeType type, boolean isImmutable) {
        this(type, null, isImmutable);
    }

    public FlexAttribute(FlexAttributeType type, Serializable value) {
        this(type, value, true);
    }

    public FlexAttribute(FlexAttributeType type, Serializable value, boolean isImmutable) {
        this.type = type;
        this.value = value;
        // The name follows the type here, in setType and in readExternal; nothing sets it on its
        // own.
        this.name = type.getName();
        this.isImmutable = isImmutable;
    }

    public void setType(FlexAttributeType type) {
        this.type = type;
        this.name = type.getName();
    }

    public FlexAttributeType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Serializable value) {
        this.value = value;
    }

    public boolean isImmutable() {
        return isImmutable;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(type.getName());
        // NA attributes store no value, so readExternal must skip it under the same test or the
        // following boolean would be read out of step.
        if (type != FlexAttributeType.NA){
            out.writeObject(value);
        }
        out.writeBoolean(isImmutable);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // An unrecognised name comes back as UNKNOWN, which still reads a value.
        type = FlexAttributeType.convert(in.readUTF());
        if (type != FlexAttributeType.NA){
            value = in.readObject();
        }
        isImmutable = in.readBoolean();
        name = type.getName();
    }
}
