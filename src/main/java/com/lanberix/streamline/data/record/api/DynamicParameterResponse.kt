/*
 * One parameter keyed by id, with its current and previous values, a nested default from
 * "default_value", and items that each hold attribute lists.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

data class DynamicParameterResponse(

    @SerializedName("id")
    val id: Int,

    @SerializedName("alias")
    val alias: String?,

    @SerializedName("value")
    val value: String?,

    @SerializedName("oldValue")
    val oldValue: String?,

    @SerializedName("default_value")
    val defaultValue: DefaultValueResponse?,

    @SerializedName("data")
    val data: List<DataItemResponse>?
)
