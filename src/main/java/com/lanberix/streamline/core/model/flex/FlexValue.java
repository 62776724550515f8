/*
 * Base for flex values that hold one untyped value. Emptiness is judged by the value's text form,
 * and the value is emitted raw as its JavaScript form.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Flex value
 *
 */
public abstract class FlexValue extends FlexBase {

    public static final String KEY_VALUE = "v";

    @Expose
    @SerializedName(KEY_VALUE)
    protected Object value;

    public FlexValue() {
        this(null);
    }

    public FlexValue(Serializable value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        // A value is empty when it is null or its toString is empty. hasValue checks only for
        // null, so an empty string has a value yet is empty.
        return value == null || value.toString().length() == 0;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public abstract boolean isValueSupported(String v);

    public boolean hasValue() {
        return value != null;
    }

    public String getValueForJSScript() {
        if (this.isEmpty()) {
            return "null";
        }

        // Emits toString unquoted, which is why FlexText and FlexTime override this method to
        // produce proper literals.
        return value.toString();
    }
}
