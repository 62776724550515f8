/*
 * Models a free-text flex value that carries a maximum length and a pattern, and renders its value
 * as a quoted JavaScript string literal.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.utils.StringUtils;

public class FlexText extends FlexValue {

    public static final String KEY_MAX_LENGTH = "maxLength";
    public static final String KEY_PATTERN = "pattern";

    @Expose
    @SerializedName(KEY_MAX_LENGTH)
    protected int max;

    @Expose
    @SerializedName(KEY_PATTERN)
    protected String pattern;

    public FlexText() {
        // Defaults to no practical length limit and an empty pattern.
        this(Integer.MAX_VALUE, "");
    }

    @Override
    public boolean isEmpty() {
        return value == null || "".equals(value.toString());
    }

    @Override
    public boolean isValueSupported(String value) {
        // Accepts any text, because max and pattern are only stored here and are not checked.
        return true;
    }

    @Override
    public FlexType getType() {
        return FlexType.TEXT;
    }

    public FlexText(int max, String pattern) {
        this.max = max;
        this.pattern = pattern;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getMax() {
        return max;
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public String getValueForJSScript() {
        if (this.isEmpty()) {
            return "null";
        }

        // Wraps the escaped text in single quotes, so abc with nothing to escape becomes 'abc'. An
        // empty value becomes the JavaScript literal null instead of ''.
        return String.format("%s%s%s", "'", StringUtils.escapeForJS(value.toString()), "'");
    }
}
