/*
 * Actions a rule result can apply. Only HIDE and MAKE_MANDATORY have KEY_ strings.
 */
package com.lanberix.streamline.core.model.template;

public enum TemplateRuleAction {
    IGNORE,
    HIDE,
    MAKE_MANDATORY;

    public static final String KEY_MAKE_MANDATORY = "make_mandatory";

    public static final String KEY_HIDE = "hide";
}
