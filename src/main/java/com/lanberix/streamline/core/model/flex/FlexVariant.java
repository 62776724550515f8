/*
 * Models an enumerated value whose options form a tree of items, each item carrying a hex id, a
 * display value and an optional list of child items. The selected value, inherited from the parent
 * class, is first read as a hexadecimal id and reduced to an int. That int is then looked up
 * depth-first through the tree. If the value does not parse as hex, it is matched against item
 * values as plain text instead. hasSelectedVariant guards getSelectedValue, which repeats the same
 * parse so both take the same branch, and getValueForJSScript builds on both.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class FlexVariant extends FlexValue implements VariantDialogFragment.VariantGroup {
    public static final String KEY_LIST_ITEMS = "options";
    public static final String KEY_ITEM_ID = "id";
    public static final String KEY_ITEM_VALUE = "v";
    public static final String KEY_ITEM_BODY = "body";
    /**
     * Modulus that folds any parsed hex id into 0..Integer.MAX_VALUE-1 so intValue() never
     * overflows; for example "80000000" (2147483648) becomes 1, and "-5" becomes 2147483642
     * because BigInteger.mod never returns a negative.
     */
    static final BigInteger maxBigInteger = BigInteger.valueOf(Integer.MAX_VALUE);

    @Expose
    @SerializedName(KEY_LIST_ITEMS)
    protected List<VariantItemValue> variantGroup;

    @Override
    public FlexType getType() {
        return FlexType.ENUM;
    }

    public void setVariantGroup(List<VariantItemValue> group) {
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // alter the group; the items themselves are shared.
        this.variantGroup = new ArrayList<>(group);
    }

    @Override
    public List<? extends VariantDialogFragment.VariantGroup.VariantItem> getVariants() {
        return variantGroup;
    }

    @Override
    public boolean hasSelectedVariant() {
        // A null or empty selection counts as no selection.
        if (value != null && value.toString().length() > 0) {
            int selectedVariantID;
            try {
                selectedVariantID = new BigInteger(value.toString(), 16).mod(maxBigInteger).intValue();
            } catch (NumberFormatException e) {
                return hasSelectedVariant(variantGroup, value.toString());
            }
            return hasSelectedVariant(variantGroup, selectedVariantID);
        }
        return false;
    }

    /**
     * Same hex-to-int rule as getVariantId, so ids compare equal whenever their folded numbers
     * match; "1f" and "1F" both give 31.
     */
    protected int valueToId(Object value) {
        return new BigInteger(value.toString(), 16).mod(maxBigInteger).intValue();
    }

    /**
     * Depth-first: an item is checked before its children, and the first match anywhere in the
     * tree returns true.
     */
    protected boolean hasSelectedVariant(List<? extends VariantDialogFragment.VariantGroup.VariantItem> variants, String optionValue) {
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : variants) {
            if (variantItem.getValueFromString().equals(optionValue)) {
                return true;
            }

            if (!variantItem.getSubVariants().isEmpty()) {
                boolean hasSelected = hasSelectedVariant(variantItem.getSubVariants(), optionValue);
                if (hasSelected) return true;
            }
        }
        return false;
    }

    protected boolean hasSelectedVariant(List<? extends VariantDialogFragment.VariantGroup.VariantItem> variants, int id) {
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : variants) {
            if (variantItem.getVariantId() == id) {
                return true;
            }

            if (!variantItem.getSubVariants().isEmpty()) {
                boolean hasSelected = hasSelectedVariant(variantItem.getSubVariants(), id);
                if (hasSelected) return true;
            }
        }
        return false;
    }

    @Override
    public VariantDialogFragment.VariantGroup.VariantItem getSelectedValue() {
        // Ensures a match exists before either lookup below runs, so callers get a
        // NoSuchElementException with no selection.
        if (!hasSelectedVariant()) {
            throw new NoSuchElementException("Group variants have not selected value");
        }
        try {
            int selectedID = new BigInteger(value.toString(), 16).mod(maxBigInteger).intValue();
            return findVariant(variantGroup, selectedID);
        } catch (NumberFormatException e) {
            return findVariant(variantGroup, value.toString());
        }
    }

    protected VariantDialogFragment.VariantGroup.VariantItem findVariant(List<? extends VariantDialogFragment.VariantGroup.VariantItem> variants, int id) {
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : variants) {
            if (variantItem.getVariantId() == id) {
                return variantItem;
            }
            if (!variantItem.getSubVariants().isEmpty()) {
                try {
                    // A subtree without a match throws, which is swallowed so the search goes on
                    // with the next sibling; the throw below is reached only after the whole list
                    // is exhausted.
                    return findVariant(variantItem.getSubVariants(), id);
                } catch (NoSuchElementException ignore) {
                }
            }
        }
        throw new NoSuchElementException("Group variants not found selected item");
    }

    protected VariantDialogFragment.VariantGroup.VariantItem findVariant(List<? extends VariantDialogFragment.VariantGroup.VariantItem> variants, String optionValue) {
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : variants) {
            if (variantItem.getValueFromString().equals(optionValue)) {
                return variantItem;
            }

            if (!variantItem.getSubVariants().isEmpty()) {
                try {
                    return findVariant(variantItem.getSubVariants(), optionValue);
                } catch (NoSuchElementException ignore) {
                }
            }
        }
        throw new NoSuchElementException("Group variants not found selected item");
    }

    @Override
    public boolean isValueSupported(String value) {
        try {
            // The try covers the search as well, so a NumberFormatException from an item id that
            // is not hex also falls through to matching by text; any other exception, such as from
            // a null argument, yields false.
            int id = valueToId(value);
            return hasSelectedVariant(variantGroup, id);
        } catch (NumberFormatException e) {
            return hasSelectedVariant(variantGroup, value);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getValueForJSScript() {
        // Gives the selected item's folded id in decimal, e.g. id "1f" gives "31", even when the
        // item was found by text; with no selection it gives the literal text null for the script.
        return hasSelectedVariant() ? String.valueOf(getSelectedValue().getVariantId()) : "null";
    }

    /**
     * Tree node read from JSON: id under "id", display value under "v", children under "body".
     */
    public static class VariantItemValue implements VariantDialogFragment.VariantGroup.VariantItem, Serializable {
        @Expose
        @SerializedName(KEY_ITEM_ID)
        protected String id;
        @Expose
        @SerializedName(KEY_ITEM_VALUE)
        protected String value;
        @Expose
        @SerializedName(KEY_ITEM_BODY)
        protected List<VariantItemValue> body = Collections.emptyList();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setBody(List<VariantItemValue> body) {
            this.body = body;
        }

        @Override
        public String getValueFromString() {
            return value;
        }

        @Override
        public int getVariantId() {
            // Parses the id as hex and folds it with the shared modulus; an id that is not hex
            // throws NumberFormatException.
            return new BigInteger(getId(), 16).mod(maxBigInteger).intValue();
        }

        @Override
        public List<? extends VariantDialogFragment.VariantGroup.VariantItem> getSubVariants() {
            return this.body;
        }

        @Override
        public String toString() {
            return "VariantItemValue{" +
                    "id=" + getId() +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
