/*
 * Bridges a custom table's cell events to the actions interceptor of a CustomFillParameterAdapter,
 * tagging each call with the one CustomFillParameterHolder this listener was built for. Each
 * click, editing and editability call is forwarded unchanged apart from that holder argument, and
 * boolean results come straight back from the interceptor. The interceptor is fetched from the
 * adapter on every call rather than stored, so whichever interceptor the adapter returns at that
 * moment handles the event.
 */
package com.lanberix.streamline.co.ui;

import android.widget.EditText;
import android.widget.TextView;

import com.lanberix.streamline.co.ui.adapters.CustomFillParameterAdapter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.ui.widget.customtable.CellInlineEdit;
import com.lanberix.streamline.ui.widget.customtable.CustomTableEventsListener;

public class GridEventsListener implements CustomTableEventsListener {

    /**
     * Both fields are set once in the constructor and shared by every callback; the holder
     * identifies which parameter set a grid event belongs to.
     */
    private CustomFillParameterAdapter adapter;
    private CustomFillParameterHolder holder;

    public GridEventsListener(CustomFillParameterAdapter adapter, CustomFillParameterHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onAutonumberFieldClick() {
        adapter.getActionsInterceptor().onAutonumberFieldClick(holder);
    }

    @Override
    public void onBooleanFieldClick(LayoutCell currentCell, TextView textView) {
        adapter.getActionsInterceptor().onBooleanFieldClick(holder, currentCell, textView);
    }

    @Override
    public void onDateTimeFieldClick(final LayoutCell currentCell, final TextView textView) {
        adapter.getActionsInterceptor().onDateTimeFieldClick(holder, currentCell, textView);
    }

    @Override
    public void onEnumFieldClick(final LayoutCell currentCell, final TextView textView) {

        adapter.getActionsInterceptor().onEnumFieldClick(holder, currentCell, textView);
    }

    @Override
    public void onReferenceFieldClick(LayoutCell currentCell) {
        adapter.getActionsInterceptor().onReferenceFieldClick(holder, currentCell);
    }

    @Override
    public void onRTLFieldClick(LayoutCell currentCell, TextView textView) {

        // The text view is not passed on; the interceptor receives only the holder and the cell
        // for this field kind.
        adapter.getActionsInterceptor().onRTLFieldClick(holder, currentCell);
    }

    @Override
    public void onSignatureFieldClick(LayoutCell currentCell) {
        adapter.getActionsInterceptor().onSignatureFieldClick(holder, currentCell);
    }

    @Override
    public void onJournalFieldClick(LayoutCell currentCell) {
        adapter.getActionsInterceptor().onJournalFieldClick(holder, currentCell);
    }

    @Override
    public boolean onFinishInlineEditing(LayoutCell currentCell, EditText inputView, TextView currentTextView) {
        return adapter.getActionsInterceptor().onFinishInlineEditing(holder, currentCell, inputView, currentTextView);
    }

    @Override
    public boolean canStartInlineEditing(CField field) {
        return adapter.getActionsInterceptor().canStartInlineEditing(holder, field);
    }

    @Override
    public boolean isCurrentlyEditing(CField field) {
        return adapter.getActionsInterceptor().isCurrentlyEditing(holder, field);
    }

    @Override
    public void onStartInlineEditing(CellInlineEdit cellInlineEdit) {
        // The holder is written into the edit object before forwarding, because the interceptor's
        // start and continue methods take only the CellInlineEdit and must get the holder from it.
        cellInlineEdit.holder = holder;
        adapter.getActionsInterceptor().onStartInlineEditing(cellInlineEdit);
    }

    @Override
    public void onContinueInlineEditing(CellInlineEdit cellInlineEdit) {
        cellInlineEdit.holder = holder;
        adapter.getActionsInterceptor().onContinueInlineEditing(cellInlineEdit);
    }

    @Override
    public boolean isEditForbidden() {
        // Editing is refused while the adapter reports this holder's ID as syncing; only when it
        // is not syncing is the interceptor asked, so a syncing holder never reaches
        // isEditForbiddenFor.
        return adapter.isSyncing(holder.getID()) || adapter.getActionsInterceptor().isEditForbiddenFor(holder.getID());
    }

    @Override
    public boolean isEditable(LayoutCell currentCell) {
        // Defaults to showing no error alert when the cell is not editable.
        return isEditable(currentCell, false);
    }

    @Override
    public boolean isEditable(LayoutCell currentCell, boolean displayErrorAlert) {
        // Only the cell's field is passed on, so editability is decided per field and holder
        // rather than per cell position.
        return adapter.getActionsInterceptor().isEditable(holder, currentCell.getField(), displayErrorAlert);
    }

    @Override
    public boolean editableFieldsWithPencilIcons() {
        return adapter.editableFieldsWithPencilIcons();
    }
}
