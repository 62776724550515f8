/*
 * A form item mapped from JSON through Gson. Seven fields are externalized in a fixed order: id,
 * coID, viewID, viewName, fieldID, name, conditionScript. visible, count and displayFormat have no
 * JSON key and are not serialized, so after readExternal they keep their defaults (false, 0,
 * null).
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ReferenceToListFormItem implements Externalizable {

    // json keys
    public static final String KEY_ID = "id";
    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_VIEW_ID = "view_id";
    public static final String KEY_VIEW_NAME = "view_name";
    public static final String KEY_FIELD_ID = "field_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_SCRIPT_CONDITION = "condition";

    @SerializedName(KEY_ID) @Expose public long id;
    @SerializedName(KEY_CO_ID) @Expose public int coID;
    @SerializedName(KEY_VIEW_ID) @Expose public int viewID;
    @SerializedName(KEY_VIEW_NAME) @Expose public String viewName="";
    @SerializedName(KEY_FIELD_ID) @Expose public int fieldID;
    @SerializedName(KEY_NAME) @Expose public String name="";
    /**
     * Besides the JSON key, this field also carries an ORMLite column mapping named "condition".
     */
    @SerializedName(KEY_SCRIPT_CONDITION) @Expose @DatabaseField(columnName = "condition") public String conditionScript="";

    public boolean visible;
    public int count;
    public String displayFormat;

    public ReferenceToListFormItem() {
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The reads mirror writeExternal field by field: long, int, int, UTF, int, UTF, UTF.
        id = in.readLong();
        coID = in.readInt();
        viewID = in.readInt();
        viewName = in.readUTF();
        fieldID = in.readInt();
        name = in.readUTF();
        conditionScript = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(id);
        out.writeInt(coID);
        out.writeInt(viewID);
        out.writeUTF(viewName);
        out.writeInt(fieldID);
        out.writeUTF(name);
        // writeUTF cannot write null. Only conditionScript gets this guard, and it is set to "" on
        // the object itself, so the object still holds "" after it is written.
        if (conditionScript == null) {
            conditionScript = "";
        }
        out.writeUTF(conditionScript);
    }
}
