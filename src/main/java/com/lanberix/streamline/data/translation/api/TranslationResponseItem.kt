/*
 * Gson-mapped named translation entry whose value maps string keys to strings.
 */
package com.lanberix.streamline.data.translation.api

import com.google.gson.annotations.SerializedName

data class TranslationResponseItem(
        @SerializedName("name") val name: String,
        @SerializedName("value") val value: HashMap<String, String>)
