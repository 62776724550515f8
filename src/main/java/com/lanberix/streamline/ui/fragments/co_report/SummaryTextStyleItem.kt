/*
 * Pairs a color Int with a font size for text; both default to zero.
 */
package com.lanberix.streamline.ui.fragments.co_report

data class SummaryTextStyleItem(
    var color: Int = 0,
    var fontSize: Float = 0f)
