/*
 * Pairs a field with a sort direction for Gson and Java externalization. A new condition starts
 * with an empty CFBase and the A_Z direction.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.field.CFBase;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SortCondition implements Externalizable {

    public static final String KEY_DIRECTION = "order";
    public static final String KEY_FIELD = "field";

    @SerializedName(KEY_FIELD)
    @Expose
    public CFBase field = new CFBase();

    @SerializedName(KEY_DIRECTION)
    @Expose
    public LayoutSortOrder direction = LayoutSortOrder.A_Z;

    public SortCondition() {
    }

    /**
     * The externalized form keeps only the field id and the direction's name. Reading builds a new
     * CFBase holding just that id, so other field data is not restored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        field = new CFBase();
        field.setId(in.readInt());
        direction = LayoutSortOrder.valueOf(in.readUTF());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(field.getId());
        out.writeUTF(direction.name());
    }
}
