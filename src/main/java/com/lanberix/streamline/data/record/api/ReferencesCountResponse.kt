/*
 * One entry of reference_to_list: a field id paired with a count for that field.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

data class ReferencesCountResponse(
    @SerializedName("field_id")
    val fieldId: Int,
    @SerializedName("count")
    val count: Int
)
