/*
 * Gson model of one alias and value pair plus a translated flag; all fields are nullable.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

data class DataAttributeResponse(

    @SerializedName("alias")
    val alias: String?,

    @SerializedName("value")
    val value: String?,

    @SerializedName("translated")
    val translated: Boolean?
)
