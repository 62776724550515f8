package com.lanberix.streamline.ui.widget.customtable;

/**
 * Content of one CustomTable cell: its place in the grid (row, column, span), its text and its
 * style. CustomTable.add places it and tags the CellView with it.
 */
public interface Cell {

    int getLayoutCellId();

    int getRow();

    int getColumn();

    int getColSpan();

    String getText();

    Style getStyle();

    CharSequence getContentDescription();

    interface Style {

        enum Gravity {
            LEFT, RIGHT, CENTER_HORIZONTAL
        }

        enum FontSize {
            SMALL, NORMAL, LARGE
        }

        FontSize getFontSize();

        /** A colour string that android.graphics.Color.parseColor accepts. */
        String getColor();

        Gravity getGravity();

        boolean isBold();

        boolean isItalic();

        boolean isWrapped();
    }
}
