/*
 * Base class holding a Template for subclasses, which implement onChangeItem and onLoadTemplate to
 * act on it.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.model.Template;

public abstract class TemplateRuleApplyDelegate {

    protected Template template;

    public TemplateRuleApplyDelegate(Template template) {
        this.template = template;
    }

    public abstract void onChangeItem();
    public abstract void onLoadTemplate();
}
