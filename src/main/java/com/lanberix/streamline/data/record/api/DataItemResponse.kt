/*
 * Wraps a nullable list of attribute entries read from "attributes".
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

data class DataItemResponse(

    @SerializedName("attributes")
    val attributes: List<DataAttributeResponse>?
)
