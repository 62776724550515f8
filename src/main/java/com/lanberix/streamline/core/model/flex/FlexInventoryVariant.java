/*
 * Choice flex value whose stored value is the id of one option in a list of id-and-text items. It
 * serves as a VariantGroup for the variant dialog. hasSelectedVariant and getSelectedValue parse
 * the stored value as an int and look it up among the option ids. isValueSupported applies the
 * same lookup to candidate text without throwing, and getValueForJSScript emits the selected id or
 * "null". The option list must be set before any lookup.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup.VariantItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class FlexInventoryVariant extends FlexValue implements VariantGroup {
    public static final String KEY_LIST_ITEMS = "options";

    public static final String KEY_ITEM_VALUE = "v";
    public static final String KEY_ITEM_ID = "id";

    @SerializedName(KEY_LIST_ITEMS)
    @Expose
    protected List<InventoryVariantItem> variantGroup;

    @Override
    public FlexType getType() {
        return FlexType.INVENTORY_ENUM;
    }

    public void setVariantGroup(List<InventoryVariantItem> variantItemValues) {
        // Copies the list, so later changes to the caller's list do not affect the options; a null
        // argument throws NullPointerException.
        variantGroup = new ArrayList<>(variantItemValues);
    }

    @Override
    public List<? extends VariantItem> getVariants() {
        return variantGroup;
    }

    @Override
    public boolean hasSelectedVariant() {
        if (value != null) {
            // The stored value's text must be an integer, or NumberFormatException is thrown; for
            // example "12" matches the option whose id is 12.
            int searchId = Integer.parseInt(String.valueOf(value));
            return hasSelectedVariant(variantGroup, searchId);
        }
        return false;
    }

    /**
     * Linear scan over the options by id; a null list throws NullPointerException.
     */
    protected boolean hasSelectedVariant(List<? extends VariantItem> variantItems, int searchId) {
        for (VariantItem item : variantItems) {
            if (item.getVariantId() == searchId)
                return true;
        }
        return false;
    }

    @Override
    public VariantItem getSelectedValue() {
        // Checked first so the caller gets a clear NoSuchElementException rather than a parse or
        // lookup failure on an empty selection.
        if (!hasSelectedVariant()) {
            throw new NoSuchElementException("Group variants have not selected value");
        }
        int searchId = Integer.parseInt(String.valueOf(value));
        return findVariant(variantGroup, searchId);
    }

    /**
     * Returns the first option with the id, so with duplicate ids the earlier one wins.
     */
    protected VariantItem findVariant(List<? extends VariantItem> variantItems, int searchId) {
        for (VariantItem item : variantItems) {
            if (item.getVariantId() == searchId)
                return item;
        }
        throw new NoSuchElementException("Group variants not found selected item");
    }

    @Override
    public boolean isValueSupported(String values) {
        boolean result = false;
        // Any failure, such as non-numeric or null text or a missing option list, is caught and
        // reported as unsupported; "7" is supported only if an option has id 7.
        try {
            int searchId = Integer.parseInt(values);
            result = hasSelectedVariant(variantGroup, searchId);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public String getValueForJSScript() {
        // Emits the option's id as a bare number, so a stored "012" comes out as 12.
        return hasSelectedVariant() ? String.valueOf(getSelectedValue().getVariantId()) : "null";
    }

    /**
     * Single selectable option pairing an integer id with display text; it never has sub-variants.
     */
    public static class InventoryVariantItem implements VariantItem, Serializable {
        @Expose
        @SerializedName(KEY_ITEM_ID)
        protected int id;
        @Expose
        @SerializedName(KEY_ITEM_VALUE)
        protected String value;

        public void setId(int id) {
            this.id = id;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String getValueFromString() {
            return value;
        }

        @Override
        public int getVariantId() {
            return id;
        }

        @Override
        public List<? extends VariantItem> getSubVariants() {
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            return "InventoryVariantItemValue{" +
                    "id=" + getVariantId() +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
