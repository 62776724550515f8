/*
 * Gson payload pairing a model id and a record id, written under the JSON keys "model" and
 * "record_id".
 */
package com.lanberix.streamline.core.json.parameters.custom

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AttachmentEmbeddedTo(
    @Expose
    @SerializedName("model")
    val modelId: Int,
    @Expose
    @SerializedName("record_id")
    val recordId: Int
)
