/*
 * Holds the outcome part of a template rule, an action and a list of target item strings. Gson
 * sees them as action and target_items, and Java object streams carry them as two objects.
 */
package com.lanberix.streamline.core.model.template;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class TemplateRuleResult implements Externalizable {
    public static final String KEY_ACTION = "action";

    public static final String KEY_TARGET_ITEMS = "target_items";

    @Expose
    @SerializedName(KEY_ACTION)
    protected TemplateRuleAction action;

    @Expose
    @SerializedName(KEY_TARGET_ITEMS)
    protected ArrayList<String> targetItems;

    /**
     * The default is IGNORE with an empty target list.
     */
    public TemplateRuleResult() {
        this(TemplateRuleAction.IGNORE, new ArrayList<>(0));
    }

    public TemplateRuleResult(TemplateRuleAction action, ArrayList<String> targetItems) {
        this.action = action;
        this.targetItems = targetItems;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        action = (TemplateRuleAction) in.readObject();
        // The cast is unchecked. The order, action then list, must match writeExternal.
        targetItems = (ArrayList<String>) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(action);
        out.writeObject(targetItems);
    }

    public TemplateRuleAction getAction() {
        return action;
    }

    /**
     * Returns the live list, so changes made through it alter this result.
     */
    public ArrayList<String> getTargetItems() {
        return targetItems;
    }
}
