/*
 * Wraps one form tab so script code can show or hide it as a unit. The wrapper turns a single
 * visibility call into per-column calls by handing each column of the tab to a column wrapper
 * bound to the same instance.
 */
package com.lanberix.streamline.co_js.form;

import com.lanberix.streamline.co_core.form.CustomFormColumn;
import com.lanberix.streamline.co_core.form.CustomFormTab;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;

public class JSCustomFormSectionWrapper {

    /**
     * Shared no-op section returned when a lookup finds nothing; its null tab makes setVisible
     * return at once.
     */
    public static final JSCustomFormSectionWrapper EMPTY = new JSCustomFormSectionWrapper(null, null) ;

    private CustomFormTab tab;
    private JSCustomInstanceWrapper instanceWrapper;

    public JSCustomFormSectionWrapper(CustomFormTab tab, JSCustomInstanceWrapper instanceWrapper) {
        this.tab = tab;
        this.instanceWrapper = instanceWrapper;
    }

    public void setVisible(Boolean visible) {
        // Any missing piece makes the call do nothing instead of failing.
        if (tab == null || instanceWrapper == null || tab.columns == null || tab.columns.isEmpty()) {
            return;
        }
        for (CustomFormColumn customFormColumn : tab.columns) {
            new JSCustomFromColumnWrapper(customFormColumn, instanceWrapper).setVisible(visible);
        }
    }
}
