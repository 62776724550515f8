/*
 * Holds a field whose value points at a record that may be in any collection, together with a list
 * of CFGlobalReferenceItem targets. The default value arrives as ReferenceValue JSON.
 * setDefaultValue turns it into a GlobalReferenceValue string, which is kept as the current value.
 * The typed getters read that value first and fall back to the JSON default, producing a map with
 * the keys model and id that getValueAsPartOfString renders as JSON. writeExternal writes the
 * references list after the CField state, and readExternal must read it back in the same order.
 */
package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import com.lanberix.streamline.co_core.ext.GlobalReferenceValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.utils.Converter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stores information about global reference fields.\n
 * Description is same to CFReference
 *
 * @see CFReference
 * @see ReferenceData
 */
public class CFGlobalReference extends CField implements Externalizable {

    public static final String KEY_REFERENCES = "references";

    /**
     * List of {@link CFGlobalReferenceItem} items.
     */
    protected ArrayList<CFGlobalReferenceItem> references;

    /**
     * Default constructor
     */
    public CFGlobalReference() {
        super();
        // Both constructors create the list, so setReferences and writeExternal can rely on it
        // being non-null.
        references = new ArrayList<>();
    }

    /**
     * Copy constructor
     *
     * @param cField
     *         - parent object
     */
    public CFGlobalReference(CField cField) {
        super(cField);
        references = new ArrayList<>();
    }

    /**
     * Getter
     *
     * @return list of {@link CFGlobalReferenceItem}
     */
    public ArrayList<CFGlobalReferenceItem> getReferences() {
        return references;
    }

    /**
     * Setter
     *
     * @param references
     *         - list of {@link CFGlobalReferenceItem}
     */
    public void setReferences(ArrayList<CFGlobalReferenceItem> references) {
        // The field keeps its own list instance and copies the entries into it, so later changes
        // to the caller's list do not show up here, though the item objects are shared.
        this.references.clear();
        this.references.addAll(references);
    }

    @Override
    public CFType getType() {
        return CFType.GLOBAL_REFERENCE;
    }

    @Override
    public void setDefaultValue(String defaultValue) {
        // An empty string and an empty JSON object both clear the current value to empty text. For
        // other input, the parsed coId (0 when absent) and id are packed into a
        // GlobalReferenceValue, and its string becomes the value. In every case the raw text is
        // then kept as the default.
        if (!TextUtils.isEmpty(defaultValue) && !defaultValue.equals("{}")) {
            ReferenceValue refVal = Converter.fromJSON(ReferenceValue.class,
                                                       defaultValue);
            GlobalReferenceValue globRefValue = new GlobalReferenceValue(refVal.coId != null ? refVal.coId : 0,
                                                                         refVal.id);
            super.setValue(globRefValue.toString());
        } else {
            super.setValue("");
        }
        super.setDefaultValue(defaultValue);
    }

    @Override
    public String getVisualValue() {
        // Shows the record name from the default JSON, or its id as text when the name is null or
        // empty; the current value is not consulted.
        if (!TextUtils.isEmpty(getDefaultValue())) {
            ReferenceValue refVal = Converter.fromJSON(ReferenceValue.class, getDefaultValue());
            return (refVal.name != null && !refVal.name.isEmpty())
                   ? refVal.name
                   : String.valueOf(refVal.id);
        }
        return "";
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        // The copy constructor gives the copy a fresh list, and setReferences fills it with the
        // same items, so the two fields share item objects but not the list.
        CFGlobalReference reference = new CFGlobalReference(this);
        reference.setReferences(this.references);
        return reference;
    }

    @Override
    public Object getValueBySpecifyType() {
        // A current value wins over the default; with neither present the result is null.
        if (!TextUtils.isEmpty(getValue())) {
            return getTypedFromValue();
        } else if (!TextUtils.isEmpty(getDefaultValue())) {
            return getTypedFromDefaultValue();
        } else {
            return null;
        }
    }

    private HashMap<String, Integer> getTypedFromValue() {
        GlobalReferenceValue globalReferenceValue = GlobalReferenceValue.parse(getValue());
        HashMap<String, Integer> result = new HashMap<>();
        result.put("model", globalReferenceValue.getModel());
        result.put("id", globalReferenceValue.getId());
        return result;
    }

    private HashMap<String, Integer> getTypedFromDefaultValue() {
        ReferenceValue referenceValue = Converter.fromJSON(ReferenceValue.class,
                                                          getDefaultValue());
        HashMap<String, Integer> result = new HashMap<>();
        // Here the model key takes the resource id of the default ReferenceValue rather than a
        // model read from a stored value.
        result.put("model", referenceValue.getResourceId());
        result.put("id", referenceValue.getID());
        return result;
    }

    @Override
    public String getValueAsPartOfString(String quoteCharacter) {
        // quoteCharacter is not used: the result is either the bare word null or the model/id map
        // rendered as JSON.
        Object specifiedValue = getValueBySpecifyType();
        return specifiedValue == null
               ? "null"
               : Converter.toJSON(specifiedValue, false, true);
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);

        // The count is always written, and the list follows as a single object only when it has
        // entries.
        output.writeInt(references.size());
        if (!references.isEmpty()) {
            output.writeObject(references);
        }
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);

        // Mirrors writeExternal: the count decides whether a list object follows, and when it is
        // zero the field ends up with an empty list instead of null.
        int size = input.readInt();
        references = new ArrayList<>(size);
        if (size > 0) {
            references = new ArrayList<>((List<CFGlobalReferenceItem>) input.readObject());
        }
    }

    /**
     * Gets reference value object parsed from the default value.
     *
     * @return {@link ReferenceValue}
     */
    public ReferenceValue getReferenceValue() {
        if (!TextUtils.isEmpty(getDefaultValue())) {
            return Converter.fromJSON(ReferenceValue.class, getDefaultValue());
        }
        return null;
    }

}
