/*
 * Lists the three vertical alignment choices; SummaryImageItem and SummaryTextItem both default to
 * TOP.
 */
package com.lanberix.streamline.ui.fragments.co_report

enum class VerticalAlign {
    TOP, MIDDLE, BOTTOM
}
