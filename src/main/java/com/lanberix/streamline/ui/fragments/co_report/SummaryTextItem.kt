/*
 * Describes one mutable text element with its alignment, relative position and a nested style; the
 * defaults leave it hidden and empty.
 */
package com.lanberix.streamline.ui.fragments.co_report

data class SummaryTextItem(
    var isVisible: Boolean = false,
    var useAlignment: Boolean = false,
    var horizontalAlign: HorizontalAlign = HorizontalAlign.LEFT,
    var verticalAlign: VerticalAlign = VerticalAlign.TOP,
    var text: String = "",
    var style: SummaryTextStyleItem = SummaryTextStyleItem(),
    var relativeX: Float = 0f,
    var relativeY: Float = 0f)
