/*
 * Carries tooltip text and url with a visibility flag, hidden and empty by default.
 */
package com.lanberix.streamline.ui.fragments.co_report

data class SummaryTooltipItem(
    var isVisible: Boolean = false,
    var text: String = "",
    var url: String = "")
