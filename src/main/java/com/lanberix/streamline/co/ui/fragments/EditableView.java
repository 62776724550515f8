/*
 * Contract for a screen whose list cells can be edited in place: editing state, a synchronizer,
 * grid edit permission, a callback for refused edits, and a list refresh.
 */
package com.lanberix.streamline.co.ui.fragments;

import com.lanberix.streamline.co.delegates.EditOnViewSynchronizer;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomObject;

public interface EditableView {
    EditOnViewSynchronizer getEditOnViewSynchronizer();

    boolean isViewEditing();

    void setViewIsEditing(boolean value);

    boolean canEditCellOnGrid();

    void onEditForbiddenFor(CustomFillParameterHolder value);

    CustomObject getCustomObject();

    String getServer();

    void refreshList();
}
