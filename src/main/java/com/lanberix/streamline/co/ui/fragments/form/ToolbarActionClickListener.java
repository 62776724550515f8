/*
 * Callback for a toolbar action tapped on a form list item, with its label.
 */
package com.lanberix.streamline.co.ui.fragments.form;

public interface ToolbarActionClickListener {

    void onClick(FormListItem formListItem, String actionText);

}
