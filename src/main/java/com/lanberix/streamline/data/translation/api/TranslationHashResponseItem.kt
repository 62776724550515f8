/*
 * Gson-mapped entry pairing a nullable hash string with the co_id model id.
 */
package com.lanberix.streamline.data.translation.api

import com.google.gson.annotations.SerializedName

data class TranslationHashResponseItem(
        @SerializedName("hash") val hash: String?,
        @SerializedName("co_id") val modelId: Int)
