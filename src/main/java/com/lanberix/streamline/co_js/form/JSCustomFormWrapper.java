/*
 * Gives script code a view of one custom form bound to one instance. Field lookups go straight to
 * the instance wrapper. Section and column lookups walk the form's tabs and return the first alias
 * match wrapped with the same instance wrapper, or a shared EMPTY wrapper whose setVisible does
 * nothing. The attachment flag is only stored here and read back by whoever checks it.
 */
package com.lanberix.streamline.co_js.form;

import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_core.form.CustomFormColumn;
import com.lanberix.streamline.co_core.form.CustomFormTab;
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;

public class JSCustomFormWrapper {

    private final JSCustomInstanceWrapper instanceWrapper;

    private CustomForm form;
    /**
     * Plain flag kept for callers; nothing in this class reads it.
     */
    private boolean isAttachmentChanged;

    public JSCustomFormWrapper(CustomForm form, JSCustomInstanceWrapper instanceWrapper) {
        this.form = form;
        this.instanceWrapper = instanceWrapper;
    }

    public JSCustomFieldWrapper getFieldByAlias(String alias) {
        // Builds the field wrapper from the instance, not from the form, so it does not depend on
        // the field appearing in any tab.
        return instanceWrapper.makeFieldWrapper(alias);
    }

    public boolean isAttachmentChanged() {
        return isAttachmentChanged;
    }

    public void setAttachmentChanged(boolean isAttachmentChanged) {
        this.isAttachmentChanged = isAttachmentChanged;
    }

    /**
     * Returns the first tab whose alias equals the argument exactly (case-sensitive). A null alias
     * never matches, because a non-null alias never equals null.
     */
    public JSCustomFormSectionWrapper getSectionByAlias(String alias) {
        if (form == null) {
            return JSCustomFormSectionWrapper.EMPTY;
        }
        if (form.tabs == null || form.tabs.isEmpty()) {
            return JSCustomFormSectionWrapper.EMPTY;
        }
        for (CustomFormTab customFormTab : form.tabs) {
            if (customFormTab.alias != null && customFormTab.alias.equals(alias)) {
                return new JSCustomFormSectionWrapper(customFormTab, instanceWrapper);
            }
        }
        return JSCustomFormSectionWrapper.EMPTY;
    }

    /**
     * Searches every tab's columns in tab order, so the first column with that alias wins even
     * when later tabs reuse it. For example, with tabs A and B both holding a column "notes", A's
     * column is returned.
     */
    public JSCustomFromColumnWrapper getColumnByAlias(String alias) {
        if (form == null) {
            return JSCustomFromColumnWrapper.EMPTY;
        }
        if (form.tabs == null || form.tabs.isEmpty()) {
            return JSCustomFromColumnWrapper.EMPTY;
        }
        for (CustomFormTab customFormTab : form.tabs) {
            // A tab without a column list is skipped rather than ending the search.
            if (customFormTab.columns == null) {
                continue;
            }
            for (CustomFormColumn customFormColumn : customFormTab.columns) {
                if (customFormColumn.alias != null && customFormColumn.alias.equals(alias)) {
                    return new JSCustomFromColumnWrapper(customFormColumn, instanceWrapper);
                }
            }
        }
        return JSCustomFromColumnWrapper.EMPTY;
    }
}
