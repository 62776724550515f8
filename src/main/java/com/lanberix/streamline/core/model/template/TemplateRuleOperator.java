/*
 * Comparison operators a rule filter can use, with IGNORE as the default.
 */
package com.lanberix.streamline.core.model.template;

public enum TemplateRuleOperator {
    IGNORE,
    IS,
    IS_NOT,
    IS_EMPTY,
    IS_NOT_EMPTY,
    CONTAINS,
    DOES_NOT_CONTAIN,
    GREATER,
    LESS,
    BEFORE,
    AFTER;

    public static final String KEY_IS = "is";
    public static final String KEY_IS_NOT = "is_not";
    public static final String KEY_IS_EMPTY = "is_empty";
    public static final String KEY_IS_NOT_EMPTY = "is_not_empty";
    public static final String KEY_CONTAINS = "contains";
    public static final String KEY_DOES_NOT_CONTAIN = "does_not_contain";
    public static final String KEY_GREATER = "greater";
    public static final String KEY_LESS = "less";
    public static final String KEY_BEFORE = "before";
    public static final String KEY_AFTER = "after";
}
