/*
 * Holds text colour and font size, both optional strings taken from JSON.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * `fontSize` is read from the "font-size" key, or from "fontSize" if that is present instead.
 */
data class SummaryDataTextStyle(
    @Expose
    val color: String?,
    @SerializedName(value = "font-size", alternate = ["fontSize"])
    @Expose
    val fontSize: String?
)
