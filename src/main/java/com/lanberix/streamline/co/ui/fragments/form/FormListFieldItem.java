/*
 * Wraps one CField as a row of the form list and adds display state such as attachment and comment
 * counts, layout values and optional custom actions. The display name and the hint each fall back
 * in a fixed order from the field's own values to values set on this item.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.text.TextUtils;

import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CField;

import java.util.ArrayList;

public class FormListFieldItem extends FormListItem {

    public CField field;

    public int commentsCount;
    public int photoAttachmentsCount;
    public int videoAttachmentsCount;
    public int rows;
    public int spacesCount;
    public boolean isRelatedCOHidden;
    public boolean hideTitle;
    private String placeholder;
    private String fieldDisplay;
    private ArrayList<CustomAction> customActions;

    public FormListFieldItem(CField cField) {
        this.field = cField;
    }

    public String getFieldDisplayName() {
        // A label on the field wins; otherwise the set display text is used, or the field name
        // when that text is null or empty.
        if (field.getLabel() != null) {
            return field.getLabel();
        }
        if(TextUtils.isEmpty(fieldDisplay)){
            return field.getName();
        } else {
            return fieldDisplay;
        }
    }

    public void setFieldDisplay(String fieldDisplay) {
        this.fieldDisplay = fieldDisplay;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getHint() {
        // The field's own hint wins when it is non-empty; otherwise the placeholder is returned,
        // which may be null.
        if (!TextUtils.isEmpty(field.getHint())) {
            return field.getHint();
        } else {
            return placeholder;
        }
    }

    @Override
    FormListItemType getType() {
        return FormListItemType.FIELD;
    }

    public int getAttachmentsCount() {
        // Comments count toward the total, so 2 photos, 1 video and 3 comments give 6.
        return photoAttachmentsCount + videoAttachmentsCount + commentsCount;
    }

    public enum Attachment {
        PHOTO, VIDEO
    }

    public ArrayList<CustomAction> getCustomActions() {
        // Stays null until the first addCustomAction call, so callers must handle null.
        return customActions;
    }

    public void addCustomAction(CustomAction cAction) {
        // Creates the list on first use with an initial capacity of 2; duplicate actions are kept.
        if (customActions == null) {
            customActions = new ArrayList<>(2);
        }
        customActions.add(cAction);
    }
}
