package com.lanberix.streamline.ui.widget.customtable;

import android.widget.EditText;
import android.widget.TextView;

import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.ext.LayoutCell;

/**
 * One inline edit of a table cell: the cell and its views, the row's holder (set by the events
 * listener) and the text typed so far, which carries over when the row is rebound.
 */
public class CellInlineEdit {
    public CustomFillParameterHolder holder;
    public final LayoutCell cell;
    public final EditText editText;
    public final TextView textView;
    public final CellView cellView;
    public String inputText;

    public CellInlineEdit(LayoutCell cell, EditText editText, TextView textView, CellView cellView) {
        this.cell = cell;
        this.editText = editText;
        this.textView = textView;
        this.cellView = cellView;
        this.inputText = editText.getText().toString();
    }

    @Override
    public String toString() {
        return "CellInlineEdit{field=" + (cell.getField() != null ? cell.getField().getAlias() : null)
                + ", holder=" + holder + ", inputText='" + inputText + "'}";
    }
}
