/*
 * Wraps a string array as a variant group for the variant dialog. Each string gets an id equal to
 * its array index, and the string matching the given selection is marked as selected.
 */
package com.lanberix.streamline.core.entity;

import com.lanberix.streamline.ui.dialog.VariantDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringsVariantGroup implements VariantDialogFragment.VariantGroup {

    List<StringVariantItem> variantItems;
    StringVariantItem selectedVariant;
    int selectedIndex = -1;

    public StringsVariantGroup(String[] variants, String selected) {
        variantItems = new ArrayList<>(variants.length);
        for (int i = 0; i < variants.length; i++) {
            StringVariantItem item = new StringVariantItem(variants[i], i);
            // Matching ignores case: {"A", "B"} with "b" selects index 1. If several match, the
            // last wins. If none match, or selected is null, selectedVariant stays null and
            // selectedIndex stays -1. A null array entry throws here.
            if (item.getValueFromString().equalsIgnoreCase(selected)) {
                selectedIndex = i;
                selectedVariant = item;
            }
            variantItems.add(item);
        }
    }

    @Override
    public List<? extends VariantItem> getVariants() {
        return variantItems;
    }

    /**
     * Answers true even when no variant matched; in that case getSelectedValue returns null.
     */
    @Override
    public boolean hasSelectedVariant() {
        return true;
    }

    @Override
    public VariantItem getSelectedValue() {
        return selectedVariant;
    }

    static class StringVariantItem implements VariantItem {
        String value;
        int id;

        StringVariantItem(String value, int id) {
            this.value = value;
            this.id = id;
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
    }

}
