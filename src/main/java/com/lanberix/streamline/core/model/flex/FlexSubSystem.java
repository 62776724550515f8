/*
 * Models a subsystem choice as a list of id/text options, with the selected option's id stored as
 * text in the value field. The selection is resolved by parsing value as an int and matching it
 * against each option's variant id. hasSelectedVariant and getSelectedValue share this path.
 * getSelectedValue checks the selection first, so it throws NoSuchElementException rather than
 * returning null when nothing is selected or the id is not in the list.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Flex subsystem
 *
 */
public class FlexSubSystem extends FlexVariant {

    public static final String KEY_LIST_ITEMS = "options";

    public static final String KEY_ITEM_ID = "id";
    public static final String KEY_ITEM_VALUE = "v";

    @Expose
    @SerializedName(KEY_LIST_ITEMS)
    protected List<SubSystemItemValue> variantGroup;

    @Override
    public FlexType getType() {
        return FlexType.SUBSYSTEM;
    }

    public void setSubsystemGroup(List<SubSystemItemValue> subSystemGroup) {
        // Copies the given list, so later changes by the caller do not reach this object. A null
        // argument throws NullPointerException.
        this.variantGroup = new ArrayList<>(subSystemGroup);
    }

    @Override
    public List<? extends VariantDialogFragment.VariantGroup.VariantItem> getVariants() {
        return variantGroup;
    }

    @Override
    public boolean hasSelectedVariant() {
        // A null or empty value means no selection. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException instead of returning false.
        if (value == null || value.toString().length() <= 0) {
            return false;
        }

        int selectedVariantID = Integer.parseInt(value.toString());
        return hasSelectedVariant(variantGroup, selectedVariantID);
    }

    @Override
    protected boolean hasSelectedVariant(List<? extends VariantDialogFragment.VariantGroup.VariantItem> values, int selectedValueID) {
        for (VariantDialogFragment.VariantGroup.VariantItem gsi : values) {
            if (gsi.getVariantId() == selectedValueID) {
                return true;
            }
        }

        return false;
    }

    @Override
    public VariantDialogFragment.VariantGroup.VariantItem getSelectedValue() {
        if (!hasSelectedVariant()) {
            throw new NoSuchElementException("Group variants have not selected value");
        }

        // For example, value "3" selects the option whose id is 3, and the check just above
        // guarantees the lookup finds it.
        int selectedID = Integer.parseInt(value.toString());
        return findVariant(variantGroup, selectedID);
    }

    @Override
    protected VariantDialogFragment.VariantGroup.VariantItem findVariant(List<? extends VariantDialogFragment.VariantGroup.VariantItem> values, int selectedID) {
        for (VariantDialogFragment.VariantGroup.VariantItem subSystemItemValue : values) {
            if (subSystemItemValue.getVariantId() == selectedID) {
                return subSystemItemValue;
            }
        }

        throw new NoSuchElementException("Group variants not found selected item");
    }

    /**
     * Represents one option, read from the JSON keys id and v. It has no sub-variants, so the
     * choice list is one level deep.
     */
    public static class SubSystemItemValue implements VariantDialogFragment.VariantGroup.VariantItem, Serializable {

        @Expose
        @SerializedName(KEY_ITEM_ID)
        protected int id;

        @Expose
        @SerializedName(KEY_ITEM_VALUE)
        protected String value;

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String getValueFromString() {
            return value;
        }

        public void setId(int id) {
            this.id = id;
        }

        @Override
        public int getVariantId() {
            return id;
        }

        @Override
        public List<? extends VariantDialogFragment.VariantGroup.VariantItem> getSubVariants() {
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            return "SubSystemItemValue{" +
                    "id=" + getVariantId() +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
