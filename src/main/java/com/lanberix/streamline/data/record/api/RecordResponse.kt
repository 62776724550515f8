/*
 * Gson model of one record as the record API returns it. It is the element type of the show result
 * and of the records list in the v2 response.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

/**
 * Fields typed Any? are not bound to a model, so Gson fills them with generic JSON structures. The
 * list fields hold nested response models.
 */
data class RecordResponse(
    @SerializedName("id")
    val id: Int,
    @SerializedName("time")
    val time: Long,
    @SerializedName("inserted")
    val inserted: Boolean,
    @SerializedName("attachments")
    val attachments: List<RecordAttachmentResponse> = emptyList(),
    @SerializedName("comments")
    val comments: List<RecordCommentResponse> = emptyList(),
    @SerializedName("dynamic")
    val dynamicParameters: List<DynamicParameterResponse> = emptyList(),
    @SerializedName("template_attributes")
    val templateAttributes: Any?, // TODO need to know the type of that element
    @SerializedName("reference_to_list")
    val referenceToList: List<ReferencesCountResponse> = emptyList(),
    @SerializedName("related")
    val related: Any?
)
