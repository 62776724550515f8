/*
 * Builds a fixed grid of maxRows by maxColumns text cells as a vertical stack of RowView rows
 * separated by thin spacer views. Row r always sits at child index 2r and the spacer above it at
 * 2r-1, which every row and spacer lookup relies on. Callers replace placeholder cells with
 * styled, tagged cells through add, bind field data with applyField, and restyle with
 * applyAppearanceRules, resetStyles or setRowsBackgroundColor. Each restyling method ends with
 * mergeAdjacentRowBubbles, so consecutive rows of one background color are drawn as a single
 * rounded block with filled spacers.
 */
package com.lanberix.streamline.ui.widget.customtable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule;
import com.lanberix.streamline.co_core.ext.appearance.RuleApplyTo;

import java.util.Comparator;
import java.util.List;

public class CustomTable extends LinearLayout {
    private final int maxRows;
    private final int maxColumns;
    private final boolean editable;
    private int colorWhite;
    /**
     * Pixel size of 4dp, used both as the spacer height between rows and as the left margin of
     * placed cells after the first column.
     */
    private int dp4;

    public CustomTable(Context context, int maxRows, int maxColumns, boolean editable) {
        super(context);
        this.maxRows = maxRows;
        this.maxColumns = maxColumns;
        this.editable = editable;
        init();
    }

    /**
     * Resolves the white color and dp4 before addEmptyRows, which needs dp4 for the spacer
     * heights.
     */
    private void init() {
        setOrientation(VERTICAL);
        setLayoutParams(new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        colorWhite = ResourcesCompat.getColor(getContext().getResources(), R.color.white, null);
        dp4 = getResources().getDimensionPixelSize(R.dimen.dp4);

        addEmptyRows();
    }

    /**
     * With 3 rows this yields 5 children: row, spacer, row, spacer, row, with no spacer before the
     * first row or after the last.
     */
    private void addEmptyRows() {
        for (int i = 0; i < maxRows; i++) {
            if (i > 0) {
                View spacer = new View(getContext());
                spacer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp4));
                addView(spacer);
            }

            RowView rowView = new RowView(getContext(), maxColumns, false);
            addEmptyColumns(rowView);
            addView(rowView);
        }
    }

    /**
     * Returns null for an index outside 0..maxRows-1, because getChildAt yields null out of range;
     * applyField and applyAppearanceRules check for that.
     */
    private RowView getRowView(int index) {
        // rows are interleaved with spacer views
        return (RowView) getChildAt(index * 2);
    }

    /**
     * Meaningful for index 1..maxRows-1; spacer i lies between rows i-1 and i.
     */
    private View getSpacerView(int index) {
        return getChildAt(index * 2 - 1);
    }

    /**
     * Placeholders carry no tags, which is how applyField, applyAppearanceRules and resetStyles
     * tell them apart from cells placed by add.
     */
    private void addEmptyColumns(RowView rowView) {
        for (int i = 0; i < maxColumns; i++) {
            CellView cellView = new CellView(getContext(), editable);
            cellView.setColSpan(1);
            rowView.addView(cellView);
        }
    }

    /**
     * Replaces colSpan placeholder children, starting at the cell's child index, with one styled
     * CellView. Example: in a 4-column row, a cell at column 1 with span 2 removes children 1 and
     * 2 and inserts the new view at 1, leaving 3 children.
     */
    public void add(Cell cell) {
        RowView rowView = getRowView(cell.getRow());
        int colSpan = cell.getColSpan();
        int column = getRealColumn(rowView, cell.getColumn());
        while (colSpan > 0) {
            rowView.removeViewAt(column);
            colSpan--;
        }

        CellView cellView = makeCellView(cell);
        rowView.addView(cellView, column);
        // Only cells past the first grid column get the dp4 gap, so the left edge of each row
        // stays flush.
        if (cell.getColumn() > 0) {
            LayoutParams lp = (LayoutParams) cellView.getLayoutParams();
            lp.leftMargin = dp4;
            cellView.setLayoutParams(lp);
        }
    }

    /**
     * Subtracts colSpan-1 for every child in the row, not only those left of the column, so the
     * result is the child index when every wider cell already in the row lies to the left, as when
     * cells are added left to right. Example: child spans [2,1,1] and column 3 give 3-1 = 2.
     */
    private int getRealColumn(RowView rowView, int column) {
        int realColumn = column;
        for (int i = 0; i < rowView.getChildCount(); i++) {
            CellView cellView = (CellView) rowView.getChildAt(i);
            realColumn -= cellView.getColSpan() - 1;
        }
        return realColumn;
    }

    /**
     * The id tag lets LayoutCell objects be matched to this view later; the content tag holds the
     * Cell for content descriptions and for resetStyles to restore the base style.
     */
    private CellView makeCellView(Cell cell) {
        CellView cellView = new CellView(getContext(), editable);
        cellView.setTag(R.id.custom_table_tag_cell_id, cell.getLayoutCellId());
        cellView.setTag(R.id.custom_table_tag_cell_content, cell);
        cellView.setColSpan(cell.getColSpan());

        applyStyle(cell, cellView);
        return cellView;
    }

    /**
     * Starts by undoing what applyRule can set (white background, regular face, no strike-through)
     * so resetStyles can reapply it to a rule-styled cell. The text appearance goes before the
     * text color because a platform text appearance can carry its own color, which would otherwise
     * replace the style color.
     */
    private void applyStyle(Cell cell, CellView cellView) {
        cellView.setBackgroundColor(colorWhite);
        cellView.makeRegular();
        cellView.setPaintFlags(cellView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        setGravity(cellView, cell);
        setTextSize(cellView, cell);
        Cell.Style style = cell.getStyle();
        if (style.isBold() && style.isItalic()) {
            cellView.makeBoldItalic();
        } else if (style.isItalic()) {
            cellView.makeItalic();
        } else if (style.isBold()) {
            cellView.makeBold();
        } else {
            cellView.makeRegular();
        }

        // Parsed unconditionally; Color.parseColor throws IllegalArgumentException for a string it
        // cannot parse.
        int color = Color.parseColor(style.getColor());
        cellView.setTextColor(color);

        boolean wrapped = cell.getStyle().isWrapped();
        cellView.setSingleLine(!wrapped);
    }

    /**
     * Any gravity other than RIGHT or CENTER_HORIZONTAL falls back to left alignment.
     */
    private void setGravity(CellView cellView, Cell cell) {
        Cell.Style style = cell.getStyle();
        Cell.Style.Gravity gravity = style.getGravity();
        switch (gravity) {
            case RIGHT:
                cellView.setGravity(Gravity.RIGHT);
                break;
            case CENTER_HORIZONTAL:
                cellView.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            default:
                cellView.setGravity(Gravity.LEFT);
                break;
        }
    }

    private void setTextSize(CellView cellView, Cell cell) {
        Cell.Style style = cell.getStyle();
        Cell.Style.FontSize fontSize = style.getFontSize();
        int textSize;
        switch (fontSize) {
            case SMALL:
                textSize = android.R.style.TextAppearance_Small;
                break;
            case LARGE:
                textSize = android.R.style.TextAppearance_Large;
                break;
            default:
                textSize = android.R.style.TextAppearance_Medium;
                break;
        }

        //noinspection deprecation
        cellView.setTextAppearance(getContext(), textSize);
    }

    /**
     * Binds field data and callbacks to each placed cell in the field's row whose id tag equals
     * the layout cell id; placeholders are skipped because their tag is null.
     */
    public void applyField(LayoutCell layoutCell,
                           CustomTableEventsListener eventsListener) {
        int row = layoutCell.position.row;
        RowView rowView = getRowView(row);
        if (rowView == null) {
            LoggerFactory.getLogger(CustomTable.class)
                    .toError(String.format("Cannot find table row on position: %d", row));
            return;
        }

        for (int i = 0; i < rowView.getChildCount(); i++) {
            CellView cellView = (CellView) rowView.getChildAt(i);
            Object tag = cellView.getTag(R.id.custom_table_tag_cell_id);
            if (tag != null && tag.equals(layoutCell.getLayoutCellId())) {
                Cell cell = (Cell) cellView.getTag(R.id.custom_table_tag_cell_content);
                cellView.setDynamicData(eventsListener, layoutCell);
                cellView.setContentDescription(cell.getContentDescription());
            }
        }
    }

    /**
     * ROW rules are sorted ahead of cell rules and applied in that order, so a cell rule's text
     * color or cell background overrides a row rule's. A value that is empty or the literal string
     * "null" counts as no value: the cell loses its background and background rules color only the
     * row.
     */
    public void applyAppearanceRules(List<LayoutCell> layoutCells) {
        for (LayoutCell layoutCell : layoutCells) {
            Comparator<AppearanceRule> comparator = Comparator.comparingInt(o -> o.applyTo == RuleApplyTo.ROW ? 0 : 1);
            List<AppearanceRule> rules = CollectionUtils.sort(layoutCell.getAppearanceRules(), comparator);
            if (rules.isEmpty()) {
                continue;
            }

            int row = layoutCell.position.row;
            RowView rowView = getRowView(row);
            if (rowView == null) {
                continue;
            }

            String value = layoutCell.getField() != null ? layoutCell.getField().getValue() : null;
            boolean fieldHasValue = !TextUtils.isEmpty(value) && !"null".equals(value);

            for (int i = 0; i < rowView.getChildCount(); i++) {
                CellView cellView = (CellView) rowView.getChildAt(i);
                Object tag = cellView.getTag(R.id.custom_table_tag_cell_id);
                if (tag == null || !tag.equals(layoutCell.getLayoutCellId())) {
                    continue;
                }

                if (!fieldHasValue) {
                    cellView.setBackground(null);
                }

                for (AppearanceRule rule : rules) {
                    applyRule(rowView, cellView, rule, fieldHasValue);
                }
            }
        }

        mergeAdjacentRowBubbles();
    }

    /**
     * Bold and italic are only added, and strike-through is only set, never cleared here;
     * applyStyle is what removes them again.
     */
    private void applyRule(RowView rowView, CellView cellView, AppearanceRule rule, boolean fieldHasValue) {
        if (!TextUtils.isEmpty(rule.textColor)) {
            int color = Color.parseColor(rule.textColor);
            cellView.setTextColor(color);
        }

        if (!TextUtils.isEmpty(rule.bgColor)) {
            int color = Color.parseColor(rule.bgColor);
            if (fieldHasValue) {
                cellView.setBackgroundColor(color);
            }
            if (rule.applyTo == RuleApplyTo.ROW) {
                rowView.setBackgroundColor(color);
            }
        }

        if (rule.lineThrough) {
            cellView.setPaintFlags(cellView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if (rule.bold && rule.italic) {
            cellView.makeBoldItalic();
        } else if (rule.italic) {
            cellView.makeItalic();
        } else if (rule.bold) {
            cellView.makeBold();
        }

        if (rule.transformation != null) {
            switch (rule.transformation) {
                case LOWERCASE:
                    cellView.makeLowercase();
                    break;
                case UPPERCASE:
                    cellView.makeUppercase();
                    break;
            }
        }
    }

    /**
     * Each cell gets resetColSpan before restyling. With every row white, the merge step then
     * makes the whole table one rounded block with white spacers.
     */
    public void resetStyles() {
        setBackgroundColor(colorWhite);
        for (int row = 0; row < maxRows; row++) {
            RowView rowView = getRowView(row);
            rowView.setBackgroundColor(colorWhite);
            for (int col = 0; col < rowView.getChildCount(); col++) {
                CellView cellView = (CellView) rowView.getChildAt(col);
                cellView.resetColSpan();
                Cell cell = (Cell) cellView.getTag(R.id.custom_table_tag_cell_content);
                if (cell != null) {
                    applyStyle(cell, cellView);
                } else {
                    cellView.setBackground(null);
                }
            }
        }

        mergeAdjacentRowBubbles();
    }

    /**
     * Placeholders are painted too; the merge then joins all rows into one block, with spacers
     * filled unless the color is Color.TRANSPARENT.
     */
    public void setRowsBackgroundColor(int color) {
        setBackgroundColor(color);
        for (int row = 0; row < maxRows; row++) {
            RowView rowView = getRowView(row);
            rowView.setBackgroundColor(color);
            for (int col = 0; col < rowView.getChildCount(); col++) {
                CellView cellView = (CellView) rowView.getChildAt(col);
                cellView.setBackgroundColor(color);
            }
        }

        mergeAdjacentRowBubbles();
    }

    /**
     * Reads back the color of the GradientDrawable that RowView.setBackgroundColor installs; a row
     * with any other background, or none, counts as Color.TRANSPARENT.
     */
    private int getRowColor(RowView rowView) {
        Drawable drawable = rowView.getBackground();
        if (drawable instanceof GradientDrawable) {
            ColorStateList colorStateList = ((GradientDrawable) drawable).getColor();
            if (colorStateList != null) {
                return colorStateList.getDefaultColor();
            }
        }
        return Color.TRANSPARENT;
    }

    /**
     * Example: row colors [red, red, white] form group 0-1, with row 0 rounded only on top and row
     * 1 only at the bottom, and group 2 rounded at both ends; spacer 1 becomes red and spacer 2 is
     * cleared.
     */
    private void mergeAdjacentRowBubbles() {
        for (int i = 0; i < maxRows; ) {
            // get current row background color
            int color = getRowColor(getRowView(i));

            // find how many consecutive rows further have the same color
            int j = i + 1;
            while (j < maxRows && getRowColor(getRowView(j)) == color) {
                j++;
            }

            // change background for all rows in the group
            int count = j - i;
            for (int k = i; k < j; k++) {
                boolean roundTop = count == 1 || k == i;
                boolean roundBottom = count == 1 || k == j - 1;
                getRowView(k).setBackgroundColor(color, roundTop, roundBottom);
            }

            // move the index - new group will start from j
            i = j;
        }

        // set spacers background where needed
        for (int i = 1; i < maxRows; i++) {
            int colorUp = getRowColor(getRowView(i - 1));
            int colorDown = getRowColor(getRowView(i));
            if (colorUp == colorDown && colorUp != Color.TRANSPARENT) {
                getSpacerView(i).setBackgroundColor(colorUp);
            } else {
                getSpacerView(i).setBackground(null);
            }
        }
    }

    public void extendOnEmptyCells() {
        for (int row = 0; row < maxRows; row++) {
            RowView rowView = getRowView(row);
            extendOnEmptyCells(rowView);
        }
    }

    /**
     * Gives each empty cell's span to the nearest non-empty cell on its left and sets its own to
     * 0. Example: spans [1,1,1] with the last two empty become [3,0,0], since previous stays on
     * the first cell and grows 1+1, then 2+1. Leading empty cells keep their span.
     */
    private void extendOnEmptyCells(RowView rowView) {
        CellView previous = null;
        for (int i = 0; i < rowView.getChildCount(); i++) {
            CellView cellView = (CellView) rowView.getChildAt(i);
            if (cellView.isEmpty()) {
                if (previous != null) {
                    int extendedColSpan = previous.getOverriddenColSpan() + cellView.getOverriddenColSpan();
                    previous.overrideColSpan(extendedColSpan);
                    cellView.overrideColSpan(0);
                }
            } else {
                previous = cellView;
            }
        }
    }
}
