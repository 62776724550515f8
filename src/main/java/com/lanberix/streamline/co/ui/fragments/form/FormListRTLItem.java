/*
 * Related-list row bound to a CField whose value holds the ids of referenced records, so that its
 * count text can be recomputed from that value.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import com.lanberix.streamline.co_core.field.CField;

public class FormListRTLItem extends FormListRelatedItem {
    public CField field;

    public FormListRTLItem(String server, long id, String name, String count, CField field) {
        super(server, id, name, count);
        this.field = field;
    }

    public void recalculateCount() {
        // Casts the field value to int[]; a null value gives "0", and an array of three ids gives
        // "3".
        Object value = field.getValueBySpecifyType();
        if (value == null) {
            count = "0";
        } else {
            int[] values = (int[]) value;
            count = String.valueOf(values.length);
        }
    }

    @Override
    FormListItemType getType() {
        return FormListItemType.REFERENCE_TO_LIST;
    }
}
