/*
 * Parameters for the translations call; the model id is serialized under co_id.
 */
package com.lanberix.streamline.data.translation.api

import com.google.gson.annotations.SerializedName

data class TranslationsRequestParams(@SerializedName("co_id") val modelId: Int)
