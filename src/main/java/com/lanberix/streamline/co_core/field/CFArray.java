package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.ui.dialog.MultiVariantDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * ENUM field: a choice among options with integer or string ids (see {@link CFArrayType}). The
 * value is the selected option's id as text, or for a multiselect field the ids as a list such as
 * "[3,7]". Scripts may hide options (updateOptions, removeVariantById); the full list stays in the
 * backup and restoreOptions brings it back.
 */
public class CFArray extends CField implements VariantDialogFragment.VariantGroup {

    public static final String KEY_SUB_TYPE = "sub_type";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_MULTISELECT = "multiselect";

    @Expose
    @SerializedName(KEY_SUB_TYPE)
    protected CFArrayType subType = CFArrayType.INT_VALUE;

    @Expose
    @SerializedName(KEY_OPTIONS)
    protected ArrayList<CFArrayItem> options = new ArrayList<>();

    protected ArrayList<CFArrayItem> optionsBackup = new ArrayList<>();

    @Expose
    @SerializedName(KEY_MULTISELECT)
    protected boolean multiselect;

    public CFArray() {
    }

    public CFArray(CField origin) {
        super(origin);
    }

    @Override
    public CFType getType() {
        return CFType.ENUM;
    }

    public CFArrayType getSubType() {
        return subType;
    }

    public CFArrayType getSubtype() {
        return subType;
    }

    public void setSubtype(CFArrayType subType) {
        this.subType = subType;
    }

    public List<CFArrayItem> getOptions() {
        return options;
    }

    /**
     * Sets the full option list: the shown options and the backup that restoreOptions returns to.
     */
    public void setOptions(List<CFArrayItem> options) {
        this.options = options == null ? new ArrayList<CFArrayItem>() : new ArrayList<>(options);
        this.optionsBackup = new ArrayList<>(this.options);
    }

    /**
     * Changes only the shown options; the backup keeps the full list.
     */
    public void updateOptions(List<CFArrayItem> options) {
        if (optionsBackup.isEmpty()) optionsBackup = new ArrayList<>(this.options);
        this.options = options == null ? new ArrayList<CFArrayItem>() : new ArrayList<>(options);
    }

    public ArrayList<CFArrayItem> getOptionsBackup() {
        if (optionsBackup.isEmpty()) optionsBackup = new ArrayList<>(options);
        return optionsBackup;
    }

    public void restoreOptions() {
        if (optionsBackup.isEmpty()) return;
        options = new ArrayList<>(optionsBackup);
    }

    /**
     * Hides the shown options whose id equals the given one (an Integer for INT_VALUE, a String for
     * STRING_VALUE).
     */
    public void removeVariantById(Object id) {
        if (optionsBackup.isEmpty()) optionsBackup = new ArrayList<>(options);
        for (int i = options.size() - 1; i >= 0; i--) {
            if (options.get(i).getID() != null && options.get(i).getID().equals(id)) {
                options.remove(i);
            }
        }
    }

    public boolean getMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    /**
     * Depth-first search of the shown options and their bodies by variant id.
     */
    public CFArrayItem getItemByVariantID(int variantId) {
        return findByVariantId(options, variantId);
    }

    private static CFArrayItem findByVariantId(List<CFArrayItem> items, int variantId) {
        for (CFArrayItem item : items) {
            if (item.getVariantId() == variantId) return item;
            CFArrayItem found = findByVariantId(item.getBody(), variantId);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search of the full option list by the id's text, so "3" finds the integer id 3.
     */
    public CFArrayItem getItemByID(String id) {
        return findById(optionsBackup.isEmpty() ? options : optionsBackup, id);
    }

    private static CFArrayItem findById(List<CFArrayItem> items, String id) {
        for (CFArrayItem item : items) {
            if (item.getID() != null && item.getID().toString().equals(id)) return item;
            CFArrayItem found = findById(item.getBody(), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The selected ids: one for a single choice, any number for a multiselect value. "[3,7]",
     * "3,7" and "['a','b']" all give the separate ids; an empty value gives an empty list.
     */
    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        if (TextUtils.isEmpty(value)) return ids;
        String raw = value.trim();
        if (!multiselect) {
            ids.add(raw);
            return ids;
        }
        if (raw.startsWith("[")) raw = raw.substring(1);
        if (raw.endsWith("]")) raw = raw.substring(0, raw.length() - 1);
        for (String part : raw.split(",")) {
            String id = part.trim();
            if (id.length() >= 2 && (id.startsWith("\"") || id.startsWith("'"))) {
                id = id.substring(1, id.length() - 1);
            }
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    @Override
    public List<? extends VariantItem> getVariants() {
        return options;
    }

    @Override
    public boolean hasSelectedVariant() {
        return getSelectedValue() != null;
    }

    @Override
    public CFArrayItem getSelectedValue() {
        if (TextUtils.isEmpty(value)) return null;
        return findById(options, value.trim());
    }

    /**
     * The options of a multiselect dialog, each checked when its id is in the value. Nested options
     * are listed after their parent.
     */
    public List<MultiVariantDialogFragment.VariantItem> getMultiVariants() {
        List<String> selected = getSelectedIds();
        List<MultiVariantDialogFragment.VariantItem> result = new ArrayList<>();
        addMultiVariants(options, selected, result);
        return result;
    }

    private static void addMultiVariants(List<CFArrayItem> items, List<String> selected,
                                         List<MultiVariantDialogFragment.VariantItem> result) {
        for (CFArrayItem item : items) {
            MultiVariantDialogFragment.VariantItem variant = new MultiVariantDialogFragment.VariantItem();
            String id = item.getID() == null ? "" : item.getID().toString();
            variant.setValue(id);
            variant.setDisplayedName(item.getName());
            variant.setChecked(selected.contains(id));
            result.add(variant);
            addMultiVariants(item.getBody(), selected, result);
        }
    }

    /**
     * The names of the selected options, joined by ", " for a multiselect value. An id with no
     * option is shown as it stands.
     */
    @Override
    public String getVisualValue() {
        List<String> ids = getSelectedIds();
        if (ids.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            CFArrayItem item = getItemByID(id);
            if (builder.length() > 0) builder.append(", ");
            builder.append(item != null && item.getName() != null ? item.getName() : id);
        }
        return builder.toString();
    }

    /**
     * An Integer for a single INT_VALUE choice, the id text for a STRING_VALUE choice, the list of
     * ids for a multiselect value; null when empty or unparseable.
     */
    @Override
    public Object getValueBySpecifyType() {
        if (isEmpty() || TextUtils.isEmpty(value)) return null;
        if (multiselect) return getSelectedIds();
        if (subType == CFArrayType.INT_VALUE) {
            try {
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return value;
    }

    /**
     * A JS literal: 3, 'a', or for a multiselect value [3,7] / ['a','b']; null when empty.
     */
    @Override
    public String getValueAsPartOfString(String qotChar) {
        Object specified = getValueBySpecifyType();
        if (specified == null) return "null";
        if (multiselect) {
            StringBuilder builder = new StringBuilder("[");
            for (String id : getSelectedIds()) {
                if (builder.length() > 1) builder.append(",");
                builder.append(subType == CFArrayType.INT_VALUE ? id
                        : qotChar + StringUtils.escapeForJS(id) + qotChar);
            }
            return builder.append("]").toString();
        }
        if (specified instanceof Integer) return specified.toString();
        return qotChar + StringUtils.escapeForJS(specified.toString()) + qotChar;
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    /**
     * Orders by the shown names of the selected options.
     */
    @Override
    public int compareTo(CField o) {
        try {
            return getVisualValue().compareTo(o.getVisualValue());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        CFArray result = new CFArray(this);
        result.subType = subType;
        result.multiselect = multiselect;
        result.options = new ArrayList<>(options);
        result.optionsBackup = new ArrayList<>(optionsBackup);
        return result;
    }

    /**
     * Base fields, then subtype, multiselect, the shown options and the backup.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF((subType == null ? CFArrayType.INT_VALUE : subType).name());
        out.writeBoolean(multiselect);
        out.writeObject(options);
        out.writeObject(optionsBackup);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        subType = CFArrayType.valueOf(in.readUTF());
        multiselect = in.readBoolean();
        options = (ArrayList<CFArrayItem>) in.readObject();
        optionsBackup = (ArrayList<CFArrayItem>) in.readObject();
    }
}
