/*
 * Holds one summary entry that Gson reads from JSON: text parts, an image, a tooltip and options.
 * Every part is nullable, so a key missing from the JSON leaves that part null.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.google.gson.annotations.Expose

data class SummaryData (
    @Expose
    val value: SummaryDataText?,
    @Expose
    val text: SummaryDataText?,
    @Expose
    val image: SummaryDataImage?,
    @Expose
    val title: SummaryDataText?,
    @Expose
    val tooltip: SummaryDataTooltip?,
    @Expose
    val options: SummaryDataOptions?
)
