/*
 * Holds one legend entry, a color int and a title, passed to initLegend.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

class LegendItem {
    int color;
    String title;

    public LegendItem(int color, String title) {
        this.color = color;
        this.title = title;
    }
}
