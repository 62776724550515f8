/*
 * Translations payload; Gson may leave hash and items null, so callers check both.
 */
package com.lanberix.streamline.data.translation.api

import com.google.gson.annotations.SerializedName

data class TranslationsResponse(
    @SerializedName("hash") val hash: String?,
    @SerializedName("items") val items: List<TranslationResponseItem>?
)
