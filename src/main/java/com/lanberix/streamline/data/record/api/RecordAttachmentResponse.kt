/*
 * Gson model of one attachment on a record, linked to a field through field_id.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Some keys are renamed: file_field becomes isFile, created_at a Date, and file_size an Int.
 */
data class RecordAttachmentResponse(

    @SerializedName("id")
    val id: Int,

    @SerializedName("link")
    val link: String,

    @SerializedName("thumb")
    val thumb: String,

    @SerializedName("created_by")
    val createdBy: String,

    @SerializedName("created_at")
    val createdAt: Date,

    @SerializedName("field_id")
    val fieldId: Int,

    @SerializedName("file_field")
    val isFile: Boolean,

    @SerializedName("file_size")
    val fileSize: Int,
)
