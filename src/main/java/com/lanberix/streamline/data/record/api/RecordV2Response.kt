/*
 * Envelope returned by the v2 records call, pairing a count with a list of records; both fields
 * are nullable.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RecordV2Response(
    @Expose
    @SerializedName("count")
    val count: Int? = null,

    @Expose
    @SerializedName("records")
    val records: List<RecordResponse>? = null
)
