/*
 * Holds mutable settings for one image element, with position, maximum width and alignment fields;
 * the defaults leave it hidden, aligned top-left and at zero.
 */
package com.lanberix.streamline.ui.fragments.co_report

/**
 * Every parameter has a default, so SummaryImageItem() with no arguments builds a hidden item
 * whose server and absoluteUrl are empty.
 */
data class SummaryImageItem(
    var isVisible: Boolean = false,
    var useAlignment: Boolean = false,
    var horizontalAlign: HorizontalAlign = HorizontalAlign.LEFT,
    var verticalAlign: VerticalAlign = VerticalAlign.TOP,
    var relativeMaxWidth: Float = 0f,
    var server: String = "",
    var absoluteUrl: String = "",
    var relativeX: Float = 0f,
    var relativeY: Float = 0f
)
