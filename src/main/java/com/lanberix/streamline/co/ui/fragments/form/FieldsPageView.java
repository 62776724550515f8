/*
 * Adds display flags and a row-view click to the page callbacks; CustomFieldsPageFragment
 * implements it and passes itself to its adapter.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.view.View;

public interface FieldsPageView extends FieldsPageEventsListener {

    boolean isItemTitleExpanded();

    boolean areAttachmentsForbidden();

    void showAddCommentDialog(FormListFieldItem item);

    boolean isReadOnlyMode();

    void onItemClick(View v);
}
