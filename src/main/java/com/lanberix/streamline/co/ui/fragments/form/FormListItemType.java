/*
 * The kinds of row the form list can show, as returned by getType.
 */
package com.lanberix.streamline.co.ui.fragments.form;

public enum  FormListItemType  {
    FIELD, FLEXIBLE_LIST, RELATED_LIST, REFERENCE_TO_LIST, REFERENCE_TO_LIST_MULTICHOICE, CAPTION, PROGRESS, SHIMMER, STUB
}
