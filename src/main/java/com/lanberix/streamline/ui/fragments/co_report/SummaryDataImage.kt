/*
 * Describes an image and how to place it: alignment, optional source, maximum width and x/y
 * position, read by Gson.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.google.gson.annotations.Expose

/**
 * Gson does not check Kotlin nullability, so `align` can still be null if the key is missing.
 */
data class SummaryDataImage(
    @Expose
    val align: String,
    @Expose
    val verticalAlign: String?,
    @Expose
    val maxWidth: Float?,
    @Expose
    val src: String?,
    @Expose
    val x: Int?,
    @Expose
    val y: Int?
)
