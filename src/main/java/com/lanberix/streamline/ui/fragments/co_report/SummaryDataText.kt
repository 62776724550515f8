/*
 * Describes a piece of text and where it goes: alignment, content, style and x/y position, read by
 * Gson.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.google.gson.annotations.Expose

/**
 * `align` is non-null in Kotlin, but Gson can still leave it null.
 */
data class SummaryDataText(
    @Expose
    val align: String,
    @Expose
    val verticalAlign: String?,
    @Expose
    val text: String?,
    @Expose
    val style: SummaryDataTextStyle?,
    @Expose
    val x: Int?,
    @Expose
    val y: Int?
)
