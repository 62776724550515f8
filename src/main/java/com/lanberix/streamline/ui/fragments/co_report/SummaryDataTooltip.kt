/*
 * Holds a tooltip's text and a URL, both nullable and filled by Gson.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.google.gson.annotations.Expose

data class SummaryDataTooltip(
    @Expose
    val text: String?,
    @Expose
    val url: String?
)
