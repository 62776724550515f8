package com.lanberix.streamline.utils;

import com.lanberix.streamline.co_core.CustomFillParameter;

import java.util.Objects;

/**
 * Field-by-field equality of two CustomFillParameter values: id, alias, the raw value and the old
 * value, the default value, the data and the field type.
 */
public class CustomFillParameterEqualsBuilder {

    private final CustomFillParameter left;
    private final CustomFillParameter right;

    public CustomFillParameterEqualsBuilder(CustomFillParameter left, CustomFillParameter right) {
        this.left = left;
        this.right = right;
    }

    public boolean equals() {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.getId() == right.getId()
                && Objects.equals(left.alias, right.alias)
                && Objects.equals(left.getOriginValue(), right.getOriginValue())
                && Objects.equals(left.getOldValueAsObject(), right.getOldValueAsObject())
                && Objects.equals(left.getDefaultValue(), right.getDefaultValue())
                && Objects.equals(left.getData(), right.getData())
                && left.getType() == right.getType();
    }
}
