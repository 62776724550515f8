/*
 * Gson maps the sync scope constants to the JSON strings "by_ids" and "full".
 */
package com.lanberix.streamline.co_core.ext

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

enum class CSyncScopeType {
    @Expose @SerializedName("by_ids") BY_IDS,
    @Expose @SerializedName("full") FULL
}
