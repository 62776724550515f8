/*
 * Holds one alias-value attribute and a translated flag. JSON names come from the companion
 * constants, and it is Java-serializable so it can sit inside CustomFillParameterData.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CustomFillParameterDataAttribute(
    @Expose @SerializedName(KEY_ALIAS) val alias: String,
    @Expose @SerializedName(KEY_VALUE) val value: String,
    @Expose @SerializedName(KEY_TRANSLATED) val translated: Boolean,
) : Serializable {
    companion object {
        const val KEY_ALIAS = "alias"
        const val KEY_VALUE = "value"
        const val KEY_TRANSLATED = "translated"
    }
}
