/*
 * Callback contract between table cells and their host, handed to each matching CellView by
 * CustomTable.applyField through setDynamicData. It combines editability queries, callbacks for
 * starting, continuing and finishing an inline edit, the last receiving the edit text and an error
 * text view and returning a boolean, and click callbacks for particular field kinds such as
 * boolean, reference, date-time, enum, journal and signature fields.
 */
package com.lanberix.streamline.ui.widget.customtable;

import android.widget.EditText;
import android.widget.TextView;

import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.field.CField;

public interface CustomTableEventsListener {
    boolean isEditable(LayoutCell layoutCell);

    boolean isEditable(LayoutCell layoutCell, boolean defaultFieldState);

    boolean editableFieldsWithPencilIcons();

    void onStartInlineEditing(CellInlineEdit cellInlineEdit);

    boolean onFinishInlineEditing(LayoutCell layoutCell, EditText editText, TextView errorTextView);

    void onContinueInlineEditing(CellInlineEdit cellInlineEdit);

    boolean isCurrentlyEditing(CField field);

    boolean canStartInlineEditing(CField field);

    void onBooleanFieldClick(LayoutCell layoutCell, TextView textView);

    void onReferenceFieldClick(LayoutCell layoutCell);

    void onDateTimeFieldClick(LayoutCell layoutCell, TextView textView);

    void onEnumFieldClick(LayoutCell layoutCell, TextView textView);

    void onRTLFieldClick(LayoutCell layoutCell, TextView textView);

    void onJournalFieldClick(LayoutCell layoutCell);

    void onSignatureFieldClick(LayoutCell layoutCell);

    void onAutonumberFieldClick();

    boolean isEditForbidden();
}
