/*
 * Holds one template rule: an ID, a list of filters and a result, exposed to Gson as id, filter
 * and then. The Externalizable methods stream the ID as an int and the list and result as objects.
 * This means each filter and the result are written by their own writeExternal.
 */
package com.lanberix.streamline.core.model.template;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class TemplateRule implements Externalizable {
    public static final String KEY_ID = "id";

    public static final String KEY_FILTER = "filter";

    public static final String KEY_THEN = "then";

    @Expose
    @SerializedName(KEY_ID)
    protected int id;

    @Expose
    @SerializedName(KEY_FILTER)
    protected ArrayList<TemplateRuleFilter> filter;

    @Expose
    @SerializedName(KEY_THEN)
    protected TemplateRuleResult result;

    /**
     * The defaults are id -1, an empty filter list and a result with action IGNORE and no targets.
     */
    public TemplateRule() {
        this(-1, new ArrayList<>(0), new TemplateRuleResult());
    }

    public TemplateRule(int id, ArrayList<TemplateRuleFilter> filter, TemplateRuleResult result) {
        this.id = id;
        this.filter = filter;
        this.result = result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
        // The cast is unchecked, so the element types of the list are not verified here. The read
        // order must match writeExternal.
        filter = (ArrayList<TemplateRuleFilter>) in.readObject();
        result = (TemplateRuleResult) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(id);
        out.writeObject(filter);
        out.writeObject(result);
    }

    public int getId() {
        return id;
    }

    public ArrayList<TemplateRuleFilter> getFilter() {
        return filter;
    }

    public TemplateRuleResult getResult() {
        return result;
    }
}
