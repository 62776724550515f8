/*
 * Turns a CustomLayout's cells into a CustomTable grid of at most five columns.
 * makeCustomLayoutView normalizes cell positions, derives the row and column counts, and gives
 * cells without their own alignment the layout's alignment. It then sorts the cells by row and
 * column and adds each one wrapped in CustomTableCell, whose CustomTableCellStyle maps the layout
 * style onto the table's enums. Cell text comes from getVisibleTextForCell, which joins an
 * optional name prefix with the field's visual value or a styled placeholder.
 */
package com.lanberix.streamline.core.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;

import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.field.CFJournal;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.ui.widget.customtable.Cell;
import com.lanberix.streamline.ui.widget.customtable.CustomTable;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CustomLayoutHelper {

    /**
     * Upper bound on table width: normalization clips cells to it, and a layout gridWidth only
     * counts when it is from 1 to this value.
     */
    private static final int MAX_COLUMNS_COUNT = 5;

    public static CustomTable makeCustomLayoutView(Context context, CustomLayout layout, boolean analyticsMode) {
        // Normalization rewrites the position of the cell objects themselves, so the layout's
        // cells keep the clipped columns and widths afterwards.
        List<LayoutCell> cells = getNormalizedCells(layout.cells);
        // Rows are the highest row index plus one; an empty cell list still yields one row, while
        // a null list yields none.
        int maxRowsCount = cells == null ? 0 : calculateRowAmount(cells);
        int maxColumnCount;

        if (cells == null) {
            maxColumnCount = 0;
        } else if (layout.gridWidth <= 0 || layout.gridWidth >= MAX_COLUMNS_COUNT + 1) {
            maxColumnCount = calculateColumnsCount(maxRowsCount, cells);
        } else {
            maxColumnCount = layout.gridWidth;
        }

        CustomTable customTable = new CustomTable(context, maxRowsCount, maxColumnCount, analyticsMode);

        // Fill the table
        if (cells != null) {
            if (layout.fieldsAlignment != null) {
                for (LayoutCell cell : cells) {
                    // Only cells that have a style but no alignment of their own take the
                    // layout-wide alignment; cells with a null style are left untouched.
                    if (cell.style != null && cell.style.align == null) {
                        cell.style.align = layout.fieldsAlignment;
                    }
                }
            }

            Collections.sort(cells, BY_POSITION);
            for (LayoutCell cell : cells) {
                customTable.add(new CustomTableCell(cell));
            }
        }

        return customTable;
    }

    static final class CustomTableCell implements Cell {

        LayoutCell layoutCell;

        CustomTableCell(LayoutCell cell) {
            layoutCell = cell;
        }

        @Override
        public int getLayoutCellId() {
            return layoutCell.getLayoutCellId();
        }

        @Override
        public int getRow() {
            return layoutCell.position.row;
        }

        @Override
        public int getColumn() {
            return layoutCell.position.column;
        }

        @Override
        public int getColSpan() {
            // Returns width rather than colSpan, because normalization writes the clipped span
            // into width.
            return layoutCell.position.width;
        }

        @Override
        public String getText() {
            // Flattening to String drops the spans, so the placeholder's italic, smaller, grey
            // styling does not reach the table through this method.
            Spannable spannable = getVisibleTextForCell(layoutCell);
            return spannable.toString();
        }

        @Override
        public Style getStyle() {
            return new CustomTableCellStyle(layoutCell.style);
        }

        @Override
        public CharSequence getContentDescription() {
            // Only FIELD cells with a field expose the field alias for accessibility; labels and
            // other cells return null.
            if (layoutCell.getField() != null && layoutCell.type == LayoutCellVisibilityType.FIELD) {
                return layoutCell.getField().getAlias();
            }

            return null;
        }
    }

    static final class CustomTableCellStyle implements Cell.Style {

        com.lanberix.streamline.co_core.ext.Style style;

        CustomTableCellStyle(com.lanberix.streamline.co_core.ext.Style mStyle) {
            style = mStyle;
        }

        @Override
        public FontSize getFontSize() {
            switch (style.size) {
                case SMALL:
                    return FontSize.SMALL;
                case NORMAL:
                    return FontSize.NORMAL;
                case LARGE:
                    return FontSize.LARGE;
                default:
                    return FontSize.NORMAL;
            }
        }

        @Override
        public String getColor() {
            return style.color;
        }

        @Override
        public Gravity getGravity() {
            // A missing alignment means left; the layout-wide alignment was already copied in by
            // makeCustomLayoutView where one was set.
            if(style.align == null) {
                return Gravity.LEFT;
            }
            switch (style.align) {
                case LEFT:
                    return Gravity.LEFT;
                case RIGHT:
                    return Gravity.RIGHT;
                case HORIZONTAL:
                    return Gravity.CENTER_HORIZONTAL;
                default:
                    return Gravity.LEFT;
            }
        }

        @Override
        public boolean isBold() {
            return style.bold;
        }

        @Override
        public boolean isItalic() {
            return style.italic;
        }

        @Override
        public boolean isWrapped() {
            return style.wrap;
        }
    }

    /**
     * Scans for the largest row index; rows are zero-based, so cells in rows 0 and 3 give a count
     * of 4.
     */
    private static int calculateRowAmount(List<LayoutCell> cells) {
        int currentMaxRowIndex = 0;
        for (LayoutCell element : cells) {
            if (element.position.row > currentMaxRowIndex) {
                currentMaxRowIndex = element.position.row;
            }
        }

        return currentMaxRowIndex + 1;
    }

    /**
     * Returns the widest row's right edge, column plus span; e.g. a row with cells at column 0
     * width 1 and column 2 width 3 ends at 5, giving 5 columns. A width of 0 or 1 counts as one
     * column.
     */
    protected static int calculateColumnsCount(int rowsCount, List<LayoutCell> cells) {
        SparseIntArray columnIndexPerRowIndex = new SparseIntArray(rowsCount);

        for (int i = 0; i < rowsCount; i++) {
            columnIndexPerRowIndex.put(i, 0);
        }

        for (LayoutCell element : cells) {
            int currentMaxColumnIndex = columnIndexPerRowIndex.get(element.position.row);

            int elementMaxColumn = element.position.column + 1;
            if (element.position.width > 1) {
                elementMaxColumn = elementMaxColumn + (element.position.width - 1);
            }

            if (elementMaxColumn > currentMaxColumnIndex) {
                columnIndexPerRowIndex.put(element.position.row, elementMaxColumn);
            }
        }

        int currentMaxColumn = 0;
        for (int i = 0; i < rowsCount; i++) {
            if (columnIndexPerRowIndex.get(i) > currentMaxColumn) {
                currentMaxColumn = columnIndexPerRowIndex.get(i);
            }
        }

        return currentMaxColumn;
    }

    /**
     * Copies the list and clips each cell so it starts no earlier than where the previous
     * processed cell in its row ended and ends by column five, removing cells left with no width.
     */
    private static List<LayoutCell> getNormalizedCells(List<LayoutCell> cs) {
        if (cs == null) {
            return null;
        }

        // Per row, the column just past the last kept cell, in list order rather than sorted
        // order.
        SparseIntArray previousRowLength = new SparseIntArray();
        List<LayoutCell> cells = new LinkedList<>(cs);

        Iterator<LayoutCell> it = cells.iterator();
        while (it.hasNext()) {
            LayoutCell x = it.next();

            final int startFromColumn = x.position.column;
            // A positive colSpan takes precedence over width as the requested span.
            int width = x.position.colSpan > 0 ? x.position.colSpan : x.position.width;

            // columns already taken by previous cells in this row, if any
            final int prevPad = previousRowLength.get(x.position.row);
            final int startColumn = (prevPad > startFromColumn) ? prevPad : startFromColumn;
            // Example: a cell at column 3 asking for 4 columns is cut to width 2; a later cell in
            // that row at column 1 then starts at 5, gets width 0 and is removed.
            if (startColumn + width > MAX_COLUMNS_COUNT) {
                width = MAX_COLUMNS_COUNT - startColumn;
            }
            if (width > 0) {
                // save this row info for next cell in a row
                previousRowLength.append(x.position.row, startColumn + width);

                // set normalized position
                x.position.width = width;
                x.position.column = startColumn;
            } else {
                // remove cell which is outside desired width of the table
                it.remove();
            }
        }

        return cells;
    }

    /**
     * Orders cells by row, then column, ascending; cells sharing both compare equal, and the
     * stable Collections.sort keeps them in list order.
     */
    protected static Comparator<LayoutCell> BY_POSITION = new Comparator<LayoutCell>() {
        @Override
        public int compare(LayoutCell cell1, LayoutCell cell2) {
            if (cell1.position.row < cell2.position.row) {
                return -1;
            } else if (cell1.position.row > cell2.position.row) {
                return 1;
            }

            if (cell1.position.column < cell2.position.column) {
                return -1;
            } else if (cell1.position.column > cell2.position.column) {
                return 1;
            }

            return 0;
        }
    };

    /**
     * With showName, displayName Qty and value 5 give "Qty: 5", using the field's name when
     * displayName is empty; without showName a FIELD cell shows only the value.
     */
    public static SpannableStringBuilder getVisibleTextForCell(LayoutCell cell) {
        SpannableStringBuilder text = new SpannableStringBuilder("");
        String displayName  = cell.displayName;

        // LABEL cells show their display name even when showName is off, and they skip the field
        // part below.
        if (!TextUtils.isEmpty(displayName) && (cell.showName || cell.type == LayoutCellVisibilityType.LABEL)) {
            text.append(displayName);
        }
        if (cell.getField() != null && cell.type == LayoutCellVisibilityType.FIELD) {
            CField field = cell.getField();

            if (text.length() == 0) {
                text = new SpannableStringBuilder(field.getName());
            }

            if (text.length() > 0) {
                text.append(": ");
            }
            // The prefix is built first and then discarded when showName is off, so only the value
            // or placeholder remains.
            if (!cell.showName) {
                text = new SpannableStringBuilder("");
            }

            String visualValue = getVisibleValue(field);

            if (!visualValue.isEmpty()) {
                text.append(visualValue);
            } else if(cell.showPlaceholder && !TextUtils.isEmpty(cell.placeholder)) {
                SpannableString spannable = new SpannableString(cell.placeholder);

                spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), 0);
                spannable.setSpan(new RelativeSizeSpan(0.8f), 0, spannable.length(), 0);
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#bbbcba")), 0, spannable.length(), 0);

                text.append(spannable);
            }
        }

        return text;
    }

    private static String getVisibleValue(CField field) {
        if (field.getType() == CFType.JOURNAL) {
            return getJournalVisualValue((CFJournal)field);
        } else {
            return COFieldHelper.getVisualValue(field);
        }
    }

    /**
     * Prefers the journal's visual value and otherwise its last value, mapping null to an empty
     * string so the caller's isEmpty check has a string.
     */
    private static String getJournalVisualValue(CFJournal journal) {
        String visualValue = journal.getVisualValue();

        if(!TextUtils.isEmpty(visualValue)) {
            return visualValue;
        } else {
            String value = journal.getLastValue();

            return value == null ? "" : value;
        }
    }
}
