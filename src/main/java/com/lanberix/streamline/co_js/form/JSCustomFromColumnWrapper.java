/*
 * Applies a visibility setting to one form column and to every field listed in it. The column's
 * own flag is set first. Then each field alias is turned into a field wrapper through the instance
 * wrapper, and that wrapper receives the same value.
 */
package com.lanberix.streamline.co_js.form;

import com.lanberix.streamline.co_core.form.ColumnField;
import com.lanberix.streamline.co_core.form.CustomFormColumn;
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;

public class JSCustomFromColumnWrapper {

    /**
     * Shared no-op column returned when a lookup finds nothing.
     */
    public static final JSCustomFromColumnWrapper EMPTY = new JSCustomFromColumnWrapper(null, null) ;

    private CustomFormColumn column;
    private JSCustomInstanceWrapper instanceWrapper;

    public JSCustomFromColumnWrapper(CustomFormColumn column, JSCustomInstanceWrapper instanceWrapper) {
        this.column = column;
        this.instanceWrapper = instanceWrapper;
    }

    /**
     * The value is passed on unchanged, including null.
     */
    public void setVisible(Boolean visible) {
        if (column == null || instanceWrapper == null) {
            return;
        }

        // Set before the field check, so a column with no fields still records the new visibility.
        column.visible = visible;
        if (column.fields == null || column.fields.isEmpty()) {
            return;
        }

        for (ColumnField customFormField : column.fields) {
            JSCustomFieldWrapper instanceField = instanceWrapper.makeFieldWrapper(customFormField.alias);
            // Aliases the instance cannot resolve are skipped so the remaining fields are still
            // updated.
            if (instanceField != null) {
                instanceField.setVisible(visible);
            }
        }
    }
}
