/*
 * Gson model of one text comment on a record, with its author, creation Date and owning field id.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName
import java.util.Date

data class RecordCommentResponse(

    @SerializedName("id")
    val id: Int,

    @SerializedName("text")
    val text: String,

    @SerializedName("created_by")
    val createdBy: String,

    @SerializedName("created_at")
    val createdAt: Date,

    @SerializedName("field_id")
    val fieldId: Int
)
