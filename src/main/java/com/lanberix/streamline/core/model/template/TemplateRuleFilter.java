/*
 * Describes one filter condition of a template rule: an item ID, an operator and a comparison
 * value, plus its own id and a parent id. Gson sees the fields under the KEY_ names. The
 * Externalizable methods stream them as int, string, enum, string, int, in that fixed order.
 */
package com.lanberix.streamline.core.model.template;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TemplateRuleFilter implements Externalizable {
    public static final String KEY_ID = "id";
    public static final String KEY_ITEM_ID = "item_id";
    public static final String KEY_OPERATOR = "operator";
    public static final String KEY_VALUE = "value";
    public static final String KEY_PARENT = "parent";

    @Expose
    @SerializedName(KEY_ID)
    protected int id;

    @Expose
    @SerializedName(KEY_ITEM_ID)
    protected String itemId;

    @Expose
    @SerializedName(KEY_OPERATOR)
    protected TemplateRuleOperator operator;

    @Expose
    @SerializedName(KEY_VALUE)
    protected String value;

    @Expose
    @SerializedName(KEY_PARENT)
    protected int parent;

    /**
     * The defaults are id -1, an empty item ID and value, operator IGNORE and parent -1. A fresh
     * filter can therefore be written without a null reaching writeUTF.
     */
    public TemplateRuleFilter() {
        this(-1, "", TemplateRuleOperator.IGNORE, "", -1);
    }

    public TemplateRuleFilter(int id, String itemId, TemplateRuleOperator operator, String value, int parent) {
        this.id = id;
        this.itemId = itemId;
        this.operator = operator;
        this.value = value;
        this.parent = parent;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
        itemId = in.readUTF();
        // Enum constants are serialized by name, so reordering TemplateRuleOperator does not
        // change what this reads, but renaming a constant does.
        operator = (TemplateRuleOperator) in.readObject();
        value = in.readUTF();
        parent = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(id);
        out.writeUTF(itemId);
        out.writeObject(operator);
        out.writeUTF(value);
        out.writeInt(parent);
    }

    public int getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }

    public TemplateRuleOperator getOperator() {
        return operator;
    }

    /**
     * This is the only setter. Every other field is fixed after construction or readExternal.
     */
    public void setOperator(TemplateRuleOperator operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public int getParent() {
        return parent;
    }
}
