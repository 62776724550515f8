/*
 * List row for a section header, holding its title, header appearance and optional embedded view;
 * its type is always CAPTION.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import com.lanberix.streamline.co_core.form.EmbeddedView;

public class FormListCaptionItem extends FormListItem  {
    public String title;
    public HeaderAppearance appearance;
    public EmbeddedView embeddedView;


    FormListItemType getType(){
        return FormListItemType.CAPTION;
    }
}
