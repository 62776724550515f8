/*
 * Lists the callbacks a page of form fields sends to its owner: value edits, focus changes, clicks
 * that start actions, pull-to-refresh, and saving and restoring the scroll position.
 * CustomFieldsPageFragment forwards its row callbacks here, calls saveListPosition before actions
 * that open another screen, and calls restoreListPosition in onViewCreated.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.view.View;

import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.core.entity.ListViewPosition;

public interface FieldsPageEventsListener {

    void onClearValueClick(FormListFieldItem fieldItem);

    void afterTextChanged(CField field, String value);

    void onFocusChange(View v, boolean hasFocus, CField field);

    void onKeyboardDoneClicked(CField field, String value);

    void fieldOptionsRadioGroupChanged(FormListFieldItem item, int checkedRadioButtonId);

    void selectOnMapClicked(FormListFieldItem item);

    void fieldCustomActionClicked(CustomAction customAction);

    void barcodeActionClicked(FormListFieldItem item);

    void onAddCommentClick(FormListFieldItem item);

    void videoActionClicked(FormListFieldItem item);

    void photoActionClicked(FormListFieldItem section);

    void onItemClick(FormListItem item);

    void onEmbeddedViewClick(String label, EmbeddedView view);

    void onRTLIdClick(int instanceId, int index);

    void onSwipeRefresh();

    /**
     * CustomFieldsPageFragment passes 0 and the first visible adapter position, and later reads
     * that row back as restoreListPosition().top.
     */
    void saveListPosition(int position, int offset);

    ListViewPosition restoreListPosition();
}
