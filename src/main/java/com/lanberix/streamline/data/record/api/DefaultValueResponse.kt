/*
 * Id and nullable name, used as a dynamic parameter's default_value.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

data class DefaultValueResponse(

    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String?
)
