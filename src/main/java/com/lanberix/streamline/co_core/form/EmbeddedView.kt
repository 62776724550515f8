/*
 * Holds one embedded view description that Gson reads and writes under the JSON keys in the
 * companion object, with the kind of view given by EmbeddedViewType; it is Serializable so it can
 * be passed whole.
 */
package com.lanberix.streamline.co_core.form

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EmbeddedView(
    @Expose
    @SerializedName(KEY_TYPE)
    val type: EmbeddedViewType,

    @Expose
    @SerializedName(KEY_MODEL)
    val modelId: Int?,

    @Expose
    @SerializedName(KEY_VIEW)
    val viewId: Int?,

    @Expose
    @SerializedName(KEY_LINK)
    val link: String?,

    @Expose
    @SerializedName(KEY_ATTRIBUTES_SCRIPT)
    val attributesScript: String?
) : Serializable {
    /**
     * A null viewId reads as 0 here, and modelIdOrDefault below does the same for modelId, so
     * callers always get a plain Int.
     */
    val viewIdOrDefault: Int
        get() = viewId ?: 0

    val modelIdOrDefault: Int
        get() = modelId ?: 0

    companion object {
        const val KEY_TYPE = "type"
        const val KEY_MODEL = "model"
        const val KEY_VIEW = "view"
        const val KEY_LINK = "link"
        /**
         * The JSON key for attributesScript differs from the property name.
         */
        const val KEY_ATTRIBUTES_SCRIPT = "page_attributes_to_pass"
    }
}
