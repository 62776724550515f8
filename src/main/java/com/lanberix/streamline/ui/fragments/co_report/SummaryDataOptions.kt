/*
 * Holds optional display settings: background colour, size and two flags. The flags are read from
 * snake_case JSON keys through `@SerializedName`.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Each field stays null when its key is absent, so callers must supply their own defaults.
 */
data class SummaryDataOptions(
    @Expose
    val backgroundColor: String?,
    @Expose
    val width: Float?,
    @Expose
    val height: Float?,
    @SerializedName("show_grid")
    @Expose
    val showGrid: Boolean?,
    @SerializedName("show_high_stoock")
    @Expose
    val showHighStoock: Boolean?
)
