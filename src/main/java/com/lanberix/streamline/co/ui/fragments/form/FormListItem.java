/*
 * Base for form list rows: each subclass reports its type and shares span, toolbar listener and
 * parent ids.
 */
package com.lanberix.streamline.co.ui.fragments.form;

public abstract class FormListItem {
    abstract FormListItemType getType();

    public int columnSpan = 1;
    public ToolbarActionClickListener toolbarActionClickListener;

    public Integer parentFieldId;
    public Integer parentFormId;
}
